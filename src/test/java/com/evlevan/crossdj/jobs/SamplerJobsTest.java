package com.evlevan.crossdj.jobs;

import static com.evlevan.crossdj.AppTestSupport.findViews;
import static com.evlevan.crossdj.AppTestSupport.idle;
import static com.evlevan.crossdj.AppTestSupport.tap;
import static com.evlevan.crossdj.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdj.audio.SamplesManager;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PadButton;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs of a deck's sampler, opened with the deck's sampler switch on the DJ screen. */
@RunWith(RobolectricTestRunner.class)
public class SamplerJobsTest {

    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;

    @After
    public void close() {
        controller.pause().stop().destroy();
        InAppBillingService.ownedItems.clear();
        CrossDJApplication.iabManager.queryInventory();
    }

    @Test
    public void padsPlay() throws Exception { // J28
        SamplerView sampler = openSampler(true);
        ViewGroup grid = (ViewGroup) sampler.findViewById(R.id.samplerGridPad);
        for (int i = 0; i < grid.getChildCount(); i++) {
            PadButton pad = (PadButton) grid.getChildAt(i);
            System.out.println("pad " + i + " '" + pad.getText() + "' empty " + pad.isEmpty() + " looping " + pad.isLooping());
        }
        System.out.println("bank " + ((CrossButton) sampler.findViewById(R.id.samplerComboBox)).getTextToDisplay());
        System.out.println("banks " + samples().getBankList());
        java.io.File dir = new java.io.File(CrossDJApplication.getApplicationDataDir(activity), "Samples");
        System.out.println("dir " + dir + " " + java.util.Arrays.toString(dir.list()) + " assets " + java.util.Arrays.toString(activity.getAssets().list("samples")));
        System.out.println("update " + samples().updateSamplesFromApk(activity) + " " + java.util.Arrays.toString(dir.list()));
    }

    private SamplesManager samples() {
        return ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
    }

    /** Starts the DJ screen, the sampler pack bought or not, and opens deck A's sampler with its switch. */
    private SamplerView openSampler(boolean paid) throws Exception {
        if (paid)
            InAppBillingService.ownedItems.add("sampler");
        controller = AppTestSupport.startMainScreen();
        activity = controller.get();
        CrossDJApplication.iabManager.queryInventory();
        View deckA = activity.getPlayerFragment(0).getPlayerAreaView();
        tap(activity, deckA.findViewById(R.id.btn_switch_sampler));
        SamplerView sampler = (SamplerView) deckA.findViewById(R.id.samplerView);
        assertTrue(sampler.isShown());
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            idle();
        }
        return sampler;
    }
}
