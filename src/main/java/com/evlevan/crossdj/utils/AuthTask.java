/*
 * Exchanges credentials for a SoundCloud access token off the main thread and saves the token in
 * the default shared preferences. The mode picks the input: a username and password, or an
 * authorization code, both sent through the ApiWrapper passed in. While the task runs, a progress
 * dialog is shown, and dismissing it cancels the task. onPostExecute then stores the token under
 * the key for the target service, or shows a toast whose text was chosen by the login step.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.crossdj.RemoteMediaServices.RemoteServices;
import com.evlevan.crossdjhero.R;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.CloudAPI;
import com.soundcloud.api.Token;

import java.io.IOException;

public class AuthTask extends AsyncTask<String, Void, String> {
    public static final String client_id = "YOUR_CLIENT_ID";
    public static final String client_secret = "YOUR_CLIENT_SECRET";

    private RemoteServices mAuthToService;
    private AuthentificationMode mAuthMode;
    /**
     * Expected to be an ApiWrapper; any other object, or null, makes both login paths return null.
     */
    private Object mAuthWrapper;
    ProgressDialog mProgress;
    private Context mActivityContext;

    public enum AuthentificationMode {
        NORMAL,
        FACEBOOK
    }

    public AuthTask(Context activity, AuthentificationMode mode, RemoteServices toservice, Object authWrapper) {
        mAuthMode = mode;
        mAuthToService = toservice;
        mAuthWrapper = authWrapper;
        // Only an Activity is kept; with any other context, no dialog is shown and onPostExecute
        // neither saves a token nor shows an error.
        if (activity instanceof Activity) {
            mActivityContext = activity;
        }
    }

    public AuthTask(Context activity, AuthentificationMode mode, RemoteServices toservice) {
        this(activity, mode, toservice, null);
    }

    @Override
    protected void onPreExecute() {
        if (mActivityContext != null) {
            mProgress = new ProgressDialog(mActivityContext);
            mProgress.setMessage(mActivityContext.getString(R.string.loading));
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.show();
            // Any dismissal, including the back key, cancels the task; AsyncTask then calls
            // onCancelled instead of onPostExecute, so no token is saved.
            mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    AuthTask.this.cancel(true);
                }
            });
        }
    }

    /**
     * Message shown when no token comes back; doNormalLogin sets it on the background thread and
     * onPostExecute reads it afterwards. The Facebook path leaves the default.
     */
    int errorMsgId = R.string.log_in;

    /**
     * params[0] is an authorization code exchanged for a token; any exception is printed and
     * yields null.
     */
    private String doFacebookLogin(String... params) {
        String tokenStr = null;
        if (params.length > 0 && mAuthWrapper instanceof ApiWrapper) {
            ApiWrapper wrapper = (ApiWrapper) mAuthWrapper;
            Token token = null;
            try {
                token = wrapper.authorizationCode(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (token != null) {
                tokenStr = token.access;
            }
        }
        return tokenStr;
    }

    /**
     * params[0] and params[1] are the username and password, sent with the non-expiring scope. A
     * blank field skips the call and selects the fill-in message, a rejected login selects the
     * wrong-credentials message, and fewer than two params returns null with errorMsgId unchanged.
     */
    private String doNormalLogin(String... params) {
        String tokenStr = null;
        if (params.length > 1 && mAuthWrapper instanceof ApiWrapper) {
            ApiWrapper wrapper = (ApiWrapper) mAuthWrapper;
            if (params[0] != null && !params[0].isEmpty() && params[1] != null && !params[1].isEmpty()) {
                Token token = null;
                try {
                    token = wrapper.login(params[0], params[1], "non-expiring");
                } catch (CloudAPI.InvalidTokenException e) {
                    errorMsgId = R.string.wrong_username_or_password;
                } catch (IOException e) {
                    errorMsgId = R.string.cannot_log_in_to_your_soundcloud_account_try_again;
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    errorMsgId = R.string.cannot_log_in_to_your_soundcloud_account_try_again;
                }
                if (token != null) {
                    Log.i("SoundCloud Connect", "Successfully retrieve Token");
                }
                if (token != null) {
                    tokenStr = token.access;
                }
            } else {
                errorMsgId = R.string.need_to_fill_email_password_to_log_in_to_soundcloud;
            }
        }
        return tokenStr;
    }

    @Override
    protected String doInBackground(String... params) {
        String tokenStr = null;
        switch (mAuthMode) {
            case FACEBOOK:
                tokenStr = doFacebookLogin(params);
                break;
            case NORMAL:
                tokenStr = doNormalLogin(params);
                break;
        }

        return tokenStr;
    }

    public static String AUTH_SOUNDCLOUD_KEY = "soundcloud_access";
    public static String AUTH_MIXCLOUD_KEY = "mixcloud_access";

    /**
     * Maps the service to its preference key; a service without a case, or null prefs, saves
     * nothing. commit writes synchronously on the calling thread.
     */
    public static void saveTokenSetting(RemoteServices toService, String token, SharedPreferences prefs) {
        String keyAuth = null;

        switch (toService) {
            case SOUNDCLOUD:
                keyAuth = AUTH_SOUNDCLOUD_KEY;
                break;
            case MIXCLOUD:
                keyAuth = AUTH_MIXCLOUD_KEY;
                break;
        }

        if (keyAuth != null && prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(keyAuth, token);
            editor.commit();
        }
    }

    @Override
    protected void onPostExecute(String accessToken) {
        // Dismissing here also fires the dismiss listener, but onPostExecute is already running,
        // so the result below is still handled.
        if (mProgress != null)
            mProgress.dismiss();
        if (mActivityContext != null) {
            // A null token means login failed, so the toast shows whichever message the login step
            // chose.
            if (accessToken != null) {
                saveTokenSetting(mAuthToService, accessToken, PreferenceManager.getDefaultSharedPreferences(mActivityContext));
            } else {
                Toast.makeText(mActivityContext, errorMsgId, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
