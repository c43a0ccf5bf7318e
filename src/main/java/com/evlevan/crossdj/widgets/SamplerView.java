/*
 * Drives one deck's sampler panel: a list of sample banks, a grid of pads, edit and record toggles
 * and a gain slider, all backed by the SamplesManager and the audio engine reached through
 * CrossDJApplication.cross. Attaching to a window wires the controls, registers engine callbacks,
 * optional cover hardware mappings and the billing listener, then restores the bank last saved for
 * this deck; detaching removes those registrations. Loading a bank paints each pad's name, colors
 * and mode, loads or unloads its sample and saves the bank name. Touches, drags, cover events and
 * SamplesManager callbacks then edit, record, play or reload pads. Engine callbacks feed playing
 * and looping state back onto the pads and the cover.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.hero.CoverAPI.ComponentInfo;
import com.cyrero.hero.CoverAPI.ComponentType;
import com.cyrero.hero.CoverAPI.PanelArea;
import com.cyrero.hero.CoverAPI.PanelMode;
import com.cyrero.hero.CoverAPI.Sampler_Id;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.adapters.SampleBankAdapter;
import com.evlevan.crossdj.audio.SamplesManager;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.hero.CoverManagerInterface;
import com.evlevan.crossdjhero.R;

import java.util.List;

public class SamplerView extends RelativeLayout implements
        AdapterView.OnItemClickListener, GridPadLayout.OnPadEventListener,
        SamplesManager.SamplesManagerListener, InAppBillingManager.InAppBillingListener,
        CoverManagerInterface.CoverListener {
    /**
     * Edit mode flag, set by setEditMode. loadBank and onSampleBankPadChanged also read it, so a
     * pad filled later takes on the mode already in force.
     */
    private boolean isInEditMode = false;
    /**
     * Record mode flag, changed only by setRecordMode and only when the pad grid exists. While it
     * is true, touching a pad records into empty pads instead of playing samples.
     */
    private boolean isInRecordMode;
    private GridPadLayout mPadLayout = null;
    /**
     * Deck index: 0 selects the A-side sampler, mixer gain and cover area, and any other value
     * selects the B side. It is also the suffix of the preference key that holds this deck's bank.
     * It must be set through setPlayerIdx before attach, because registration and bank restore
     * read it then.
     */
    private int playerIdx;

    /**
     * Bank currently shown on the pads, set by loadBank and onSampleBankRenamed. Recording,
     * copying, deleting, loop and color changes all target this bank.
     */
    private String currentBankLoaded = null;
    /**
     * Set only by loadFirstBank, so a later re-attach keeps the bank already on screen instead of
     * restoring the saved one again.
     */
    private boolean bankLoaded = false;

    private ListView mBankList = null;
    private SampleBankAdapter bankAdapter = null;

    private CrossSlider gainSamplerSlider = null;
    private View editSamplerBtn = null;
    private View recordSampleBtn = null;

    private ComponentInfo recordCoverComponentInfo;
    private ComponentInfo editCoverComponentInfo;
    private ComponentInfo loopModeCoverComponentInfo;
    private ComponentInfo loadPreviousBankCoverComponentInfo;
    private ComponentInfo loadNextBankCoverComponentInfo;
    /**
     * Cover buttons for pads 0 to 3, filled only in cover mode and cleared on detach.
     * numVoiceListener and fillValues index it by pad number.
     */
    private ComponentInfo[] saCoverComponentInfo = new ComponentInfo[4];
    /**
     * Pad last started from a cover pad button. -1 means none, and then the cover loop button does
     * nothing.
     */
    private int lastPadTouchedInCover = -1;

    /**
     * Pad colors for banks with no stored colors, or with fewer color rows than pads. setPlayerIdx
     * fills it (orange for deck 0, blue for deck 1), so it must run before loadBank for the
     * fallback to have colors.
     */
    private int[] defaultColors;

    public SamplerView(Context context) {
        this(context, null);
    }

    public SamplerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SamplerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The order matters: initControls finds gainSamplerSlider, which registerNativeListeners then
     * maps and registers. The saved bank is restored last, once the bank list has its adapter.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initControls();
        registerNativeListeners();
        if (CrossDJApplication.iabManager != null) {
            CrossDJApplication.iabManager.registerInAppBillingListener(this);
        }
        if(!isBankLoaded()){
            loadFirstBank();
        }
    }

    /**
     * Each registration made on attach is undone here, so the samples manager, the engine and
     * billing stop calling back into a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterNativeListeners();
        SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
        if (samplesManager != null)
            samplesManager.unregisterListener(this);
        if (CrossDJApplication.iabManager != null)
            CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
    }

    /**
     * Runs on every attach. Each step depends on the one before: with no bank list nothing is
     * wired, with no combo box the pads are skipped, and without both mode buttons the slider and
     * purchase views are left alone. The adapter is rebuilt each time from the manager's current
     * bank list.
     */
    public void initControls() {

        mBankList = (ListView) findViewById(R.id.sampleBankList);
        if (mBankList != null) {

            mBankList.setOnItemClickListener(this);
            SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
            List<Pair<String, Boolean>> banks = samplesManager.getBankList();
            // Paired with unregisterListener in onDetachedFromWindow.
            samplesManager.registerListener(this);

            bankAdapter = new SampleBankAdapter(getContext());
            bankAdapter.set(banks);

            View addNewSet = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_with_two_icons, null);
            ((TextView) addNewSet.findViewById(R.id.itemName)).setText(R.string.add_new_set);
            ((ImageView) addNewSet.findViewById(R.id.leftIcon)).setImageResource(R.drawable.picto_new_bank);
            addNewSet.findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);
            // The header row opens a dialog that asks for the name of a new bank.
            addNewSet.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    View dialogView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_with_edit_text, null);
                    builder.setView(dialogView);
                    builder.setTitle(R.string.create_new_bank_set);

                    View okButton = dialogView.findViewById(R.id.buttonOkCreatePlaylist);
                    View cancelButton = dialogView.findViewById(R.id.buttonCancelCreatePlaylist);
                    final EditText editText = (EditText) dialogView.findViewById(R.id.playlistNameField);

                    final AlertDialog dialog = builder.create();
                    okButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty name just closes the dialog, and nothing is created.
                            if (editText.getText().toString() == null
                                    || editText.getText().toString().isEmpty()) {
                                dialog.dismiss();
                                return;
                            }
                            SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                            // When createBank returns true the dialog closes. Otherwise an
                            // "already exists" message opens over it, and the name dialog stays
                            // open so another name can be typed.
                            boolean creationAvorted = samplesManager.createBank(editText.getText().toString());
                            if (creationAvorted) {
                                dialog.dismiss();
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.this_bank_already_exists).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogAlert, int which) {
                                        dialogAlert.dismiss();
                                    }
                                }).create();
                                alertDialog.show();
                            }
                        }
                    });
                    cancelButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
            // The header goes before setAdapter, which older Android releases require, and only
            // on the first attach. It shifts every bank position by getHeaderViewsCount.
            if (mBankList.getHeaderViewsCount() == 0)
                mBankList.addHeaderView(addNewSet);
            // The adapter's items follow the header, so list positions of banks are offset by one
            // header row.
            mBankList.setAdapter(bankAdapter);

            final CrossButton samplerComboBox = (CrossButton) findViewById(R.id.samplerComboBox);
            if (samplerComboBox != null) {
                samplerComboBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The combo box's selected state tracks the list: selected means open.
                        // Each click flips both.
                        boolean isSelected = v.isSelected();
                        mBankList.setVisibility(isSelected ? GONE : VISIBLE);
                        v.setSelected(!isSelected);
                    }
                });
                samplerComboBox.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                    @Override
                    public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                    }

                    @Override
                    public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                        float insetOffset = samplerComboBox.getInsetTop() + samplerComboBox.getInsetBottom() + samplerComboBox.getPaddingTop() + samplerComboBox.getPaddingBottom();
                        float paddedHeight = h - insetOffset;
                        Drawable source = samplerComboBox.getDrawable();
                        if (source != null) {
                            float scaleY = paddedHeight / source.getIntrinsicHeight();
                            float drawableWidth = scaleY * source.getIntrinsicWidth();
                            float translateDrawableX = w - samplerComboBox.getPaddingLeft() - samplerComboBox.getPaddingRight() / 2 - drawableWidth;
                            float translateDrawableY = samplerComboBox.getInsetTop();
                            // The right padding is widened by the scaled drawable width, so the
                            // label does not run under the drawable.
                            samplerComboBox.setPadding(samplerComboBox.getPaddingLeft(), samplerComboBox.getPaddingTop(), (int) (samplerComboBox.getPaddingRight() + drawableWidth), samplerComboBox.getPaddingBottom());
                            Matrix rightSymbolMatrix = new Matrix();
                            rightSymbolMatrix.setScale(scaleY, scaleY);
                            rightSymbolMatrix.postTranslate(translateDrawableX, translateDrawableY);
                            samplerComboBox.setImageMatrix(rightSymbolMatrix);
                        }
                    }
                });

                mPadLayout = (GridPadLayout) findViewById(R.id.samplerGridPad);
                if (mPadLayout != null) {
                    mPadLayout.setOnPadEventListener(this);

                    editSamplerBtn = findViewById(R.id.editSampleBtn);
                    recordSampleBtn = findViewById(R.id.recordSampleBtn);

                    // Both mode buttons are needed here, because switchEditionMode and
                    // switchRecordMode each read both selections.
                    if (recordSampleBtn != null && editSamplerBtn != null) {
                        editSamplerBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switchEditionMode();
                            }
                        });

                        // Recording is offered only on devices that report a microphone. Otherwise
                        // the button is hidden; the cover record button checks hasMicrophone too.
                        if(hasMicrophone()) {
                            recordSampleBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchRecordMode();
                                }
                            });
                        }
                        else
                        {
                            recordSampleBtn.setVisibility(GONE);
                        }

                        gainSamplerSlider = (CrossSlider) findViewById(R.id.samplerVolumeSlider);

                        // Slider moves are pushed to this deck's mixer gain in the engine. Engine
                        // changes reach the slider the other way, through the progressListener
                        // registered in registerNativeListeners.
                        gainSamplerSlider.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
                            @Override
                            public void onSliderProgressWillChange(CrossSlider slider, double progress) {
                                CrossInstanceAbstraction.MixerParameter parameter = playerIdx == 0 ? CrossInstanceAbstraction.MixerParameter.SAMPLER_GAIN_A : CrossInstanceAbstraction.MixerParameter.SAMPLER_GAIN_B;
                                CrossDJApplication.cross.setMixerParameter(parameter, progress);
                            }
                        });

                        // The overlay stays visible until the "sampler" pack is bought;
                        // onSuccessTransaction hides it after a purchase.
                        View layoutNotPurchased = findViewById(R.id.samplerNotPurchasedLayout);
                        if (layoutNotPurchased != null) {
                            if (InAppBillingManager.isPackPurchased("sampler")) {
                                layoutNotPurchased.setVisibility(View.GONE);
                            } else {
                                layoutNotPurchased.setVisibility(View.VISIBLE);
                            }

                            View btnBuySampler = findViewById(R.id.buySamplerInAppBtn);
                            // The purchase call needs an Activity, so the buy button is wired only
                            // when the context is one.
                            if (btnBuySampler != null && getContext() instanceof Activity) {
                                btnBuySampler.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CrossDJApplication.iabManager.buyInapp("sampler", (Activity) getContext());
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the package manager for the microphone feature. It gates the record button, both on
     * screen and on the cover.
     */
    protected boolean hasMicrophone() {
        return ((getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)));
    }

    public boolean isBankLoaded() {
        return bankLoaded;
    }

    /**
     * Restores this deck's bank. The default is the first bank after the header row. The name
     * saved under "samplerBank" plus the deck index is used only if the manager still has that
     * bank. getCount includes the header, so the outer check passes even with no banks; then the
     * default stays at its initial value.
     */
    public void loadFirstBank()
    {
        if (mBankList != null) {
            if (mBankList.getCount() > 0) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                String defaultBank = "";
                try {
                    // Header rows come first, so the first bank sits at position
                    // getHeaderViewsCount.
                    defaultBank = (String) mBankList.getItemAtPosition(mBankList.getHeaderViewsCount());
                } catch (IndexOutOfBoundsException e) {
                    // no bank after the header, keep the empty default
                }
                String bankName = sharedPref.getString("samplerBank" + playerIdx, defaultBank);
                SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                // A saved bank that has since been deleted, or no saved value at all, falls back
                // to the first bank.
                if (bankName == null || !samplesManager.doesBankExist(bankName)) {
                    bankName = defaultBank;
                }
                loadBank(bankName);
                bankLoaded = true;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions include the header row, and getItemAtPosition on the list resolves
        // that offset, so the position maps straight to a bank name.
        loadBank((String) parent.getItemAtPosition(position));
    }

    /**
     * Shows a bank on the pads. It does nothing for a null name or when the list or combo box is
     * missing. If the manager returns no sample list, the pads, currentBankLoaded and the saved
     * preference are left as they were. Otherwise every pad is repainted: it is filled from the
     * list entry with the same index, or emptied and unloaded when there is no entry.
     */
    protected void loadBank(String bankName) {

        if (mBankList != null && bankName != null) {
            mBankList.setVisibility(GONE);
            CrossButton samplerComboBox = (CrossButton) findViewById(R.id.samplerComboBox);
            if (samplerComboBox != null) {
                samplerComboBox.setTextToDisplay(bankName);
                // Loading a bank also closes the list and deselects the combo box, keeping the two
                // in step.
                samplerComboBox.setSelected(false);

                SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                List<SamplesManager.SampleDesc> sampleList = samplesManager.getSampleList(bankName);

                if (sampleList != null) {
                    if (mPadLayout != null) {
                        int numChildren = mPadLayout.getChildCount();
                        int sampleListLength = sampleList.size();
                        // The color rows may be null or fewer than the pads. Example: 3 rows and 8
                        // pads give pads 0 to 2 their stored colors and pads 3 to 7 defaultColors.
                        int[][] padColors = samplesManager.retrieveBankColors(bankName);
                        for (int i = 0; i < numChildren; i++) {
                            PadButton pad = (PadButton) mPadLayout.getChildAt(i);
                            Drawable background = pad.getBackground();
                            if (background instanceof SamplerPadDrawable) {
                                SamplerPadDrawable padBackground = (SamplerPadDrawable) background;
                                if (padColors != null && i < padColors.length) {
                                    padBackground.setColors(padColors[i]);
                                } else {
                                    padBackground.setColors(defaultColors);
                                }
                            }
                            // A pad is filled only when the list has a named entry at its index.
                            // Example: 8 pads and 5 samples fill pads 0 to 4, and pads 5 to 7 are
                            // cleared and unloaded.
                            if (i < sampleListLength && sampleList.get(i) != null && sampleList.get(i).name != null) {
                                String sampleName = sampleList.get(i).name;
                                // Drops the extension for display, e.g. "kick.wav" becomes "kick".
                                // A name with no dot is shown whole.
                                int lastIndexOfDot = sampleName.lastIndexOf(".");
                                pad.setText(lastIndexOfDot < 0 ? sampleName : sampleName.substring(0, lastIndexOfDot));
                                pad.setEmpty(false);
                                // Filled pads leave record mode and follow the edit flag. Empty
                                // pads never show edit handles, and their record look follows the
                                // record flag. setEditMode and setRecordMode keep the same split.
                                if (background instanceof SamplerPadDrawable) {
                                    SamplerPadDrawable padBackground = (SamplerPadDrawable) background;
                                    padBackground.setRecordMode(false);
                                    padBackground.setEditMode(isInEditMode);
                                }
                                // Names and colors always show, but samples reach the engine only
                                // once the pack is bought. onSuccessTransaction reloads the bank
                                // after a purchase.
                                if (InAppBillingManager.isPackPurchased("sampler")) {
                                    samplesManager.loadSample(bankName, sampleName, playerIdx, i, sampleList.get(i).looped, sampleList.get(i).bpm);
                                }
                            } else {
                                pad.setText("");
                                pad.setEmpty(true);
                                if (background instanceof SamplerPadDrawable) {
                                    SamplerPadDrawable padBackground = (SamplerPadDrawable) background;
                                    padBackground.setEditMode(false);
                                    padBackground.setRecordMode(isInRecordMode);
                                }
                                // Unloading clears any sample that a previous bank left in this
                                // pad slot.
                                samplesManager.unloadSample(playerIdx, i);
                            }
                        }
                        // The bank is recorded and saved only after the pads were actually
                        // repainted.
                        currentBankLoaded = bankName;
                        saveBank(currentBankLoaded);
                    }
                }
            }
        }
    }

    /**
     * Saves under a per-deck key, so each deck restores its own bank. commit writes synchronously.
     */
    private void saveBank(String bank) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("samplerBank" + playerIdx, bank);
        editor.commit();
    }

    /**
     * Sets the deck and its default pad colors. For deck 1 the volume pictograms are mirrored to
     * the right edge: a value of 0 for ALIGN_PARENT_LEFT removes that rule, and the left margin
     * moves to the right so the distance from the edge stays the same. On tablets the slider also
     * gets the right-side border.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        defaultColors = getResources().getIntArray(R.array.orangeColors);
        if (playerIdx == 1) {
            defaultColors = getResources().getIntArray(R.array.blueColors);
            View pictoFullSound = findViewById(R.id.pictoFullSound);
            View pictoNoSound = findViewById(R.id.pictoNoSound);
            if (pictoFullSound != null && pictoNoSound != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pictoFullSound.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.rightMargin = lp.leftMargin;
                lp.leftMargin = 0;

                lp = (RelativeLayout.LayoutParams) pictoNoSound.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.rightMargin = lp.leftMargin;
                lp.leftMargin = 0;

                gainSamplerSlider = (CrossSlider) findViewById(R.id.samplerVolumeSlider);

                if (CrossDJActivity.isLayoutTablet && gainSamplerSlider != null) {
                    gainSamplerSlider.setBackgroundResource(R.drawable.border_zone_right);
                }
            }
        }
    }

    /**
     * Clicks are not used; taps are handled as touch events in onPadTouch.
     */
    @Override
    public void onPadClick(View v, int padIdx) {
    }

    /**
     * Does nothing, not even storing the flag, when there is no pad grid. Entering the mode
     * initializes the manager's recording process, and leaving it releases that process. Only
     * empty pads change their look, because only empty pads can be recorded into.
     */
    public void setRecordMode(boolean shouldBeInRecordMode) {
        if (mPadLayout != null) {
            isInRecordMode = shouldBeInRecordMode;

            SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
            if (isInRecordMode) {
                samplesManager.initializeRecordProcess();
            } else {
                samplesManager.releaseRecordProcess();
            }

            int numChildren = mPadLayout.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                PadButton pad = (PadButton) mPadLayout.getChildAt(i);
                if (pad.getBackground() instanceof SamplerPadDrawable && pad.isEmpty()) {
                    SamplerPadDrawable padDrawable = (SamplerPadDrawable) pad.getBackground();
                    padDrawable.setRecordMode(isInRecordMode);
                }
            }
        }
    }

    /**
     * The flag is stored even without a grid, so a later loadBank applies it. Filled pads show
     * edit handles while the flag is on, and empty pads never do.
     */
    public void setEditMode(boolean shouldbeInEditMode) {
        isInEditMode = shouldbeInEditMode;
        if (mPadLayout != null) {
            int numChildren = mPadLayout.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                PadButton pad = (PadButton) mPadLayout.getChildAt(i);
                if (pad.getBackground() instanceof SamplerPadDrawable) {
                    SamplerPadDrawable padDrawable = (SamplerPadDrawable) pad.getBackground();
                    padDrawable.setEditMode(pad.isEmpty() ? false : isInEditMode);
                }
            }
        }
    }

    /**
     * Chooses the action on press. In record mode, press starts and release or cancel stops a
     * recording. In edit mode, the whole edit happens on press, based on where the pad was hit.
     * Otherwise a press plays or stops a filled pad, and release only clears the pressed state.
     * Moves, and releases outside record mode, return false; every other case returns true,
     * including views that are not pads.
     */
    @Override
    public boolean onPadTouch(View v, int padIdx, MotionEvent event) {
        if (v instanceof PadButton) {
            PadButton padBtn = (PadButton) v;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (isInRecordMode) {
                    padBtn.setPressed(true);
                    managePadRecord(padIdx, padBtn, true);
                } else if (isInEditMode) {
                    managePadEditing(v, padIdx, event);
                } else {
                    padBtn.setPressed(true);
                    if (!padBtn.isEmpty()) {
                        switchSamplePadState(padBtn, padIdx);
                    }
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                if (isInRecordMode) {
                    managePadRecord(padIdx, padBtn, false);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts only on empty pads, recording into currentBankLoaded at padIdx; touching a filled pad
     * in record mode does nothing here. A start failure shows a toast. On stop, a null result
     * reports a failed recording, and the other check shows the "no data recorded" hint.
     */
    private void managePadRecord(int padIdx, PadButton padBtn, boolean isTouched) {
        if (isTouched) {
            if (padBtn.isEmpty()) {
                SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                if (!samplesManager.startRecord(currentBankLoaded, padIdx, getContext())) {
                    Toast.makeText(getContext(), R.string.error_cannot_start_record, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (padBtn.isEmpty()) {
                SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                String padRecord = samplesManager.stopRecord(currentBankLoaded, padIdx);
                if (padRecord == null) {
                    Toast.makeText(getContext(), R.string.there_was_a_problem_during_record_process, Toast.LENGTH_SHORT).show();
                } else if (padRecord == "") {
                    Toast.makeText(getContext(), R.string.no_data_recorded_keep_your_finger_on_the_pad_while_recording, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Empty pads are the only drop targets. Entering or leaving one turns its highlight on or off.
     * A drop reads the Intent that managePadEditing attached when the drag began and copies that
     * sample into this deck's current bank at the target pad. If the copy reports a different bank
     * name first, that bank is loaded.
     */
    @Override
    public boolean onPadDragEvent(View v, int padIdx, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                if (v instanceof PadButton && ((PadButton) v).isEmpty()) {
                    ClipData data = event.getClipData();
                    Intent dataFromPad = data.getItemAt(0).getIntent();
                    if (dataFromPad != null) {
                        String bankName = dataFromPad.getStringExtra("bankName");
                        // Integer.MIN_VALUE is the default, so a missing pad index fails the >= 0
                        // check below and nothing is copied.
                        int padIdxDragged = dataFromPad.getIntExtra("padIdx", Integer.MIN_VALUE);
                        if (bankName != null && padIdxDragged >= 0) {
                            SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                            String destBank = currentBankLoaded;
                            String[] bankAndSamples = samplesManager.copySample(padIdxDragged, bankName, playerIdx, padIdx, destBank);
                            // At least two result entries are required; only the first, a bank
                            // name, is read here.
                            if (bankAndSamples != null && bankAndSamples.length >= 2) {
                                if (!currentBankLoaded.equals(bankAndSamples[0])) {
                                    loadBank(bankAndSamples[0]);
                                }
                            }
                            // On this path the highlight is cleared only when the drop carried
                            // both a bank name and a pad index.
                            if (v instanceof PadButton) {
                                Drawable background = v.getBackground();
                                if (background instanceof SamplerPadDrawable) {
                                    ((SamplerPadDrawable) background).setDragEventMode(false);
                                }
                            }
                        }
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                if (v instanceof PadButton && ((PadButton) v).isEmpty()) {
                    Drawable background = v.getBackground();
                    if (background instanceof SamplerPadDrawable) {
                        ((SamplerPadDrawable) background).setDragEventMode(true);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                if (v instanceof PadButton && ((PadButton) v).isEmpty()) {
                    Drawable background = v.getBackground();
                    if (background instanceof SamplerPadDrawable) {
                        ((SamplerPadDrawable) background).setDragEventMode(false);
                    }
                }
                break;
        }

        return true;
    }

    /**
     * In cover mode, builds the cover components for this deck's panel area and registers this
     * view for them. The gain slider is mapped to the cover slider. Engine callbacks are then
     * bound by name: a target, a key, a class path, a method name and a JNI descriptor. "([FI)V"
     * means a method taking (float[], int) and returning void, so renaming the three listener
     * methods, or changing their parameters, breaks these bindings.
     */
    private void registerNativeListeners() {
        if (CrossDJApplication.isCrossDJHero) {
            saCoverComponentInfo[0] = new ComponentInfo((playerIdx == 0 ? PanelArea.SAMPLER_A : PanelArea.SAMPLER_B), ComponentType.BUTTON, Sampler_Id.SA1);
            saCoverComponentInfo[1] = new ComponentInfo((playerIdx == 0 ? PanelArea.SAMPLER_A : PanelArea.SAMPLER_B), ComponentType.BUTTON, Sampler_Id.SA2);
            saCoverComponentInfo[2] = new ComponentInfo((playerIdx == 0 ? PanelArea.SAMPLER_A : PanelArea.SAMPLER_B), ComponentType.BUTTON, Sampler_Id.SA3);
            saCoverComponentInfo[3] = new ComponentInfo((playerIdx == 0 ? PanelArea.SAMPLER_A : PanelArea.SAMPLER_B), ComponentType.BUTTON, Sampler_Id.SA4);

            recordCoverComponentInfo = new ComponentInfo((playerIdx == 0 ? PanelArea.SAMPLER_A : PanelArea.SAMPLER_B), ComponentType.BUTTON, Sampler_Id.SAC);
            editCoverComponentInfo = new ComponentInfo((playerIdx == 0 ? PanelArea.SAMPLER_A : PanelArea.SAMPLER_B), ComponentType.BUTTON, Sampler_Id.SAE);
            loadPreviousBankCoverComponentInfo = new ComponentInfo((playerIdx == 0 ? PanelArea.SAMPLER_A : PanelArea.SAMPLER_B), ComponentType.BUTTON, Sampler_Id.SAR);
            loadNextBankCoverComponentInfo = new ComponentInfo((playerIdx == 0 ? PanelArea.SAMPLER_A : PanelArea.SAMPLER_B), ComponentType.BUTTON, Sampler_Id.SAL);
            loopModeCoverComponentInfo = new ComponentInfo((playerIdx == 0 ? PanelArea.SAMPLER_A : PanelArea.SAMPLER_B), ComponentType.BUTTON, Sampler_Id.SA);

            ComponentInfo gainCoverComponentInfo = new ComponentInfo((playerIdx == 0 ? PanelArea.SAMPLER_A : PanelArea.SAMPLER_B), ComponentType.SLIDER, Sampler_Id.SAV);

            // gainSamplerSlider must already be set here, which is why onAttachedToWindow calls
            // initControls first.
            gainSamplerSlider.setCoverComponents(gainCoverComponentInfo, PanelMode.SAMPLER);

            CoverManager.instance.registerMappedComponent(recordCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(editCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(loadPreviousBankCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(loadNextBankCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(loopModeCoverComponentInfo, this);

            for (ComponentInfo hcinfo : saCoverComponentInfo)
                CoverManager.instance.registerMappedComponent(hcinfo, this);
        }

        CBTarget target = playerIdx == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B;
        CrossDJApplication.cross.registerListener(target, "num_playing_voices", "widgets/SamplerView", "numVoiceListener", "([FI)V", this);
        CrossDJApplication.cross.registerListener(target, "is_looping", "widgets/SamplerView", "loopListener", "([FI)V", this);
        CrossDJApplication.cross.registerListener(target, "actual_start", "widgets/SamplerView", "playStartedListener", "([FI)V", this);
        // The gain callback goes to the slider itself with descriptor "(D)V", a single double, on
        // the mixer target for this deck.
        CrossDJApplication.cross.registerListener(CBTarget.MIXER,(target == CBTarget.SAMPLER_A)?"samplerA_gain":"samplerB_gain", "widgets/CrossSlider", "progressListener", "(D)V", gainSamplerSlider);
    }

    /**
     * Removes the engine callbacks for this deck's sampler and the slider, then releases the cover
     * components and nulls their fields. With those fields null, the null checks in
     * switchEditionMode, switchRecordMode and loopListener skip cover updates.
     */
    private void unregisterNativeListeners() {

        CBTarget target = playerIdx == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B;
        CrossDJApplication.cross.unRegisterListener(target, this);
        CrossDJApplication.cross.unRegisterListener(CBTarget.MIXER,gainSamplerSlider);

        CoverManager.instance.unRegisterMappedComponent(recordCoverComponentInfo);
        CoverManager.instance.unRegisterMappedComponent(editCoverComponentInfo);
        CoverManager.instance.unRegisterMappedComponent(loadPreviousBankCoverComponentInfo);
        CoverManager.instance.unRegisterMappedComponent(loadNextBankCoverComponentInfo);
        CoverManager.instance.unRegisterMappedComponent(loopModeCoverComponentInfo);

        recordCoverComponentInfo = null;
        editCoverComponentInfo = null;
        loadPreviousBankCoverComponentInfo = null;
        loadNextBankCoverComponentInfo = null;
        loopModeCoverComponentInfo = null;

        for (int hcIndex = 0; hcIndex < saCoverComponentInfo.length; hcIndex++) {
            CoverManager.instance.unRegisterMappedComponent(saCoverComponentInfo[hcIndex]);
            saCoverComponentInfo[hcIndex] = null;
        }

        // Clears the slider's cover mapping that registerNativeListeners set.
        gainSamplerSlider.setCoverComponents(null, PanelMode.SAMPLER);
    }

    /**
     * Engine callback: indices[0] is the pad and indices[1] its voice count, and tabSize must be
     * at least 2. Only a change in the playing state is acted on. Example: going from 0 to 1 voice
     * marks the pad playing and blinking, 1 to 2 changes nothing, and dropping to 0 stops the pad
     * and clears the blink. UI work is posted with runOnUiThread, so it runs on the main thread
     * whichever thread calls.
     */
    public void numVoiceListener(float[] indices, final int tabSize) {
        if (tabSize >= 2) {
            final int padIndex = (int) indices[0];
            final int numVoicesPlaying;
            final ComponentInfo info;
            final View pad = mPadLayout.getChildAt(padIndex);
            if (pad != null && pad instanceof PadButton) {
                // Only pads 0 to 3 have cover buttons; the entries are null when not in cover
                // mode.
                if (padIndex < 4)
                    info = saCoverComponentInfo[padIndex];
                else
                    info = null;

                final boolean playingNow = indices[1] >= 1.0f;
                if (playingNow != ((PadButton) pad).isPlaying()) {
                    numVoicesPlaying = (int) indices[1];
                    if (info != null) {
                        // The cover value is set at once; the runnable then sends it together with
                        // the pad update.
                        info.x_value = playingNow ? 1 : 0;
                    }

                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((PadButton) pad).setPlaying(playingNow);
                            // The count is truncated to an int, so the pad blinks only when the
                            // truncated count is exactly 1.
                            if (numVoicesPlaying <= 1 && numVoicesPlaying > 0) {
                                ((PadButton) pad).setBlink(true);
                            } else {
                                ((PadButton) pad).setBlink(false);
                            }
                            if (info != null) {
                                CoverManager.instance.valueChanged(info, PanelMode.SAMPLER);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Engine callback for the "actual_start" key. It clears the pad's blink, which
     * numVoiceListener sets when a pad starts with a single voice.
     */
    public void playStartedListener(float[] indices, final int tabSize) {
        if (tabSize >= 2) {
            final View pad = mPadLayout.getChildAt((int) indices[0]);
            if (pad != null && pad instanceof PadButton) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PadButton) pad).setBlink(false);
                    }
                });
            }
        }
    }

    /**
     * Engine callback for the "is_looping" key. It shows the pad's loop state. The cover loop
     * light follows only the pad last started from the cover, and only while cover components are
     * registered.
     */
    public void loopListener(float[] indices, final int tabSize) {
        if (tabSize >= 2) {
            final int padIndex = (int) indices[0];
            final View pad = mPadLayout.getChildAt(padIndex);
            if (pad != null && pad instanceof PadButton) {
                final boolean isLooping = indices[1] >= 1.0f;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PadButton) pad).setLooping(isLooping);

                        if (lastPadTouchedInCover == padIndex && loopModeCoverComponentInfo != null) {
                            loopModeCoverComponentInfo.x_value = isLooping ? 1 : 0;
                            CoverManager.instance.valueChanged(loopModeCoverComponentInfo, PanelMode.SAMPLER);
                        }
                    }
                });
            }
        }
    }

    /**
     * Recolors the pad at once, then stores the colors in the current bank. If the manager answers
     * with a different bank name, that bank is loaded so the pads match what was stored.
     */
    private void changeColors(PadButton padButton, int padIdx, int[] colors) {
        Drawable background = padButton.getBackground();
        if (padButton.getBackground() instanceof SamplerPadDrawable) {
            ((SamplerPadDrawable) background).setColors(colors);
            SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
            String bankReturned = samplesManager.changePadColors(currentBankLoaded, padIdx, colors);
            if (bankReturned != null && !bankReturned.equals(currentBankLoaded)) {
                loadBank(bankReturned);
            }
        }
    }

    /**
     * Picks the edit action from where a filled pad was pressed, using a three-by-three grid.
     * getHitRect is used only for the pad's width and height, which are compared with the
     * view-local touch point. Example: a 90 by 60 pad has left x <= 30, right x >= 60, top y <= 20
     * and bottom y >= 40. The four corners drag, loop, delete and recolor. The middle row, 20 < y
     * < 40 at any x, renames. Top-middle and bottom-middle presses do nothing.
     */
    protected void managePadEditing(View v, final int padIdx, MotionEvent event) {
        final PadButton padButton;
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (v instanceof PadButton && !((PadButton) v).isEmpty()) {
            padButton = (PadButton) v;
            Rect padRect = new Rect();
            padButton.getHitRect(padRect);

            // extract corner
            int padCornerLeft = (padRect.right - padRect.left) / 3;
            int padCornerTop = (padRect.bottom - padRect.top) / 3;
            int padCorderRight = padCornerLeft * 2;
            int padCornerBottom = padCornerTop * 2;

            if (x <= padCornerLeft && y <= padCornerTop) { // top left corner
                // drag sample
                Intent data = new Intent();
                data.putExtra("bankName", currentBankLoaded);
                data.putExtra("padIdx", padIdx);
                ClipData clipData = ClipData.newIntent("", data);
                DragShadowBuilder shadowBuilder = new DragShadowBuilder(padButton);
                padButton.startDrag(clipData, shadowBuilder, padButton, 0);
            } else if (x <= padCornerLeft && y >= padCornerBottom) { // bottom left corner
                // set loop
                boolean loopNext = !padButton.isLooping();
                SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                samplesManager.writeAndSetLoop(currentBankLoaded, playerIdx, padIdx, loopNext);
            } else if (x >= padCorderRight && y <= padCornerTop) { // top right corner
                // delete sample
                SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                // If the delete reports a different bank name, that bank is loaded.
                String bankReturned = samplesManager.deleteSample(playerIdx, padIdx, currentBankLoaded);
                if (bankReturned != null && !bankReturned.equals(currentBankLoaded)) {
                    loadBank(bankReturned);
                }
            } else if (x >= padCorderRight && y >= padCornerBottom) { // bottom right corner
                // choose color
                final Dialog dialog = new Dialog(getContext());
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (layoutInflater != null) {
                    ViewGroup dialogView = (ViewGroup) layoutInflater.inflate(R.layout.dialog_pad_color_chooser, null);
                    if (dialogView != null) {

                        OnClickListener colorChooserClickListener = new OnClickListener() {
                            // Holds the last color set chosen, which is passed to changeColors for
                            // this pad.
                            private int[] colors;

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.colorChooserOrange:
                                        colors = getResources().getIntArray(R.array.orangeColors);
                                        break;
                                    case R.id.colorChooserBlue:
                                        colors = getResources().getIntArray(R.array.blueColors);
                                        break;
                                    case R.id.colorChooserYellow:
                                        colors = getResources().getIntArray(R.array.yellowColors);
                                        break;
                                    case R.id.colorChooserRed:
                                        colors = getResources().getIntArray(R.array.redColors);
                                        break;
                                    case R.id.colorChooserPink:
                                        colors = getResources().getIntArray(R.array.pinkColors);
                                        break;
                                    case R.id.colorChooserIndigo:
                                        colors = getResources().getIntArray(R.array.indigoColors);
                                        break;
                                    case R.id.colorChooserGreen:
                                        colors = getResources().getIntArray(R.array.greenColors);
                                        break;
                                    default:
                                        colors = getResources().getIntArray(R.array.blueColors);
                                        break;
                                }
                                changeColors(padButton, padIdx, colors);
                            }
                        };

                        int numColorBtns = dialogView.getChildCount();
                        for (int i = 0; i < numColorBtns; i++) {
                            dialogView.getChildAt(i).setOnClickListener(colorChooserClickListener);
                        }

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(dialogView);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                }
            } else if (y > padCornerTop && y < padCornerBottom) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View dialogView = inflater.inflate(R.layout.dialog_with_edit_text, null);
                    builder.setTitle(R.string.rename_pad);
                    builder.setView(dialogView);

                    View okButton = dialogView.findViewById(R.id.buttonOkCreatePlaylist);
                    View cancelButton = dialogView.findViewById(R.id.buttonCancelCreatePlaylist);
                    final EditText editText = (EditText) dialogView.findViewById(R.id.playlistNameField);
                    editText.setText(padButton.getText());

                    final AlertDialog dialog = builder.create();
                    okButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newText = editText.getText().toString();
                            // An empty name closes the dialog without renaming.
                            if (newText == null || newText.isEmpty()) {
                                dialog.dismiss();
                                return;
                            }

                            // The result's second value says whether the rename took place and the
                            // first names the bank. When the rename succeeds the dialog closes,
                            // and a different bank name is loaded. Otherwise a "name already used"
                            // message opens and the dialog stays open.
                            Pair<String, Boolean> result = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager().renamePad(currentBankLoaded, newText, padIdx);
                            if (result.second) {
                                dialog.dismiss();
                                if (!result.first.equals(currentBankLoaded)) {
                                    loadBank(result.first);
                                }

                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.a_pad_has_already_this_name).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogAlert, int which) {
                                        dialogAlert.dismiss();
                                    }
                                }).create();
                                alertDialog.show();
                            }
                        }
                    });
                    cancelButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * Keeps the list in step with bank changes. An added bank is appended with a false flag. A
     * removed bank is dropped from the list; if it was on screen, the first remaining bank is
     * loaded, or loadBank is given an empty name when only the header row remains.
     */
    @Override
    public void onSampleBankChanged(String bankName, int action) {
        switch (action) {
            case SamplesManager.BANK_ADDED: {
                if (bankAdapter != null) {
                    bankAdapter.add(new Pair<String, Boolean>(bankName, false));
                }
            }
            break;

            case SamplesManager.BANK_REMOVED: {
                if (bankAdapter != null) {
                    bankAdapter.remove(bankName);
                }
                if (currentBankLoaded != null && currentBankLoaded.equals(bankName)) {
                    if(mBankList != null) {
                        if (mBankList.getCount() <= mBankList.getHeaderViewsCount()) {
                            loadBank("");
                        } else {
                            String defaultBank = (String) mBankList.getItemAtPosition(mBankList.getHeaderViewsCount());
                            loadBank(defaultBank);
                        }
                    }
                }
            }
            break;

        }
    }

    /**
     * The list row is renamed. If it is the bank on screen, the name shown and the saved
     * preference follow; the pads are not reloaded. The preference is saved only when the combo
     * box is found.
     */
    @Override
    public void onSampleBankRenamed(String oldBankName, String newBankName) {
        if (bankAdapter != null) {
            bankAdapter.renameBank(oldBankName, newBankName);
        }
        if (currentBankLoaded != null && currentBankLoaded.equals(oldBankName)) {
            currentBankLoaded = newBankName;
            final CrossButton samplerComboBox = (CrossButton) findViewById(R.id.samplerComboBox);
            if (samplerComboBox != null) {
                samplerComboBox.setTextToDisplay(currentBankLoaded);
                saveBank(currentBankLoaded);
            }
        }
    }

    /**
     * After the sampler pack is bought, the current bank is reloaded so loadBank now passes the
     * purchase check and loads the samples into the engine. The overlay is then hidden.
     */
    @Override
    public void onSuccessTransaction(String sku) {
        if ("sampler".equals(sku)) {
            loadBank(currentBankLoaded);
            View notPurchasedLayout = findViewById(R.id.samplerNotPurchasedLayout);
            if (notPurchasedLayout != null) {
                notPurchasedLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * Acts only for the bank on screen. The name must have a dot after its first character.
     * Example: "loop1.wav" shows "loop1" and loads "loop1.wav" with the given loop flag and bpm,
     * while a name without a dot leaves the pad unchanged. The pad then leaves record mode and
     * follows the edit flag.
     */
    @Override
    public void onSampleBankPadChanged(String bankName, int padIdx, String newPadName, boolean isLooping, double bpm) {
        if (currentBankLoaded != null && currentBankLoaded.equals(bankName)) {
            if (mPadLayout == null) {
                return;
            }

            View v = mPadLayout.getChildAt(padIdx);
            if (v != null && v instanceof PadButton) {
                PadButton pad = (PadButton) v;
                int lastIndexOfDots = newPadName.lastIndexOf(".");
                if (lastIndexOfDots > 0) {
                    pad.setText(newPadName.substring(0, lastIndexOfDots));
                    SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                    if (samplesManager != null) {
                        pad.setEmpty(false);
                        samplesManager.loadSample(currentBankLoaded, newPadName, playerIdx, padIdx, isLooping, bpm);
                        Drawable background = pad.getBackground();
                        if (background instanceof SamplerPadDrawable) {
                            ((SamplerPadDrawable) background).setRecordMode(false);
                            ((SamplerPadDrawable) background).setEditMode(isInEditMode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only for the bank on screen. The slot is unloaded from the engine, and the pad is
     * cleared and marked empty, taking the same look loadBank gives empty pads.
     */
    @Override
    public void onSampleBankPadRemoved(String bankName, int padIdx) {
        if (currentBankLoaded != null && currentBankLoaded.equals(bankName)) {
            if (mPadLayout == null) {
                return;
            }
            SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
            if (samplesManager != null) {
                samplesManager.unloadSample(playerIdx, padIdx);
                View v = mPadLayout.getChildAt(padIdx);
                if (v != null && v instanceof PadButton) {
                    PadButton pad = (PadButton) v;
                    pad.setText("");
                    pad.setEmpty(true);
                    Drawable background = pad.getBackground();
                    if (background instanceof SamplerPadDrawable) {
                        ((SamplerPadDrawable) background).setEditMode(false);
                        ((SamplerPadDrawable) background).setRecordMode(isInRecordMode);
                    }
                }
            }
        }
    }


    /**
     * getSampleIndex maps deck and pad to the engine player. A press on a pad that is playing and
     * looped sends STOP. Every other press sends PLAY, including one on a pad already playing
     * without loop.
     */
    private void switchSamplePadState(PadButton padBtn, int padIdx) {
        if (padBtn.isPlaying() && padBtn.isLooping()) {
            CrossDJApplication.cross.setPlayerState(CrossDJApplication.cross.getSampleIndex(playerIdx, padIdx), CrossInstanceAbstraction.PlayerState.STOP);
        } else {
            CrossDJApplication.cross.setPlayerState(CrossDJApplication.cross.getSampleIndex(playerIdx, padIdx), CrossInstanceAbstraction.PlayerState.PLAY);
        }
    }

    /**
     * Toggles edit mode from the button's selection. Turning edit on turns record off, and the
     * cover lights are updated for each change. The bank list is told about edit mode too.
     */
    private void switchEditionMode() {
        if (recordSampleBtn != null && editSamplerBtn != null) {
            boolean shouldBeInEdit = !editSamplerBtn.isSelected();
            setEditMode(shouldBeInEdit);
            editSamplerBtn.setSelected(shouldBeInEdit);
            if (editSamplerBtn.isSelected() && recordSampleBtn.isSelected()) {
                recordSampleBtn.setSelected(false);
                setRecordMode(false);
                if (recordCoverComponentInfo != null) {
                    recordCoverComponentInfo.x_value = 0;
                    CoverManager.instance.valueChanged(recordCoverComponentInfo, PanelMode.SAMPLER);
                }
            }

            if (editCoverComponentInfo != null) {
                editCoverComponentInfo.x_value = shouldBeInEdit ? 1 : 0;
                CoverManager.instance.valueChanged(editCoverComponentInfo, PanelMode.SAMPLER);
            }

            if (bankAdapter != null) {
                bankAdapter.setEdited(shouldBeInEdit);
            }
        }
    }

    /**
     * Mirrors switchEditionMode: turning record on turns edit off, and the cover lights are kept
     * in step.
     */
    private void switchRecordMode() {
        if (recordSampleBtn != null && editSamplerBtn != null) {
            boolean shouldBeInRecord = !recordSampleBtn.isSelected();
            setRecordMode(shouldBeInRecord);
            recordSampleBtn.setSelected(shouldBeInRecord);
            if (recordSampleBtn.isSelected() && editSamplerBtn.isSelected()) {
                editSamplerBtn.setSelected(false);
                setEditMode(false);
                if (editCoverComponentInfo != null) {
                    editCoverComponentInfo.x_value = 0;
                    CoverManager.instance.valueChanged(editCoverComponentInfo, PanelMode.SAMPLER);
                }
            }

            if (recordCoverComponentInfo != null) {
                recordCoverComponentInfo.x_value = shouldBeInRecord ? 1 : 0;
                CoverManager.instance.valueChanged(recordCoverComponentInfo, PanelMode.SAMPLER);
            }
        }
    }

    /**
     * Steps back through the adapter's banks and wraps around. Adapter positions have no header
     * offset. Example: with 3 banks, index 2 goes to 1, and index 0 goes to 2. Any index not above
     * 0 goes to the last bank.
     */
    private void loadPreviousBank() {
        Log.i("cover", "loadPreviousBank");
        if (mBankList != null && bankAdapter != null &&  bankAdapter.getCount() > 0) {
            int previousPos = bankAdapter.getBankIndex(currentBankLoaded);
            if (previousPos > 0) {
                previousPos--;
            } else {
                previousPos = bankAdapter.getCount() - 1;
            }
            loadBank((String) bankAdapter.getItem(previousPos));
        }
    }

    /**
     * Steps forward and wraps. Example: with 3 banks, index 0 goes to 1, and index 2 goes to 0.
     */
    private void loadNextBank() {
        Log.i("cover", "loadNextBank");
        if (mBankList != null && bankAdapter != null &&  bankAdapter.getCount() > 0) {
            int nextPos = bankAdapter.getBankIndex(currentBankLoaded);
            if(nextPos < bankAdapter.getCount() - 1) {
                nextPos++;
            } else {
                nextPos = 0;
            }
            loadBank((String)bankAdapter.getItem(nextPos));
        }
    }

    /**
     * Handles cover input for this deck. The pad number is the id's ordinal minus SA1's. In record
     * mode a pad button records while held, and its light follows the finger. In edit mode a press
     * toggles the pad's loop. Otherwise a press on a filled pad plays or stops it, and a press
     * that starts a pad also records it for the cover loop button.
     */
    @Override
    public void onCoverComponentChanged(ComponentInfo componentInfo) {
        switch ((Sampler_Id) componentInfo.id) {
            case SA1:
            case SA2:
            case SA3:
            case SA4: {
                final int padIdx = componentInfo.id.ordinal() - Sampler_Id.SA1.ordinal();
                final PadButton padBtn = (PadButton) mPadLayout.getChildAt(padIdx);
                if (isInRecordMode) {
                    managePadRecord(padIdx, padBtn, componentInfo.touched);
                    componentInfo.x_value = componentInfo.touched ? 1 : 0;
                    CoverManager.instance.valueChanged(componentInfo);
                } else if (isInEditMode) {
                    if (componentInfo.touched) {
                        boolean loopNext = !padBtn.isLooping();
                        SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                        samplesManager.writeAndSetLoop(currentBankLoaded, playerIdx, padIdx, loopNext);
                    }
                    componentInfo.x_value = componentInfo.touched ? 1 : 0;
                    CoverManager.instance.valueChanged(componentInfo);
                } else if (!padBtn.isEmpty() && componentInfo.touched) {
                    // The engine reports the new playing state later, so whether this press
                    // starts the pad is read before it: only a playing looped pad is stopped.
                    boolean starts = !(padBtn.isPlaying() && padBtn.isLooping());
                    switchSamplePadState(padBtn, padIdx);
                    if(starts)
                        lastPadTouchedInCover = padIdx;
                }
                break;
            }
                case SAR:
                    // Acts on release: SAR loads the next bank and SAL, below, the previous one.
                    // The component's value is reported back either way.
                    if(!componentInfo.touched) {
                        loadNextBank();
                    }
                    CoverManager.instance.valueChanged(componentInfo);
                    break;
                case SAL:
                    if(!componentInfo.touched) {
                        loadPreviousBank();
                    }
                    CoverManager.instance.valueChanged(componentInfo);
                    break;
                case SA:
                    // Toggles looping in the engine for the pad last started from the cover; it
                    // does nothing before any cover start.
                    if (componentInfo.touched && lastPadTouchedInCover >= 0) {
                        final PadButton padBtn = (PadButton) mPadLayout.getChildAt(lastPadTouchedInCover);
                        SamplesManager samplesManager = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager();
                        samplesManager.setLoopSample(playerIdx, lastPadTouchedInCover, !padBtn.isLooping());
                    }
                    CoverManager.instance.valueChanged(componentInfo);
                    break;
            case SAE:
                // SAE and SAC act on press. Recording also needs a microphone, the same as the
                // on-screen button.
                if (componentInfo.touched) {
                    switchEditionMode();
                }
                break;
            case SAC:
                if (componentInfo.touched && hasMicrophone()) {
                    switchRecordMode();
                }
                break;
        }
    }

    /**
     * Supplies the current value for a cover component. Pad buttons report playing, SAC and SAE
     * report their buttons' selection, and SA and SAR report 0. SAL reports the loop state of the
     * last cover-started pad, and is left unchanged when there is none.
     */
    @Override
    public void fillValues(ComponentInfo componentInfo) {
        switch ((Sampler_Id) componentInfo.id) {
            case SA1:
            case SA2:
            case SA3:
            case SA4: {
                final int padIdx = componentInfo.id.ordinal() - Sampler_Id.SA1.ordinal();
                final PadButton padBtn = (PadButton) mPadLayout.getChildAt(padIdx);
                componentInfo.x_value = padBtn.isPlaying() ? 1 : 0;
                break;
            }
            case SAC:
                componentInfo.x_value = recordSampleBtn.isSelected() ? 1 : 0;
                break;
            case SAE:
                componentInfo.x_value = editSamplerBtn.isSelected() ? 1 : 0;
                break;
            case SA:
                componentInfo.x_value = 0;
                break;
            case SAR:
                componentInfo.x_value = 0;
                break;
            case SAL:
                if(lastPadTouchedInCover>=0) {
                    final PadButton padBtn = (PadButton) mPadLayout.getChildAt(lastPadTouchedInCover);
                    componentInfo.x_value = padBtn.isLooping() ? 1 : 0;
                }
                break;
        }
    }
}
