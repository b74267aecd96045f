// Stand-in for the ads service, which is not served here: this project's own code, not the ads SDK.
package com.google.android.gms.ads;

/**
 * Stand-in for the banner's callbacks. The stand-in banner only ever reports that its ad loaded.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
