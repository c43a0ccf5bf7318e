/*
 * Drives one deck's effect panel: a list of effects (some locked behind purchasable packs), an XY
 * pad, a hold toggle, and optional hardware cover buttons and pad. setPlayerIdx must run first: it
 * picks the deck, wires child views and listeners, builds and sorts the static effect list shared
 * by every instance, and installs the adapter that onAttachedToWindow then reads. Attaching
 * registers engine callbacks and cover components, and detaching removes them. The engine reports
 * the chosen effect back through selectedFxListener. Pad touches, cover events and the hold flag
 * together decide when the effect is switched on or off.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.hero.CoverAPI;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.hero.CoverManagerInterface;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.FxControlBar;
import com.evlevan.crossdj.widgets.FxSurfaceView;
import com.evlevan.crossdjhero.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FxView extends RelativeLayout implements DynamicTutoView.TutoForFxListener, CoverManagerInterface.CoverListener {

    /**
     * 0 selects deck A (callback target FX_A, panel area FX_A); any other value selects deck B.
     */
    private int playerIdx = 0;

    /**
     * Static, so every FxView instance (both decks) shares one list. It is built once by
     * initFxList and re-sorted in place, so the order of its elements is the display order in both
     * adapters.
     */
    protected static List<FxStruct> fxList = null;
    /**
     * Index into fxList (display order), not the engine's effect index; it is updated from engine
     * callbacks and restored from saved state.
     */
    private int selectedFxPosition;

    private FxArrayAdapter mFxAdapter;

    private ListView fxListView;
    /**
     * Hold latches the effect on after the pad is released; touched is true only while a finger or
     * the cover pad is pressing the pad.
     */
    private boolean isHoldOn = false;
    private boolean touched = false;

    private TextView toggleFxList = null;
    private View toggleHoldOn = null;
    private FxSurfaceView fxSurfaceView = null;

    /**
     * When true, every effect except Low-Pass in initFxList gets a pack SKU and so needs a
     * purchase.
     */
    static final boolean IS_MORE_FX_IN_APP_PURCHASE = true;
    /**
     * Kept in fields so unRegisterNativeListeners can remove them and switchHoldOn can push the
     * hold state to the FX button.
     */
    private CoverAPI.ComponentInfo fxUpCoverComponentInfo;
    private CoverAPI.ComponentInfo fxCoverComponentInfo;
    private CoverAPI.ComponentInfo fxDownCoverComponentInfo;

    public FxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The one- and two-argument constructors chain here, so saving state is enabled on every
        // instance.
        setSaveEnabled(true);
    }

    public FxView(Context context) {
        this(context, null);

    }

    public FxView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);


    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
            // Mirrors onAttachedToWindow: engine callbacks and cover components are removed, and
            // the adapter stops receiving purchase results.
            unRegisterNativeListeners();
        if (CrossDJApplication.iabManager != null)
            CrossDJApplication.iabManager.unRegisterInAppBillingListener(mFxAdapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reads fxList and selectedFxPosition, so setPlayerIdx must already have built the list;
        // this resends the current choice to the engine on each attach.
        CrossDJApplication.cross.selectFx(playerIdx, fxList.get(selectedFxPosition).mNativeFxIndex);
        if (toggleFxList == null)
            toggleFxList = (TextView) findViewById(R.id.toggleFxList);
            registerNativeListeners();
        if (CrossDJApplication.iabManager != null)
            CrossDJApplication.iabManager.registerInAppBillingListener(mFxAdapter);
    }

    protected void unRegisterNativeListeners() {
        // Must resolve to the same target that registerNativeListeners used, or the listeners
        // would stay registered.
        CrossInstanceAbstraction.CBTarget target = playerIdx == 0 ? CrossInstanceAbstraction.CBTarget.FX_A : CrossInstanceAbstraction.CBTarget.FX_B;
        if (fxSurfaceView == null) {
            fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
        }
        CrossDJApplication.cross.unRegisterListener(target, fxSurfaceView);
        CrossDJApplication.cross.unRegisterListener(target, this);

        // The pad component is not kept in a field; the one unregistered here is whatever
        // setCoverComponent(null) returns from the surface view.
        CoverManager.instance.unRegisterMappedComponent(fxSurfaceView.setCoverComponent(null));
        CoverManager.instance.unRegisterMappedComponent(fxUpCoverComponentInfo);
        CoverManager.instance.unRegisterMappedComponent(fxCoverComponentInfo);
        CoverManager.instance.unRegisterMappedComponent(fxDownCoverComponentInfo);
        fxUpCoverComponentInfo = null;
        fxCoverComponentInfo = null;
        fxDownCoverComponentInfo = null;
    }

    protected void registerNativeListeners() {
        // Cover components exist only in the Hero build; elsewhere the three button fields stay
        // null and only the engine callbacks below are registered.
        if (CrossDJApplication.isCrossDJHero) {
            fxUpCoverComponentInfo = new CoverAPI.ComponentInfo(
                    playerIdx == 0 ? CoverAPI.PanelArea.FX_A : CoverAPI.PanelArea.FX_B,
                    CoverAPI.ComponentType.BUTTON,
                    CoverAPI.Fx_Id.FXL);
            fxCoverComponentInfo = new CoverAPI.ComponentInfo(
                    playerIdx == 0 ? CoverAPI.PanelArea.FX_A : CoverAPI.PanelArea.FX_B,
                    CoverAPI.ComponentType.BUTTON,
                    CoverAPI.Fx_Id.FX);
            fxDownCoverComponentInfo = new CoverAPI.ComponentInfo(
                    playerIdx == 0 ? CoverAPI.PanelArea.FX_A : CoverAPI.PanelArea.FX_B,
                    CoverAPI.ComponentType.BUTTON,
                    CoverAPI.Fx_Id.FXR);
            // The pad component is a local; the surface view holds it, and
            // unRegisterNativeListeners gets it back from there.
            CoverAPI.ComponentInfo fxPadCoverComponentInfo = new CoverAPI.ComponentInfo(
                    playerIdx == 0 ? CoverAPI.PanelArea.FX_A : CoverAPI.PanelArea.FX_B,
                    CoverAPI.ComponentType.PAD,
                    CoverAPI.Fx_Id.FXXY);
            CoverManager.instance.registerMappedComponent(fxUpCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(fxCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(fxDownCoverComponentInfo, this);
            CoverManager.instance.registerMappedComponent(fxPadCoverComponentInfo, this);
            if (fxSurfaceView == null) {
                fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
            }
            fxSurfaceView.setCoverComponent(fxPadCoverComponentInfo);
        }
        CrossInstanceAbstraction.CBTarget target = playerIdx == 0 ? CrossInstanceAbstraction.CBTarget.FX_A : CrossInstanceAbstraction.CBTarget.FX_B;

        // Each call names a property, the class path and method name to call back, and its JNI
        // signature: "([FI)V" takes a float array and an int, "(I)V" takes one int, both returning
        // void.
        CrossDJApplication.cross.registerListener(target, "xy", "widgets/FxSurfaceView", "positionListener", "([FI)V", fxSurfaceView);
        CrossDJApplication.cross.registerListener(target, "selected_fx", "FxView", "selectedFxListener", "(I)V", this);
        CrossDJApplication.cross.registerListener(target, "fx_enabled", "widgets/FxSurfaceView", "fxEnabledListener", "(I)V", fxSurfaceView);

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the hold flag and list position are saved; the deck index and list come back
        // through setPlayerIdx.
        Parcelable saveState = super.onSaveInstanceState();
        FxSavedState savedState = new FxSavedState(saveState);
        savedState.wasHoldOn = isHoldOn;
        savedState.selectedFx = selectedFxPosition;
        return savedState;
    }

    /**
     * Maps the engine's effect index to a display position by a linear scan of fxList. The view
     * updates are posted to the UI thread through the Activity, so this view's context must be an
     * Activity.
     */
    public void selectedFxListener(final int nativeFxIndex) {
        for (int i = 0; i < fxList.size(); i++) {
            FxStruct fxStruct = fxList.get(i);
            if (fxStruct.mNativeFxIndex == nativeFxIndex) {
                final String fxName = fxStruct.mFxName;
                // Set on the calling thread; the posted runnable reads the field when it runs,
                // while fxName is captured now.
                selectedFxPosition = i;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleFxList.setText(fxName);
                        ((FxArrayAdapter) fxListView.getAdapter()).setCurrentPosition(selectedFxPosition);
                        // Closes the effect list once the engine confirms a choice.
                        if (fxListView.getVisibility() == View.VISIBLE)
                            switchFxListViewVisibility();
                    }
                });

            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States saved by another class are passed straight to the superclass.
        if (!(state instanceof FxSavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            FxSavedState ss = (FxSavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            isHoldOn = ss.wasHoldOn;
            selectedFxPosition = ss.selectedFx;

            if (toggleHoldOn == null)
                toggleHoldOn = findViewById(R.id.toggleHoldOn);
            if (toggleHoldOn != null) {
                toggleHoldOn.setSelected(isHoldOn);
            }

            // This local ListView shadows the static fxList of effects; positions are looked up
            // through its adapter.
            ListView fxList = (ListView) findViewById(R.id.fxList);
            if (fxList != null) {
                // selectedFxPosition comes from the saved bundle, so it indexes the adapter's
                // current order.
                FxStruct fxStruct = (FxStruct) fxList.getAdapter().getItem(selectedFxPosition);
                if (fxStruct != null) {
                    if (toggleFxList == null)
                        toggleFxList = (TextView) findViewById(R.id.toggleFxList);
                    if (toggleFxList != null)
                        toggleFxList.setText(fxStruct.mFxName);
                    ((FxArrayAdapter) fxList.getAdapter()).setCurrentPosition(selectedFxPosition);
                }
            }
        }
    }

    /**
     * Row adapter over the shared effect list for one deck; it also receives purchase results so
     * newly unlocked effects move up the list.
     */
    static class FxArrayAdapter extends ArrayAdapter<FxStruct> implements InAppBillingManager.InAppBillingListener {
        /**
         * One drawable in the deck's colour, reused as the selected and pressed background of
         * every row.
         */
        final ColorDrawable bgColor;
        int playerIdx;
        /**
         * Row shown as the active effect; changing it redraws all rows.
         */
        int currentPosition = 0;

        FxArrayAdapter(Context context, int resource, int textViewResourceId, List<FxStruct> objects, int playerIdx) {
            super(context, resource, textViewResourceId, objects);
            this.playerIdx = playerIdx;
            bgColor = new ColorDrawable(CrossUtils.getPlayerColor(playerIdx));
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // A recycled row already carries its holder, so the child lookups run once per row
            // view.
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder(this);
                holder.textView = (TextView) v.findViewById(R.id.fxName);
                holder.logoView = (ImageView) v.findViewById(R.id.fxInAppLogo);
                v.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) v.getTag();
            FxStruct fx = getItem(position);
            // Only the row view is disabled, which greys its look; the list's own enabled checks
            // above still return true.
            v.setEnabled(fx.isPurchased());
            // A new StateListDrawable is built for each row because a drawable keeps the state of
            // the view it is set on; only the colour drawable inside is shared. The empty state
            // list last acts as the fallback, giving a transparent background.
            StateListDrawable bg = new StateListDrawable();
            ColorDrawable cd = new ColorDrawable(0);
            bg.addState(new int[]{android.R.attr.state_selected}, bgColor);
            bg.addState(new int[]{android.R.attr.state_pressed}, bgColor);
            bg.addState(new int[]{}, cd);
            v.setBackground(bg);

            // Free or bought effects get white text and no logo; locked ones get grey text and the
            // logo of their pack, or none for an unknown SKU.
            if (fx.isPurchased()) {
                holder.textView.setTextColor(0xFFFFFFFF);
                holder.logoView.setVisibility(View.GONE);
            } else {
                holder.textView.setTextColor(0xFF666666);
                holder.logoView.setVisibility(View.VISIBLE);
                if ("fx_pack_delayfilter".equals(fx.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_essential_fx);
                } else if ("fx_pack_beat".equals(fx.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_beats_fx);
                } else if ("fx_pack_morphing".equals(fx.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_morph_fx);
                } else {
                    holder.logoView.setImageDrawable(null);
                }
            }

            // The active row replaces the colour set above: white while selected or pressed, else
            // the deck colour, so it stands out even if locked.
            if (position == currentPosition) {
                ColorStateList textColors = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_selected},
                                new int[]{android.R.attr.state_pressed},
                                new int[]{}},
                        new int[]{0xFFFFFFFF, 0XFFFFFFFF, CrossUtils.getPlayerColor(playerIdx)});
                holder.textView.setTextColor(textColors);
            }

            return v;
        }

        @Override
        public void onSuccessTransaction(String sku) {
            // Only the three effect packs matter here; the sort moves the newly bought effects
            // above the still locked ones in the shared list.
            if ("fx_pack_beat".equals(sku) || "fx_pack_delayfilter".equals(sku) || "fx_pack_morphing".equals(sku)) {
                Collections.sort(fxList);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Simple data container to keep text
     * and info on the {@link InAppBillingManager} if the fx needs one.
     */
    public static class FxStruct implements Comparable<FxStruct> {
        /**
         * mNativeFxIndex is the effect's position in the engine's list and is what selectFx
         * receives; mGuiFxIndex only fixes display order.
         */
        String mFxName;
        String mSkuFxPack;
        int mNativeFxIndex;
        int mGuiFxIndex;

        public FxStruct(String fxName, String skuFxPack, int fxIndex, int guiFxIndex) {
            mFxName = fxName;
            mSkuFxPack = skuFxPack;
            mNativeFxIndex = fxIndex;
            mGuiFxIndex = guiFxIndex;
        }

        public boolean isPurchased() {
            // A null SKU means the effect is free.
            return mSkuFxPack == null || InAppBillingManager.isPackPurchased(mSkuFxPack);
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this value as the row text in R.id.fxName.
            return mFxName;
        }

        @Override
        public int compareTo(FxStruct otherFx) {
            if (isPurchased()) {
                if (!otherFx.isPurchased())
                    return -1;
            } else if (otherFx.isPurchased()) {
                return +1;
            }
            return mGuiFxIndex - otherFx.mGuiFxIndex;
        }
    }


    /**
     * Sets up the whole panel for one deck; it must run before the view is attached, since
     * onAttachedToWindow reads the list built here.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;

        FxControlBar fxControlBar = (FxControlBar) findViewById(R.id.fxControlBar);
        fxControlBar.setPlayerIdx(playerIdx);
        fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
        fxSurfaceView.setPlayerIdx(playerIdx);
        fxSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    // ACTION_DOWN switches the effect on and then falls through to ACTION_MOVE, so
                    // the first touch point also sets the parameters.
                    case MotionEvent.ACTION_DOWN:
                        fxSurfaceView.setCoverComponentTouchState(true);
                        startTouchFxPad();
                    case MotionEvent.ACTION_MOVE:
                        // Touch position as a fraction of the pad, with Y flipped so the bottom
                        // edge is 0. For example a touch at (50, 150) on a 200x200 pad gives x
                        // 0.25 and y 0.25.
                        double propX = event.getX() / v.getWidth();
                        double propY = 1.0 - (event.getY() / v.getHeight());
                        CrossDJApplication.cross.setFxParam(playerIdx, propX, propY);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        fxSurfaceView.setCoverComponentTouchState(false);
                        stopTouchFxPad();
                        break;
                }

                return true;
            }
        });
        fxListView = (ListView) findViewById(R.id.fxList);
        // Only the first view to get here builds the list; later ones reuse it, and the sort below
        // puts purchased effects first.
        if (fxList == null || fxList.isEmpty()) {
            initFxList();
        }
        Collections.sort(fxList);
        // Starts at the top of the sorted list; onAttachedToWindow then sends that effect to the
        // engine.
        selectedFxPosition = 0;

        mFxAdapter = new FxArrayAdapter(getContext(), R.layout.fx_list, R.id.fxName, fxList, playerIdx);
        fxListView.setAdapter(mFxAdapter);
        if (toggleFxList == null)
            toggleFxList = (TextView) findViewById(R.id.toggleFxList);
        toggleFxList.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchFxListViewVisibility();
            }
        });


        fxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FxStruct fx = (FxStruct) parent.getItemAtPosition(position);
                // A locked row starts a purchase of its pack instead of choosing it; a bought row
                // asks the engine to switch, and the display follows through selectedFxListener.
                if (!fx.isPurchased()) {
                    if (getContext() instanceof Activity) { //should be
                        CrossDJApplication.iabManager.buyInapp(fx.mSkuFxPack, ((Activity) getContext()));
                    }
                } else {
                    CrossDJApplication.cross.selectFx(playerIdx, fx.mNativeFxIndex);
                }
            }
        });

        toggleHoldOn = findViewById(R.id.toggleHoldOn);
        toggleHoldOn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                switchHoldOn();
            }
        });

        // Deck B mirrors the layout: addRule with 0 removes the left-align rule before aligning to
        // the right. On tablets margins are in dp, e.g. at density 2.0 the 96 dp and 48 dp margins
        // become 192 and 96 pixels.
        if (playerIdx == 1) {
            float dp = getResources().getDisplayMetrics().density;
            if (CrossDJActivity.isLayoutTablet) {
                RelativeLayout.LayoutParams lp = (LayoutParams) fxControlBar.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.leftMargin = (int) (96 * dp);
                lp.rightMargin = (int) (48 * dp);
                RelativeLayout.LayoutParams lp1 = (LayoutParams) toggleFxList.getLayoutParams();
                lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp1.addRule(RelativeLayout.RIGHT_OF, R.id.toggleHoldOn);
                RelativeLayout.LayoutParams lp2 = (LayoutParams) toggleHoldOn.getLayoutParams();
                lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                LayoutParams lp3 = (LayoutParams) fxSurfaceView.getLayoutParams();
                lp3.rightMargin = (int) (48 * dp);
                lp3.leftMargin = (int) (96 * dp);
            } else {
                RelativeLayout.LayoutParams lp = (LayoutParams) fxControlBar.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.leftMargin = (int) getResources().getDimension(R.dimen.switch_avoider);
                lp.rightMargin = (int) getResources().getDimension(R.dimen.zone_space);
                RelativeLayout.LayoutParams lp1 = (LayoutParams) toggleFxList.getLayoutParams();
                lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                RelativeLayout.LayoutParams lp2 = (LayoutParams) toggleHoldOn.getLayoutParams();
                lp2.addRule(RelativeLayout.RIGHT_OF, 0);
                lp2.addRule(RelativeLayout.LEFT_OF, R.id.toggleFxList);
                View fxLayoutSurfaceView = findViewById(R.id.fxLayoutSurfaceView);
                LayoutParams lp3 = (LayoutParams) fxLayoutSurfaceView.getLayoutParams();
                lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                LayoutParams lp4 = (LayoutParams) fxSurfaceView.getLayoutParams();
                lp4.rightMargin = 0;
                lp4.leftMargin = (int) getResources().getDimension(R.dimen.default_margin);
            }
        }

        // Only deck A reports its pad and buttons to the tutorial overlay. Each listener turns the
        // view's window position and size into a rectangle, e.g. a view at (10, 20) that is 100 by
        // 50 gives (10, 20, 110, 70).
        if (playerIdx == 0) {
            fxSurfaceView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setFxPadZone(point[0], point[1], point[0] + (right - left), point[1] + (bottom - top));
                }
            });
            toggleFxList.addOnLayoutChangeListener(new OnLayoutChangeListener() {


                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setSelectFxBtnZone(point[0], point[1], point[0] + (right - left), point[1] + (bottom - top));
                }
            });
            toggleHoldOn.addOnLayoutChangeListener(new OnLayoutChangeListener() {


                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setFxHoldBtnZone(point[0], point[1], point[0] + (right - left), point[1] + (bottom - top));
                }
            });
            if (CrossDJActivity.tutoView != null)
                CrossDJActivity.tutoView.setTutoForFxListener(this);
        }

    }

    /**
     * Builds fxList from the engine's effect names, giving each a pack SKU and GUI index from the
     * table below. The engine array position becomes the native index: if the engine lists "Echo"
     * at position 7, the entry is ("Echo", "fx_pack_delayfilter", 7, 4).
     */
    protected void initFxList() {
        final String[] fxs = CrossDJApplication.cross.getFxList();

        // map for attributing a sku id to a fx name if need be.
        class FxInfos {
            String sku;
            int fxIndex;

            FxInfos(String sku, int fxIndex) {
                this.sku = sku;
                this.fxIndex = fxIndex;
            }
        }
        // Keyed by the exact names the engine returns; each name must be present here for the loop
        // below to find its info.
        Map<String, FxInfos> fxMapPacks = new LinkedHashMap<String, FxInfos>();
        fxList = new ArrayList<FxStruct>(fxs.length);

        // Low-Pass has no SKU, so it is always available and sorts first among free effects.
        fxMapPacks.put("Low-Pass", new FxInfos(null, 1));

        fxMapPacks.put("Bi-Filter", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_delayfilter" : null, 0));
        fxMapPacks.put("Hi-Pass", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_delayfilter" : null, 2));
        fxMapPacks.put("Delay", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_delayfilter" : null, 3));
        fxMapPacks.put("Echo", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_delayfilter" : null, 4));

        fxMapPacks.put("Brake", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_beat" : null, 5));
        fxMapPacks.put("Roll", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_beat" : null, 6));
        fxMapPacks.put("Chopper", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_beat" : null, 7));
        fxMapPacks.put("Cut", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_beat" : null, 8));

        fxMapPacks.put("Phaser", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_morphing" : null, 9));
        fxMapPacks.put("X-Phaser", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_morphing" : null, 10));
        fxMapPacks.put("Jet", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_morphing" : null, 11));
        fxMapPacks.put("Flanger", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_morphing" : null, 12));
        fxMapPacks.put("Crush", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_morphing" : null, 13));
        fxMapPacks.put("Bliss", new FxInfos(IS_MORE_FX_IN_APP_PURCHASE ? "fx_pack_morphing" : null, 14));

        for (int i = 0; i < fxs.length; i++) {
            FxInfos info = fxMapPacks.get(fxs[i]);
            fxList.add(new FxStruct(fxs[i], info.sku, i, info.fxIndex));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }


    @Override
    public void needToCallSpecificLayout(boolean shouldSelectFx, boolean shouldShowHold) {
        View toggleFxList = findViewById(R.id.toggleFxList);
        if (toggleHoldOn == null)
            toggleHoldOn = findViewById(R.id.toggleHoldOn);
        if (fxSurfaceView == null)
            fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
        if (toggleFxList.isSelected() != shouldSelectFx) {
            toggleFxList.performClick();
        }
        if (toggleHoldOn.isSelected() != shouldShowHold) {
            toggleHoldOn.performClick();
        }
        fxSurfaceView.setFakePosition(shouldShowHold);

    }

    void switchFxListViewVisibility() {
        // The list's current visibility is the source of truth; the toggle's selected state is
        // made to match it, and the list scrolls to the active effect.
        boolean showFxListView = !(fxListView.getVisibility() == View.VISIBLE);
        fxListView.setVisibility(showFxListView ? View.VISIBLE : View.GONE);
        fxListView.setSelection(selectedFxPosition);
        toggleFxList.setSelected(showFxListView);
    }

    /**
     * Steps backward with wraparound, skipping locked effects. For example with 15 entries and
     * position 0 it tries 14, then 13, and so on. The loop ends only once it finds a purchased
     * entry. selectedFxPosition is not changed here; it changes when selectedFxListener reports
     * the engine's choice.
     */
    private void selectPreviousFx() {
        int previousPos = selectedFxPosition;
        FxStruct fx;
        do {
            previousPos = previousPos > 0 ? --previousPos : fxList.size() - 1;
            // Positions are read through the list view's adapter, which wraps fxList, so they
            // match fxList indices.
            fx = (FxStruct) fxListView.getItemAtPosition(previousPos);
        } while (!fx.isPurchased());
        Log.i("selectFx", String.valueOf(previousPos));
        fxListView.setSelection(previousPos);
        CrossDJApplication.cross.selectFx(playerIdx, fx.mNativeFxIndex);
    }

    /**
     * Forward twin of selectPreviousFx: it wraps from the last entry to 0 and stops at the first
     * purchased effect.
     */
    private void selectNextFx() {
        int nextPos = selectedFxPosition;
        FxStruct fx;
        do {
            nextPos = nextPos < fxList.size() - 1 ? ++nextPos : 0;
            fx = (FxStruct) fxListView.getItemAtPosition(nextPos);
            Log.i("try", String.valueOf(nextPos) + " " + fx.isPurchased());
        } while (!fx.isPurchased());
        Log.i("selectFx", String.valueOf(nextPos));
        fxListView.setSelection(nextPos);

        CrossDJApplication.cross.selectFx(playerIdx, fx.mNativeFxIndex);
    }

    void switchHoldOn() {
        // Turning hold off while the pad is not touched stops the effect and resets the pad; while
        // touched, stopTouchFxPad handles that on release.
        isHoldOn = !isHoldOn;
        toggleHoldOn.setSelected(isHoldOn);
        if (!isHoldOn && !touched) {
            CrossDJApplication.cross.activateFx(playerIdx, false);
            fxSurfaceView.resetCoordinates();
        }
        // Present only when cover components were registered; it pushes the hold state to the FX
        // button as 1 or 0.
        if (fxCoverComponentInfo != null) {
            fxCoverComponentInfo.x_value = isHoldOn ? 1 : 0;
            CoverManager.instance.valueChanged(fxCoverComponentInfo, CoverAPI.PanelMode.FX);
        }
    }

    /**
     * The effect runs while the pad is pressed, whatever the hold state.
     */
    void startTouchFxPad() {
        touched = true;
        CrossDJApplication.cross.activateFx(playerIdx, true);
    }

    void stopTouchFxPad() {
        touched = false;
        // With hold on the effect keeps running after release and the pad keeps its last position.
        if (!isHoldOn) {
            CrossDJApplication.cross.activateFx(playerIdx, false);
            fxSurfaceView.resetCoordinates();
        }
    }

    @Override
    public void onCoverComponentChanged(CoverAPI.ComponentInfo componentInfo) {
        switch ((CoverAPI.Fx_Id) componentInfo.id) {
            case FXL:
                if (!componentInfo.touched) {
                    selectPreviousFx();
                }
                CoverManager.instance.valueChanged(componentInfo);
                break;
            case FX:
                if (!componentInfo.touched) {
                    switchHoldOn();
                }
                break;
            case FXR:
                if (!componentInfo.touched) {
                    selectNextFx();
                }
                CoverManager.instance.valueChanged(componentInfo);
                break;
            case FXXY:
                // The cover pad starts the effect on its first event, sends its x and y as effect
                // parameters, and stops it on release, sharing the touched flag with the on-screen
                // pad.
                if (!touched) {
                    startTouchFxPad();
                }
                CrossDJApplication.cross.setFxParam(playerIdx, componentInfo.x_value, componentInfo.y_value);
                if (!componentInfo.touched) {
                    stopTouchFxPad();
                }
                // Passes the latest cover pad values to the surface view.
                fxSurfaceView.setCoverComponent(componentInfo);
                break;
        }
    }

    @Override
    public void fillValues(CoverAPI.ComponentInfo componentInfo) {
        // Both values are reset first, so every component reports 0 except FX, which reports the
        // hold state, and FXXY, which reports the pad's position.
        componentInfo.x_value = 0f;
        componentInfo.y_value = 0f;
        switch ((CoverAPI.Fx_Id) componentInfo.id) {
            case FXL:
                componentInfo.x_value = 0;
                break;
            case FX:
                componentInfo.x_value = isHoldOn ? 1 : 0;
                break;
            case FXR:
                componentInfo.x_value = 0;
                break;
            case FXXY:
                // The pad reports the surface view's current XY position through the same
                // component object.
                fxSurfaceView.getXY(componentInfo);
                break;
        }
    }

    public static class FxSavedState extends BaseSavedState {
        int selectedFx;
        boolean wasHoldOn;

        public FxSavedState(Parcelable superState) {
            super(superState);
        }


        /**
         * Values must be written in the same order the Parcel constructor reads them: hold flag as
         * an int, then the position.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(wasHoldOn ? 1 : 0);
            dest.writeInt(selectedFx);
        }

        /**
         * Android recreates the saved state through this static CREATOR field.
         */
        public static final Parcelable.Creator<FxSavedState> CREATOR
                = new Parcelable.Creator<FxSavedState>() {
            public FxSavedState createFromParcel(Parcel in) {
                return new FxSavedState(in);
            }

            public FxSavedState[] newArray(int size) {
                return new FxSavedState[size];
            }
        };

        private FxSavedState(Parcel in) {
            super(in);
            // Any non-zero int restores hold as on.
            wasHoldOn = in.readInt() != 0;
            selectedFx = in.readInt();

        }
    }
}
