/*
 * Fetches a user's profile values from a remote media service on a background thread, showing an
 * optional progress view while it runs. The first execute argument is an access token, which is
 * set on the shared remoteMediaServices before each requested key is looked up. The resulting map,
 * or null when no token was given, goes to the listener on the UI thread.
 */
package com.evlevan.crossdj.utils;

import android.os.AsyncTask;
import android.view.View;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.RemoteMediaServices;

import java.util.HashMap;

public class RetrieveUserInfoTask extends AsyncTask<String, Void, HashMap<String, String>> {

    public interface UserInfoRetrievalListener {
        public void userInfoRetrieved(HashMap<String, String> userInfos);
    }

    private View mProgressView;
    private String[] mUserKeys;
    private UserInfoRetrievalListener mUserInfoListener;
    private RemoteMediaServices.RemoteServices mService;

    public RetrieveUserInfoTask(View loadingView, RemoteMediaServices.RemoteServices service, String[] userKeys,
                                UserInfoRetrievalListener userInfoListener) {
        this.mProgressView = loadingView;
        this.mService = service;
        this.mUserKeys = userKeys;
        this.mUserInfoListener = userInfoListener;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected HashMap<String, String> doInBackground(String... params) {
        // Stays null when no argument was passed or the token is null, and the listener then
        // receives null.
        HashMap<String, String> userValues = null;
        if (params.length >= 1) {
            String tokenStr = params[0];
            if (tokenStr != null) {
                // set temp access token before request user info
                CrossDJApplication.remoteMediaServices.setRemoteMediaAccessToken(mService, tokenStr);

                userValues = new HashMap<>();
                // Each key maps to whatever the service returns for it; duplicate keys keep the
                // last value fetched.
                for (int i = 0; i < mUserKeys.length; i++) {
                    // get user value for each key
                    userValues.put(mUserKeys[i], CrossDJApplication.remoteMediaServices.getRemoteMediaUserProperty(mService, mUserKeys[i]));
                }
            }
        }
        return userValues;
    }

    /**
     * The progress view is hidden before the listener is called, whether or not values were
     * fetched.
     */
    @Override
    protected void onPostExecute(HashMap<String, String> userInfos) {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
        if (mUserInfoListener != null) {
            mUserInfoListener.userInfoRetrieved(userInfos);
        }
    }
}
