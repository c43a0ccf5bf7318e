/*
 * Collects a title, description, tags and, for SoundCloud only, privacy and tracklist choices for
 * the mix in the fragment's arguments, then queues the upload with SessionManager, starts
 * UploadService and finishes the activity. Sign-in state is only the stored access token: getToken
 * reads it from the default preferences, and showAccount sets the buttons from it and, when one
 * exists, starts a RetrieveUserInfoTask that fills the user name through userInfoRetrieved.
 * setAuthTokenToRemoteMediaAsync trades an authorization code for an access token in the
 * background, stores it and refreshes the view. mPendingTask holds the latest sign-in or lookup
 * task so exitShareFragment can cancel it.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.crossdj.RemoteMediaServices.RemoteServices;
import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.services.UploadService;
import com.evlevan.crossdj.utils.AuthTask;
import com.evlevan.crossdj.utils.RetrieveUserInfoTask;
import com.evlevan.crossdj.utils.SessionManager;
import com.evlevan.crossdjhero.R;

import java.util.HashMap;

/**
 * Uploads the mix of its "mix_infos" arguments to the service named under
 * ShareActivity.UPLOAD_SERVICE_KEY. The service's access token is kept where AuthTask keeps it.
 */
public class ShareFragment extends Fragment implements RetrieveUserInfoTask.UserInfoRetrievalListener {

    private RemoteServices mService;
    private Bundle mMixInfos;
    private SharedPreferences mPrefs;
    /**
     * Only the most recent task is kept; starting another overwrites the reference, so
     * exitShareFragment cancels only the last one started.
     */
    private AsyncTask<?, ?, ?> mPendingTask;
    private TextView mTitle, mDescription, mTags, mUserName;
    private CheckBox mPrivate, mTracklist;
    private Button mLoginButton, mUploadButton;
    private View mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle must carry UPLOAD_SERVICE_KEY holding the name of a RemoteServices constant,
        // or the valueOf call below throws.
        mMixInfos = getArguments();
        // ShareActivity writes the next service into this same bundle, so it is read once here
        mService = RemoteServices.valueOf(mMixInfos.getString(ShareActivity.UPLOAD_SERVICE_KEY));
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.share_fragment, container, false);
        ((ShareActivity) getActivity()).getImageResizer().loadImage(mMixInfos.getString(MyMixesAdapter.MIX_COVER_KEY),
                (ImageView) root.findViewById(R.id.shareMixCover));
        // Title and description start from the mix's stored values, while the tags field keeps
        // whatever the layout gives it.
        mTitle = (TextView) root.findViewById(R.id.shareMixTitle);
        mTitle.setText(mMixInfos.getString(MyMixesAdapter.MIX_TITLE_KEY));
        mDescription = (TextView) root.findViewById(R.id.shareMixDescription);
        mDescription.setText(mMixInfos.getString(MyMixesAdapter.MIX_COMMENT_KEY));
        mTags = (TextView) root.findViewById(R.id.shareMixTags);
        mPrivate = (CheckBox) root.findViewById(R.id.sharePrivateCheckBox);
        mTracklist = (CheckBox) root.findViewById(R.id.shareTracklistCheckBox);
        // privacy and tracklist options exist for SoundCloud only
        int soundcloudOnly = mService == RemoteServices.SOUNDCLOUD ? View.VISIBLE : View.GONE;
        mPrivate.setVisibility(soundcloudOnly);
        mTracklist.setVisibility(soundcloudOnly);
        mUserName = (TextView) root.findViewById(R.id.shareUserName);
        mProgress = root.findViewById(R.id.shareProgress);
        mLoginButton = (Button) root.findViewById(R.id.shareLoginButton);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null token means signed out, so the button opens the sign-in page; any stored
                // token makes it a sign-out button instead.
                if (getToken() == null) {
                    // the service's sign-in page redirects to ShareActivity with a "code"
                    String url = CrossDJApplication.remoteMediaServices.getUrl(mService, "connect");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    // Logging out remotely and clearing the stored token together keep both sides
                    // in step; showAccount then finds no token, shows Sign in and disables upload.
                    CrossDJApplication.remoteMediaServices.setRemoteMediaLogout(mService);
                    AuthTask.saveTokenSetting(mService, null, mPrefs);
                    showAccount();
                }
            }
        });
        mUploadButton = (Button) root.findViewById(R.id.shareUploadButton);
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
        showAccount();
        return root;
    }

    private String getToken() {
        // SOUNDCLOUD reads the SoundCloud key and every other service reads the Mixcloud key; a
        // null result means not signed in.
        return mPrefs.getString(mService == RemoteServices.SOUNDCLOUD ? AuthTask.AUTH_SOUNDCLOUD_KEY : AuthTask.AUTH_MIXCLOUD_KEY, null);
    }

    /**
     * Shows the signed-in user; retrieving it also hands the stored token to the remote services.
     */
    private void showAccount() {
        String token = getToken();
        mLoginButton.setText(token == null ? "Sign in" : "Sign out");
        // Upload is enabled exactly when a token is stored, and the name is cleared first so a
        // previous account's name does not linger while the lookup runs or after sign-out.
        mUploadButton.setEnabled(token != null);
        mUserName.setText(null);
        if (token != null) {
            // Only "username" is requested; the answer comes back through userInfoRetrieved.
            mPendingTask = new RetrieveUserInfoTask(mProgress, mService, new String[]{"username"}, this).execute(token);
        }
    }

    @Override
    public void userInfoRetrieved(HashMap<String, String> userInfos) {
        // A null map leaves the name blank, as showAccount cleared it.
        if (userInfos != null) {
            mUserName.setText(userInfos.get("username"));
        }
    }

    /**
     * The exchange runs off the main thread; a non-null token is saved under the service's key and
     * the account shown, while a null token only shows the log_in message.
     */
    public void setAuthTokenToRemoteMediaAsync(final String authCode) {
        mPendingTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return CrossDJApplication.remoteMediaServices.setRemoteMediaAuthCodeAndGetAccessToken(mService, authCode);
            }

            @Override
            protected void onPostExecute(String accessToken) {
                if (accessToken != null) {
                    AuthTask.saveTokenSetting(mService, accessToken, mPrefs);
                    showAccount();
                } else {
                    Toast.makeText(getActivity(), R.string.log_in, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Reads the edited fields and, when the mix has no cover, falls back to the default artwork
     * file before handing everything to SessionManager.
     */
    private void upload() {
        String title = mTitle.getText().toString();
        String description = mDescription.getText().toString();
        String tags = mTags.getText().toString();
        String artwork = mMixInfos.getString(MyMixesAdapter.MIX_COVER_KEY);
        if (artwork == null) {
            artwork = CrossNativeInterface.getDefaultArtworkUploadFile(getActivity());
        }
        SessionManager sessionManager = SessionManager.getInstance(getActivity());
        sessionManager.prepareUpload(mService, mMixInfos.getLong(MyMixesAdapter.MIX_ID_KEY), title, description,
                mMixInfos.getString(MyMixesAdapter.MIX_PATH_KEY), artwork, tags);
        if (mService == RemoteServices.SOUNDCLOUD) {
            // The tags are passed again here, with the visibility sent as "private" or "public"
            // and the tracklist flag as a boolean.
            sessionManager.fillExtraDetailsForSoundcloud(tags, mPrivate.isChecked() ? "private" : "public", mTracklist.isChecked());
        }
        // The service just used is remembered under last_upload_service; commit writes it
        // synchronously before the activity finishes.
        mPrefs.edit().putString("last_upload_service", mService.name()).commit();
        // the service toasts the upload's start and end
        getActivity().startService(new Intent(getActivity(), UploadService.class));
        sessionManager.launchUpload(mService);
        // Cancels any lookup still running, since the activity finishes on the next line.
        exitShareFragment();
        getActivity().finish();
    }

    /**
     * Stops the sign-in or account lookup still running for this screen.
     */
    public void exitShareFragment() {
        if (mPendingTask != null) {
            // cancel(true) also interrupts the background thread, and a cancelled AsyncTask skips
            // onPostExecute, so nothing touches the closed screen.
            mPendingTask.cancel(true);
        }
    }
}
