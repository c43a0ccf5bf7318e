/*
 * Exposes the app's custom permission name as a string constant for code to reference.
 */
package com.evlevan.crossdjhero;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.evlevan.crossdjhero.permission.C2D_MESSAGE";
    }
}
