package com.evlevan.crossdj.objects;

import com.evlevan.crossdj.InAppBillingManager;

/**
 * One in-app product: its SKU, the resources the store and the commercial popup show for it, and
 * its store price once billing gave one.
 */
public class InAppDesc {

    private final String sku;
    private final int titleResId;
    private final int descResId;
    private final int logoResId;
    private final int backgroundResId;
    private final int commercialPopupId;
    private String inAppPrice;

    /**
     * logoResId, backgroundResId and commercialPopupId may be 0 for none.
     */
    public InAppDesc(String sku, int titleResId, int descResId, int logoResId, int backgroundResId, int commercialPopupId) {
        this.sku = sku;
        this.titleResId = titleResId;
        this.descResId = descResId;
        this.logoResId = logoResId;
        this.backgroundResId = backgroundResId;
        this.commercialPopupId = commercialPopupId;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The formatted store price, or null while billing has given none.
     */
    public String getInAppPrice() {
        return inAppPrice;
    }

    public void setInAppPrice(String inAppPrice) {
        this.inAppPrice = inAppPrice;
    }

    /**
     * As billing reports it, through InAppBillingManager.isPackPurchased.
     */
    public boolean isOwnedByUser() {
        return InAppBillingManager.isPackPurchased(sku);
    }

    public int getInAppTitleResourceId() {
        return titleResId;
    }

    public int getInAppDescResourceId() {
        return descResId;
    }

    public int getInAppLogoResourceId() {
        return logoResId;
    }

    public int getInAppBackgroundResourceId() {
        return backgroundResId;
    }

    public int getInAppCommercialPopupId() {
        return commercialPopupId;
    }
}
