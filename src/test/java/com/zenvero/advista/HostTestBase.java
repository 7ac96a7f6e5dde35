package com.zenvero.advista;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import example.UniAppHost;

import io.dcloud.api.custom.UniAdEvents;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StandInServer;

/**
 * Runs a test as the example does: a uni-app host under Robolectric (one sandbox for every test, as
 * the native library binds to one class loader) against the stand-in server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected static StandInServer server;
    protected UniAppHost host;
    private int serverMark;
    private int eventMark;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
        }
        host = new UniAppHost(server.port());
        serverMark = server.lines().size();
        eventMark = UniAdEvents.LINES.size();
    }

    /**
     * Lets up to 5 s of real time pass for the SDK's own threads (creative fetches), running the
     * main looper's due tasks without moving its clock, until done holds; whether it does.
     */
    protected static boolean settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** The lines the server printed since the test began. */
    protected List<String> served() {
        List<String> lines = new ArrayList<>(server.lines());
        return lines.subList(serverMark, lines.size());
    }

    /** The host's callback lines since the test began. */
    protected List<String> events() {
        List<String> lines = new ArrayList<>(UniAdEvents.LINES);
        return lines.subList(eventMark, lines.size());
    }

    /** The served lines that contain every one of parts. */
    protected List<String> served(String... parts) {
        List<String> found = new ArrayList<>();
        for (String line : served()) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                found.add(line);
            }
        }
        return found;
    }
}
