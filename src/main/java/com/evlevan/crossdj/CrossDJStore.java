/*
 * Activity that lists in-app purchase items and starts purchases. A loader with id 0 supplies the
 * items: onCreateLoader swaps the list for a progress view, and onLoadFinished refills the adapter
 * and fades the list back in. Tapping a row asks the application's billing manager to buy that
 * SKU, and activity results go back to that manager before the list is redrawn. When billing is
 * reported unsupported, a dialog is shown and the activity finishes once it is dismissed. Touch
 * events reach the cover manager before any view.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evlevan.crossdj.adapters.InAppArrayAdapter;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdj.loaders.InAppLoader;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdjhero.R;

import java.util.List;

public class CrossDJStore extends ListActivity implements LoaderManager.LoaderCallbacks<List<InAppDesc>> {
	// UI references.
	private LinearLayout mProgressContainer = null;
	/**
	 * mListShown starts true so the first setListShown(false, ...) from onCreateLoader really
	 * switches to the progress view.
	 */
	private FrameLayout mListContainer = null;
	private boolean mListShown = true;
	private InAppArrayAdapter mAdapter = null;
	private ImageResizer mImageResizer;
	private ListView mListView;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

        // If the cover manager consumes the event, it never reaches this activity's views.
        return CoverManager.instance.handleCoverTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crossdj_store);

		mProgressContainer = (LinearLayout) findViewById(R.id.progressContainer);
		mListContainer = (FrameLayout) findViewById(R.id.listContainer);

		// Runs after both containers are found, because onCreateLoader toggles them and
		// setListShown returns early while either is null.
		getLoaderManager().initLoader(0, null, this);

		// The activity finishes however the dialog is dismissed, and at once if no dialog could be
		// built; the rest of onCreate still runs first.
		if (!InAppBillingManager.IS_SUPPORTED) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.billing_service_unavailable);
			builder.setMessage(R.string.google_play_store_service_seems_to_be_unavailable_for_the_moment);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			final Dialog d = builder.create();
			if (d != null) {
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				d.show();
			} else {
				finish();
			}

		}

		Button closeButton = (Button) findViewById(R.id.crossDJStoreCloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		// Created empty; rows arrive from onLoadFinished.
		mAdapter = new InAppArrayAdapter(this, R.layout.list_inapp);
		setListAdapter(mAdapter);

		mImageResizer = new ImageResizer(this, 0);

		mListView = (ListView) findViewById(android.R.id.list);
		// The list width is only known after layout. The listener removes itself after its first
		// call with a nonzero width, so sizing runs once. Images are resized and rows redrawn only when the adapter
		// reports a size change.
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						final int width = mListView.getWidth();
						if (width == 0) {
							return;
						}
						// Row width comes from the laid-out list and height from a fixed dimension
						// resource, so every item gets the same size.
						final int height = getResources().getDimensionPixelSize(R.dimen.in_app_desc_height);
						if (mAdapter.setItemSizes(width, height)) {
							mImageResizer.setImageSize(width, height);
							mAdapter.notifyDataSetChanged();
						}

						mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
		);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first.
		CrossDJActivity.displayNotification(this);
	}

	@Override
	public Loader<List<InAppDesc>> onCreateLoader(final int id, final Bundle args) {
		// Shows the progress view without animation while the loader works.
		setListShown(false, false);
		return new InAppLoader(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		super.onListItemClick(l, v, position, id);
		
		// The row's SKU is bought with this activity as host, so the purchase flow's result comes
		// back through onActivityResult.
		InAppDesc infApp = (InAppDesc) this.getListAdapter().getItem(position);
		CrossDJApplication.iabManager.buyInapp(infApp.getSku(), this);
	};
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pass on the activity result to the helper for handling
		if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("cross", "onActivityResult handled by IABUtil.");

			// Rows are redrawn once the billing manager has taken the result.
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns early after onDestroy, when the views are gone, or when already in the requested
	 * state, so repeated calls do not restart animations. With animate, the outgoing view fades
	 * out and the incoming one fades in; without, pending animations are cleared first.
	 */
	private void setListShown(final boolean shown, final boolean animate) {
		if (mProgressContainer == null || mListContainer == null || mListShown == shown) {
			return;
		}

		mListShown = shown;
		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
			} else {
				mProgressContainer.clearAnimation();
				mListContainer.clearAnimation();
			}
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			} else {
				mProgressContainer.clearAnimation();
				mListContainer.clearAnimation();
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Images load at the size set during the first layout pass; before that pass the resizer keeps
	 * whatever size it was created with.
	 */
	public void loadImage(final int id, final View imageView) {
		mImageResizer.loadImage(id, imageView);
	}

	@Override
	public void onLoadFinished(final Loader<List<InAppDesc>> loader, final List<InAppDesc> data) {
		// A null result keeps the previous rows, but the list is still shown.
		if (data != null) {
			mAdapter.clear();
			mAdapter.addAll(data);
		}

		setListShown(true, true);
	}

	/**
	 * The adapter keeps its rows when the loader is reset.
	 */
	@Override
	public void onLoaderReset(final Loader<List<InAppDesc>> loader) {
	}

	@Override
	public void onDestroy() {
		// Dropping the container references makes any later setListShown call a no-op.
		mListShown = true;
		mProgressContainer = null;
		mListContainer = null;
		super.onDestroy();
	}
}
