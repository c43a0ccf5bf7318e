/*
 * Connects the app to a touch cover panel driven through CoverAPI. Cover touches become
 * ComponentInfo items, and each is handed to the listener registered for that component; app-side
 * value changes are pushed back to the panel. A touch on the mode-select area with no listener
 * switches the panel mode and redraws the registered components of that mode's A and B areas from
 * their listeners' values. init opens the device before any redraw, and release closes it.
 */
package com.evlevan.crossdj.hero;

import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.cyrero.hero.CoverAPI;
import com.cyrero.hero.CoverAPI.ComponentId;
import com.cyrero.hero.CoverAPI.ComponentInfo;
import com.cyrero.hero.CoverAPI.ModeSelect_Id;
import com.cyrero.hero.CoverAPI.PanelArea;
import com.cyrero.hero.CoverAPI.PanelMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class CoverManager implements CoverManagerInterface {

    private static final String ALCATEL_MANUFACTURER = "TCT";
    private static final String ALCATEL_MANUFACTURER2 = "TCL";
    private static final String ALCATEL_HERO_DEVICE_PREFIX = "HERO";

    /**
     * Null until createInstance runs; callers reach the real or the no-op manager through this
     * field.
     */
    public static CoverManagerInterface instance = null;
    /**
     * Shared by registration, touch dispatch and redraws; a later registration of the same
     * component replaces the earlier listener.
     */
    private HashMap<ComponentId, CoverListener> listeners = new HashMap<ComponentId, CoverListener>();

    public static void createInstance(boolean realInstance) {
        instance = realInstance ? new CoverManager() : new DummyCoverManager();
    }

    /**
     * True only when the manufacturer starts with either manufacturer prefix and the device starts
     * with the device prefix, all upper-cased with the English locale so the user's locale cannot
     * change the result.
     */
    public static boolean isHeroDevice() {
        String manufacturer = Build.MANUFACTURER;
        String device = Build.DEVICE.toUpperCase(Locale.ENGLISH);
        return ((manufacturer != null && device != null) &&
                (manufacturer.toUpperCase(Locale.ENGLISH).startsWith(ALCATEL_MANUFACTURER) ||
                        manufacturer.toUpperCase(Locale.ENGLISH).startsWith(ALCATEL_MANUFACTURER2))
                        && device.toUpperCase(Locale.ENGLISH).startsWith(ALCATEL_HERO_DEVICE_PREFIX));
    }

    @Override
    public void init() {
        CoverAPI.openDev();
        Log.i("CoverAPI", "openDev");
        // Redraws whichever mode is already showing so the panel matches the app right after the
        // device opens; any other mode is left untouched.
        PanelMode mode = CoverAPI.getCurrentPanelMode();
        if (mode == PanelMode.FX) {
            sendAllValuesForArea(PanelArea.FX_A);
            sendAllValuesForArea(PanelArea.FX_B);
        } else if (mode == PanelMode.MIXER) {
            sendAllValuesForArea(PanelArea.MIXER_A);
            sendAllValuesForArea(PanelArea.MIXER_B);
        } else if (mode == PanelMode.HOTCUES) {
            sendAllValuesForArea(PanelArea.HOTCUES_A);
            sendAllValuesForArea(PanelArea.HOTCUES_B);
        } else if (mode == PanelMode.SAMPLER) {
            sendAllValuesForArea(PanelArea.SAMPLER_A);
            sendAllValuesForArea(PanelArea.SAMPLER_B);
        }
    }

    @Override
    public void release() {
        CoverAPI.closeDev();
        Log.i("CoverAPI", "closeDev");
    }

    @Override
    public boolean handleCoverTouchEvent(MotionEvent event) {

        boolean consumed = false;
        // Only events from the input device named "tcl-tpd" count as cover touches; others return
        // false and go on to normal handling.
        if (event.getDevice().getName().equals("tcl-tpd")) {
            ArrayList<ComponentInfo> list = CoverAPI.getComponentInfo(event);
            for (ComponentInfo componentInfo : list) {
                touchReceived(componentInfo);
            }
            // Reported as consumed even when the list is empty.
            consumed = true;
        }
        return consumed;
    }


    @Override
    public void registerMappedComponent(ComponentId componentId, CoverListener listener) {
        // put returns the previous listener, so a non-null result means one was replaced; only a
        // warning follows.
        if (listeners.put(componentId, listener) != null) {
            Log.w("CoverManager", "Component already mapped !");
        }
    }

    @Override
    public void unRegisterMappedComponent(ComponentId componentId) {
        if (listeners.remove(componentId) == null) {
            Log.w("CoverManager", "removed Component not found !");
        }
    }

    @Override
    public void valueChanged(ComponentInfo componentInfo) {
        Log.i("kvance","Calling setComponentState from CoverManager$valueChanged with x_value: " + componentInfo.x_value +
                " - y_value : " + componentInfo.y_value + " -  componentName : " + componentInfo.id.toString() + " - componentTouchState : " + componentInfo.touched);
        CoverAPI.setComponentState(componentInfo);
    }

    @Override
    public void valueChanged(ComponentInfo componentInfo, PanelMode targetPanel) {
        // Values for a panel that is not showing are dropped here; they reach the panel later
        // through fillValues when that mode is selected.
        if (targetPanel == CoverAPI.getCurrentPanelMode()) {
            Log.i("kvance","Calling setComponentState from CoverManager$valueChanged with x_value: " + componentInfo.x_value +
                    " - y_value : " + componentInfo.y_value + " -  componentName : " + componentInfo.id.toString() + " - componentTouchState : " + componentInfo.touched);
            CoverAPI.setComponentState(componentInfo);
        }
    }

    private boolean touchReceived(ComponentInfo componentInfo) {
        // A mapped listener takes priority; mode switching below applies only to unmapped
        // components.
        CoverListener listener = listeners.get(componentInfo);
        Log.w("ComponentInfo", "find :" + (listener != null));
        if (listener != null) {
            listener.onCoverComponentChanged(componentInfo);
        } else if (componentInfo.panelArea == PanelArea.MODE_SELECT &&
                componentInfo.touched) {

            // Only a touch with touched set switches mode; each branch sets the panel mode first,
            // then redraws both of its areas.
            if (componentInfo.id == ModeSelect_Id.FX) {
                CoverAPI.setPanelMode(PanelMode.FX);
                sendAllValuesForArea(PanelArea.FX_A);
                sendAllValuesForArea(PanelArea.FX_B);
            } else if (componentInfo.id == ModeSelect_Id.MX) {
                CoverAPI.setPanelMode(PanelMode.MIXER);
                sendAllValuesForArea(PanelArea.MIXER_A);
                sendAllValuesForArea(PanelArea.MIXER_B);
            } else if (componentInfo.id == ModeSelect_Id.HC) {
                CoverAPI.setPanelMode(PanelMode.HOTCUES);
                sendAllValuesForArea(PanelArea.HOTCUES_A);
                sendAllValuesForArea(PanelArea.HOTCUES_B);
            } else if (componentInfo.id == ModeSelect_Id.SA) {
                CoverAPI.setPanelMode(PanelMode.SAMPLER);
                sendAllValuesForArea(PanelArea.SAMPLER_A);
                sendAllValuesForArea(PanelArea.SAMPLER_B);
            }
        }
        return true;
    }

    private void sendAllValuesForArea(PanelArea panelArea) {
        // Every registered key must be a ComponentInfo instance, since the cast below throws
        // ClassCastException otherwise.
        Iterator<ComponentId> infosIterator = listeners.keySet().iterator();
        while (infosIterator.hasNext()) {
            ComponentInfo componentInfo = (ComponentInfo) infosIterator.next();
            if (componentInfo.panelArea == panelArea) {
                // The listener writes its current values into the same object that serves as the
                // map key, and that object is then sent to the panel.
                listeners.get(componentInfo).fillValues(componentInfo);
                Log.i("kvance", "Calling setComponentState from CoverManager$sendAllValuesForArea with x_value: " + componentInfo.x_value +
                        " - y_value : " + componentInfo.y_value + " -  componentName : " + componentInfo.id.toString());
                CoverAPI.setComponentState(componentInfo);
            }
        }
    }
}
