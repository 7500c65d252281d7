// Stand-in for the DCloud uni-app runtime: JS values for the page, and callbacks to its webview.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/**
 * Turns values into JS text for the page and passes each callback straight to the webview's
 * onCallback.
 */
public class JSUtil {

    public static final int OK = 1;

    public static String wrapJsVar(boolean value) {
        return String.valueOf(value);
    }

    public static String wrapJsVar(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    public static String wrapJsVar(JSONObject value) {
        return value.toString();
    }

    public static void execCallback(IWebview pWebview, String pCallbackId, String pMessage, int pStatus, boolean pKeepCallback) {
        pWebview.onCallback(pCallbackId, pMessage, pStatus, pKeepCallback);
    }

    public static void execCallback(IWebview pWebview, String pCallbackId, JSONObject pMessage, int pStatus, boolean pKeepCallback) {
        execCallback(pWebview, pCallbackId, wrapJsVar(pMessage), pStatus, pKeepCallback);
    }
}
