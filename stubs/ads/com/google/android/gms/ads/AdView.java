/*
 * Stand-in for the Google Mobile Ads SDK's banner view, which no registry here serves: an empty
 * view that keeps the last request it was asked to load. No ad is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void loadAd(AdRequest request)
    {
        this.request = request;
    }

    public AdRequest getRequest()
    {
        return request;
    }
}
