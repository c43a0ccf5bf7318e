/*
 * Contract for the cover-panel manager, which has a real and a no-op implementation, plus the
 * callback each mapped component implements.
 */
package com.evlevan.crossdj.hero;

import android.view.MotionEvent;

import com.cyrero.hero.CoverAPI.ComponentId;
import com.cyrero.hero.CoverAPI.ComponentInfo;
import com.cyrero.hero.CoverAPI.PanelMode;

public interface CoverManagerInterface {
    void init();

    void release();

    boolean handleCoverTouchEvent(MotionEvent event);

    void registerMappedComponent(ComponentId componentId, CoverListener listener);

    void unRegisterMappedComponent(ComponentId componentId);

    void valueChanged(ComponentInfo componentInfo);

    void valueChanged(ComponentInfo componentInfo, PanelMode targetPanel);

    /**
     * fillValues writes the component's current values into the given info before a redraw;
     * onCoverComponentChanged receives touches on it.
     */
    public interface CoverListener {
        void fillValues(ComponentInfo componentInfo);

        void onCoverComponentChanged(ComponentInfo componentInfo);
    }
}
