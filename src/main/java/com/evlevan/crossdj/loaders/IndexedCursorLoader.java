package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import java.util.ArrayList;

/**
 * CursorLoader that also collects, in cursor order, the value of the sorted column (the first word
 * of the sort order) of every row, for the list's section indexer.
 */
public class IndexedCursorLoader extends CursorLoader {

    private ArrayList<String> rows;

    public IndexedCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        return indexRows(super.loadInBackground());
    }

    /**
     * Fills the rows from cursor, then puts the cursor back before its first row.
     */
    protected Cursor indexRows(Cursor cursor) {
        final String sortOrder = getSortOrder();
        final int column = cursor == null || sortOrder == null ? -1 : cursor.getColumnIndex(sortOrder.trim().split(" ")[0]);
        if (column >= 0) {
            final ArrayList<String> values = new ArrayList<String>(cursor.getCount());
            while (cursor.moveToNext()) {
                values.add(cursor.getString(column));
            }
            cursor.moveToPosition(-1);
            rows = values;
        }
        return cursor;
    }

    /**
     * Null until a load found the sorted column.
     */
    public ArrayList<String> getRows() {
        return rows;
    }
}
