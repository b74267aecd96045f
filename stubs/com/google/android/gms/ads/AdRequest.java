// Stand-in for the ads service, which is not served here: this project's own code, not the ads SDK.
package com.google.android.gms.ads;

/**
 * Stand-in for an ad request. It carries nothing: the stand-in banner needs no targeting.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
