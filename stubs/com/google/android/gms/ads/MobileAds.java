// Stand-in for the Google Mobile Ads SDK: the ad service is not part of this app and is not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
