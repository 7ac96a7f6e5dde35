package io.dcloud.api.custom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the uni-app host (not the real runtime): the host's side of the custom-ad callbacks.
 * Each callback the adapter reports is recorded and printed as one line: kind, method, arguments.
 */
public final class UniAdEvents {
    public static final List<String> LINES = Collections.synchronizedList(new ArrayList<String>());

    private UniAdEvents() {
    }

    public static void report(String kind, String method, Object... args) {
        String line = kind + " " + method + Arrays.toString(args);
        LINES.add(line);
        System.out.println("[host] " + line);
    }
}
