// Stand-in for Google Mobile Ads' AdListener: nothing ever calls it, as no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
