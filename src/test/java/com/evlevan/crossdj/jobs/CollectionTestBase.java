package com.evlevan.crossdj.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.AppTestSupport;
import com.evlevan.crossdj.AutomixController;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.SongsSynchronizer;
import com.evlevan.crossdj.utils.SessionManager;
import com.evlevan.crossdjhero.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The DJ screen with a library of three click tracks (the media provider's rows synced into the collection as a folder
 * scan does), and the steps a user takes on the collection screen it opens.
 */
public abstract class CollectionTestBase {

    protected TestMediaStore media;
    protected long beta, alpha, gamma;
    protected ActivityController<CrossDJActivity> main;
    protected CrossDJActivity dj;
    protected File music;
    protected Intent request;
    protected CollectionActivity coll;

    @Before
    public void startWithALibrary() throws Exception {
        media = TestMediaStore.register();
        main = AppTestSupport.startMainScreen();
        dj = main.get();
        music = new File(dj.getExternalFilesDir(null), "Music");
        music.mkdirs();
        beta = addTrack("beta.wav", "Beta", "Bob", "Blue", "Rock", 120);
        alpha = addTrack("alpha.wav", "Alpha", "Ann", "Red", "Jazz", 100);
        gamma = addTrack("gamma.wav", "Gamma", "Ann", "Green", "Rock", 90);
        sync();
    }

    @After
    public void closeApp() {
        CollectionActivity.trackPlayed.clear();
        CollectionActivity.trackLoadedPlayerAStr = CollectionActivity.trackLoadedPlayerBStr = null;
        ReflectionHelpers.setStaticField(SessionManager.class, "sInstance", null); // it keeps this test's session and context
        AutomixController.getInstance().stopPlaylist();
        main.pause().stop().destroy();
    }

    protected long addTrack(String name, String title, String artist, String album, String genre, double bpm) throws Exception {
        File file = AppTestSupport.writeWav(new File(music, name), 3, bpm);
        return media.addAudio(file.getPath(), title, artist, album, genre, 3000);
    }

    /** The collection sync a folder scan ends with. */
    protected void sync() throws Exception {
        new SongsSynchronizer(dj).execute().get();
        AppTestSupport.idle();
    }

    /** Taps the deck's collection button and starts the collection screen it asks for. */
    protected CollectionActivity open(int deck) {
        AppTestSupport.tap(dj, dj.getPlayerFragment(deck).getPlayerAreaView().findViewById(R.id.collectionBtn));
        request = shadowOf(dj).getNextStartedActivity();
        coll = Robolectric.buildActivity(CollectionActivity.class, request).setup().get();
        AppTestSupport.idle();
        return coll;
    }

    /** Hands the finished collection's result back to the deck that asked for it. */
    protected void returnToDeck() {
        shadowOf(dj).receiveResult(request, shadowOf(coll).getResultCode(), shadowOf(coll).getResultIntent());
        AppTestSupport.idle();
    }

    /** Taps the tab and returns the page's fragment. */
    protected Fragment tab(int index) {
        AppTestSupport.tap(coll, ((ViewGroup) ((ViewGroup) coll.findViewById(R.id.pager_header)).getChildAt(0)).getChildAt(index));
        return page();
    }

    /** The fragment shown on the current page (a drill-down takes its page's tag). */
    protected Fragment page() {
        settle();
        ViewPager pager = (ViewPager) coll.findViewById(R.id.listFrame);
        pager.computeScroll(); // as a drawn frame ends the page scroll
        AppTestSupport.idle();
        return coll.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.listFrame + ":" + pager.getCurrentItem());
    }

    protected static <T extends AbsListView> T list(Fragment fragment, Class<T> type) {
        return type.cast(fragment.getView().findViewById(fragment.getView().findViewById(android.R.id.list) != null
                ? android.R.id.list : R.id.grid_base));
    }

    protected static ListView list(Fragment fragment) {
        return list(fragment, ListView.class);
    }

    /** The texts of each shown row, joined. */
    protected static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == null)
                continue; // a header
            StringBuilder row = new StringBuilder();
            for (TextView text : AppTestSupport.findViews(list.getChildAt(i), TextView.class))
                if (text.isShown() && text.getText().length() > 0)
                    row.append(row.length() > 0 ? " " : "").append(text.getText());
            rows.add(row.toString());
        }
        return rows;
    }

    /** The shown row holding the text. */
    protected static View row(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            for (TextView view : AppTestSupport.findViews(list.getChildAt(i), TextView.class))
                if (view.getText().toString().contains(text))
                    return list.getChildAt(i);
        throw new AssertionError("no row with " + text + " in " + rows(list));
    }

    /** A tap on the row as the list reports it. */
    protected static void click(AbsListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** A long press on the row, then the context menu item with the title (a submenu item after its parent's title). */
    protected void contextMenu(AbsListView list, String text, String... titles) {
        list.showContextMenuForChild(row(list, text));
        pick(titles);
    }

    /** Picks the items with the titles in the shown menu and its submenus. */
    protected static void pick(String... titles) {
        for (String title : titles) {
            settle();
            Dialog menu = ShadowDialog.getLatestDialog();
            assertNotNull(menu);
            ListView items = ((android.app.AlertDialog) menu).getListView();
            click(items, title);
        }
        settle();
    }

    /** Types the name in the shown name dialog and presses OK. */
    protected static void typeName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.playlistNameField)).setText(name);
        dialog.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        settle();
    }

    /** Lets loaders and tasks on their own threads finish and deliver to the main looper. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            AppTestSupport.idleFor(50);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        AppTestSupport.idle();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
