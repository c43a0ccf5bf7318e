/*
 * Fills a list with rows for folders and audio tracks taken from FileDesc items. Folders show a
 * folder icon and counts of subfolders and audio files. Tracks show title, artist and album,
 * duration, BPM and key, and their cover is loaded in the background and faded in over a default
 * picture. The scrolling flag set from outside decides whether cover loads start. The text colour
 * of a track comes from playback state held in static fields of CollectionActivity.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.evlevan.crossdjhero.R;

public class FileAdapter extends ArrayAdapter<FileDesc> {

    /**
     * When true, getView leaves the default picture in place and starts no cover load; covers only
     * appear when getView runs again for that row with the flag false.
     */
    private boolean isScrolling = false;
    private final Bitmap folderBmp;
    private final Drawable musicFileDrawable;
    /**
     * Both layers start as the same music picture, so each TransitionDrawable built from this
     * array looks unchanged until layer 1 is replaced by a loaded cover.
     */
    private final Drawable[] defaultLayers;
    
    public FileAdapter(Context context) {
        super(context, 0);

        folderBmp =  BitmapFactory.decodeResource(context.getResources(), R.drawable.picto_folder);
        musicFileDrawable = context.getResources().getDrawable(R.drawable.picto_music_file);
        defaultLayers = new Drawable[2];
        defaultLayers[0] = musicFileDrawable;
        defaultLayers[1] = musicFileDrawable;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        // Recycled rows carry their ViewHolder as the tag; a view without a tag is treated as new
        // and inflated again.
        if (convertView != null && convertView.getTag() != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            // inflate view
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_with_cover, parent, false);
            viewHolder = new ViewHolder();
            // link with content holder
            viewHolder.title                = (TextView) convertView.findViewById(R.id.title);
            viewHolder.name                 = (TextView) convertView.findViewById(R.id.displayname);
            viewHolder.duration             = (TextView) convertView.findViewById(R.id.duration);
            viewHolder.bpm                  = (TextView) convertView.findViewById(R.id.rightBlock);
            viewHolder.key                  = (TextView) convertView.findViewById(R.id.keyTextView);
            viewHolder.cover                = (ImageView) convertView.findViewById(R.id.cover);
            convertView.setTag(viewHolder);
        }
        
        // Recycled rows keep the text and colours of their last item, so every field is cleared to
        // white and empty before the new item is bound.
        resetViewHolder(viewHolder);
        // get current file descriptor objet
        FileDesc fileDesc = getItem(position);
        // if the isDirectory boolean is set to true, this fileDesc object is
        // not an AudioFile but a folder
        if (fileDesc.isFileDirectory()) {
            viewHolder.name.setText(fileDesc.getFileName());
            viewHolder.cover.setImageBitmap(folderBmp);
            // The empty tag never equals a cover id, so if this row is later reused for a track,
            // its cover is loaded instead of being treated as already shown.
            viewHolder.cover.setTag("");
            int numFolders = fileDesc.getNumFolders();
            int numFiles = fileDesc.getNumFiles();
            String foldersString;
            // Zero or a negative count shows the fixed "no subfolder" text; otherwise the plural
            // resource is picked by the count, and the count is also passed as the format
            // argument.
            if (numFolders <= 0) {// no directory in this folder
                foldersString = getContext().getString(R.string.no_subfolder);
            } else {// display a nice string with quantity
                foldersString = getContext().getResources().getQuantityString(
                        R.plurals.subfolder_quantity, numFolders, numFolders);
            }
            String audiosString;
            if (numFiles <= 0) {// no file in this folder
                audiosString = getContext().getString(R.string.no_audio_file);
            } else {// display a nice string with quantity
                audiosString = getContext().getResources().getQuantityString(
                        R.plurals.audio_file_quantity, numFiles, numFiles);
            }
            viewHolder.title.setText(foldersString + audiosString);
        } else {
            final Long coverId = fileDesc.getCoverId();
            // if the cover is already shown, keep it; otherwise show the
            // default picture and load the cover
            if (coverId == null || !coverId.equals(viewHolder.cover.getTag())) {
                final TransitionDrawable fadedCover = new TransitionDrawable(defaultLayers);
                // Gives layer index 1 the id 1, so onPostExecute can swap only the second layer
                // and fade from the default picture to the cover.
                fadedCover.setId(1, 1);
                viewHolder.cover.setImageDrawable(fadedCover);

                // Cleared now and set to the cover id only after a load succeeds, so an
                // interrupted load never marks the row's cover as shown.
                viewHolder.cover.setTag("");

                final AsyncTask<Long, Void, Drawable> coverLoader = new AsyncTask<Long, Void, Drawable>() {

                    Context mContext;
                    int supposedHeight;
                    int supposedWidth;

                    @Override
                    protected void onPreExecute() {
                        mContext = getContext();
                        // Size is read on the UI thread before the background work starts and is
                        // passed to getAlbumArt as the size to decode for.
                        supposedHeight = viewHolder.cover.getHeight();
                        supposedWidth = viewHolder.cover.getWidth();
                    }

                    @Override
                    protected Drawable doInBackground(Long... params) {
                        BitmapDrawable result = null;
                        // Negative or missing ids and a missing context cancel the task and return
                        // null, so onPostExecute gets no drawable to apply.
                        if (params[0] != null && params[0] >= 0 && mContext != null) {

                            final Bitmap bmp = CollectionUtils.getAlbumArt(params[0], mContext, supposedWidth, supposedHeight);

                            if (bmp != null) {
                                result =  new BitmapDrawable(mContext.getResources(), bmp);
                            }
                        } else {
                            cancel(false);
                        }
                        return result;
                    }

                    @Override
                    synchronized protected void onPostExecute(Drawable result) {

                        // If the row was recycled and given another drawable while loading, the
                        // identity check fails and the late cover is dropped, so it cannot appear
                        // on the wrong item.
                        if (result != null && viewHolder.cover.getDrawable() == fadedCover) {
                            fadedCover.setDrawableByLayerId(1, result);
                            // Fades from layer 0 to the new layer 1 over 400 ms.
                            fadedCover.startTransition(400);
                            viewHolder.cover.setTag(coverId);
                        }
                    }

                };
                if (!isScrolling)
                    coverLoader.execute(coverId);
            }
                
            // The numeric track id is turned into a string so it can be compared with the string
            // ids CollectionActivity keeps.
            computeTextColor(viewHolder, String.valueOf(fileDesc.getTrackId()));

            viewHolder.name.setText(fileDesc.getAudioTitle());
            viewHolder.title.setText(fileDesc.getArtistStr() + " - " + fileDesc.getAlbumStr());
            viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(fileDesc.getDuration(), true));

            String mBPM = fileDesc.getBpm();
            // Null, empty and a single space all count as missing and show " N/A".
            if(mBPM != null && !mBPM.isEmpty() && !mBPM.equals(" ")){
                viewHolder.bpm.setText(mBPM);
            } else{
                viewHolder.bpm.setText(" N/A");
            }
            int keyIndex = fileDesc.getKey();
            String keyStr = KeyUtils.getKeyFromIndex(keyIndex);
            viewHolder.key.setText(keyStr);
        }
        return convertView;
    }

    /**
     * The checks run in a fixed order, so a track that is both loaded and already played takes the
     * loaded colour; only tracks matching none of them stay white.
     */
    protected void computeTextColor(ViewHolder holderV, String trackIdStr){
        if (trackIdStr == null) {
            return;
        }

        if (trackIdStr.equals(CollectionActivity.trackAutomixPlayingStr)) {
            holderV.name.setTextColor(-5978311);
            holderV.title.setTextColor(Color.WHITE);
        } else if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerAStr)) {
            holderV.name.setTextColor(CrossUtils.getPlayerColor(0));
            holderV.title.setTextColor(Color.WHITE);
        } else if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerBStr)) {
            holderV.name.setTextColor(CrossUtils.getPlayerColor(1));
            holderV.title.setTextColor(Color.WHITE);
        } else if (CollectionActivity.trackPlayed.contains(trackIdStr)) {
            holderV.name.setTextColor(Color.GRAY);
            holderV.title.setTextColor(Color.GRAY);
        } else {
            holderV.name.setTextColor(Color.WHITE);
            holderV.title.setTextColor(Color.WHITE);
        }
    }

    public void setScrolling (boolean value){
        isScrolling = value;
    }
    
    private void resetViewHolder(ViewHolder holderV){
        holderV.title.setText("");
        holderV.name.setTextColor(Color.WHITE);
        holderV.title.setTextColor(Color.WHITE);
        holderV.name.setText("");
        holderV.duration.setText("");
        holderV.bpm.setText("");
        holderV.key.setText("");
    }
    
    /**
     * Walks every item and counts those that are not directories; with 3 folders and 5 tracks it
     * returns 5.
     */
    public int getNumAudioFiles() {
        int numFiles = 0;
        for (int i = 0; i < getCount(); i++) {
            FileDesc f = getItem(i);
            if (!f.isFileDirectory()) {
                numFiles++;
            }
        }
        return numFiles;
    }
    
    protected static class ViewHolder {
        public TextView title;
        public TextView name;
        public TextView duration;
        public TextView bpm;
        public TextView key;
        public ImageView cover;
    }
}
