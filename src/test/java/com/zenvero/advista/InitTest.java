/*
 * Checks how the SDK starts through the uni-app host. A known app id succeeds and loads the
 * server's configuration into Constant. An empty id fails before any request. An unknown id or an
 * unreachable config URL fails with ErrorMsg codes. The privacy answer decides which device values
 * the bid request carries. The test sandbox is shared, so the @After step always leaves the SDK
 * started with demo-app and privacy "yes" for the tests that follow. initAfresh clears both
 * started flags so that init sends its config request again.
 */
package com.zenvero.advista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenvero.advista.entity.ErrorMsg;
import com.zenvero.advista.sdk.AdvistaSdk;
import com.zenvero.advista.ut.Constant;
import com.zenvero.uniad.AdvistaCustomAdapter;

import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.splash.UniAdCustomSplashLoader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Init against the server's configuration, its failures, and the privacy answers. */
public class InitTest extends HostTestBase {

    /** Forgets that the SDK started (the adapter's and the SDK's flags), so init asks the server again. */
    private void initAfresh(String appId) throws Exception {
        // Both the adapter's flag and the SDK's flag are cleared before init runs.
        AdvistaCustomAdapter.isInitialized = false;
        AdvistaSdk.getInstance().initialized = false;
        host.init(appId, true);
    }

    /** Every test leaves the SDK started with demo-app and every privacy answer "yes". */
    @After
    public void startAgain() throws Exception {
        // A started SDK only needs its privacy answer set back to "yes". One left unstarted, as
        // the failure test leaves it, is started afresh.
        if (AdvistaCustomAdapter.isInitialized) {
            host.init("demo-app", true);
        } else {
            initAfresh("demo-app");
        }
    }

    @Test
    public void knownAppIdStartsWithTheServersConfiguration() throws Exception {
        initAfresh("demo-app");

        // Exactly one callback line appears: init success, with no arguments.
        assertEquals(Collections.singletonList("init onInitSuccess[]"), events());
        // Exactly one config POST carries the app id, the package name and the device model, and
        // it was answered with code 0.
        assertEquals(served().toString(), 1, served("POST /sdk/config appId=demo-app package="
                + RuntimeEnvironment.getApplication().getPackageName(), "model=" + Build.MODEL, "-> code 0").size());
        // slots.json's configuration, where the views and requests read it
        assertTrue(Constant.splashAutoClose);
        assertEquals(5, Constant.splashAutoCloseCountdown);
        assertEquals("摇一摇\n或点击跳转详情页", Constant.splashShakeText);
        assertEquals("点击跳转详情页或第三方应用", Constant.splashClickText);
        assertEquals("了解更多", Constant.knowMoreText);
        assertEquals(0.5, Constant.minWidthRatio, 0);
        assertEquals(0.5, Constant.minScale, 0);
        assertTrue(Constant.verboseLog && Constant.collectPackageList && !Constant.debugEnabled);
        // The adapter reports this SDK version.
        assertEquals("1.9.2", host.adapter.getSDKVersion());
    }

    @Test
    public void emptyAppIdFailsWithoutAskingTheServer() throws Exception {
        host.init("", true);

        // An empty id fails with code -1, and the server sees no request at all.
        assertEquals(Collections.singletonList("init onInitFail[-1, appId is empty]"), events());
        assertEquals(Collections.emptyList(), served());
    }

    @Test
    public void refusedOrFailedConfigRequestFailsWithErrorMsgsCode() throws Exception {
        initAfresh("unknown-app");
        // The server answered the unknown id with code 28.
        assertEquals(1, served("POST /sdk/config appId=unknown-app", "-> code 28").size());
        // not started: a load fails at once, without a bid
        host.load(1, new UniAdSlot("splash-image", 0, 0, "", ""));
        // No bid request was served.
        assertTrue(served("/sdk/bid").isEmpty());

        // The socket takes a free port and closes when the try block ends, so the config URL
        // points at a port where nothing listens. The real URL is saved first and restored in
        // finally, so later tests still reach the server.
        String configUrl = Constant.configUrl;
        try (ServerSocket closed = new ServerSocket(0)) {
            Constant.configUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/sdk/config";
        }
        try {
            initAfresh("demo-app");
        } finally {
            Constant.configUrl = configUrl;
        }

        // The three callback lines come in order: the refused config gives 60012, the load while
        // not started gives 10003, and the unreachable URL gives 10001. Each message comes from
        // the ErrorMsg map.
        assertEquals(Arrays.asList("init onInitFail[60012, " + ErrorMsg.codeToMessages.get(60012) + "]",
                "splash onLoadFail[10003, " + ErrorMsg.codeToMessages.get(10003) + "]",
                "init onInitFail[10001, " + ErrorMsg.codeToMessages.get(10001) + "]"), events());
    }

    @Test
    public void privacyAnswersDecideWhichDeviceValuesTheBidCarries() throws Exception {
        // The device's part: an Android id, an IMEI and a last known location, readable by the app
        Application app = RuntimeEnvironment.getApplication();
        // The Android id, the IMEI and a GPS location are set, with the permissions granted, so
        // that each value is readable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ad1e7c0ffee0042");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("861234567890123");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The MAC is read from WifiManager because the test does not set one.
        String mac = app.getSystemService(WifiManager.class).getConnectionInfo().getMacAddress();

        // The same load runs twice, first with privacy "no" and then "yes". Each loader is
        // destroyed after its bid.
        host.init("demo-app", false);
        ((UniAdCustomSplashLoader) host.load(1, new UniAdSlot("splash-image", 0, 0, "", ""))).destroy();
        host.init("demo-app", true);
        ((UniAdCustomSplashLoader) host.load(1, new UniAdSlot("splash-image", 0, 0, "", ""))).destroy();

        List<String> bids = served("POST /sdk/bid ");
        assertEquals(bids.toString(), 2, bids.size());
        // With "no", every device value is "-" and the package list is empty.
        assertTrue(bids.get(0), bids.get(0).contains(" imei=- android_id=- oaid=- mac=- geo=- installed_packages=[] "));
        // With "yes", each value appears. OAID stays "-" because none is set, and the package list
        // holds only the app's own package.
        assertTrue(bids.get(1), bids.get(1).contains(" imei=861234567890123 android_id=5ad1e7c0ffee0042 oaid=- mac=" + mac
                + " geo=31.25,121.5 installed_packages=" + app.getPackageName() + " "));
    }
}
