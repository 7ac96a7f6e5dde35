package com.zenvero.advista.mob.ad;

public class ClickUtil {
    /**
     * A zero argument, or -1 for isFinished, leaves its placeholder in the URL. A null or empty
     * URL is returned unchanged.
     */
    public static String replaceMacros(String impTrackerUrl,int width,int height,int cdx, int cdy,int cux, int cuy,long time,int isFinished,long ts){
        if( impTrackerUrl == null || impTrackerUrl.isEmpty())
            return impTrackerUrl;
        if(width != 0)
            impTrackerUrl = impTrackerUrl.replace("__SPACE_WIDTH__",String.valueOf(width));
        if(height != 0)
            impTrackerUrl = impTrackerUrl.replace("__SPACE_HEIGHT__",String.valueOf(height));
        if(cdx != 0)
            impTrackerUrl = impTrackerUrl.replace("__CLICK_DOWN_X__",String.valueOf(cdx));
        if(cdy != 0)
            impTrackerUrl = impTrackerUrl.replace("__CLICK_DOWN_Y__",String.valueOf(cdy));
        if(cux != 0)
            impTrackerUrl = impTrackerUrl.replace("__CLICK_UP_X__",String.valueOf(cux));
        if(cuy != 0)
            impTrackerUrl = impTrackerUrl.replace("__CLICK_UP_Y__",String.valueOf(cuy));
        // Milliseconds are truncated to whole seconds, so 2500 gives "2".
        if(time != 0)
            impTrackerUrl = impTrackerUrl.replace("__TIME__",String.valueOf(time/1000L));
        if(isFinished != -1)
            impTrackerUrl = impTrackerUrl.replace("__IS_FINISHED__",String.valueOf(isFinished));
        // ts is used as is and divided by 1000: 12345 gives "12345" and "12".
        if(ts != 0) {
            impTrackerUrl = impTrackerUrl.replace("__TS__", String.valueOf(ts));
            impTrackerUrl = impTrackerUrl.replace("__TMS__", String.valueOf(ts / 1000L));
        }
        return impTrackerUrl;
    }
}
