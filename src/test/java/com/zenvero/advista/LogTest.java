/*
 * Checks the SDK's event log against the test server in three ways. A shown splash ad must produce
 * one record tied to its bid's request id. The installed crash handler must report crashes from
 * SDK classes before handing every crash on to the handler it replaced. A record written while the
 * log endpoint refuses connections must go out with the next upload. Uploads run on background
 * threads, so the tests either poll the served lines (awaitServed) or drain the task executor and
 * the uploading flag (awaitLogIdle) before they assert.
 */
package com.zenvero.advista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.tasksmanager.TasksManager;
import com.zenvero.advista.ut.Constant;

import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.splash.UniAdCustomSplashLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The event log of the ads shown, crash reports, and records kept while the log service is down. */
public class LogTest extends HostTestBase {

    @Before
    public void init() throws Exception {
        // Each test needs the SDK set up for the demo-app id, which every checked record must
        // carry as appid.
        host.init("demo-app", true);
    }

    /** Waits (the log goes out on its own threads) until the server printed a line with every part. */
    private List<String> awaitServed(String... parts) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 s, and stops as soon as a line matches. It
        // returns whatever matches then, which may be empty, so the caller's assertion reports the
        // miss.
        for (int i = 0; i < 100 && served(parts).isEmpty(); i++) {
            Thread.sleep(50);
        }
        return served(parts);
    }

    @Test
    public void shownAdIsLoggedWithItsSlotAndRequestId() throws Exception {
        // Type 1 gives the splash loader, here for slot splash-image with zero width and height.
        UniAdCustomSplashLoader loader = (UniAdCustomSplashLoader) host.load(1, new UniAdSlot("splash-image", 0, 0, "", ""));
        loader.show(host.page);
        assertTrue(host.waitFor("splash onAdShow", 5000));
        loader.destroy();

        // The bid request line carries the request_id the SDK sent, and \w+ captures it:
        // request_id=ab12&... yields ab12. The show record must echo that value as c_request_id.
        Matcher bid = Pattern.compile("request_id=(\\w+)").matcher(served("POST /sdk/bid ", "slot=splash-image").get(0));
        assertTrue(bid.find());
        // Exactly one match is required, so a repeated show record would make the size 2 and fail.
        assertEquals(1, awaitServed("record stage=7 status=0 ", "spos_id=splash-image c_request_id=" + bid.group(1),
                "appid=demo-app").size());
    }

    @Test
    public void sdkCrashIsReportedBeforeTheReplacedHandlerGetsItOtherCrashesOnlyGoOn() {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // The SDK's handler must be the process default after init; otherwise the calls below
        // would bypass it.
        assertSame(AdvistaCrashHandler.instance, installed);
        // Keeps the wrapped handler so the finally block can put it back. Meanwhile a recorder
        // stands in, so the fake crashes never reach the real default handler.
        Thread.UncaughtExceptionHandler replaced = AdvistaCrashHandler.instance.defaultHandler;
        List<String> handed = new ArrayList<>();
        // Records each message together with the number of crash records served at hand-off time.
        // A count of 1 for the SDK crash proves its report was sent before the crash was handed
        // on.
        AdvistaCrashHandler.instance.defaultHandler = (thread, e) ->
                handed.add(e.getMessage() + " after " + served("record stage=10 ").size() + " crash records");
        try {
            // The only stack frame names an SDK class for the first crash and a host class for the
            // second.
            installed.uncaughtException(Thread.currentThread(), crash("sdk crash", "com.zenvero.advista.mob.ad.TemplateAd"));
            installed.uncaughtException(Thread.currentThread(), crash("host crash", "io.dcloud.host.Page"));
        } finally {
            AdvistaCrashHandler.instance.defaultHandler = replaced;
        }

        // Both crashes are handed on, and the count is still 1 at the host crash, so no record was
        // sent for it.
        assertEquals(Arrays.asList("sdk crash after 1 crash records", "host crash after 1 crash records"), handed);
        assertEquals(1, served("record stage=10 ", "sdk crash", "appid=demo-app").size());
    }

    /**
     * Gives the throwable a single stack frame in className, so the handler sees the crash as
     * coming from that class.
     */
    private static Throwable crash(String message, String className) {
        Throwable e = new IllegalStateException(message);
        e.setStackTrace(new StackTraceElement[] {new StackTraceElement(className, "run", "X.java", 1)});
        return e;
    }

    /** Waits until the records written so far are stored and no upload is in flight. */
    private static void awaitLogIdle() throws InterruptedException {
        // The latch counts down only when the executor reaches this task, which was queued after
        // any write submitted before this call.
        CountDownLatch stored = new CountDownLatch(1);
        TasksManager.getInstance().executor.execute(stored::countDown);
        assertTrue(stored.await(5, TimeUnit.SECONDS));
        // After that, waits up to about 5 s for any upload still running to finish.
        for (int i = 0; i < 100 && LogUtils.uploading.get(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void recordsWrittenWhileTheServerIsDownGoOutWithTheNextUpload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String baseUrl = Constant.baseUrl;
        // Lets earlier records reach the test server first, so only the next write meets the dead
        // port.
        awaitLogIdle();
        // Port 0 binds a free local port. Closing the socket when the block ends leaves that port
        // with no listener, so the upload's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Constant.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/logstores/client-events/track/";
        }
        try {
            LogUtils.writeLog(context, 5, 0, "written while down");
            awaitLogIdle();
        } finally {
            // Restored even if the wait fails, so later tests do not log to the dead port.
            Constant.baseUrl = baseUrl;
        }
        assertTrue(served("written while down").isEmpty());

        // This write starts an upload that must also carry the record stored while the server was
        // down.
        LogUtils.writeLog(context, 5, 0, "written after");
        // Each record must appear exactly once, so a resend that duplicated it would fail here.
        assertEquals(1, awaitServed("record stage=5 ", "errMsg=written while down").size());
        assertEquals(1, awaitServed("record stage=5 ", "errMsg=written after").size());
    }
}
