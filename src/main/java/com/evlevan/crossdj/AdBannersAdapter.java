/*
 * Wraps another BaseAdapter and, while InAppBillingManager.shouldDisplayAds() is true, inserts one
 * banner ad row into each block of mLinesBetweenAds list positions, pushing the delegate's rows
 * down to make room. getDelegatePosition maps a list position to a delegate index, or to -1 for an
 * ad row, and getView, getItem, getItemId, getItemViewType and isEnabled all go through it, while
 * getCount uses the matching formula. Ad views are built lazily in getView and kept in arrayAds,
 * so the host can pause, resume and destroy them along with its own lifecycle. Data-set observers
 * and notifications are passed straight to the delegate.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class AdBannersAdapter<WorkerAdapter extends BaseAdapter> extends BaseAdapter {
    private static final String AD_KEY = "ca-app-pub-0000000000000000/0000000000";

    private static final int mLinesBetweenAds = 8;
    /**
     * Slot within each block of 8 that holds the ad; with the default 7, ads sit at list positions
     * 7, 15, 23 and so on. The test is listPosition % mLinesBetweenAds, so only values 0 to 7 can
     * select a row.
     */
    private int firstAdLine = mLinesBetweenAds - 1;

    private Context mContext;
    private WorkerAdapter mDelegate;
    /**
     * Built for the first ad row and reused for every later AdView until destroyAds drops it.
     */
    AdRequest adRequest;


    public AdBannersAdapter(Context context, WorkerAdapter initialAdapter) {
        mContext = context;
        mDelegate = initialAdapter;
    }

    public void setFirstAdLine(int firstAdLine) {this.firstAdLine = firstAdLine;}

    public WorkerAdapter getWorkerAdapter() {
        return mDelegate;
    }

    /**
     * Every AdView this adapter has created, including ones scrolled off screen, so pauseAds,
     * resumeAds and destroyAds can reach all of them.
     */
    ArrayList<AdView> arrayAds = new ArrayList<>();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int delegatePos = getDelegatePosition(position);
        if (delegatePos < 0) {
            // A recycled AdView is returned unchanged; ad rows have their own view type, so
            // recycled views for them come from other ad rows.
            if (!(convertView instanceof AdView)) {
                if (adRequest==null)
                    adRequest = new AdRequest.Builder().build();

                AdView adView = new AdView(mContext);
                arrayAds.add(adView);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(AD_KEY);
                convertView = adView;

                float density = mContext.getResources().getDisplayMetrics().density;
                // Converts the banner height from dp to pixels, e.g. 50 dp at density 1.5 gives 75
                // px, used as the row height across the full width.
                int height = Math.round(AdSize.BANNER.getHeight() * density);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

                ((AdView)convertView).setLayoutParams(params);
                adView.loadAd(adRequest);
            }
        } else {
            convertView = mDelegate.getView(delegatePos, convertView, parent);
        }
        return convertView;
    }

    /**
     * Returns -1 for an ad row, otherwise the list position minus the ads above it. With 8 and
     * firstAdLine 7: position 6 gives 6 - 7/8 = 6, position 7 is an ad, position 8 gives 8 - 9/8 =
     * 7, and position 16 gives 16 - 17/8 = 14. With ads off, positions map one to one.
     */
    private int getDelegatePosition(int listPosition) {
        if (InAppBillingManager.shouldDisplayAds())
            return (listPosition % mLinesBetweenAds == firstAdLine) ? -1 : listPosition - (listPosition + mLinesBetweenAds - firstAdLine) / mLinesBetweenAds;
        return listPosition;
    }

    public void pauseAds() {
        int adsSize = arrayAds.size();
        for (int i = 0; i < adsSize; i++) {
            arrayAds.get(i).pause();
        }
    }

    public void resumeAds() {
        int adsSize = arrayAds.size();
        for (int i = 0; i < adsSize; i++) {
            arrayAds.get(i).resume();
        }
    }

    public void destroyAds() {
        int adsSize = arrayAds.size();
        for (int i = 0; i < adsSize; i++) {
            arrayAds.get(i).destroy();
        }
        // Emptying the list and dropping the request lets later getView calls start again with new
        // ads.
        arrayAds.clear();
        adRequest =null;
    }

    /**
     * Ad rows are disabled, so not every item is enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Ad rows cannot be clicked or selected.
        return getDelegatePosition(position) >= 0;
    }

    @Override
    public int getCount() {
        // Adds one row per ad, n + (n + 1) / 8 with the defaults: 6 delegate rows give 6, 7 give 8
        // and 15 give 17, matching getDelegatePosition.
        return InAppBillingManager.shouldDisplayAds() ? mDelegate.getCount() + (mDelegate.getCount() + mLinesBetweenAds - firstAdLine) / mLinesBetweenAds : mDelegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        int delegatePos = getDelegatePosition(position);
        return delegatePos < 0 ? null : mDelegate.getItem(delegatePos);
    }

    @Override
    public long getItemId(int position) {
        int delegatePos = getDelegatePosition(position);
        return delegatePos < 0 ? 0 : mDelegate.getItemId(delegatePos);
    }

    @Override
    public int getItemViewType(int position) {
        int delegatePos = getDelegatePosition(position);
        // Ad rows take the extra, last type index that getViewTypeCount adds, keeping their views
        // apart from the delegate's during recycling.
        return delegatePos < 0 ? getViewTypeCount() - 1 : mDelegate.getItemViewType(delegatePos);
    }

    @Override
    public int getViewTypeCount() {
        return mDelegate.getViewTypeCount() + 1;
    }

    /**
     * Observers attached to this wrapper sit on the delegate, so the delegate's changes reach the
     * list that shows the wrapper.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDelegate.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDelegate.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        mDelegate.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mDelegate.notifyDataSetInvalidated();
    }



}
