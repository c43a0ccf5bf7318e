/*
 * Lets the user pick a track to load into a player deck, from a nine-page swipeable browser
 * covering cloud, playlists, songs, artists, albums, genres, folders, history and mixes. A chosen
 * track is sent back to the calling activity as a RESULT_OK intent holding its path, id, duration,
 * title and related extras, and the activity then finishes. While resumed, the activity registers
 * four of its methods by name with CrossDJApplication.cross; remote commands then browse, select,
 * change tab or load in deck on the current page, each run on the UI thread. The current page
 * index is saved to shared preferences on exit and reopened in onCreate, along with an optional
 * fragment state bundle from the launching intent. Static fields record the track id loaded on
 * each player and the ids played so far.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;
import com.evlevan.crossdj.audio.AudioCodec;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.PagerSlidingTabStrip;
import com.evlevan.crossdjhero.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionActivity extends FragmentActivity {

	/**
	 * Shared-preferences key for the page index: saveState writes it and onCreate reads it,
	 * defaulting to 0.
	 */
	private static final String pageIndexSettings = "page_index";

	public static final String SUBTITLE_KEY = "subtitleName";
	public static final String TITLE_KEY = "titleName";
	public static final String LIMITED_TRACKS_KEY = "limited_tracks";
	public static final String POSITION_KEY = "cursorPosition";
	public static final String IMAGE_CACHE_DIR = "thumbs";
	public static final String LOADER_INFO_KEY = "loader_info_key";
	public static final String FRAGMENT_STATE_KEY = "fragmentState";
	public static final String PLAYLIST_LIMITED_TRACKS = "Selected Tracks";
	private static boolean firstTimeLaunch = true;
	private SharedPreferences sharedPrefs;
	public static String trackAutomixPlayingStr = null;
	/**
	 * Id string of the last track loaded on player 0 (A) and on any other index (B).
	 * manageTrackLoaded writes these and loadTrackWithNoDb clears them; they are static, so they
	 * outlive this activity.
	 */
	public static String trackLoadedPlayerAStr = null;
	public static String trackLoadedPlayerBStr = null;
	/**
	 * Must match the cases handled in getItem and getPageTitle, because the adapter pre-fills its
	 * page list with this many null slots and reports it as its count.
	 */
	public static final int PAGE_NUMBER = 9;

	private static final boolean useFfmpeg = false;

	/**
	 * Comes from the "PlayerIdx" intent extra, or -1 when that extra is absent; loadInDeck can
	 * overwrite it. Code that picks a player slot treats any value other than 0, including -1, as
	 * player B.
	 */
	private int playerIdx;

	public static final int REMOTEMEDIA_AUTH_CODE = 1;
	private CrossViewPager collectionPager;

	private CollectionViewPagerAdapter pagerAdapter;
	/**
	 * Insertion-ordered set of track id strings added by manageTrackHistory, so a repeated id
	 * keeps its first position. AddLimitedTrackToPlaylistTask uses its size to decide whether to
	 * start a fresh playlist.
	 */
	public static final Set<String> trackPlayed = new LinkedHashSet<String>();
	public static boolean tracksLocked = false;
	/**
	 * Incremented after each load through loadTrack, loadTrackFileWithTrackId or
	 * loadTrackFromRemoteMedia, but not through loadTrackWithNoDb.
	 */
	public static int numTracksLoaded = 0;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// The cover manager gets first look at every touch; when it consumes the event, the views
		// of this activity never receive it.
		if (CoverManager.instance.handleCoverTouchEvent(ev)) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Resets the loader of the playlist songs page when it shows the given
	 * uri.
	 * 
	 * @param specificUri
	 *            uri of the playlist that has changed
	 */
	public void checkPlaylistUpdate(Uri specificUri) {
		// Acts only while the pager shows position 2, and then inspects the fragment at position
		// 1. getItem builds that fragment if none is cached, so this call may create a
		// PlaylistsFragment.
		int currentPosition = collectionPager.getCurrentItem();
		switch (currentPosition) {
		case 2:
			Fragment frag = pagerAdapter.getItem(1);
			if (frag instanceof PlaylistSongsFragment) {
				PlaylistSongsFragment playlistsFragment = (PlaylistSongsFragment) frag;
				Uri playlistUri = playlistsFragment.getSpecificUri();
				if (playlistUri != null) {
					if (playlistUri.equals(specificUri)) {
						// Marks the loader for reset only when the playlist being shown is the one
						// that changed; a page showing no specific uri is left alone.
						playlistsFragment.needToResetLoader();
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The in-app billing manager gets first chance at every result. Unhandled results with
		// REMOTEMEDIA_AUTH_CODE are only logged, and all other codes go to the superclass.
		if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
			if (requestCode == REMOTEMEDIA_AUTH_CODE) {
				Log.d("remote-media", "REMOTEMEDIA_AUTH_CODE");
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			Log.d("cross", "onActivityResult handled by IABUtil.");
		}

	}

	// Google Analytics Easy Tracker Set Up
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(getApplicationContext()).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(getApplicationContext()).activityStop(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_layout);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		collectionPager = (CrossViewPager) findViewById(R.id.listFrame);
		pagerAdapter = new CollectionViewPagerAdapter(getSupportFragmentManager());
		collectionPager.setAdapter(pagerAdapter);

		// Reopens the page the user left last time; the default 0 is the cloud page.
		int pageIndex = sharedPrefs.getInt(pageIndexSettings, 0);
		collectionPager.setCurrentItem(pageIndex);

		// A caller can hand back the bundle this activity returned under FRAGMENT_STATE_KEY. The
		// adapter keeps it for the reopened page and applies it only once, as arguments to the
		// first fragment it builds at that position.
		Bundle stateFragment = getIntent().getBundleExtra(FRAGMENT_STATE_KEY);
		if (stateFragment != null) {
			pagerAdapter.setRestoringInfos(stateFragment, pageIndex);
		}

		// Converts 4 dp into pixels for this screen's density; at density 2.0 that gives 8 px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		collectionPager.setPageMargin(pageMargin);

		PagerSlidingTabStrip psts = (PagerSlidingTabStrip) findViewById(R.id.pager_header);
		psts.setViewPager(collectionPager);

		playerIdx = getIntent().getIntExtra("PlayerIdx", -1);
		getActionBar().setHomeButtonEnabled(true); // Home steps back, as onOptionsItemSelected does
		// Index 0 shows the player A icon and 1 the player B icon; any other value, such as the
		// default -1, keeps the default icon.
		switch (playerIdx) {
		case 0:
			getActionBar().setIcon(R.drawable.icon_player_a);
			break;
		case 1:
			getActionBar().setIcon(R.drawable.icon_player_b);
			break;
		}
		psts.setIndicatorColor(CrossUtils.getPlayerColor(playerIdx));

		psts.setOnPageChangeListener(new CrossViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				// Returns the cached page fragment or creates one. When its view does not exist
				// yet, the title and subtitle are left as they were.
				Fragment currentFragment = pagerAdapter.getItem(position);
				if (currentFragment.getView() != null) {
					ViewGroup rootView = (ViewGroup) currentFragment.getView();
					// A page's title is the tag on its root view; without a tag
					// the generic collection title is shown.
					Object tag = rootView.getTag();
					if (tag != null) {
						setTitle(tag.toString());
					} else {
						setTitle(R.string.Collection);
					}

					// Stays null on every page that is not a SongsFragment, which clears any
					// subtitle left from an earlier page.
					String subtitle = null;
					if (currentFragment instanceof SongsFragment) {
						SongsFragment songsFragment = (SongsFragment) currentFragment;
						subtitle = songsFragment.getSubtitle();
					}

					getActionBar().setSubtitle(subtitle);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes this activity as a COLLECTION_COMMAND listener, pairing with the registrations
		// in onResume, so remote commands stop reaching it while paused.
		CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, this);
	}

	/**
	 * Appends the track id given as the first parameter to the MediaStore playlist named
	 * PLAYLIST_LIMITED_TRACKS. When trackPlayed holds at most one id, any existing playlist of
	 * that name is deleted and a new one created, so the list restarts. Otherwise the existing
	 * playlist is reused, or created if missing.
	 */
	public class AddLimitedTrackToPlaylistTask extends AsyncTask<String, Void, Void> {

		ContentResolver contentResolver = null;
		ProgressDialog progress = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Takes the resolver on the UI thread before doInBackground runs; if it is null,
			// doInBackground does nothing.
			contentResolver = getContentResolver();
		}

		@Override
		protected Void doInBackground(String... params) {

			long playlistId;

			if (params.length > 0) {
				if (contentResolver != null) {

					Cursor tempCursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Playlists.NAME + " = ?", new String[] { PLAYLIST_LIMITED_TRACKS }, null);

					if (tempCursor != null) {

						if (trackPlayed.size() <= 1) {
							if (tempCursor.moveToFirst()) {
								contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME + " = ?", new String[] { PLAYLIST_LIMITED_TRACKS });
							}
							playlistId = createLimitedTrackPlaylist();
						} else {
							if (!tempCursor.moveToFirst()) {
								playlistId = createLimitedTrackPlaylist();
							} else {
								// If the id column is missing or the id is not positive, the task
								// returns early and adds nothing.
								int playlistColumnIndex = tempCursor.getColumnIndex(BaseColumns._ID);
								if (playlistColumnIndex >= 0) {
									playlistId = tempCursor.getLong(playlistColumnIndex);
									if (playlistId <= 0) {
										Log.e("CrossDJ Free", "Cannot have Limited Tracks Playlist ID");
										return null;
									}
								} else {
									return null;
								}
							}
						}

						tempCursor.close();

						// createLimitedTrackPlaylist returns Integer.MIN_VALUE when it fails, and
						// this check filters that value out.
						if (playlistId >= 0) {

							Uri playlistLimitedTracksUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
							String trackIdStr = params[0];
							Cursor numberTracksCursor = contentResolver.query(playlistLimitedTracksUri, new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null, null);

							if (numberTracksCursor != null) {
								// The current member count becomes the new member's play order.
								// With three members numbered 0 to 2, the new track gets order 3
								// and lands after them.
								int numTracks = numberTracksCursor.getCount();

								numberTracksCursor.close();

								// Append the track at the end of the playlist
								ContentValues addTrackContent = new ContentValues();
								addTrackContent.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackIdStr);
								addTrackContent.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, numTracks);

								contentResolver.insert(playlistLimitedTracksUri, addTrackContent);

							}
						}

					}

				}
			}

			return null;
		}

		/**
		 * Inserts a playlist row named PLAYLIST_LIMITED_TRACKS and reads the new id from the last
		 * path segment of the returned uri. It returns Integer.MIN_VALUE when the insert gives no
		 * uri or that segment is not a number.
		 */
		protected long createLimitedTrackPlaylist() {
			long playlistId = Integer.MIN_VALUE;
			ContentValues playlistValues = new ContentValues();
			playlistValues.put(MediaStore.Audio.Playlists.NAME, PLAYLIST_LIMITED_TRACKS);

			Uri playlistCreatedUri = contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);

			if (playlistCreatedUri != null) {
				try {
					playlistId = Long.parseLong(playlistCreatedUri.getLastPathSegment());
				} catch (NumberFormatException e) {
					// keep the invalid id
				}
			}

			return playlistId;

		}

	}

	/**
	 * Runs a remote "browse" command on the current page. onResume registers this method by
	 * passing its name and the (I)V int-to-void signature as strings, so renaming it or changing
	 * its parameters breaks that registration. The work is posted with runOnUiThread because the
	 * command may arrive on another thread.
	 */
	public void browseCollection(final int value) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int position = collectionPager.getCurrentItem();
				Fragment currentFragment = pagerAdapter.getItem(position);
				if (currentFragment instanceof CrossFragmentInterface) {
					CrossFragmentInterface crossFragment = (CrossFragmentInterface) currentFragment;
					crossFragment.performNavigation(value);
				}

			}
		});

	}

	/**
	 * A positive value moves one page right and a negative value one page left; zero does nothing.
	 * When the pager reports it cannot move, the selection wraps around. For example, moving right
	 * from page 8 goes to page 0, and moving left from page 0 goes to page 8.
	 */
	public void changeTab(final int value) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (value > 0) {
					if (!collectionPager.pageRight()) {
						collectionPager.setCurrentItem(0, true);
					}
				} else if (value < 0) {

					if (!collectionPager.pageLeft()) {
						collectionPager.setCurrentItem(collectionPager.getAdapter().getCount() - 1, true);
					}
				}

			}
		});

	}

	/**
	 * Sets playerIdx before delegating, so the load that follows reports this deck and fills this
	 * deck's loaded-track slot.
	 */
	public void loadInDeck(final int value) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				playerIdx = value;
				Fragment currentFragment = pagerAdapter.getItem(collectionPager.getCurrentItem());
				if (currentFragment instanceof CrossFragmentInterface) {
					CrossFragmentInterface crossFragment = (CrossFragmentInterface) currentFragment;
					crossFragment.performLoadInDeck(value);
				}

			}
		});

	}

	/**
	 * Registered in onResume for the "enter_back" command.
	 */
	public void selectItem(final int value) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Fragment currentFragment = pagerAdapter.getItem(collectionPager.getCurrentItem());
				if (currentFragment instanceof CrossFragmentInterface) {
					CrossFragmentInterface crossFragment = (CrossFragmentInterface) currentFragment;
					crossFragment.performSelection(value);
				}

			}
		});

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		return super.dispatchKeyEvent(event);

	}

	/**
	 * The registration strings must name the public (I)V methods of this class exactly. If the
	 * native side is not initialized, the app is relaunched with FLAG_ACTIVITY_CLEAR_TASK and this
	 * activity finishes. finish does not return early, so displayNotification still runs.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, "browse", "CollectionActivity", "browseCollection", "(I)V", this);
		CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, "load_in_deck", "CollectionActivity", "loadInDeck", "(I)V", this);
		CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, "enter_back", "CollectionActivity", "selectItem", "(I)V", this);
		CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, "change_tab", "CollectionActivity", "changeTab", "(I)V", this);

		// Relaunch the application from scratch when the native part is not
		// initialized
		if (!CrossDJApplication.nativeInitialized) {
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		}
		CrossDJActivity.displayNotification(this);
	}

	/**
	 * Tracks with a duration of 0 or less get an error dialog and are not loaded. Because
	 * manageTrackIdControl always returns true, every other track is recorded as loaded and
	 * played, the automix controller is told the player index, and the result intent is set. The
	 * page index is then saved and the activity finishes; the counter is incremented after finish,
	 * since finish does not stop execution.
	 */
	public void loadTrack(String file, long trackId, long duration, String title, String artist, String album, Bundle dataToSave, long refId, String tableUri) {

		if (duration <= 0) {
			new AlertDialog.Builder(this).setMessage(R.string.invalid_track_the_duration_is_0).setPositiveButton(R.string.ok, null).show();
			return;
		}
		
		if (manageTrackIdControl(String.valueOf(trackId))){
			AutomixController.getInstance().updatePlayerIndex(playerIdx);		
			Intent data = new Intent();
			data.putExtra("trackPath", file);
			data.putExtra("trackUniqueId", String.valueOf(trackId)); // long to string
			data.putExtra("tableUri", tableUri);
			data.putExtra("duration", String.valueOf(duration));
			data.putExtra("title", title);
			data.putExtra("artist", artist);
			data.putExtra("playerIdx", playerIdx);
			data.putExtra("album", album);
			data.putExtra("reference_id", refId);
			// The key "fragmentState" equals FRAGMENT_STATE_KEY, which onCreate reads from its
			// launching intent, so a caller that passes this bundle back reopens the page state.
			data.putExtra("fragmentState", dataToSave);
			setResult(RESULT_OK, data);
			saveState();
			finish();
			numTracksLoaded++;
		}

	}

	/**
	 * Works like loadTrack but takes its metadata from the FileDesc and always reports the local
	 * collection table. The "album" extra carries the cover id as text rather than an album name.
	 */
	public void loadTrackFileWithTrackId(String file, long trackId, long refId,FileDesc fileSelected, Bundle dataToSave) {

		if (fileSelected.getDuration() <= 0) {
			new AlertDialog.Builder(this).setMessage(R.string.invalid_track_the_duration_is_0).setPositiveButton(R.string.ok, null).show();
			return;
		}
		
		if (manageTrackIdControl(String.valueOf(trackId))){
			AutomixController.getInstance().updatePlayerIndex(playerIdx);
			String duration = ""+fileSelected.getDuration();
			String title = fileSelected.getAudioTitle();
			String artist = fileSelected.getArtistStr();
			String album = ""+fileSelected.getCoverId();
			
			Intent data = new Intent();
			data.putExtra("trackPath", file);
			data.putExtra("trackUniqueId", String.valueOf(trackId)); // long to string
			data.putExtra("tableUri", CrossMediaStore.Collection.CONTENT_URI.toString());
			data.putExtra("duration", duration);
			data.putExtra("title", title);
			data.putExtra("artist", artist);
			data.putExtra("playerIdx", playerIdx);
			
			data.putExtra("reference_id", refId);
			data.putExtra("album", album);
			data.putExtra("fragmentState", dataToSave);
			setResult(RESULT_OK, data);
			saveState();
			finish();
			numTracksLoaded++;
		}
		
	}

	/**
	 * Does nothing when downloadID or trackUniqueId is null, and only shows a message while
	 * automix is running. Unlike the local loaders, this records the track as loaded but does not
	 * add it to trackPlayed.
	 */
	public void loadTrackFromRemoteMedia(String downloadID, String trackUniqueId, String duration, String trackTitle, String trackArtist, String coverPath, RemoteMediaServices.RemoteServices remoteService, Bundle dataToSave) {
		if (downloadID != null && trackUniqueId != null) {
			if (((CrossDJApplication) getApplication()).automixEngine.isAutomixStarted()) {
				CrossDJApplication.showMessage("Automix", "For the moment, automix is not supported with streaming.\n" + "Please deactivate Automix to load tracks from Soundcloud.", this);
			} else {
				String url = CrossDJApplication.remoteMediaServices.getUrl(remoteService, downloadID);
				String httpHeaders = CrossDJApplication.remoteMediaServices.getUrlHttpHeaders(remoteService);
				// Replaces each '@', ':', backslash and '/' with '-'; for example "user@x:1/2"
				// becomes "user-x-1-2". The result is used both as the result id and as
				// track_code_id in the cloud table.
				String analysisFormatedId = trackUniqueId.replace("@", "-").replace(":", "-").replace("\\", "-").replace("/", "-");

				Intent data = new Intent();
				data.putExtra("trackPath", url);
				data.putExtra("httpHeaders", httpHeaders);
				manageTrackLoaded(analysisFormatedId);

				long referenceId = -1;
				String titleFromDB = null;

				// Looks up the cloud row by the cleaned id. Column 0 is _ID and column 1 is TITLE,
				// following the projection order.
				Cursor c = getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI, new String[] { BaseColumns._ID, MediaStore.Audio.Media.TITLE }, "track_code_id=?", new String[] { analysisFormatedId }, null);
				if (c != null) {
					if (c.moveToFirst()) {
						referenceId = c.getLong(0);
						titleFromDB = c.getString(1);
					}

					c.close();
				}
				// No matching row leaves referenceId at -1, so a row is inserted. An existing row
				// is rewritten only when its stored title is null or differs from the incoming
				// title.
				if (referenceId < 0) {
					referenceId = needToInsertRemoteMediaInDB(analysisFormatedId, trackTitle, trackArtist, String.valueOf(duration), coverPath, downloadID);
				} else {
					if (titleFromDB == null || !titleFromDB.equals(trackTitle)) {
						needToUpdateRemoteMediaInDB(referenceId, analysisFormatedId, trackTitle, trackArtist, String.valueOf(duration), coverPath, downloadID);
					}
				}

				data.putExtra("trackUniqueId", analysisFormatedId);
				data.putExtra("reference_id", referenceId);
				data.putExtra("tableUri", CrossMediaStore.CollectionCloud.CONTENT_URI.toString());
				data.putExtra("duration", duration);
				data.putExtra("title", trackTitle);
				data.putExtra("playerIdx", playerIdx);
				data.putExtra("album", coverPath);
				data.putExtra("artist", trackArtist);
				
				data.putExtra("fragmentState", dataToSave);
				setResult(RESULT_OK, data);
				saveState();
				finish();
				numTracksLoaded++;
			}
		}
	}

	/**
	 * Matches rows by track_code_id and overwrites title, artist, duration, cover_art and DATA
	 * with the given values.
	 */
	private void needToUpdateRemoteMediaInDB(long referenceId, String currentTrackUniqueId, String title, String artist, String duration, String coverInfo, String downloadPath) {
		ContentValues cloudContents = new ContentValues();
		cloudContents.put(MediaStore.Audio.Media.TITLE, title);
		cloudContents.put(MediaStore.Audio.Media.ARTIST, artist);
		cloudContents.put(MediaStore.Audio.Media.DURATION, duration);
		cloudContents.put("cover_art", coverInfo);
		cloudContents.put(MediaStore.Audio.Media.DATA, downloadPath);
		getContentResolver().update(CrossMediaStore.CollectionCloud.CONTENT_URI, cloudContents, "track_code_id=?", new String[] { currentTrackUniqueId });
	}

	/**
	 * Returns the new row id taken from the inserted uri, or -1 when the insert returns no uri or
	 * its last segment is not a number.
	 */
	private long needToInsertRemoteMediaInDB(String currentTrackUniqueId, String title, String artist, String duration, String coverInfo, String downloadPath) {
		long referenceId = -1;
		ContentValues cloudContents = new ContentValues();
		cloudContents.put(MediaStore.Audio.Media.TITLE, title);
		cloudContents.put(MediaStore.Audio.Media.ARTIST, artist);
		cloudContents.put(MediaStore.Audio.Media.DURATION, duration);
		cloudContents.put("cover_art", coverInfo);
		cloudContents.put("track_code_id", currentTrackUniqueId);
		cloudContents.put(MediaStore.Audio.Media.DATA, downloadPath);
		Uri insertedUri = getContentResolver().insert(CrossMediaStore.CollectionCloud.CONTENT_URI, cloudContents);
		if (insertedUri != null) {
			String referenceStr = insertedUri.getLastPathSegment();
			// only parse segments made of digits
			if (referenceStr != null && referenceStr.matches("\\d*")) {
				referenceId = Long.parseLong(insertedUri.getLastPathSegment());
			}
		}
		return referenceId;
	}

	public int getPlayerIdx() {
		return playerIdx;
	}

	/**
	 * Records the track as loaded and played.
	 * 
	 * @return always true
	 */
	protected boolean manageTrackIdControl(String trackIdStr) {
		manageTrackLoaded(trackIdStr);
		manageTrackHistory(trackIdStr);

		return true;
	}

	/**
	 * Only player index 0 writes slot A; every other value, including the default -1, writes slot
	 * B.
	 */
	protected void manageTrackLoaded(String trackIdStr) {
		if (this.playerIdx == 0) {
			trackLoadedPlayerAStr = trackIdStr;
		} else {
			trackLoadedPlayerBStr = trackIdStr;
		}
	}

	protected void manageTrackHistory(String trackIdStr) {
		trackPlayed.add(trackIdStr);
	}

	/**
	 * Loads a file that has no database row. Its duration comes from AudioCodec.getTrackSize, and
	 * a value of 0 or less is rejected. The player's loaded-track slot is cleared rather than set.
	 * The id is derived from the file path by CollectionUtils.computeFakeTrackId, and the file
	 * name stands in for the title. No playerIdx, tableUri, artist or album extras are sent, and
	 * the track is neither added to history nor counted.
	 */
	public void loadTrackWithNoDb(File fileTrack, Bundle dataToSave) {

		long durationMs = AudioCodec.getTrackSize(fileTrack.getAbsolutePath());

		if (durationMs <= 0) {
			new AlertDialog.Builder(this).setMessage(R.string.invalid_track_the_duration_is_0).setPositiveButton("Ok", null).show();
			return;
		}

		if (playerIdx == 0) {
			trackLoadedPlayerAStr = null;
		} else {
			trackLoadedPlayerBStr = null;
		}

		long trackId = CollectionUtils.computeFakeTrackId(fileTrack.getAbsolutePath());
		Intent data = new Intent();
		data.putExtra("trackPath", fileTrack.getAbsolutePath());
		data.putExtra("trackUniqueId", String.valueOf(trackId)); // long to string
		data.putExtra("duration", "" + durationMs);
		data.putExtra("title", fileTrack.getName());
		data.putExtra("fragmentState", dataToSave);
		setResult(RESULT_OK, data);
		saveState();
		finish();
	}

	/**
	 * Builds each page fragment the first time it is asked for and caches it in fragmentPages by
	 * position. setFragment can swap in another fragment at a position, and the swapped-out
	 * fragment is then reported once as POSITION_NONE so the pager drops it. A restoredPosition of
	 * Integer.MIN_VALUE means no restore is pending.
	 */
	private class CollectionViewPagerAdapter extends FragmentPagerAdapter {

		private Bundle fragmentState;
		private Fragment fragmentToBeInvalidated;

		int restoredPosition;
		private ArrayList<Fragment> fragmentPages;

		public CollectionViewPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fragmentState = new Bundle();
			fragmentToBeInvalidated = null;
			restoredPosition = Integer.MIN_VALUE;
			fragmentPages = new ArrayList<Fragment>(PAGE_NUMBER);
			for (int i = 0; i < PAGE_NUMBER; i++) {
				fragmentPages.add(null);
			}

		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to PAGE_NUMBER-1 throw here, because the list has exactly
			// PAGE_NUMBER slots.
			Fragment mFragment = fragmentPages.get(position);

			if (mFragment == null) {

				switch (position) {

				case 0:

					mFragment = new SoundcloudFragment();
					if (restoredPosition == position) {
						mFragment.setArguments(fragmentState);
						restoredPosition = Integer.MIN_VALUE;
					}

					break;

				case 1:

					// On a restore, the keys in the bundle decide which kind of fragment is
					// rebuilt. For example, position 3 with "albums_from_artist" but no
					// "tracks_from_albums" reopens an AlbumsFragment.
					if (restoredPosition == position) {
						if (fragmentState.containsKey("tracks_within_playlist")) {
							mFragment = new PlaylistSongsFragment();
						} else {
							mFragment = new PlaylistsFragment();
						}

						mFragment.setArguments(fragmentState);
						restoredPosition = Integer.MIN_VALUE;
					} else {
						mFragment = new PlaylistsFragment();

					}

					break;

				case 2:
					mFragment = new SongsFragment();
					if (restoredPosition == position) {
						mFragment.setArguments(fragmentState);
						restoredPosition = Integer.MIN_VALUE;
					}

					break;
				case 3:
					if (restoredPosition == position) {

						if (fragmentState.containsKey("tracks_from_albums")) {
							mFragment = new SongsFragment();
						} else if (fragmentState.containsKey("albums_from_artist")) {
							mFragment = new AlbumsFragment();
						} else {
							mFragment = new ArtistsFragment();
						}

						mFragment.setArguments(fragmentState);
						restoredPosition = Integer.MIN_VALUE;
					} else {
						mFragment = new ArtistsFragment();
					}

					break;
				case 4:
					if (restoredPosition == position) {

						if (fragmentState.containsKey("tracks_from_albums")) {
							mFragment = new SongsFragment();
						} else {
							mFragment = new AlbumsFragment();
						}

						mFragment.setArguments(fragmentState);
						restoredPosition = Integer.MIN_VALUE;
					} else {
						mFragment = new AlbumsFragment();
					}

					break;
				case 5:
					if (restoredPosition == position) {

						if (fragmentState.containsKey("tracks_by_genre")) {
							mFragment = new SongsFragment();
						} else {
							mFragment = new GenresFragment();
						}

						mFragment.setArguments(fragmentState);
						restoredPosition = Integer.MIN_VALUE;
					} else {
						mFragment = new GenresFragment();
					}
					break;
				case 6:
					mFragment = new FileExplorerFragment();
					if (restoredPosition == position) {
						mFragment.setArguments(fragmentState);
						restoredPosition = Integer.MIN_VALUE;
					}

					break;
				case 7:
					mFragment = new HistoryFragment();
					if (restoredPosition == position) {
						mFragment.setArguments(fragmentState);
						restoredPosition = Integer.MIN_VALUE;
					}

					break;
				case 8:
					mFragment = new MyMixesFragment();
					if (restoredPosition == position) {
						mFragment.setArguments(fragmentState);
						restoredPosition = Integer.MIN_VALUE;
					}

					break;
				}

				fragmentPages.set(position, mFragment);

			}
			return mFragment;
		}

		@Override
		public Parcelable saveState() {
			final Bundle state = new Bundle();
			FragmentManager mFragmentManager = getSupportFragmentManager();
			for (int i = 0; i < fragmentPages.size(); i++) {
				Fragment f = fragmentPages.get(i);
				if (f != null) {
					String key = "fragmentPage" + i;
					mFragmentManager.putFragment(state, key, f);
				}
			}
			return state;
		}

		@Override
		public void restoreState(Parcelable savedState, ClassLoader classLoader) {
			if (savedState != null) {
				final Bundle restoringState = (Bundle) savedState;
				restoringState.setClassLoader(classLoader);
				FragmentManager mFragmentManager = getSupportFragmentManager();
				Iterable<String> keys = restoringState.keySet();
				for (String key : keys) {

					if (key.startsWith("fragmentPage")) {
						// A key such as "fragmentPage4" yields index 4, and the restored fragment
						// goes back into that slot.
						int index = Integer.parseInt(key.substring("fragmentPage".length()));
						Fragment f = mFragmentManager.getFragment(restoringState, key);
						if (f != null) {
							// Hides the restored fragment's menu; this follows the same pattern as
							// the library adapter's own restore.
							f.setMenuVisibility(false);
							fragmentPages.set(index, f);
						}
					}

				}

			}
		}

		@Override
		public int getCount() {
			return PAGE_NUMBER;
		}

		@Override
		public int getItemPosition(Object object) {
			// A one-shot check: the field is cleared on the first match, so only the next
			// notifyDataSetChanged pass removes the replaced fragment.
			if (object == fragmentToBeInvalidated) {
				fragmentToBeInvalidated = null;
				return POSITION_NONE;
			} else
				return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence pageTitle;
			switch (position) {
			case 0:
				pageTitle = getString(R.string.cloud);
				break;
			case 1:
				pageTitle = getString(R.string.playlists);
				break;
			case 2:
				pageTitle = getString(R.string.songs);
				break;
			case 3:
				pageTitle = getString(R.string.artists);
				break;
			case 4:
				pageTitle = getString(R.string.albums);
				break;
			case 5:
				pageTitle = getString(R.string.genres);
				break;
			case 6:
				pageTitle = getString(R.string.folders);
				break;
			case 7:
				pageTitle = getString(R.string.history);
				break;
			case 8:
				pageTitle = getString(R.string.my_mixes);
				break;
			default:
				pageTitle = super.getPageTitle(position);
				break;
			}
			return pageTitle;
		}

		public void setRestoringInfos(Bundle fragmentInfos, int restoringPage) {
			fragmentState = fragmentInfos;
			restoredPosition = restoringPage;
		}

		/**
		 * Replaces the fragment at a position. With refresh set, the new fragment is added under
		 * the old fragment's tag and the old one is removed, so the pager's tag lookup finds the
		 * new fragment. executePendingTransactions applies this at once. A refresh needs a
		 * fragment already cached at that position, because getTag is called on it.
		 */
		public void setFragment(Fragment fragment, int position, boolean refresh) {
			fragmentToBeInvalidated = fragmentPages.get(position);
			fragmentPages.set(position, fragment);

			if (refresh) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.listFrame, fragment, fragmentToBeInvalidated.getTag());
				ft.remove(fragmentToBeInvalidated);
				ft.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
			}

		}

	}

	public void startFragment(Fragment fragment) {
		startFragmentWithInfo(fragment, null);
	}

	/**
	 * Puts the fragment in place of the current page's fragment. notifyDataSetChanged then makes
	 * the pager call getItemPosition, which reports the old fragment as gone.
	 */
	public void startFragmentWithInfo(Fragment fragment, Bundle infos) {
		if (infos != null) {
			fragment.setArguments(infos);
		}
		pagerAdapter.setFragment(fragment, collectionPager.getCurrentItem(), true);
		pagerAdapter.notifyDataSetChanged();

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean result = false;

		int currentPagePosition = collectionPager.getCurrentItem();

		// Options items go first to the current page's fragment and fall back to the activity,
		// which handles the Home button. Context items go only to the fragment, and other feature
		// ids return false.
		switch (featureId) {
		case Window.FEATURE_OPTIONS_PANEL:

			result = pagerAdapter.getItem(currentPagePosition).onOptionsItemSelected(item);

			if (!result) {
				result = onOptionsItemSelected(item);
			}

			break;

		case Window.FEATURE_CONTEXT_MENU:

			result = pagerAdapter.getItem(currentPagePosition).onContextItemSelected(item);

		}

		return result;

	}

	/**
	 * Ignored unless the calling fragment is the one on the current page, so a page in the
	 * background cannot overwrite the action bar.
	 */
	public void setTitlesFromFragment(String title, String subtitle, Fragment fragment) {
		Fragment currentFragment = pagerAdapter.getItem(collectionPager.getCurrentItem());
		if (currentFragment == fragment) {
			setTitle(title);
			getActionBar().setSubtitle(subtitle);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			performBackOperation();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * The page fragment gets first chance to handle Back, for example to step up from a drill-down
	 * list. If it declines, the page index is saved, the first visible row is returned with
	 * RESULT_CANCELED, and the activity finishes. Fragments that do not implement the interface
	 * finish without that row result.
	 */
	private void performBackOperation() {
		Fragment currentFragment = pagerAdapter.getItem(collectionPager.getCurrentItem());
		if (currentFragment instanceof CrossFragmentInterface) {
			CrossFragmentInterface fi = (CrossFragmentInterface) currentFragment;
			if (!fi.performBackOperation()) {
				saveState();
				keepLastCursorPosition(fi);
				finish();
			}

		} else {
			saveState();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		performBackOperation();
	}

	private void saveState() {
		// commit writes synchronously, so onCreate reads the new index the next time this activity
		// opens.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(pageIndexSettings, collectionPager.getCurrentItem());
		editor.commit();
	}

	/**
	 * Returns the first visible row under POSITION_KEY inside the FRAGMENT_STATE_KEY bundle, the
	 * same key onCreate reads from its launching intent.
	 */
	private void keepLastCursorPosition(CrossFragmentInterface fragment) {

		Bundle dataToSave = new Bundle();
		dataToSave.putInt(POSITION_KEY, fragment.getFirstVisibleIndex());

		Intent returnIntent = new Intent();
		returnIntent.putExtra(FRAGMENT_STATE_KEY, dataToSave);
		setResult(RESULT_CANCELED, returnIntent);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
