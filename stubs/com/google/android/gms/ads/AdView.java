// Stand-in for the ads service, which is not served here: this project's own code, not the ads SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the banner: a plain grey bar of the smart banner's height. Loading an ad shows no
 * ad; a second later, as a real ad takes a while to arrive, it tells the listener on the main
 * looper that the ad loaded, unless the banner is destroyed first.
 */
public class AdView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    private final Runnable loaded = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }
    };

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Always reports success after one second, unlike the ads SDK, which may report
        // onAdFailedToLoad instead.
        handler.postDelayed(loaded, 1000);
    }

    public void destroy() {
        handler.removeCallbacks(loaded);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                AdSize.SMART_BANNER.getHeightInPixels(getContext()));
    }
}
