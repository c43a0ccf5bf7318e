/*
 * Lists a fixed table of two upload services, each with a logo and a display name, and marks the
 * selected row in bold italic. The table is static, so every instance shows the same services in
 * the same order. setSelected() stores the selected row and redraws. selectedPosition starts at 0,
 * so the first service is marked until it is called.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.RemoteMediaServices;
import com.evlevan.crossdjhero.R;

public class UploadServiceAdapter extends BaseAdapter {

    public static final class UploadServiceGUIObject {

        public RemoteMediaServices.RemoteServices uploadService;
        public int logoId;
        public String serviceName;

        public UploadServiceGUIObject(RemoteMediaServices.RemoteServices service, int logo, String name) {
            this.uploadService = service;
            this.logoId = logo;
            this.serviceName = name;
        }
    }


    private LayoutInflater mInflater;
    /**
     * The order of this array sets the row positions that getItem(), getView() and setSelected()
     * use.
     */
    public static final UploadServiceGUIObject[] uploadServices = new UploadServiceGUIObject[]
            {new UploadServiceGUIObject(RemoteMediaServices.RemoteServices.SOUNDCLOUD, R.drawable.soundcloud_logo, "SoundCloud"),
                    new UploadServiceGUIObject(RemoteMediaServices.RemoteServices.MIXCLOUD, R.drawable.mixcloud_logo_small, "Mixcloud")};

    private int selectedPosition;


    public UploadServiceAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return uploadServices.length;
    }

    @Override
    public UploadServiceGUIObject getItem(int position) {
        // Returns null for positions outside the table, where getView() would index the array
        // directly.
        if (position >= 0 && position < uploadServices.length) {
            return uploadServices[position];
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelected(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null || convertView.getTag() == null) {
            // Rows use the two-icon layout, but only the left icon, for the logo, and the name are
            // used.
            convertView = mInflater.inflate(R.layout.list_with_two_icons, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.itemName);
            viewHolder.logoView = (ImageView) convertView.findViewById(R.id.leftIcon);
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.logoView.setImageResource(uploadServices[position].logoId);
        viewHolder.titleView.setText(uploadServices[position].serviceName);

        // Each bind sets the typeface in both cases, because a recycled row may still have the
        // bold italic style from an earlier selected position.
        if (selectedPosition == position) {
            viewHolder.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView titleView;
        private ImageView logoView;
    }
}
