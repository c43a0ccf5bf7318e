/*
 * No-op cover manager installed when createInstance gets false: every call does nothing, so app
 * code can use the manager without checking for cover hardware.
 */
package com.evlevan.crossdj.hero;

import android.view.MotionEvent;

import com.cyrero.hero.CoverAPI.ComponentId;
import com.cyrero.hero.CoverAPI.ComponentInfo;
import com.cyrero.hero.CoverAPI.PanelMode;

class DummyCoverManager implements CoverManagerInterface {

    @Override
    public void init() {

    }

    @Override
    public void release() {

    }

    @Override
    public boolean handleCoverTouchEvent(MotionEvent event) {
        // Returning false lets every touch event continue to normal view handling.
        return false;
    }

    @Override
    public void registerMappedComponent(ComponentId componentId, CoverListener listener) {

    }

    @Override
    public void unRegisterMappedComponent(ComponentId componentId) {

    }

    @Override
    public void valueChanged(ComponentInfo componentInfo) {

    }

    @Override
    public void valueChanged(ComponentInfo componentInfo, PanelMode targetPanel) {

    }
}
