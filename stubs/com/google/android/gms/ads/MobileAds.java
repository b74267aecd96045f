// Stand-in for the ads service, which is not served here: this project's own code, not the ads SDK.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's entry point. There is no ad service to set up, so this does nothing.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
