/*
 * Binds a track cursor to list rows with cover, artist-album line, title, duration, BPM and key,
 * and colors each row by its playback state from CollectionActivity. It also acts as a
 * SectionIndexer for fast scrolling. indexSectionsForColumn() clears the current index and builds
 * a new one on an AsyncTask from the sorted column's values. The finished map of section label to
 * first row is published on the UI thread, and getSections(), getPositionForSection() and
 * getSectionForPosition() read it. Until a build finishes, those calls work as if there is no
 * index.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdj.utils.KeyUtils;
import com.evlevan.crossdjhero.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongsAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * Loads covers by album id at mImageSize pixels. setFinalCoverSize() keeps the two in step.
     */
    ImageResizer mImageLoader;
    int mImageSize;

    public interface IndexerListener {
        public void onIndexerCompleted();
    }

    protected LayoutInflater inflater = null;

    public static class ViewHolder {
        public TextView title;
        public TextView name;
        public TextView duration;
        public TextView bpm;
        public TextView key;
        public ImageView cover;

        protected ViewHolder() {

        }
    }

    private String[] sections;

    /**
     * Maps each section label to the row index where it starts. Key order is section order, and
     * sections holds the same keys in the same order as an array.
     */
    private Map<String, Integer> mSectionMap;

    public SongsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageSize = context.getResources().getDimensionPixelSize(R.dimen.cover_size);
        mImageLoader = new ImageResizer(context, mImageSize);
        mImageLoader.setLoadingImage(R.drawable.artwork_default);
        // The image cache needs a FragmentManager, so a plain Context gets a loader without it.
        if (context instanceof FragmentActivity) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context,
                    "thumbs");
            cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory
            mImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(),
                    cacheParams);
        }
    }

    /**
     * Only the latest build is kept so the next call can cancel it.
     */
    private IndexerConstructer currentIndexConstructer = null;

    /**
     * rows must be the sorted column's values in list order, since each section stores the index
     * where its label first appears. The old index is dropped before the new task starts, so
     * getSections() returns null in the meantime.
     */
    public void indexSectionsForColumn(String sortedColumnName, boolean isAscendant, ArrayList<String> rows) {
        mSectionMap = null;
        sections = null;

        if (currentIndexConstructer != null) {
            // A cancelled AsyncTask gets onCancelled() and not onPostExecute(), so an older build
            // can never overwrite the index of a newer one. The cancel flag also stops its loops
            // early.
            currentIndexConstructer.cancel(true);
        }

        currentIndexConstructer = new IndexerConstructer(sortedColumnName, isAscendant);
        currentIndexConstructer.execute(rows);

    }

    private class IndexerConstructer extends AsyncTask<ArrayList<String>, Void, Map<String, Integer>> {

        boolean isAscendant = false;
        String sortedColumnName;

        public IndexerConstructer(String sortedColumnName, boolean isAscendant) {
            super();
            this.isAscendant = isAscendant;
            this.sortedColumnName = sortedColumnName;
        }

        @Override
        protected synchronized Map<String, Integer> doInBackground(ArrayList<String>... params) {

            ArrayList<String> rows = params[0];
            if (rows == null) {
                return null;
            }

            Map<String, Integer> sectionMap;
            // TreeMap keeps the labels sorted by the comparator, reversed for descending lists,
            // however the rows arrive. This holds for bpm and duration. Any other column replaces
            // it below with a LinkedHashMap, so those labels stay in the order of first
            // appearance.
            if (isAscendant) {
                sectionMap = new TreeMap<>(CollectionUtils.alphaNumericComparator);
            } else {
                sectionMap = new TreeMap<>(Collections.reverseOrder(CollectionUtils.alphaNumericComparator));
            }

            if (sortedColumnName.equals("bpm")) {
                constructBPMIndexer(rows, sectionMap);
            } else if (sortedColumnName.equals("duration")) {
                constructDurationIndexer(rows, sectionMap);
            } else {
                sectionMap = new LinkedHashMap<>();
                constructAlphabetIndexer(rows, sectionMap);
            }

            return sectionMap;
        }

        @Override
        protected void onPostExecute(Map<String, Integer> result) {

            // A null or empty result leaves both fields null as indexSectionsForColumn() left
            // them, so the scroller works with a single section.
            if (result != null && !result.isEmpty()) {
                mSectionMap = result;

                sections = new String[mSectionMap.keySet().size()];
                sections = mSectionMap.keySet().toArray(sections);
            }
        }

        //        for alphabet indexer construction
        private void constructAlphabetIndexer(ArrayList<String> rows, Map<String, Integer> sectionMap) {
            // Only the first character decides the section. It is upper-cased with Locale.ENGLISH,
            // so "abba" and "Abba" both go to "A", while digits, symbols and non-ASCII letters
            // such as "é" all share "#".
            Pattern regexp = Pattern.compile("[a-zA-Z]"); // Verify section title is [A-Za-z]

            int size = rows.size();
            String rowValue;
            for (int i = 0; i < size; i++) {
                if (isCancelled()) {
                    break;
                }
                rowValue = rows.get(i);
                // Null and empty values get no section at all. A leading run of them makes the
                // first section start past row 0.
                if (rowValue != null && !rowValue.isEmpty()) {
                    String s = rowValue.substring(0, 1).toUpperCase(Locale.ENGLISH);
                    Matcher match = regexp.matcher(s);
                    if (match.matches()) {
                        if (!sectionMap.containsKey(s)) {
                            sectionMap.put(s, i);
                        }
                    } else {
                        if (!sectionMap.containsKey("#")) {
                            sectionMap.put("#", i);
                        }
                    }
                }
            }
        }

        //        for bpm indexer construction
        private void constructBPMIndexer(ArrayList<String> rows, Map<String, Integer> sectionMap) {
            int sectionDelta = 10;
            // -1 tells the descending case that no row has set a starting bucket yet. Ascending
            // starts at bucket 0.
            int currentValue = isAscendant ? 0 : -1;
            int currentBPM;
            int index = -1;
            for (String row : rows) {
                index++;
                if (isCancelled()) {
                    break;
                }
                if (row != null && !row.isEmpty() && !row.equals(" ")) {
                    // Any row other than null, empty or a single space must parse as a number. The
                    // fraction is dropped, so 128.7 counts as 128.
                    currentBPM = (int) Double.parseDouble(row);
                    if (isAscendant) {
                        // Ascending buckets are [value, value + 10). For example, 120 and 128 fall
                        // under "120", and 130 under "130". currentValue only grows,
                        // so rows must come in ascending BPM order, or a lower value lands in the
                        // current bucket.
                        while (currentBPM >= currentValue + sectionDelta) {
                            currentValue += sectionDelta;
                        }
                        if (!sectionMap.containsKey("" + currentValue)) {
                            sectionMap.put("" + currentValue, index);
                        }
                    } else {
                        if (currentValue < 0) {
                            // The first row is floored to its tens; 137 gives 130. Each lower row
                            // then steps the bucket down until it fits, so 124 then gives 120.
                            currentValue = (currentBPM / sectionDelta) * sectionDelta;
                        }
                        while (currentBPM < currentValue) {
                            currentValue -= sectionDelta;
                        }
                        if (!sectionMap.containsKey("" + currentValue)) {
                            sectionMap.put("" + currentValue, index);
                        }
                    }
                } else {
                    // Null, empty and single-space BPM rows share one section, starting at the
                    // first such row.
                    if (!sectionMap.containsKey(" N/A")) {
                        sectionMap.put(" N/A", index);
                    }
                }
            }
        }

        //        for duration indexer construction
        private void constructDurationIndexer(ArrayList<String> rows, Map<String, Integer> sectionMap) {
            // One minute in milliseconds. Rows hold durations in milliseconds as whole-number
            // strings.
            int sectionDelta = 1000 * 60;
            int currentValue = isAscendant ? 0 : -1;
            int currentDuration;
            int index = -1;

            for (String row : rows) {
                index++;
                if (isCancelled()) {
                    break;
                }
                // Null rows are skipped with no section. Any other row must parse as an int, or
                // parseInt throws and ends the background build.
                if (row != null) {
                    currentDuration = Integer.parseInt(row);
                    if (isAscendant) {
                        // This uses the same stepping in milliseconds with one-minute buckets.
                        // Ascending, 185000 and exactly 180000 both give "3 min".
                        // Descending, the first row is floored to its minute.
                        while (currentDuration >= currentValue + sectionDelta) {
                            currentValue += sectionDelta;
                        }
                        int res = currentValue / sectionDelta;
                        if (!sectionMap.containsKey(res + " min")) {
                            sectionMap.put(res + " min", index);
                        }
                    } else {
                        if (currentValue < 0) {
                            currentValue = (currentDuration / sectionDelta) * sectionDelta;
                        }
                        // Descending example: the first row 245000 floors to 240000, "4 min". A
                        // later 175000 steps down twice to 120000, "2 min".
                        while (currentDuration < currentValue) {
                            currentValue -= sectionDelta;
                        }
                        int res = currentValue / sectionDelta;
                        if (!sectionMap.containsKey(res + " min")) {
                            sectionMap.put(res + " min", index);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isEnabled(int position) {

        boolean enabled;

        // While tracks are locked, only rows whose track_id is in the played set can be selected.
        // A cursor that is missing or cannot reach the position falls back to the default.
        if (CollectionActivity.tracksLocked) {
            final Cursor c = getCursor();
            if (c != null && c.moveToPosition(position)) {
                long trackId = c.getLong(c.getColumnIndexOrThrow("track_id"));
                enabled = CollectionActivity.trackPlayed.contains(String.valueOf(trackId));
            } else {
                enabled = super.isEnabled(position);
            }
        } else {
            enabled = super.isEnabled(position);
        }

        return enabled;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // newView() inflates without a holder, so the first bind of each row view creates and
        // attaches one.
        checkViewHolderExistence(view);

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Clears the texts first, because the BPM and key views are only filled when their columns
        // exist and would otherwise keep a previous track's values.
        resetViewHolder(viewHolder);
        // First line in the list : [artist] - [album]
        viewHolder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("artist")) + "-"
                + cursor.getString(cursor.getColumnIndexOrThrow("album")));
        // Second line : track name
        viewHolder.name.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

        // Get the ID of the track
        long trackId = cursor.getLong(cursor.getColumnIndexOrThrow("track_id"));
        computeTextColor(viewHolder, String.valueOf(trackId));

        // Album cover
        String albumList = cursor.getString(cursor.getColumnIndexOrThrow("album_id"));
        // The album_id string is the key the loader fetches and caches the cover under.
        mImageLoader.loadImage(albumList, viewHolder.cover);

        // Duration
        long durationInMs = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
        viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(durationInMs, true));

        // BPM of track if enabled
        int bpmColumnIndex = cursor.getColumnIndex("bpm");
        // getColumnIndex() returns -1 when the query has no bpm column, so both BPM and key stay
        // blank for such cursors.
        if (bpmColumnIndex != -1) {
            String bpmStr = cursor.getString(bpmColumnIndex);
            // Values that are null, empty or a single space show as blank, the same values the BPM
            // indexer puts under " N/A".
            if (bpmStr != null && !bpmStr.isEmpty() && !bpmStr.equals(" ")) {
                viewHolder.bpm.setText(bpmStr);
            } else {
                viewHolder.bpm.setText("");
            }
            // Key of track if enabled (in same if as bpm because they are almost similar and if bpm is enabled so is the key
            int keyColumnIndex = cursor.getColumnIndex("harmonic_key");
            // The key column has to be at an index above 0 to be read. The stored int is turned
            // into the key label by KeyUtils.
            if (keyColumnIndex > 0) {
                try {
                    int keyIndex = cursor.getInt(keyColumnIndex);
                    String keyStr = KeyUtils.getKeyFromIndex(keyIndex);
                    viewHolder.key.setText(keyStr);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
    }

    private boolean isStrEmpty(String sequence) {
        return sequence == null || sequence.trim().isEmpty();
    }

    /**
     * Checks the states in a fixed order. The automix track comes first, then the tracks loaded on
     * player A and player B, then the played set, then the default. Only the first match counts,
     * so a track that is loaded and also played shows the player color. Only the default and
     * played cases make the artist-album line anything but white. A null id leaves the colors as
     * they are.
     */
    protected void computeTextColor(ViewHolder viewHolder, String trackIdStr) {

        if (trackIdStr != null) {
            if (trackIdStr.equals(CollectionActivity.trackAutomixPlayingStr)) {
                // A fixed color value kept as a raw int, marking the automix track.
                viewHolder.name.setTextColor(-5978311);
                viewHolder.title.setTextColor(Color.WHITE);
            } else if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerAStr)) {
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
            }
        }
    }

    /**
     * The holder is stored as the row's tag, so it is built once for each inflated row.
     */
    protected void checkViewHolderExistence(View view) {
        if (view.getTag() == null) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.name = (TextView) view.findViewById(R.id.displayname);
            viewHolder.duration = (TextView) view.findViewById(R.id.duration);
            viewHolder.bpm = (TextView) view.findViewById(R.id.rightBlock);
            viewHolder.key = (TextView) view.findViewById(R.id.keyTextView);
            viewHolder.cover = (ImageView) view.findViewById(R.id.cover);
            view.setTag(viewHolder);
        }
    }

    /**
     * Reset fields of the holder to avoid to see blocks during scrolling
     *
     * @param viewHolder
     */
    private void resetViewHolder(ViewHolder viewHolder) {
        viewHolder.title.setText("");
        viewHolder.name.setText("");
        viewHolder.duration.setText("");
        viewHolder.bpm.setText("");
        viewHolder.key.setText("");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.listitem_with_cover, parent, false);

        return v;
    }

    public ImageResizer getImageLoader() {
        return mImageLoader;
    }

    public void setFinalCoverSize(int coverSize) {
        // Resizes the loader only when the size really changes.
        if (coverSize != mImageSize) {
            mImageLoader.setImageSize(coverSize);
            mImageSize = coverSize;
        }
    }

    /**
     * This and getCursor() both lock the adapter, so a cursor swap and a read in isEnabled()
     * cannot overlap.
     */
    @Override
    public synchronized void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    @Override
    public synchronized Cursor getCursor() {
        return super.getCursor();
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {

        // With no index yet, every section jumps to the top of the list.
        if (sections == null || mSectionMap == null) {
            return 0;
        }

        // An out-of-range section index jumps to the end of the list.
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return getCount();
        }

        // sections and mSectionMap are always set together in onPostExecute(), so any label in
        // range has an entry.
        return mSectionMap.get(sections[sectionIndex]);
    }

    @Override
    public int getSectionForPosition(int position) {

        // If there is no index, there is just one section
        if (mSectionMap == null) {
            return 0;
        } else {
            // Loop through the index map
            int i = 0;
            // Walks the sections in order and returns the one before the first section that starts
            // after position. With {A:0, B:5, C:9}, position 6 first finds a later start at C (i =
            // 2) and returns 1, so it is in B. If the first section starts after position, the
            // result is -1. A position at or past the last start gets the last section.
            for (Map.Entry<String, Integer> entry : mSectionMap.entrySet()) {
                if (entry.getValue() > position) {
                    // The position belongs to the previous section
                    return i - 1;
                }

                i++;
            }
        }
        return mSectionMap.size() - 1;
    }
}
