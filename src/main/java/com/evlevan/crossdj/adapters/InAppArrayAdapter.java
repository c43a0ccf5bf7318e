/*
 * Lists in-app products with a title and description from resources, a logo, a price area and a
 * row background. Rows for owned products are disabled and show an owned badge instead of a price.
 * The full_features product shows a struck-through total price before its own price, using the
 * currency and total from the app's billing manager. Row backgrounds are either a fixed colour or
 * loaded by the CrossDJStore activity when that is the context.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdjhero.R;

import java.util.Currency;
import java.util.List;

/**
 * Every constructor only passes its arguments to ArrayAdapter; rows are always inflated from
 * list_inapp in getView, whatever resource id is given.
 */
public class InAppArrayAdapter  extends ArrayAdapter<InAppDesc> {

    private int mImageWidth;
    private int mImageHeight;

    public InAppArrayAdapter(Context context) {
        super(context, 0);
    }

    public InAppArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    public InAppArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public InAppArrayAdapter(Context context, int resource, InAppDesc[] objects) {
        super(context, resource, objects);
    }

    public InAppArrayAdapter(Context context, int resource, List<InAppDesc> objects) {
        super(context, resource, objects);
    }

    public InAppArrayAdapter(Context context, int resource, int textViewResourceId, InAppDesc[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public InAppArrayAdapter(Context context, int resource, int textViewResourceId, List<InAppDesc> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Returning false makes the list ask isEnabled for each row, so owned products can be made
     * unclickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        InAppDesc inAppDesc = getItem(position);
        // A missing item and an owned product both count as disabled.
        return inAppDesc != null && !inAppDesc.isOwnedByUser();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        // A view without a ViewHolder tag is treated as new and inflated again, so the cast in the
        // else branch always gets a holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_inapp, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.InAppTitleTextView);
            viewHolder.description = (TextView) convertView.findViewById(R.id.InAppDescTextView);
            viewHolder.price = (TextView) convertView.findViewById(R.id.InAppPriceTextView);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.InAppLogoImageView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        InAppDesc inAppDesc = getItem(position);

        // Titles and descriptions are string resources rendered as HTML, so markup in those
        // strings shows up as styled text.
        String title = getContext().getResources().getString(inAppDesc.getInAppTitleResourceId());
        String desc = getContext().getResources().getString(inAppDesc.getInAppDescResourceId());
        if (title == null) title = "";
        if (desc == null) desc = "";
        viewHolder.title.setText(Html.fromHtml(title));
        viewHolder.description.setText(Html.fromHtml(desc));

        // A logo id of 0 means no logo; the image is cleared so a recycled row does not keep the
        // previous product's logo.
        if (inAppDesc.getInAppLogoResourceId() != 0) {
            viewHolder.logo.setImageResource(inAppDesc.getInAppLogoResourceId());
        }else{
            viewHolder.logo.setImageDrawable(null);
        }

        // Owned products show only the owned badge background with empty text; unowned ones with
        // no price string hide the price view.
        if(inAppDesc.isOwnedByUser()){
            viewHolder.price.setVisibility(View.VISIBLE);
            viewHolder.price.setBackgroundResource(R.drawable.inapp_owned_btn);
            viewHolder.price.setText("");
        } else if (inAppDesc.getInAppPrice() != null && !inAppDesc.getInAppPrice().isEmpty()) {
            viewHolder.price.setVisibility(View.VISIBLE);
            viewHolder.price.setBackgroundResource(R.drawable.btn_store_price_bg);

            if("full_features".equals(inAppDesc.getSku())){
                try {
                    String currency = CrossDJApplication.iabManager.getCurrency();
                    double totalPrice = CrossDJApplication.iabManager.getTotalPrice();
                    final Currency currentCurrency = Currency.getInstance(currency);

                    // The total price and currency symbol are joined, followed by four spaces and
                    // the real price; the span covers only the first part, so just the total is
                    // struck through.
                    final String strikethroughText = String.valueOf(totalPrice) + currentCurrency.getSymbol();
                    viewHolder.price.setText(strikethroughText + "    " + inAppDesc.getInAppPrice(), TextView.BufferType.SPANNABLE);

                    Spannable spannable = (Spannable) viewHolder.price.getText();
                    spannable.setSpan(new StrikethroughSpan(), 0, strikethroughText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                } catch (Exception e) {
                    viewHolder.price.setText(inAppDesc.getInAppPrice());
                }
            }else{
                viewHolder.price.setText(inAppDesc.getInAppPrice());
            }
        }else{
            viewHolder.price.setVisibility(View.GONE);
        }

        // The stop_pub product gets a fixed background colour; other rows ask CrossDJStore to load
        // their background resource into the row view.
        if("stop_pub".equals(inAppDesc.getSku())){
            convertView.setBackgroundColor(Color.argb(255, 0, 119, 186));
        }else if(getContext() instanceof CrossDJStore){
            ((CrossDJStore)getContext()).loadImage(inAppDesc.getInAppBackgroundResourceId(), convertView);
        }

        return convertView;
    }

    /**
     * Stores the given sizes and returns true only when they differ from those already kept, so
     * the caller can tell whether anything changed.
     */
    public boolean setItemSizes(int imageWidth, int imageHeight) {
        if (imageHeight == mImageHeight && imageWidth == mImageWidth)
            return false;
        mImageHeight = imageHeight;
        mImageWidth = imageWidth;

        return true;
    }

    protected static class ViewHolder {
        public TextView title;
        public TextView description;
        public TextView price;
        public ImageView logo;
    }
}
