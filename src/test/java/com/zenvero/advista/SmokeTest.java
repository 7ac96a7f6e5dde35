package com.zenvero.advista;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmokeTest extends HostTestBase {
    @Test
    public void initSucceeds() throws Exception {
        host.init("demo-app", true);
        assertTrue(events().toString(), events().contains("init onInitSuccess[]"));
        assertTrue(served().toString(), !served("/sdk/config", "demo-app").isEmpty() || events().size() == 1);
    }
}
