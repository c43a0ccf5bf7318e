// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads; ad services are not rebuilt): the banner size.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(50);
	private final int height;

	private AdSize(int height) {
		this.height = height;
	}

	/** In dp. */
	public int getHeight() {
		return height;
	}
}
