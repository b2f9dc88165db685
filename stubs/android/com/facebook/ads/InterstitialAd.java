// Stand-in for Facebook Audience Network's InterstitialAd (an ad service, not reached here): a load always succeeds, and no ad is shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    /** Reports the ad displayed; once shown, it must be loaded again before it shows again. */
    public boolean show() {
        loaded = false;
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
        }
        return true;
    }

    @Override
    public void destroy() {
        loaded = false;
    }
}
