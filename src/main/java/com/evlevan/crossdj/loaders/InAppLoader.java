package com.evlevan.crossdj.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's products, with ownership and prices asked from billing again on each load. Null
 * while no billing manager exists.
 */
public class InAppLoader extends AsyncTaskLoader<List<InAppDesc>> {

    public InAppLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public List<InAppDesc> loadInBackground() {
        if (CrossDJApplication.iabManager == null) {
            return null;
        }
        CrossDJApplication.iabManager.queryInventory();
        return new ArrayList<InAppDesc>(InAppBillingManager.inAppInformation.values());
    }
}
