package com.jalrino.compass;

import org.junit.rules.ExternalResource;

import stubserver.VendorServer;

/** The server stand-in on a free port of this machine, and the app's base URL pointed at it. */
public class ServerRule extends ExternalResource {
    VendorServer server;

    @Override
    protected void before() throws Exception {
        server = new VendorServer(0);
        System.setProperty("server", server.url());
    }

    @Override
    protected void after() {
        System.clearProperty("server");
        server.stop();
    }
}
