/*
 * Builds a SamplesManager on a temporary folder, fills it from the app's assets with
 * updateSamplesFromApk, then checks the factory bank's pads and colours, how user banks are
 * created, renamed and deleted along with the events a registered listener hears, and that two
 * banks sharing a stored index are both listed. Each test copies the factory bank before working
 * with banks.
 */
package com.evlevan.crossdj.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sample banks: the factory bank from the app's assets, and a user's banks created, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class SamplesManagerTest {

    /**
     * A fresh folder for each test, so banks from one test never show in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theFactoryBankComesFromTheAssetsWithItsPresets() throws Exception {
        SamplesManager samples = new SamplesManager(folder.getRoot().getPath(), 44100);
        // True once the bundled bank is copied into the empty folder.
        assertTrue(samples.updateSamplesFromApk(RuntimeEnvironment.getApplication()));
        // Each bank comes with a flag: true for the bundled Tones, false for a created bank, as
        // the list further down shows.
        assertEquals(Arrays.asList(new Pair<String, Boolean>("Tones", true)), samples.getBankList());
        List<SamplesManager.SampleDesc> pads = samples.getSampleList("Tones");
        // Six pads: pad 2 holds a looped file and pad 4 holds none, its name null.
        assertEquals(6, pads.size());
        assertEquals("tone_e.wav", pads.get(2).name);
        assertTrue(pads.get(2).looped);
        assertEquals(null, pads.get(4).name);
        assertEquals(-26082, samples.retrieveBankColors("Tones")[0][0]);
    }

    @Test
    public void banksAreCreatedRenamedAndDeletedUnderTheirRules() throws Exception {
        SamplesManager samples = new SamplesManager(folder.getRoot().getPath(), 44100);
        samples.updateSamplesFromApk(RuntimeEnvironment.getApplication());
        final List<String> heard = new ArrayList<String>();
        // Only bank and rename events are recorded; the pad callbacks do nothing.
        samples.registerListener(new SamplesManager.SamplesManagerListener() {
            public void onSampleBankChanged(String bank, int changeType) {
                heard.add(bank + (changeType == SamplesManager.BANK_ADDED ? " added" : " removed"));
            }

            public void onSampleBankPadChanged(String bank, int padIndex, String name, boolean looped, double bpm) {
            }

            public void onSampleBankPadRemoved(String bank, int padIndex) {
            }

            public void onSampleBankRenamed(String previousName, String newName) {
                heard.add(previousName + " renamed " + newName);
            }
        });

        assertTrue(samples.createBank("Set A"));
        // A taken name and an empty name are both refused without an event, so the record below
        // holds a single "added".
        assertFalse("a taken name", samples.createBank("Set A"));
        assertFalse("no name", samples.createBank(""));
        assertEquals(Arrays.asList(new Pair<String, Boolean>("Tones", true), new Pair<String, Boolean>("Set A", false)), samples.getBankList());
        // Renaming onto an existing bank's name is refused.
        assertFalse(samples.renameBank("Set A", "Tones"));
        assertTrue(samples.renameBank("Set A", "Set B"));
        assertTrue(samples.doesBankExist("Set B") && !samples.doesBankExist("Set A"));

        // The factory bank survives deleteBank and sends no event; Set B goes with its folder and
        // sends "removed".
        samples.deleteBank("Tones", true);
        samples.deleteBank("Set B", true);
        assertTrue("the factory bank is not a user's to delete", samples.doesBankExist("Tones"));
        assertFalse(new File(folder.getRoot(), "Set B").exists());
        // The events in the order they happened: add, rename, remove.
        assertEquals(Arrays.asList("Set A added", "Set A renamed Set B", "Set B removed"), heard);
    }

    @Test
    public void twoBanksStoredAtTheSameIndexAreBothListed() throws Exception {
        SamplesManager samples = new SamplesManager(folder.getRoot().getPath(), 44100);
        samples.updateSamplesFromApk(RuntimeEnvironment.getApplication());
        assertTrue(samples.createBank("Pack"));
        // Forces Pack's stored bankIndex to 0 through its preset file, so two banks share an
        // index; the list must still hold both.
        samples.writePresetFile("Pack", samples.readPresetFile("Pack").put("bankIndex", 0));
        assertEquals(2, samples.getBankList().size());
    }
}
