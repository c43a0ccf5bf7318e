package com.evlevan.crossdj;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.evlevan.crossdj.utils.KeyUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CustomSelectorListView;
import com.evlevan.crossdjhero.R;

/**
 * This fragment shows a list of songs with search, sort and analysis options.
 *
 * @param <D> type of the data delivered by the loader
 * @param <V> type of the adapter used by the list
 */
public abstract class AbstractSongsFragment<D, V> extends ListFragment implements LoaderManager.LoaderCallbacks<D>, CrossFragmentInterface, SearchView.OnQueryTextListener {
    protected int loaderId = 0;
    protected String mTitle = "Songs";
    protected String mSubtitle = "";
    //Sort button
    protected CrossButton sortByColumnButton = null;
    protected CrossButton sortOrderButton = null;

    //variables needed for the sort
    private PopupWindow sortOrderPopupWindow = null;
    //sort display name variables
    protected String currentSortOrientationOrder;
    protected String[] sortColumns = getSortColumns();
    protected String[] presentableSortColumnsNames = null;
    protected int currentSortColumnIndex = 0;
    /**
     * Field initializers run in declaration order while the object is being constructed.
     * getSortColumns() is therefore called before any subclass field is initialized, so an
     * override must not read subclass fields. It must also return at least one column, or index 0
     * throws.
     */
    protected String orderBy = sortColumns[currentSortColumnIndex];
    protected Bundle dataToSave;

    //variables linked to analysis
    private Thread analysisThread = null;
    private Dialog analysisDialog = null;
    protected Handler mainThreadHandler = new Handler();
    private boolean canceledByUser = false;
    private volatile boolean analysisCanceled = false;
    private String waitingTrackName = null;
    private int waitingTrackNumber = 0;
    private int totalSongsToAnalyze = 0;
    private long currentTrackAnalysed = -1;
    //SearchView variables
    private SearchView mSearchView = null;
    protected String currentFilter = null;
    protected V mAdapter;
    /**
     * Container of the list View that is displayed by the fragment.
     */
    protected ViewGroup mListContainer = null;
    /**
     * Container of the progress overlay that is displayed by the fragment.
     */
    protected ViewGroup mProgressContainer = null;
    /**
     * Text to be displayed when the list is empty
     */
    protected TextView mEmptyTextView = null;
    /**
     * Whether the list is currently displayed or not
     */
    protected boolean mListShown = true;
    protected boolean cursorIsLoading = false;
    /**
     * Like the other two option flags, this must be set before onCreateView runs, because it is
     * read only there to decide which options to build.
     */
    boolean mHasAnalysisOptions = true;
    private AdView mAdView;
    protected AbstractSongsFragment<D, V>.SongsButtonClick onSongsButtonClickListener = new SongsButtonClick();

    /**
     * Set this to false if the layout given does not have analysis options
     *
     * @param hasAnalysisOptions
     */
    protected void setHasAnalysisOptions(boolean hasAnalysisOptions) {
        mHasAnalysisOptions = hasAnalysisOptions;
    }

    boolean mHasSortOrderOptions = true;

    /**
     * Set this to false if the layout given does not have sort options
     *
     * @param hasSortOrderOptions
     */
    protected void setHasSortOrderOptions(boolean hasSortOrderOptions) {
        mHasSortOrderOptions = hasSortOrderOptions;
    }

    boolean mHasSearchOptions = true;

    /**
     * Set this to false if the layout given has no research options.
     *
     * @param hasSearchOptions
     */
    protected void setHasSearchOptions(boolean hasSearchOptions) {
        mHasSearchOptions = hasSearchOptions;
    }

    /**
     * Create the main view of the fragment.
     *
     * @param inflater
     */
    protected abstract View createMainView(LayoutInflater inflater);

    /**
     * Construct the list view of the fragment.
     * This method must also set {@link #mListShown} to the good value according
     * to the state of the list underlying data adapter
     *
     * @param view
     * @param inflater
     */
    protected abstract void constructListView(View view, LayoutInflater inflater);

    /**
     * Change the data of the shown adapter.
     * Called by {@link #onLoadFinished(android.support.v4.content.Loader, Object)}.
     *
     * @param data
     */
    protected abstract void changeData(D data);

    /**
     * Get the Uri value of the list currently displayed
     *
     * @return
     */
    protected abstract Uri getCurrentListUri();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // Reset to true so that the first setListShownNoAnimation(false) on the next view actually
        // shows the progress overlay.
        mListShown = true;
        mProgressContainer = null;
        mListContainer = null;
        if (mAdView != null) {
            mAdView.destroy();
        }
        final ListAdapter adapter = getListAdapter();
        // Banner ads inside the list adapter follow the same destroy, pause and resume calls as
        // the header banner.
        if (adapter instanceof AdBannersAdapter) {
            ((AdBannersAdapter) adapter).destroyAds();
        }
        super.onDestroyView();
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Does nothing before the view exists, after onDestroyView, or when the requested state is
     * already current. The animate flag only chooses between fade animations and an immediate
     * switch.
     */
    private void setListShown(boolean shown, boolean animate) {
        if (mProgressContainer != null && mListContainer != null
                && mListShown != shown) {
            mListShown = shown;
            if (shown) {
                if (animate) {
                    mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                    mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                } else {
                    mProgressContainer.clearAnimation();
                    mListContainer.clearAnimation();
                }
                mProgressContainer.setVisibility(View.GONE);
                mListContainer.setVisibility(View.VISIBLE);
            } else {
                if (animate) {
                    mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                    mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                } else {
                    mProgressContainer.clearAnimation();
                    mListContainer.clearAnimation();
                }
                mProgressContainer.setVisibility(View.VISIBLE);
                mListContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof CollectionActivity) {
            ((CollectionActivity) getActivity()).setTitlesFromFragment(mTitle, mSubtitle, this);
        }
    }

    /**
     * Ignores both framework arguments and the bundle restored in onCreateView unless a subclass
     * overrides it.
     */
    @Override
    public void setArguments(Bundle args) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        final ListAdapter adapter = getListAdapter();
        if (adapter instanceof AdBannersAdapter) {
            ((AdBannersAdapter) adapter).resumeAds();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        final ListAdapter adapter = getListAdapter();
        if (adapter instanceof AdBannersAdapter) {
            ((AdBannersAdapter) adapter).pauseAds();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the analyser callbacks registered per track by the analysis loop, so no
        // analysisProgression or analysisDone call reaches a destroyed fragment.
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.ANALYSER, this);
        if (analysisDialog != null) {
            // analysisThread is non-null whenever analysisDialog is, since both are created
            // together. The flag is set under the thread's lock so the loop sees it at its next
            // check.
            synchronized (analysisThread) {
                canceledByUser = true;
                analysisDialog.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public Loader<D> onCreateLoader(int id, Bundle args) {
        // Marks the load as running and shows the progress overlay. This base version returns no
        // loader, so a subclass supplies the loader it needs.
        cursorIsLoading = true;
        setListShownNoAnimation(false);
        return null;
    }

    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        cursorIsLoading = false;
        setListShown(true);
        if (data != null) {
            changeData(data);
        }
        // If ads should no longer be shown after the view was built, the banner header added in
        // onCreateView is removed when a load finishes.
        if (!InAppBillingManager.shouldDisplayAds()) {
            if (mAdView != null) {
                getListView().removeHeaderView(mAdView);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //create main/list view
        View view = createMainView(inflater);

        //restore any previous saved data
        if (savedInstanceState != null) {
            // Restored state is read under the key "fragmentState". setArguments does nothing in
            // this class, so only a subclass that overrides it receives this bundle.
            dataToSave = savedInstanceState.getBundle("fragmentState");
            if (dataToSave != null) {
                setArguments(dataToSave);
            }
        }

        //get the empty view and the list / progress containers
        mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);
        mProgressContainer = (ViewGroup) view.findViewById(R.id.progressContainer);
        mListContainer = (ViewGroup) view.findViewById(R.id.listContainer);

        if (InAppBillingManager.shouldDisplayAds()) {
            final ListView list = (ListView) view.findViewById(android.R.id.list);
            //add ADS
            mAdView = new AdView(getActivity());
            mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mAdView.setAdSize(AdSize.BANNER);
            // The banner is added as a non-selectable header before constructListView runs. On
            // platform versions before 4.4, ListView rejects headers added after an adapter is
            // set.
            list.addHeaderView(mAdView, null, false);
            mAdView.loadAd(new AdRequest.Builder().build());
        }

        //construct list
        constructListView(view, inflater);

        //construct options
        if (mHasSearchOptions) {
            constructSearchOptions(view);
        }
        if (mHasSortOrderOptions) {
            constructSortOptions(view, inflater);
        }
        if (mHasAnalysisOptions) {
            constructAnalysisOptions(view);
        }
        return view;
    }


    /*
    *************************
    ** HANDLING THE SEARCH **
    *************************
    */

    /**
     * Initialize searchView behavior.
     *
     * @param mainView
     */
    protected void constructSearchOptions(View mainView) {
        mSearchView = (SearchView) mainView.findViewById(R.id.songsSearch);
        mSearchView.setOnQueryTextListener(this);
    }

    /**
     * Complete the creation of necessary UI components then add listeners so as
     * to be able to handle actions needed when user interact with options of the fragment.
     *
     * @param view
     * @param inflater
     */
    protected void constructSortOptions(View view, LayoutInflater inflater) {
        sortByColumnButton = (CrossButton) view.findViewById(R.id.sortByColumnButton);
        sortByColumnButton.setTextColor(Color.WHITE);
        sortByColumnButton.setOnClickListener(onSongsButtonClickListener);

        sortOrderButton = (CrossButton) view.findViewById(R.id.sortByOrderButton);
        sortOrderButton.setOnClickListener(onSongsButtonClickListener);
        sortOrderButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                final float dp = getResources().getDisplayMetrics().density;

                // Worked example with density 2, w = 100 and h = 80: paddedHeight is 48, and the
                // arrow bounds are (26, 12, 74, 36). That is a 24 dp by 12 dp box, centred
                // horizontally and centred in the height minus 16 dp.
                final float paddedHeight = h - 16 * dp;

                final Rect arrowBounds = new Rect((int) (w - 24 * dp) / 2, (int) (paddedHeight - 12 * dp) / 2, (int) (w + 24 * dp) / 2, (int) (paddedHeight + 12 * dp) / 2);
                final ArrowDrawable arrowUp = new ArrowDrawable(arrowBounds, Color.WHITE, ArrowDrawable.Orientation.top);
                final ArrowDrawable arrowDown = new ArrowDrawable(arrowBounds, Color.WHITE, ArrowDrawable.Orientation.bottom);

                StateListDrawable selector = new StateListDrawable();
                // The selected state shows the up arrow, which matches "ASC" in the click handler.
                // The unselected state shows the down arrow for "DESC".
                selector.addState(new int[]{android.R.attr.state_selected}, arrowUp);
                selector.addState(new int[]{-android.R.attr.state_selected}, arrowDown);
                sortOrderButton.setImageDrawable(selector);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });

        //create popup window
        initializeSortOrderMenu(inflater);
    }

    /**
     * Construct the options window that is used when clicking on sort button.
     * This method must initialize:
     * {@link #presentableSortColumnsNames}
     * {@link #sortOrderPopupWindow}
     *
     * @param inflater the current layout inflater
     */
    protected void initializeSortOrderMenu(LayoutInflater inflater) {
        presentableSortColumnsNames = getPresentableSortColumnsNames();

        RelativeLayout menuView;
        ListView sortChoice;

        try {
            // If inflating the menu layout fails, an equivalent layout is built in code with the
            // same sortChoice id, so the rest of this method works either way.
            menuView = (RelativeLayout) inflater.inflate(R.layout.menu_sort_view, null);
            sortChoice = (ListView) menuView.findViewById(R.id.sortChoice);
        } catch (Exception e) {
            e.printStackTrace();

            menuView = new RelativeLayout(getActivity());
            sortChoice = new ListView(getActivity());
            sortChoice.setId(R.id.sortChoice);
            menuView.addView(sortChoice);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.centered_list,
                R.id.itemName, presentableSortColumnsNames);
        sortChoice.setAdapter(adapter);

        // The last argument makes the popup focusable. The touch interceptor below closes it on a
        // touch outside its window.
        sortOrderPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        sortOrderPopupWindow.setTouchable(true);

        sortOrderPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_sort_bg));
        sortOrderPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    sortOrderPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        sortChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String sortCategory = (String) parent.getItemAtPosition(position);
                // position indexes sortColumns and the adapter of presentable names at once, so
                // both arrays must have the same length and order. currentSortOrientationOrder
                // must already hold "ASC" or "DESC" when an item is clicked. For example, "title"
                // plus "DESC" gives "title DESC".
                orderBy = sortColumns[position] + " " + currentSortOrientationOrder;
                sortByColumnButton.setTextToDisplay(sortCategory);
                // The chosen index is stored under "sort_column_index" before the loader restarts
                // with the new orderBy.
                saveSortColumnIndex(position);
                getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
                sortOrderPopupWindow.dismiss();
            }
        });
    }

    /**
     * Get the displayed name for the sort categories.
     * Must be overridden if {@link #initializeSortOrderMenu(android.view.LayoutInflater)}
     * is overridden and the setting of {@link #mHasSortOrderOptions} has been kept to
     * true.
     *
     * @return a new array containing the displayed name of the sort categories
     */
    protected String[] getPresentableSortColumnsNames() {
        return getResources().getStringArray(R.array.sortCategories);
    }

    /**
     * Get the columns on which sorting should be applied according to display categories.
     * Must be overridden if {@link #initializeSortOrderMenu(android.view.LayoutInflater)}
     * is overridden and the setting of {@link #mHasSortOrderOptions} has been kept to
     * true.
     *
     * @return a new array containing columns name of the sort categories
     */
    protected String[] getSortColumns() {
        return new String[]{"title"};
    }

    /**
     * Save the sort category in the default preferences of the application.
     *
     * @param sortColumnIndex
     */
    protected void saveSortColumnIndex(int sortColumnIndex) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt("sort_column_index", sortColumnIndex);
        editor.commit();
    }

    /**
     * Save the order of the sort in the default preferences of the application.
     *
     * @param orientationOrder
     */
    protected void saveOrientationOrder(String orientationOrder) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString("sort_orientation_order", orientationOrder);
        editor.commit();
    }

    /**
     * This method configure the analyse button in the song fragment
     * It reads the collection and then popup a dialog with a progress bar
     *
     * @param view
     */
    protected void constructAnalysisOptions(View view) {
        final CrossButton buttonAnalysis = (CrossButton) view.findViewById(R.id.buttonAnalysis);
        buttonAnalysis.setOnClickListener(onSongsButtonClickListener);
        buttonAnalysis.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                final float heightRatio = 0.4f;
                // Worked example with h = 50, an icon of 60 by 40 and a left padding of 10:
                // padding is 20 and ratio is 0.5, so the icon is drawn 30 wide. The new left
                // padding is 50 and translateX is -40, which places the icon at x = 10. The
                // vertical offset (50 - 20) / 2 = 15 centres it.
                final float padding = h * heightRatio;
                final Drawable drawable = buttonAnalysis.getDrawable();
                final float ratio = padding / drawable.getIntrinsicHeight();
                final float drawableShouldBeWidth = ratio * drawable.getIntrinsicWidth();
                final float translateX = -buttonAnalysis.getPaddingLeft() - drawableShouldBeWidth;
                final int paddingNeededForDrawable = (int) (buttonAnalysis.getPaddingLeft() * 2 + drawableShouldBeWidth);
                buttonAnalysis.setPadding(paddingNeededForDrawable, buttonAnalysis.getPaddingTop(), buttonAnalysis.getPaddingRight(), buttonAnalysis.getPaddingBottom());
                final Matrix rightSymbolMatrix = new Matrix();
                rightSymbolMatrix.setScale(ratio, ratio);
                final float rightTranslate = (h - padding) / 2;
                rightSymbolMatrix.postTranslate(translateX, rightTranslate);
                buttonAnalysis.setImageMatrix(rightSymbolMatrix);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });
    }

    /**
     * Method that is called to handle the click on the analysis button.
     */
    protected void handleAnalysisButton() {
        generateAnalysisDialogAndThread();
    }

    /**
     * Generate the analysis dialog and the analysis thread.
     * If analysis can be launched, this method shows the dialog and starts the thread.
     */
    protected final void generateAnalysisDialogAndThread() {
        if (checkAnalysisCanBeLaunched()) {
            //Launch analysis lock dialog
            analysisDialog = new Dialog(getActivity());

            analysisDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            analysisDialog.setContentView(R.layout.analysis_window);

            // Touching outside does not close the dialog. Only the cancel button, the thread
            // finishing, or onDestroy end it.
            analysisDialog.setCanceledOnTouchOutside(false);

            final ProgressBar globalBar = (ProgressBar) analysisDialog.findViewById(R.id.analysisGlobalProgressBar);
            final TextView analysisTrackName = (TextView) analysisDialog.findViewById(R.id.analysisTrackName);
            final TextView analysisTrackCount = (TextView) analysisDialog.findViewById(R.id.analysisTrackCount);
            final Button canceLAnalysis = (Button) analysisDialog.findViewById(R.id.buttonCancelAnalysis);
            canceLAnalysis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.buttonCancelAnalysis) {
                        // analysisThread is assigned before the dialog is shown, so it is set by
                        // the time this button can be clicked.
                        synchronized (analysisThread) {
                            canceledByUser = true;
                            analysisDialog.cancel();
                        }
                    }
                }
            });

            analysisDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // This also runs when the thread itself dismisses the dialog after the last
                    // track. Setting the flag is then harmless, since the loop has already ended.
                    synchronized (analysisThread) {
                        canceledByUser = true;
                        // A cancelled analysis never reports back, so the waiting loop is woken here.
                        analysisThread.notify();
                    }
                    //stop analysis
                    CrossDJApplication.cross.cancelAnalysis(2);
                    // The run is over: another page's run must not reach this fragment's analysisDone.
                    CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.ANALYSER, AbstractSongsFragment.this);
                    // The dialog can be dismissed after the fragment is detached, and
                    // getLoaderManager() needs an attached fragment. Restarting the loader reloads
                    // the list so newly stored BPM and key values are shown.
                    if (isAdded()) {
                        getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
                    }
                }
            });

            //create thread
            analysisThread = new Thread() {
                @Override
                public void run() {
                    // The thread may start after the fragment has lost its activity, and the query
                    // below needs that activity.
                    if (getActivity() == null) {
                        return;
                    }
                    analysisCanceled = false;
                    canceledByUser = false;

                    Uri uriToLoad = getCurrentListUri();
                    // The default projection is null, which returns every column of the URI. The
                    // default indices 0 to 3 then refer to that table's own column order. An
                    // overriding projection must keep title, track id, path and duration at 0 to
                    // 3, or the index getters must be overridden to match.
                    String[] projection = getAnalysisProjection();
                    String selection = getAnalysisFilter();
                    String[] selectionArgs = getAnalysisFilterArgs();
                    String sortOrder = getAnalysisSortOrder();

                    //Get collection list
                    final Cursor collectionCursor = getActivity().getContentResolver().query(uriToLoad, projection, selection, selectionArgs, sortOrder);
                    if (collectionCursor == null) {
                        Log.w("Analysis Thread", "Cursor from DB is null");
                    } else {
                        //record progress
                        if (collectionCursor.moveToFirst()) {
                            // The count includes rows that the duration check below skips. With 10
                            // rows of which 2 have zero duration, the bar max is 10 but progress
                            // reaches only 8.
                            totalSongsToAnalyze = collectionCursor.getCount();
                            int progressStatus = 0;
                            globalBar.setMax(totalSongsToAnalyze);
                            //get track data
                            int trackTitleColumn = getTitleColumnIndex();
                            int trackIdColumn = getTrackIdColumnIndex();
                            final int trackPathColumn = getDataColumnIndex();
                            int trackDurationColumn = getDurationColumnIndex();

                            //for all tracks, launch analysis and display progress dialog.
                            do {
                                //avoid problems with weird tracks that can't be played
                                if (collectionCursor.getLong(trackDurationColumn) > 0) {
                                    progressStatus++;
                                    final int finalProgressStatus = progressStatus;
                                    final String trackName = collectionCursor.getString(trackTitleColumn);
                                    // Set before analyseTrack is called, because analysisDone uses
                                    // this id in its update. Without it, the BPM and key would be
                                    // written to the previous track.
                                    currentTrackAnalysed = collectionCursor.getLong(trackIdColumn);
                                    mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Posted runnables can run after detachment, and
                                            // getString() needs an attached fragment.
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            // While either deckStateFlags entry is 1, the texts
                                            // say the track is waiting for a deck analysis.
                                            // waitingTrackName keeps the name so that the first
                                            // analysisProgression callback can put back the normal
                                            // texts.
                                            if (CrossDJApplication.deckStateFlags[0] == CrossDJApplication.dsAnalysisInProgress || CrossDJApplication.deckStateFlags[1] == CrossDJApplication.dsAnalysisInProgress) {
                                                waitingTrackName = trackName;
                                                waitingTrackNumber = finalProgressStatus;
                                                analysisTrackCount.setText(R.string.an_analysis_is_currently_running_in_a_deck_we_are_waiting_for_its_completion);
                                                analysisTrackName.setText(R.string.currently_analysing_wait);
                                            } else {
                                                waitingTrackName = null;
                                                String analysingDesc = getString(R.string.currently_analysing, trackName);
                                                analysisTrackName.setText(analysingDesc);
                                                String analysisText = getString(R.string.total_progress_analysis_collection, finalProgressStatus, totalSongsToAnalyze);
                                                analysisTrackCount.setText(analysisText);
                                            }
                                        }
                                    });

                                    // Inside this anonymous Thread subclass, "this" is the thread
                                    // object itself, so this block, the cancel paths and
                                    // analysisDone all lock the same monitor as analysisThread.
                                    // wait() releases it until analysisDone calls notify() for
                                    // status 0 or 1.
                                    synchronized (this) {
                                        // canceledByUser is checked under the same lock the cancel
                                        // button and onDestroy take. A cancel that lands before
                                        // this point stops the loop before another track is
                                        // started.
                                        if (canceledByUser) {
                                            break;
                                        }
                                        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.ANALYSER,
                                                "position", "SongsFragment", "analysisProgression", "(D)V", AbstractSongsFragment.this);
                                        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.ANALYSER,
                                                "end", "SongsFragment", "analysisDone", "(I)V", AbstractSongsFragment.this);
                                        // The analyser receives the file path and the track id as
                                        // a decimal string, and reports back through the two
                                        // listeners registered just above.
                                        CrossDJApplication.cross.analyseTrack(collectionCursor.getString(trackPathColumn), String.valueOf(collectionCursor.getLong(trackIdColumn)));
                                        try {
                                            wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    //get possible interruption from the internal synchronized block.
                                    if (isInterrupted()) {
                                        break;
                                    }
                                    // Posted only after wait() returns, so the global bar counts
                                    // finished tracks rather than started ones.
                                    mainThreadHandler.post(new Runnable() {
                                        public void run() {
                                            globalBar.setProgress(finalProgressStatus);
                                        }
                                    });
                                }
                            }
                            while (!canceledByUser && collectionCursor.moveToNext());
                        }
                        collectionCursor.close();
                        //dismiss the dialog unless the analysis failed
                        if (!analysisCanceled) {
                            analysisDialog.dismiss();
                        }
                    }
                }
            };

            //show the window and start analysing
            analysisDialog.show();
            analysisThread.start();
        }
    }

    /**
     * Method called by the analyser lib when a part of the analysis is done
     *
     * @param pos fraction of the analysis done
     */
    public void analysisProgression(double pos) {
        // pos is a fraction of the current track. It is converted to a truncated percentage: 0.375
        // gives 37.
        final int progress = (int) (100 * pos);


        final ProgressBar analysisProgressBar = (ProgressBar) analysisDialog.findViewById(R.id.analysisTrackProgressBar);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                analysisProgressBar.setProgress(progress);
                if (waitingTrackName != null) {
                    final TextView analysisTrackName = (TextView) analysisDialog.findViewById(R.id.analysisTrackName);
                    final TextView analysisTrackCount = (TextView) analysisDialog.findViewById(R.id.analysisTrackCount);
                    String analyzingDesc = getString(R.string.currently_analysing, waitingTrackName);
                    analysisTrackName.setText(analyzingDesc);
                    String progressStatus = getString(R.string.total_progress_analysis_collection, waitingTrackNumber, totalSongsToAnalyze);
                    analysisTrackCount.setText(progressStatus);
                    waitingTrackName = null;

                }
            }
        });
    }

    /**
     * Method called by the analyser lib when an analysis is completely finished
     *
     * @param success 0 on error, 1 when done, 2 when erased
     */
    public void analysisDone(final int success) {
        // Status 2 skips both the database write and the notify.
        if (success != 2) {
            synchronized (analysisThread) {
                if (success == 0) {
                    analysisCanceled = true;
                } else if (success == 1) {
                    //get bpm and key from lib analyser
                    ContentResolver crossResolver = getActivity().getContentResolver();
                    ContentValues values = new ContentValues();
                    /**
                     * BPM
                     */
                    final float currentBpm = CrossDJApplication.cross.getAnalysedBpm();
                    values.put("bpm", currentBpm);
                    /**
                     * KEY
                     */
                    final String currentKey = CrossDJApplication.cross.getAnalysedKey();
                    // The key is stored as its index in CamelotKeys. An unrecognised key gives -1,
                    // and harmonic_key is then left untouched while bpm is still written.
                    final int currentKeyCode = KeyUtils.CamelotKeys.indexOf(currentKey);
                    if (currentKeyCode >= 0) {
                        values.put("harmonic_key", currentKeyCode);
                    }
                    // insert BPM and KEY values into database
                    int nbRows = crossResolver.update(CrossMediaStore.Collection.CONTENT_URI, values,
                            "track_id = " + currentTrackAnalysed, null);
                    if (nbRows <= 0) {
                        Log.w("Analysis", "BPM not inserted for track Id : " + currentTrackAnalysed);
                    }
                }
                //end of analysis
                analysisThread.notify();
            }
        }
    }

    /**
     * Method called in the analyse constructor.
     * By default it returns null, which selects all columns.
     *
     * @return which columns of the current list Uri should be used in analysis.
     */
    protected String[] getAnalysisProjection() {
        return null;
    }

    /**
     * Method called in the analyse constructor.
     * By default it returns null.
     *
     * @return which filter should be applied for analysis.
     */
    protected String getAnalysisFilter() {
        return null;
    }

    /**
     * Method called in the analyse constructor.
     * By default it returns null.
     *
     * @return which filter args which select wanted songs for analysis.
     */
    protected String[] getAnalysisFilterArgs() {
        return null;
    }

    /**
     * Method called in the analyse constructor.
     * By default it returns null.
     *
     * @return what order selected songs will be analysed.
     */
    protected String getAnalysisSortOrder() {
        return null;
    }

    /**
     * Get the column index containing the title to display of the current track.
     * If you want to change the once displayed in analysis, you must override
     * {@link #getAnalysisProjection()} so as to get your column before this column.
     * <p/>
     * By default it returns 0.
     *
     * @return the index of the column containing the title
     */
    protected int getTitleColumnIndex() {
        return 0;
    }

    /**
     * Get the column index containing the track id of the current track.
     * If you want to change the once displayed in analysis, you must override
     * {@link #getAnalysisProjection()} so as to get your column before this column.
     * <p/>
     * By default it returns 1.
     *
     * @return the index of the column containing the track id
     */
    protected int getTrackIdColumnIndex() {
        return 1;
    }

    /**
     * Get the column index containing the file path of the current track.
     * If you want to change the once displayed in analysis, you must override
     * {@link #getAnalysisProjection()} so as to get your column before this column.
     * <p/>
     * By default it returns 2.
     *
     * @return the index of the column containing the track path
     */
    protected int getDataColumnIndex() {
        return 2;
    }

    /**
     * Get the column index containing the duration of the current track.
     * If you want to change the once displayed in analysis, you must override
     * {@link #getAnalysisProjection()} so as to get your column before this column.
     * <p/>
     * By default it returns 3.
     *
     * @return the index of the column containing the track duration
     */
    protected int getDurationColumnIndex() {
        return 3;
    }

    /**
     * Test if analysis can be launched by computing different state variables.
     * <p/>
     * By default it checks if the cursor is loading.
     *
     * @return true if the analysis process can be launched for this fragment.
     */
    protected boolean checkAnalysisCanBeLaunched() {
        // cursorIsLoading is set in onCreateLoader and cleared in onLoadFinished, so by default
        // analysis cannot start while the list is reloading.
        return !cursorIsLoading;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (!mHasSearchOptions) {
            return false;
        }
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Don't do anything if the filter hasn't actually changed.
        // Prevents restarting the loader when restoring state.
        if (currentFilter == null && newFilter == null) {
            return false;
        }
        if (currentFilter != null && currentFilter.equals(newFilter)) {
            return false;
        }
        currentFilter = newFilter;
        getLoaderManager().restartLoader(loaderId, null, this);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!mHasSearchOptions) {
            return false;
        }
        mSearchView.clearFocus();
        return true;
    }

    /******************************************
     * CrossInterfaces implementations.
     ******************************************/

    @Override
    public void performNavigation(int action) {
        // Navigation is ignored while the progress overlay is shown or before the view exists.
        // Only the sign of action matters, and 0 does nothing.
        if (mListShown && getView() != null && action != 0) {
            final ListView lv = getListView();
            if (lv instanceof CustomSelectorListView) {
                ((CustomSelectorListView) lv).moveControlledSelection(action > 0);
            }
        }
    }

    /**
     * Listener for the sort button and the analysis button click.
     */
    private class SongsButtonClick implements View.OnClickListener {

        /*
         * (non-Javadoc)
         * @see android.view.View$OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sortByColumnButton:
                    if (!mHasSortOrderOptions) {
                        Log.w("SongsFragment", "Cannot trigger a sort with a layout without sort options.");
                        break;
                    }
                    int[] xy = new int[2];
                    sortByColumnButton.getLocationOnScreen(xy);
                    sortOrderPopupWindow.showAsDropDown(sortByColumnButton, -xy[0], 0);
                    break;
                case R.id.sortByOrderButton:
                    if (!mHasSortOrderOptions) {
                        Log.w("SongsFragment", "Cannot trigger a sort with a layout without sort options.");
                        break;
                    }
                    //set orientation arrow for order by
                    final boolean buttonOrderByNewState = !v.isSelected();
                    v.setSelected(buttonOrderByNewState);
                    //change sort order
                    String oldCurrentSortOrientationOrder = currentSortOrientationOrder;
                    currentSortOrientationOrder = buttonOrderByNewState ? "ASC" : "DESC";
                    // This relies on orderBy containing the previous orientation text. replace()
                    // swaps every occurrence, so a column name containing "ASC" or "DESC" would be
                    // rewritten too.
                    orderBy = orderBy.replace(oldCurrentSortOrientationOrder, currentSortOrientationOrder);
                    saveOrientationOrder(currentSortOrientationOrder);
                    //get loader to refresh list
                    getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
                    break;
                case R.id.buttonAnalysis:
                    handleAnalysisButton();
                    break;
            }
        }
    }
}
