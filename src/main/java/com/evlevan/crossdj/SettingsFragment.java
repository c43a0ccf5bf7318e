/*
 * Preference screen that loads the settings from XML and then removes entries based on layout,
 * purchase state and API level. It also keeps the audio mix-mode entry in step with headset
 * plugging, pack purchases and the chosen mix mode. onCreate registers a headset broadcast
 * receiver, an optional in-app billing listener and a shared-preferences listener, and onDestroy
 * unregisters all three. The invert-split preference is parked in a field while it is detached, so
 * it can be re-added later. Changing the recording type or OpenSL mode asks the user to restart
 * and finishes the activity with a needToQuit extra.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.ChoiceBarPreference;
import com.evlevan.crossdjhero.R;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        InAppBillingManager.InAppBillingListener {

    /**
     * A single instance is used for both the registration in onCreate and the unregistration in
     * onDestroy, so the same object must be passed to each.
     */
    private HeadsetIntentReceiver headsetIntentReceiver = new HeadsetIntentReceiver();
    /**
     * Holds the invert_split preference while it is detached from audio_config, and is null while
     * it is attached. Once removed, findPreference can no longer reach it, so this field is the
     * only way to add it back.
     */
    private Preference inverSplitPref = null;


    public SettingsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the removals below, because they look up entries in the inflated
        // hierarchy.
        addPreferencesFromResource(R.xml.preferences);

        IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        getActivity().registerReceiver(headsetIntentReceiver, headsetIntentFilter);

        if (CrossDJApplication.iabManager != null) {
            CrossDJApplication.iabManager.registerInAppBillingListener(this);
        }

        // pitch slider range preference is only kept in tablet mode
        if (!CrossDJActivity.isLayoutTablet) {
            removePitchSliderRangePref();
        }

        // remove preference that is full app only
        if (!InAppBillingManager.FULL_APP) {
            removeMidiControlPref();
        }

        // remove record type preference below API 18
        if (Build.VERSION.SDK_INT < 18) {
            removeRecordTypePref();
        }

        manageContactSupportPref();
        manageTutorialPref();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Runs the listener once by hand, so invert_split visibility matches the saved mix mode
        // before the user changes anything.
        onSharedPreferenceChanged(preferences, "audio_mix_mode");
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while getActivity still returns the host.
        getActivity().unregisterReceiver(headsetIntentReceiver);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (CrossDJApplication.iabManager != null) {
            CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
        }
        super.onDestroy();
    }

    // Functions that remove settings
    public void removeMidiControlPref() {
        Preference pitchSliderPref = getPreferenceScreen().findPreference("midi_control");
        PreferenceCategory pitchSliderCategory = (PreferenceCategory) findPreference("general_options");
        pitchSliderCategory.removePreference(pitchSliderPref);
    }

    public void removePitchSliderRangePref() {
        Preference pitchSliderPref = getPreferenceScreen().findPreference("pitch_slider_range");
        PreferenceCategory pitchSliderCategory = (PreferenceCategory) findPreference("general_options");
        pitchSliderCategory.removePreference(pitchSliderPref);
    }

    public void removeRecordTypePref() {
        Preference pitchSliderPref = getPreferenceScreen().findPreference("rec_type");
        PreferenceCategory pitchSliderCategory = (PreferenceCategory) findPreference("record_options");
        pitchSliderCategory.removePreference(pitchSliderPref);
    }

    /**
     * Clicking opens a dialog with a text field. Cancel closes it; Send passes the typed text to
     * CrossUtils.sendEmail and dismisses it.
     */
    public void manageContactSupportPref() {
        Preference contactPref = getPreferenceScreen().findPreference("contact_support");
        contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // create dialog
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.write_mail);
                dialog.setTitle("Contact Support");
                // Keeps typed text from being lost by a stray tap outside the dialog.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                final EditText mailText = (EditText) dialog.findViewById(R.id.mailtext);

                Button cancelMailButton = (Button) dialog.findViewById(R.id.buttonCancelMail);
                cancelMailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                Button sendMailButton = (Button) dialog.findViewById(R.id.buttonSendMail);
                sendMailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrossUtils.sendEmail(getActivity(), mailText.getText().toString());

                        dialog.dismiss();
                    }
                });

                // Returning true marks the click as handled.
                return true;
            }

        });
    }

    /**
     * Finishes the settings screen with RESULT_OK and no extras, unlike the restart path, which
     * adds needToQuit = true.
     */
    public void manageTutorialPref() {
        Preference tutorialPref = getPreferenceScreen().findPreference("tutorial");
        tutorialPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return true;
            }
        });
    }

    /*
      Receive headset intent and update view
     */
    private class HeadsetIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The state extra is 1 when a headset is plugged; 0, or the default -1 when the
                // extra is absent, counts as unplugged.
                int state = intent.getIntExtra("state", -1);
                headsetConnectionState(state == 1);
            }
        }
    }

    /**
     * Without the advanced_audio pack, the summary is always the in-app one. With it, the summary
     * depends on the plug state. Enabling follows the plug state alone: for example, an
     * unpurchased pack with a headset plugged is enabled but shows the in-app summary.
     */
    public void headsetConnectionState(boolean plugged) {
        Preference pref = findPreference("audio_mix_mode");
        if (pref instanceof ChoiceBarPreference) {
            ChoiceBarPreference chPref = (ChoiceBarPreference) pref;

            if (!InAppBillingManager.isPackPurchased("advanced_audio"))
                chPref.setSummary(R.string.advanced_audio_in_app_summary);
            else if (!plugged)
                chPref.setSummary(R.string.advanced_audio_no_cable_summary);
            else
                chPref.setSummary(R.string.advanced_audio_cable_summary);

            chPref.setEnabled(plugged);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // Only the positive button acts. Choosing No just closes the dialog, and the new value
        // stays saved.
        if (key.equals("rec_type") || key.equals("open_sl_mode")) {
            // need to restart the activity to apply changes
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent();
                            // Tells the caller to quit, rather than simply return as after the
                            // tutorial entry.
                            intent.putExtra("needToQuit", true);
                            // set new result and quit
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                            break;
                    }
                }
            };
            AlertDialog.Builder senderQuit = new AlertDialog.Builder(getActivity());
            senderQuit.setMessage(R.string.info_restart_app)
                    .setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
        } else if (key.equals("audio_mix_mode")) {
            // Without the pack, invert_split is always hidden and kept in the field.
            if (!InAppBillingManager.isPackPurchased("advanced_audio")) {
                PreferenceCategory audioConfigPC = (PreferenceCategory) findPreference("audio_config");
                Preference pref = getPreferenceScreen().findPreference("invert_split");
                // The null check makes repeated calls harmless: once the entry is detached it is
                // not found again, and the stored reference is kept.
                if (pref != null) {
                    inverSplitPref = pref;
                    audioConfigPC.removePreference(inverSplitPref);
                }
            } else {
                PreferenceCategory audioConfigPC = (PreferenceCategory) findPreference("audio_config");
                int mode = sharedPreferences.getInt(key, 0);

                // invert split option is only shown in split mode (1)
                if (mode == 1 && inverSplitPref != null) {
                    audioConfigPC.addPreference(inverSplitPref);
                    inverSplitPref = null;
                } else if (mode != 1) {
                    Preference pref = getPreferenceScreen().findPreference("invert_split");
                    if (pref != null) {
                        inverSplitPref = pref;
                        audioConfigPC.removePreference(inverSplitPref);
                    }
                }
            }
        }
    }

    /**
     * After advanced_audio is bought, audio_config is emptied and only audio_mix_mode is put back.
     * Its summary is picked from its enabled state, which headsetConnectionState ties to the plug
     * state. invert_split comes back later only through the mix-mode branch, from the parked
     * field.
     */
    @Override
    public void onSuccessTransaction(String productIdentifier) {
        if ("advanced_audio".equals(productIdentifier)) {
            PreferenceCategory audioConfigPC = (PreferenceCategory) findPreference("audio_config");
            // Fetched before removeAll, so the reference survives clearing the category and can be
            // re-added.
            Preference pref = findPreference("audio_mix_mode");
            audioConfigPC.removeAll();
            if (pref.isEnabled())
                pref.setSummary(R.string.advanced_audio_cable_summary);
            else
                pref.setSummary(R.string.advanced_audio_no_cable_summary);

            audioConfigPC.addPreference(pref);
        }
    }
}
