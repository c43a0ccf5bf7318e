/*
 * Each test starts the main DJ screen through AppTestSupport.startMainScreen and closes it
 * afterwards in lifecycle order, so nothing of it reaches the next test. The tests check that both
 * decks, both mixers and the crossfader are laid out, printing and saving the screen; that the
 * collection, started from deck B with the deck index in its intent, returns a track to that deck
 * only; that a crossfader touch reaches a listener registered on the engine; and that the automix
 * button starts automix once its pack is owned. Engine events are read by probe objects registered
 * with CrossDJApplication.cross by class name, method name and signature.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.OwnedItems;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android does (launcher from the manifest, Application, splash, DJ screen) and
 * checks the joins the DJ screen makes. The start test prints the screen and saves
 * main-screen.png in the build folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;

    @Before
    public void startApp() throws Exception {
        // startMainScreen hands back the controller, which drives the lifecycle; the activity is
        // its instance.
        controller = AppTestSupport.startMainScreen();
        activity = controller.get();
    }

    @After
    public void closeApp() {
        // Pause, stop and destroy in that order, as Android ends an activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void startsTheAppAndFindsBothDecksTheMixerAndTheCrossfader() throws Exception {
        // The application keeps the shown DJ screen in its static mainActivity.
        assertEquals(activity, CrossDJApplication.mainActivity);
        StringBuilder screen = new StringBuilder("Main DJ screen (" + activity.getClass().getName() + ")\n");
        for (int deck = 0; deck < 2; deck++) {
            PlayerFragment player = activity.getPlayerFragment(deck);
            // Each fragment's own index must match its position, 0 for deck A and 1 for deck B.
            assertEquals(deck, player.getPlayerIdx());
            assertTrue(player.getPlayerAreaView().isShown());
            screen.append("Deck ").append(deck == 0 ? 'A' : 'B').append(": title '").append(player.getTrackTitle())
                    .append("', time '").append(((TextView) player.getPlayerAreaView().findViewById(R.id.songDuration)).getText()).append("'\n");
        }
        List<MixerView> mixers = AppTestSupport.findViews(activity.getWindow().getDecorView(), MixerView.class);
        assertEquals(2, mixers.size());
        CrossSlider crossfader = activity.getCrossfader();
        // The crossfader must be shown and laid out across, wider than tall.
        assertTrue(crossfader.isShown() && crossfader.getWidth() > crossfader.getHeight());
        screen.append("Mixers: ").append(mixers.size()).append(", crossfader ").append(crossfader.getWidth()).append('x').append(crossfader.getHeight()).append('\n');
        // describe appends every shown view with an id or a text, indented by depth.
        describe(activity.getWindow().getDecorView(), "", screen);
        System.out.println(screen);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out window's size, and draw renders the whole window into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // robolectric.properties lies in <build folder>/test-classes.
        File png = new File(new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(), "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void aTrackPickedInTheCollectionLandsOnTheChosenDeck() throws Exception {
        PlayerFragment deckB = activity.getPlayerFragment(1);
        View collectionButton = deckB.getPlayerAreaView().findViewById(R.id.collectionBtn);
        // The tap starts the collection; Robolectric records the intent instead of launching it,
        // and getNextStartedActivity returns it.
        AppTestSupport.tap(activity, collectionButton);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), request.getComponent().getClassName());
        // PlayerIdx carries the deck index, 1 for deck B; the default of -1 would show a missing
        // extra.
        assertEquals(1, request.getIntExtra("PlayerIdx", -1));

        // The collection returns the picked track as a list tap makes it do.
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, request).setup().get();
        // A one-second file with a tempo of 0, enough for the deck to load.
        File track = AppTestSupport.writeWav(new File(activity.getCacheDir(), "picked.wav"), 1, 0);
        collection.loadTrack(track.getPath(), 42L, 1000L, "Picked title", "Picked artist", null, null, 42L,
                CrossMediaStore.Collection.CONTENT_URI.toString());
        // loadTrack sets the collection's result and finishes it, as a list tap does.
        assertTrue(collection.isFinishing());
        // Robolectric does not pass results between activities, so the collection's result code
        // and intent are handed to the DJ screen for the original request.
        shadowOf(activity).receiveResult(request, shadowOf(collection).getResultCode(), shadowOf(collection).getResultIntent());
        // Runs the queued main-thread work, during which deck B loads the track.
        AppTestSupport.idle();

        assertEquals("42", deckB.getCurrentTrackId());
        assertEquals("Picked title", deckB.getTrackTitle());
        // Deck A still has an empty track id, so the result went only to the deck named by
        // PlayerIdx.
        assertEquals("", activity.getPlayerFragment(0).getCurrentTrackId());
    }

    @Test
    public void theCrossfaderReachesTheMixer() {
        CrossfaderProbe probe = new CrossfaderProbe();
        // The engine calls the probe by class name, method name and JNI signature, "(D)V" being a
        // method that takes one double and returns nothing; the probe class and its method are
        // public for that call.
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIXER, "cross_fader", "StartAppTest$CrossfaderProbe",
                "crossfaderListener", "(D)V", probe);
        // Press and release at a tenth of the crossfader's width from its left end.
        touch(activity.getCrossfader(), 0.1f, MotionEvent.ACTION_DOWN);
        touch(activity.getCrossfader(), 0.1f, MotionEvent.ACTION_UP);
        // Unregistered before the check, so a failing assertion leaves no probe registered.
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIXER, probe);
        // A press near the left end must give a value under 0.3; the initial -1 would mean no
        // callback came.
        assertTrue("crossfader value from the mixer: " + probe.value, probe.value >= 0 && probe.value < 0.3);
    }

    @Test
    public void automixStartsFromTheMorePanel() {
        // As a track picked in a list of one track leaves the queue; the pack is bought.
        AutomixController.getInstance().updatePlaylistInfo(CrossMediaStore.Collection.CONTENT_URI, null, "title", 1, 0, "Automixing: test");
        AutomixController.getInstance().updatePlayerIndex(0);
        // Owning the automix item and querying the inventory again makes the billing manager see
        // the pack as bought.
        OwnedItems.get().add("automix");
        CrossDJApplication.iabManager.queryInventory();

        View automixButton = activity.findViewById(R.id.autoMixButton);
        // The button may sit in the More panel, so More is tapped only while the button is hidden.
        if (!automixButton.isShown()) {
            AppTestSupport.tap(activity, activity.findViewById(R.id.moreBtn));
        }
        assertTrue(automixButton.isShown());
        // Automix must start on the press alone, with no release.
        touch(automixButton, 0.5f, MotionEvent.ACTION_DOWN);
        // Read now but checked only after the purchase is undone and automix stopped, so even a
        // failure leaves later tests without the pack and with automix off.
        boolean started = ((CrossDJApplication) activity.getApplication()).automixEngine.isAutomixStarted();
        OwnedItems.get().clear();
        CrossDJApplication.iabManager.queryInventory();
        ((CrossDJApplication) activity.getApplication()).automaticStopAutomix();

        assertTrue(started);
    }

    /** Receives the engine's crossfader value by the same callback protocol as the app's views. */
    public static class CrossfaderProbe {
        /**
         * volatile so a call from the engine's thread is seen by the test thread; -1 means no call
         * yet.
         */
        volatile double value = -1;

        public void crossfaderListener(double value) {
            this.value = value;
        }
    }

    private void touch(View view, float xFraction, int action) {
        // Every touch lands at mid height of the view.
        AppTestSupport.touch(activity, view, xFraction, 0.5f, action);
    }

    /** The shown views that carry an id or a text, indented by depth. */
    private static void describe(View view, String indent, StringBuilder out) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown())
            return;
        String id = null;
        try {
            // Only positive ids are looked up; an id without a resource entry throws
            // NotFoundException, which counts as no id.
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (android.content.res.Resources.NotFoundException generatedId) {
        }
        // A CrossButton draws its own text, read through getTextToDisplay.
        String text = view instanceof TextView ? ((TextView) view).getText().toString()
                : view instanceof CrossButton ? ((CrossButton) view).getTextToDisplay() : null;
        // A view with neither id nor text gets no line, and its children keep the parent's indent,
        // so the indent counts listed ancestors only.
        if (id != null || (text != null && !text.isEmpty())) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (id != null)
                out.append(" #").append(id);
            if (text != null && !text.isEmpty())
                out.append(" '").append(text).append('\'');
            out.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append("]\n");
            // Strings are immutable, so the wider indent reaches this view's children but not its
            // siblings.
            indent += "  ";
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), indent, out);
    }
}
