/*
 * Shows an in-memory list of RemoteMediaDesc entries, drawing each entry as either a folder row or
 * a track row. getView picks the folder form when the entry may contain sub-folders or sub-items.
 * Track rows show name, artist, duration and bpm; they look up bpm in the local cloud collection
 * on a background AsyncTask and load artwork with a cancellable task per cover view. Child view
 * tags prevent repeated work: the bpm view's tag holds the formatted track id it was filled for,
 * and the cover's tag is compared with the artwork URL. Callers fill the list with add, addAll and
 * clear, and setScrolling defers artwork loading.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.objects.RemoteMediaDesc;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RemoteMediaAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Two copies of the default cover form the layers of each TransitionDrawable placed in a
     * track's cover before its artwork arrives.
     */
    private final Drawable[] defaultLayers;
    private String searchQuery = null;
    /**
     * The running artwork task for each cover ImageView, keyed by the view's hashCode, so a
     * recycled view's earlier task can be found and cancelled.
     */
    private SparseArray<CollectionUtils.ImageUrlRetrieverTask> coverTasks = new SparseArray<CollectionUtils.ImageUrlRetrieverTask>();
    private List<RemoteMediaDesc> remoteMedias = new ArrayList<RemoteMediaDesc>();
    /**
     * HTML colour written into the font tag around a search match; "#FFF" until
     * setColorHighlightSearch changes it.
     */
    String colorHighlightSearch = "#FFF";
    /**
     * While true, generateTrackView shows the default cover but starts no artwork task.
     */
    private boolean isScrolling;

    public RemoteMediaAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Drawable defaultCover = CrossUtils.getDefaultCover(context);
        defaultLayers = new Drawable[2];
        defaultLayers[0] = defaultCover;
        defaultLayers[1] = defaultCover;

    }

    @Override
    public int getCount() {
        return remoteMedias.size();
    }

    @Override
    public Object getItem(int position) {
        return remoteMedias.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, so ids shift whenever entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view without a holder tag is replaced by a fresh inflation, so only views with a
        // holder are reused.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.listitem_with_cover, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.name = (TextView) convertView.findViewById(R.id.displayname);
            viewHolder.duration = (TextView) convertView.findViewById(R.id.duration);
            viewHolder.bpm = (TextView) convertView.findViewById(R.id.rightBlock);
            viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
            viewHolder.leftTextLayout = convertView.findViewById(R.id.leftBlockLayout);

            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Clears title, name and duration so no text from the previous row remains if a field is
        // not set below; bpm is left alone here.
        resetViewHolder(holder);

        RemoteMediaDesc remoteMedia = remoteMedias.get(position);

        // A null entry is returned with its text cleared and every other child as the recycled
        // view left it.
        if (remoteMedia != null) {
            if (remoteMedia.mightContainSubFolders() || remoteMedia.mightContainSubItems()) {
                generateFolderView(remoteMedia, convertView, holder);
            } else {
                generateTrackView(remoteMedia, convertView, holder);
            }
        }
        return convertView;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public void setColorHighlightSearch(String htmlColor) {
        this.colorHighlightSearch = htmlColor;
    }

    /**
     * Order decides: player A, then player B, then already-played tracks in grey, and only the
     * remaining tracks get search highlighting. A null id leaves colours unchanged. Callers must
     * set name and title text first, because the highlight reads the view's current text.
     */
    protected void computeTextColor(ViewHolder viewHolder, String trackIdStr) {
        if (trackIdStr != null) {
            if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerAStr)) {
                viewHolder.name.setTextColor(CrossUtils.getPlayerColor(0));
                viewHolder.title.setTextColor(Color.WHITE);
            } else if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerBStr)) {
                viewHolder.name.setTextColor(CrossUtils.getPlayerColor(1));
                viewHolder.title.setTextColor(Color.WHITE);
            } else if (CollectionActivity.trackPlayed.contains(trackIdStr)) {
                viewHolder.name.setTextColor(Color.GRAY);
                viewHolder.title.setTextColor(Color.GRAY);
            } else {
                viewHolder.name.setTextColor(Color.WHITE);
                viewHolder.title.setTextColor(Color.WHITE);
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    computeSearchHighlight(viewHolder.name);
                    computeSearchHighlight(viewHolder.title);
                }
            }
        }
    }

    /**
     * Wraps the first case-insensitive match of searchQuery in a font tag and HTML-encodes the
     * text on either side. Example: text "Hello World" with query "wor" gives index 6 and end 9,
     * producing "Hello <font color='#FFF'>Wor</font>ld". Text without a match is left as it is.
     */
    protected void computeSearchHighlight(TextView textView) {
        String title = textView.getText().toString();
        if (title != null) {
            String searchQueryLowerCase = searchQuery.toLowerCase(Locale.ENGLISH);
            String titleLowerCase = title.toLowerCase(Locale.ENGLISH);
            int indexOfSearch = titleLowerCase.indexOf(searchQueryLowerCase);
            if (indexOfSearch >= 0) {
                StringBuilder builder = new StringBuilder();
                if (indexOfSearch > 0) {
                    builder.append(TextUtils.htmlEncode(title.substring(0, indexOfSearch)));
                }

                builder.append("<font color='");
                builder.append(colorHighlightSearch);
                builder.append("'>");

                // The match index comes from the lower-cased text but is applied to the original
                // text, so the end is clamped to the original length before substring is called.
                int endSection = indexOfSearch + searchQueryLowerCase.length();
                if (endSection > title.length()) {
                    endSection = title.length();
                }

                builder.append(TextUtils.htmlEncode(title.substring(indexOfSearch, endSection)));

                builder.append("</font>");

                builder.append(TextUtils.htmlEncode(title.substring(endSection)));
                textView.setText(Html.fromHtml(builder.toString()));
            }
        }
    }


    /**
     * Restores the views a folder row may have hidden and places the text block to the right of
     * the cover, clearing the parent-left rule that a folder row can set.
     */
    protected void generateTrackView(RemoteMediaDesc remoteMedia, View convertView, ViewHolder holder) {
        holder.bpm.setVisibility(View.VISIBLE);
        holder.title.setVisibility(View.VISIBLE);
        holder.cover.setVisibility(View.VISIBLE);
        holder.duration.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.leftTextLayout.getLayoutParams();
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.cover);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        holder.leftTextLayout.requestLayout();



        String name = remoteMedia.getName();
        String artist = remoteMedia.getProperty("artist");
        String duration = remoteMedia.getProperty("duration");
        String bpm = remoteMedia.getProperty("bpm");

        // Only plain numbers are shown, and the long cast drops any fraction, so "215.7" becomes
        // 215 before formatting.
        if (duration != null && duration.matches("\\d+(\\.\\d+)?")) {
            long dur = (long) Double.parseDouble(duration);
            holder.duration.setText(CollectionUtils.convertTimeToPresentableString(dur, true));
        }
        // The single default stays null unless the description's bpm matches the pattern; it is
        // shown when the database has no row for the track.
        String[] defaultValues = new String[1];
        if (bpm != null && bpm.matches("\\d*.\\d*")) {
            defaultValues[0] = bpm;
        }

        DataFromDBRetrieverTask bpmRetriever = new DataFromDBRetrieverTask(holder.bpm.getContext(),
                new String[]{
                        "bpm"
                },
                new TextView[]{
                        holder.bpm
                },
                defaultValues
        );

        // Replaces @, :, backslash and / with hyphens to form the track_code_id looked up in the
        // database; for example "a@b:c/d" becomes "a-b-c-d". getTrackUniqueID must not return null
        // here.
        String formatedId = remoteMedia.getTrackUniqueID().replace("@", "-").replace(":", "-").replace("\\", "-").replace("/", "-");
        // The query is skipped when the bpm view was already filled for this id, since
        // onPostExecute tags it with the id. The tag is blanked before a new query so that, until
        // that task finishes, the view does not count as holding any track's bpm.
        if (!formatedId.equals(holder.bpm.getTag())) {
            holder.bpm.setTag("");
            bpmRetriever.execute(formatedId);
        }

        holder.name.setText((name != null) ? name : "");
        holder.title.setText((artist != null) ? artist : "");


        // Runs after the text is set because search highlighting rewrites the view's current text.
        computeTextColor(holder, formatedId);

        String coverUriStr = remoteMedia.getProperty("artworkUrl");
        // The cover is reset only when its tag differs from the artwork URL; a null URL always
        // resets it to the default cover.
        if (coverUriStr == null || !coverUriStr.equals(holder.cover.getTag())) {
            TransitionDrawable fadedCover = new TransitionDrawable(defaultLayers);
            fadedCover.setId(1, 1);
            holder.cover.setImageDrawable(fadedCover);
            // The tag is blanked so that, if scrolling postpones the load, the next bind sees a
            // mismatch and tries again.
            holder.cover.setTag("");
            if (!isScrolling) {
                if (coverUriStr != null && !coverUriStr.isEmpty()) {
                    // Any earlier task for this ImageView is cancelled before a new one is stored,
                    // so a recycled view is not filled by an outdated request.
                    CollectionUtils.ImageUrlRetrieverTask task = coverTasks.get(holder.cover.hashCode());
                    if (task != null) {
                        task.cancel(true);
                    }
                    task = new CollectionUtils.ImageUrlRetrieverTask(convertView.getContext(), holder.cover, coverUriStr);
                    coverTasks.put(holder.cover.hashCode(), task);
                    task.execute();
                } else {
                    // With no artwork URL the default cover stays, and the tag records the null or
                    // empty URL.
                    holder.cover.setTag(coverUriStr);
                }
            }
        }
    }


    /**
     * Folder rows hide bpm, artist and duration and reset both colours to white. A path matching
     * one of the known folder URIs shows its own picture with the text beside it; any other path
     * hides the cover and aligns the text to the parent's left edge.
     */
    protected void generateFolderView(RemoteMediaDesc remoteMedia, View convertView, ViewHolder holder) {
        holder.name.setTextColor(Color.WHITE);
        holder.title.setTextColor(Color.WHITE);
        holder.bpm.setVisibility(View.GONE);
        holder.title.setVisibility(View.GONE);
        holder.duration.setVisibility(View.GONE);

        String fullPath = remoteMedia.getFullpath();
        int drawableId = retrieveRessourceForUri(fullPath);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.leftTextLayout.getLayoutParams();
        if (drawableId >= 0) {
            holder.cover.setVisibility(View.VISIBLE);
            holder.cover.setImageResource(drawableId);

            lp.addRule(RelativeLayout.RIGHT_OF, R.id.cover);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        } else {
            holder.cover.setVisibility(View.GONE);
            holder.cover.setImageDrawable(null);
            lp.addRule(RelativeLayout.RIGHT_OF);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        // A null tag never equals an artwork URL, so if this view is later reused for a track its
        // cover is reset and reloaded.
        holder.cover.setTag(null);

        holder.leftTextLayout.requestLayout();
        String name = remoteMedia.getName();
        holder.name.setText(name);
    }

    /**
     * Maps five fixed folder URIs to drawables by exact string match and returns -1 for anything
     * else, including null.
     */
    private int retrieveRessourceForUri(String uriPath) {
        return "remote-track://SoundCloud/explore".equals(uriPath) ? R.drawable.picto_explore_grand :
                "remote-track://SoundCloud/tracks".equals(uriPath) ? R.drawable.picto_tracks_grand :
                        "remote-track://SoundCloud/streams".equals(uriPath) ? R.drawable.picto_stream :
                                "remote-track://SoundCloud/sets".equals(uriPath) ? R.drawable.picto_playlists :
                                        "remote-track://SoundCloud/favorites".equals(uriPath) ? R.drawable.picto_favorites_grand :
                                                -1;
    }

    /**
     * Reset the {@link com.evlevan.crossdj.adapters.RemoteMediaAdapter.ViewHolder} by clearing its text values.
     *
     * @param viewHolder the {@link com.evlevan.crossdj.adapters.RemoteMediaAdapter.ViewHolder} to reset
     */
    private void resetViewHolder(ViewHolder viewHolder) {
        viewHolder.title.setText("");
        viewHolder.name.setText("");
        viewHolder.duration.setText("");
    }

    /**
     * Holder for the list items.
     */
    private class ViewHolder {
        public TextView title;
        public TextView name;
        public TextView duration;
        public TextView bpm;
        public View leftTextLayout;
        public ImageView cover;

    }

    /**
     * Reads columns for one track from CrossMediaStore.CollectionCloud on a background thread and
     * writes them into matching TextViews. The projection, view and default arrays must have equal
     * lengths, with index i of each belonging together.
     */
    private class DataFromDBRetrieverTask extends AsyncTask<String, Void, String[]> {
        Context mContext;
        String[] columnsProjection;
        TextView[] views;
        String[] defaultValues;
        String formattedId;

        public DataFromDBRetrieverTask(Context context, String[] columnsProjection, TextView[] views, String[] defaultValues) {
            this.mContext = context;
            this.columnsProjection = columnsProjection;
            this.views = views;
            this.defaultValues = defaultValues;
        }

        @Override
        protected void onPreExecute() {
            // Null or mismatched arrays mark the task cancelled before it runs.
            if (columnsProjection == null || views == null || columnsProjection.length != views.length || views.length != defaultValues.length) {
                cancel(false);
            }
            // Blanks each target view while the query runs.
            for (int i = 0; i < views.length; i++) {
                views[i].setText("");
            }
        }

        @Override
        protected String[] doInBackground(String... params) {
            if (mContext != null && columnsProjection != null && columnsProjection.length > 0 && params.length > 0) {
                formattedId = params[0];
                // Matches the formatted id passed to execute against track_code_id; only the first
                // row is read, with columns taken in projection order.
                Cursor c = mContext.getContentResolver().query(
                        CrossMediaStore.CollectionCloud.CONTENT_URI,
                        columnsProjection,
                        "track_code_id = ?",
                        params,
                        null
                );
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            String[] values = new String[columnsProjection.length];
                            for (int i = 0; i < values.length; i++) {
                                values[i] = c.getString(i);
                            }
                            return values;
                        }
                    } finally {
                        // Closing in finally releases the cursor on the return path and on an
                        // exception alike.
                        c.close();
                    }
                }
            }
            // null means no matching row, no context, no projection or no id; onPostExecute then
            // shows the defaults.
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Either branch tags each view with the id, which lets generateTrackView skip the
            // query the next time the same track is bound to that view.
            if (result != null) {
                for (int i = 0; i < result.length; i++) {
                    views[i].setText(result[i]);
                    views[i].setTag(formattedId);
                }
            } else {
                for (int i = 0; i < defaultValues.length; i++) {
                    views[i].setText(defaultValues[i]);
                    views[i].setTag(formattedId);
                }
            }
        }
    }

    public void setScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }

    /**
     * Empties the list without notifying; the view refreshes on a later notifyDataSetChanged, such
     * as an add with notifyAfterAdd set.
     */
    public void clear() {
        remoteMedias.clear();
    }

    /**
     * Passing notifyAfterAdd as false lets callers add several entries and refresh once.
     */
    public void add(RemoteMediaDesc remoteMedia, boolean notifyAfterAdd) {
        remoteMedias.add(remoteMedia);
        if (notifyAfterAdd) {
            notifyDataSetChanged();
        }
    }

    public void add(RemoteMediaDesc remoteMedia, int position, boolean notifyAfterAdd) {
        // A position at or past the end appends: with 3 entries, position 5 adds at index 3. A
        // negative position makes List.add throw IndexOutOfBoundsException.
        if (position >= remoteMedias.size()) {
            remoteMedias.add(remoteMedia);
        } else {
            remoteMedias.add(position, remoteMedia);
        }
        if (notifyAfterAdd) {
            notifyDataSetChanged();
        }
    }

    /**
     * Appends every element of the given list in its order, notifying once at the end if asked.
     */
    public void addAll(List<RemoteMediaDesc> remoteMedias, boolean notifyAfterAdd) {
        this.remoteMedias.addAll(remoteMedias);
        if (notifyAfterAdd) {
            notifyDataSetChanged();
        }
    }
}
