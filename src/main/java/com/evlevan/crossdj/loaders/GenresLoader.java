/*
 * Runs the genre query of CursorLoader, then returns a copy holding only genres that have a
 * non-empty name and at least one member; the original cursor is closed. A null query result is
 * returned as is.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

public class GenresLoader extends CursorLoader {

    public GenresLoader(Context context) {
        super(context);
    }

    public GenresLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();

        if (cursor != null) {
            MatrixCursor matrixCursor = new MatrixCursor(getProjection());
            String[] test = {
                    "count(*)"
            };
            // One buffer is refilled for each kept row, sized to the projection so its columns
            // line up with the copy.
            String[] result = new String[getProjection().length];

            // Keep only named genres that have at least one member
            while (cursor.moveToNext()) {
                // Counts the genre's members on external storage using the genre id read from
                // column 0, so the projection must start with that id.
                Cursor temp = getContext().getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", cursor.getLong(0)), test, null, null, null);
                if (temp != null) {
                    if (temp.moveToFirst()) {
                        int count = temp.getInt(0);
                        // Needs the name column in the projection, or getColumnIndex gives -1.
                        String existingGenre = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.GenresColumns.NAME));
                        if (count > 0 && existingGenre != null && existingGenre.length() > 0) {
                            for (int i = 0; i < result.length; i++) {
                                result[i] = cursor.getString(i);
                            }
                            matrixCursor.addRow(result);
                        }
                    }
                    temp.close();
                }
            }
            cursor.close();
            cursor = matrixCursor;
        }

        return cursor;
    }
}
