package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' AdView (an ad service, not served here):
 * an empty FrameLayout that a layout can hold; loadAd takes the request and shows nothing.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The Google Mobile Ads AdView loads and shows an ad; this stub does nothing.
     */
    public void loadAd(AdRequest request) {
    }
}
