/*
 * Binds history cursor rows to list items that show the row's name, show a record icon only when
 * the row has a record_id, and open the list's context menu from an action button. newView builds
 * the row and the button listener, and bindView fills in text and layout on each rebind.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.crossdjhero.R;

public class HistoryAdapter extends CursorAdapter {

    public HistoryAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    private class ViewHolder {
        public TextView nameItemTextView;
        public ImageView itemImageView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is created on first bind and kept in the view's tag, so later binds reuse the
        // looked-up child views.
        if (view.getTag() == null) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.nameItemTextView = (TextView) view.findViewById(R.id.firstTextView);
            viewHolder.itemImageView = (ImageView) view.findViewById(R.id.itemImage);
            view.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        String title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        viewHolder.nameItemTextView.setText(title);

        String record_id = cursor.getString(cursor.getColumnIndexOrThrow("record_id"));

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.nameItemTextView.getLayoutParams();

        // The same layout params object stays with a recycled row, so each branch rewrites both
        // the RIGHT_OF and ALIGN_PARENT_LEFT rules instead of relying on the previous state;
        // passing 0 removes ALIGN_PARENT_LEFT.
        if (record_id != null) {
            viewHolder.itemImageView.setVisibility(View.VISIBLE);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.itemImage);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        } else {
            viewHolder.itemImageView.setVisibility(View.GONE);
            lp.addRule(RelativeLayout.RIGHT_OF);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, final ViewGroup parent) {
        final View v = LayoutInflater.from(context).inflate(R.layout.simple_listitem_with_actions, parent, false);
        View contextBtn = v.findViewById(R.id.actionButton);
        ImageView imageView = (ImageView) v.findViewById(R.id.itemImage);
        imageView.setImageResource(R.drawable.picto_record_red);
        // Clicking the button asks the parent list to show its context menu for this whole row, so
        // menu handling works with the row, not the button.
        contextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View viewBtn) {
                parent.showContextMenuForChild(v);
            }
        });
        return v;
    }
}
