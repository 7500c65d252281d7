/*
 * Checks the app's start and plug-in path. The application becomes the shared context with a
 * Bluetooth core, a local server answers GetShareCode with the saved share code as JSON, and page
 * calls reach plug-ins through the runtime's feature registry.
 */
package com.veltatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.veltatra.plugins.FileUtil;

import host.Page;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Sends one request to the server on port 51314 and returns the body as UTF-8 text. A POST
     * carries a one-byte body, and for status 400 or above the error stream is read so a refusal's
     * body can still be checked.
     */
    private static String request(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:51314" + path).openConnection();
        connection.setRequestMethod(method);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            connection.getOutputStream().write("x".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    @Test
    public void appStartServesTheShareCode() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), ContextVar.appContext);
        assertNotNull(ContextVar.apitorBluetoothCore);

        // With no xmlcode.txt saved, the server still answers: code 0, with empty msg and data.
        JSONObject empty = new JSONObject(request("GET", "/ApitorServer/GetShareCode"));
        assertEquals(0, empty.getInt("code"));
        assertEquals("", empty.getString("msg"));
        assertEquals("", empty.getString("data"));

        String docDir = FileUtil.getExternalDocDir(ContextVar.appContext);
        FileUtil.mkdir(FileUtil.joinPath(docDir, "sharecode"));
        // The non-ASCII id must come back unchanged through the file and the UTF-8 response.
        FileUtil.WriteAllString(FileUtil.joinPath(docDir, "sharecode/xmlcode.txt"), "<xml id=\"积木\"/>");
        assertEquals("<xml id=\"积木\"/>", new JSONObject(request("GET", "/ApitorServer/GetShareCode")).getString("data"));

        // An unknown path and a POST to the right path both get the same refusal text.
        assertTrue(request("GET", "/ApitorServer/Other").startsWith("无此协议"));
        assertTrue(request("POST", "/ApitorServer/GetShareCode").startsWith("无此协议"));
    }

    @Test
    public void pageCallReachesPluginThroughRegistry() throws Exception {
        Page page = new Page();
        // A void action returns null, while the getter returns the name as a JSON string, quotes
        // included.
        assertEquals(null, page.call("ApitorSystem", "Plugin_SetPreLeavePageName", "home"));
        assertEquals("\"home\"", page.call("ApitorSystem", "Plugin_GetPreLeavePageName"));
    }

    @Test(expected = ClassNotFoundException.class)
    public void unknownFeatureIsRefused() throws Exception {
        // ApitorCamera has no entry in dcloud_properties.xml, so the registry throws before any
        // action runs.
        new Page().call("ApitorCamera", "Plugin_Open");
    }
}
