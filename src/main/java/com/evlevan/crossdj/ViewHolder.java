/*
 * Caches one effect row's name and pack logo views, plus the adapter that built it.
 */
package com.evlevan.crossdj;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    final FxView.FxArrayAdapter adapter;
    TextView textView;
    ImageView logoView;

    ViewHolder(FxView.FxArrayAdapter adapter) {
        this.adapter = adapter;
    }

}
