// Stand-in for the Google Mobile Ads SDK: the ad "arrives" a short while after loadAd, and
// show() covers the screen with a plain solid page that the back key closes.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Context mContext;
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                mLoaded = true;
            }
        }, 3000);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show();
    }
}
