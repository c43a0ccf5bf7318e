/*
 * Screen for sharing a recorded mix: a list of upload services next to a frame that shows one
 * ShareFragment per service, each tagged with the service's enum name. onCreate sets up a cover
 * image resizer with a memory cache, fills the list, reads the mix bundle from the launching
 * intent and shows a fragment for the last used service. Without that bundle it relaunches the app
 * and finishes. Selecting a service swaps the fragment, reusing one found by tag. The same
 * mMixInfos bundle is updated with the chosen service name just before each new fragment is
 * created from it. onNewIntent forwards an auth code from a redirect URI to the current fragment.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlevan.crossdj.adapters.UploadServiceAdapter;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdjhero.R;

@SuppressWarnings("deprecation")
public class ShareActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Intent extra holding the mix bundle; a second key inside that bundle names the chosen
     * service as an enum name.
     */
    public static final String MIX_INFOS_KEY = "mix_infos";
    public static final String UPLOAD_SERVICE_KEY = "upload_service";


    private UploadServiceAdapter mUploadAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private Bundle mMixInfos;
    /**
     * Fragment currently in share_frame_layout. It is used by back handling and onNewIntent, and
     * stays null if no mix bundle arrived.
     */
    private ShareFragment mCurrentFragment = null;
    protected ImageResizer mImageResizer;

    /**
     * Runs on phone layouts only. On tablets mDrawerToggle stays null, which is why every later
     * use checks it.
     */
    private void constructPhoneLayout() {
        DrawerLayout upLayout = (DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout);

        upLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        mDrawerToggle = new ActionBarDrawerToggle(this, upLayout, R.drawable.ic_drawer,
                R.string.open_drawer, R.string.close_drawer);
        upLayout.setDrawerListener(mDrawerToggle);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The cover manager sees each touch first; if it consumes the touch, normal dispatch is
        // skipped.
        return CoverManager.instance.handleCoverTouchEvent(ev) || super.dispatchTouchEvent(ev);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int coverSize = getResources().getDimensionPixelSize(R.dimen.cover_size);
        mImageResizer = new ImageResizer(this, coverSize);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
        cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory
        mImageResizer.addImageCache(getSupportFragmentManager(), cacheParams);

        setContentView(R.layout.share_activity);

        boolean isLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);

        if (!isLayoutTablet)
            constructPhoneLayout();

        ListView listUpService = (ListView) findViewById(R.id.listUploadServices);
        listUpService.setOnItemClickListener(this);
        mUploadAdapter = new UploadServiceAdapter(this);
        listUpService.setAdapter(mUploadAdapter);


        mMixInfos = getIntent().getBundleExtra(ShareActivity.MIX_INFOS_KEY);

        if (mMixInfos != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Falls back to MIXCLOUD's name when no service has been saved.
            String last_upload_service = prefs.getString("last_upload_service",
                    RemoteMediaServices.RemoteServices.MIXCLOUD.name());

            mMixInfos.putString(UPLOAD_SERVICE_KEY, last_upload_service);

            // Highlights the matching row. A stored name that matches no row leaves nothing
            // selected.
            for (int i = 0; i < mUploadAdapter.getCount(); i++) {
                if (last_upload_service.equals(mUploadAdapter.getItem(i).uploadService.name())) {
                    mUploadAdapter.setSelected(i);
                    break;
                }
            }

            FragmentManager fm = getSupportFragmentManager();
            Fragment frag = fm.findFragmentById(R.id.share_frame_layout);
            // After recreation the fragment manager restores the existing fragment, so a new one
            // is added only when the frame is empty, which avoids stacking duplicates.
            if (frag == null) {
                frag = ShareFragment.instantiate(this, "com.evlevan.crossdj.ShareFragment",
                        mMixInfos);

                FragmentTransaction ft = fm.beginTransaction();
                // The tag is the service name, so onItemClick can find this fragment with
                // findFragmentByTag.
                ft.add(R.id.share_frame_layout, frag, last_upload_service);
                ft.commit();
            }
            mCurrentFragment = (ShareFragment) frag;

        } else {
            // no mix to share: relaunch the app from its launch activity
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment's own exit step runs after the default back handling.
        super.onBackPressed();

        if (mCurrentFragment != null)
            mCurrentFragment.exitShareFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        return mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);
    }

    /*
     * Callback from the browser after authenticating the user account:
     * passes the returned auth code to the current share fragment.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Uri uri = intent.getData();

        if (mCurrentFragment != null && uri != null) {
            // Only a redirect carrying a "code" query parameter is forwarded; any other URI is
            // ignored.
            String code = uri.getQueryParameter("code");
            if (code != null) {
                mCurrentFragment.setAuthTokenToRemoteMediaAsync(code);
            }
        }

    }

    public ImageResizer getImageResizer() {
        return mImageResizer;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RemoteMediaServices.RemoteServices upService = mUploadAdapter.getItem(position).uploadService;

        FragmentManager fm = this.getSupportFragmentManager();
        // A fragment still held under the service's tag is reused with its state. Otherwise a new
        // one is built from the bundle updated with this service.
        Fragment frag = fm.findFragmentByTag(upService.name());

        if (frag == null) {
            mMixInfos.putString(UPLOAD_SERVICE_KEY, upService.name());
            frag = ShareFragment.instantiate(this, "com.evlevan.crossdj.ShareFragment",
                    mMixInfos);
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.share_frame_layout, frag, upService.name());
        ft.commit();

        mCurrentFragment = (ShareFragment) frag;

        mUploadAdapter.setSelected(position);

        // A non-null toggle means the phone layout, where the list sits in a drawer that should
        // close after a choice.
        if (mDrawerToggle != null) {
            DrawerLayout upLayout = (DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout);
            upLayout.closeDrawers();
        }
    }
}
