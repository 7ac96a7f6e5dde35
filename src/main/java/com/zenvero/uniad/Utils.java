package com.zenvero.uniad;

import android.content.Context;

/**
 * Unit conversions between the uni-app host's pixel sizes and the SDK's dp.
 */
public class Utils {
    public static int px2dp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }
}
