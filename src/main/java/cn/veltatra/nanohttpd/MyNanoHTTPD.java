package cn.veltatra.nanohttpd;

import fi.iki.elonen.NanoHTTPD;

/**
 * Base of the app's local HTTP servers, on NanoHTTPD.
 */
public class MyNanoHTTPD extends NanoHTTPD {

    public MyNanoHTTPD(int port) {
        super(port);
    }
}
