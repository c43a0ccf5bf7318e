package com.evlevan.crossdj;

/**
 * A view exposing named float parameters, with a listener hook per parameter.
 */
public interface MV_View {

    interface Listener {
    }

    /**
     * True when listener now hears paramName.
     */
    boolean addListener(Listener listener, String paramName);

    boolean removeListener();

    float getParameter(String paramName);
}
