/*
 * Fills ad-tracking placeholders in a URL with click, size and timing values, one String.replace
 * per placeholder, and returns a null or empty URL unchanged.
 */
package com.zenvero.advista.mob.ad;

public class ClickUtil {
    public static String replaceMacros(String trackUrl,int width,int height,int downX, int downY,int upX, int upY,long time,int isFinished,long ts){
        if( trackUrl == null || trackUrl.isEmpty())
            return trackUrl;
        // A zero value counts as unset and leaves its placeholder in the URL.
        if(width != 0)
            trackUrl = trackUrl.replace("__SPACE_WIDTH__",String.valueOf(width));
        if(height != 0)
            trackUrl = trackUrl.replace("__SPACE_HEIGHT__",String.valueOf(height));
        if(downX != 0)
            trackUrl = trackUrl.replace("__CLICK_DOWN_X__",String.valueOf(downX));
        if(downY != 0)
            trackUrl = trackUrl.replace("__CLICK_DOWN_Y__",String.valueOf(downY));
        if(upX != 0)
            trackUrl = trackUrl.replace("__CLICK_UP_X__",String.valueOf(upX));
        if(upY != 0)
            trackUrl = trackUrl.replace("__CLICK_UP_Y__",String.valueOf(upY));
        // time is divided by 1000 with truncation, so 2500 gives "2".
        if(time != 0)
            trackUrl = trackUrl.replace("__TIME__",String.valueOf(time/1000L));
        // Here -1 means unset, so a value of 0 is still written.
        if(isFinished != -1)
            trackUrl = trackUrl.replace("__IS_FINISHED__",String.valueOf(isFinished));
        // __TS__ gets ts as given and __TMS__ gets ts/1000, so ts 12345 gives "12345" and "12".
        if(ts != 0) {
            trackUrl = trackUrl.replace("__TS__", String.valueOf(ts));
            trackUrl = trackUrl.replace("__TMS__", String.valueOf(ts / 1000L));
        }
        return trackUrl;
    }
}
