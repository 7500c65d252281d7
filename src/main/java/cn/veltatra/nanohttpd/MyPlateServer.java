/*
 * Answers a small HTTP API on the given port: serve sends GET /ApitorServer/GetShareCode to
 * GetShareCode, which reads a text file under the app's external documents directory and wraps it
 * in a JSON envelope. Every other method or path gets a 404. Errors are logged under TAG and
 * answered with status 200 instead of being thrown to the caller.
 */
package cn.veltatra.nanohttpd;

import android.util.Log;

import cn.veltatra.plugins.FileUtil;

import com.alibaba.fastjson.JSONObject;
import com.veltatra.ContextVar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyPlateServer extends MyNanoHTTPD {

    public static final  String TAG = "MyPlateServer";
    public MyPlateServer(int port) {
        super(port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String httpMethod = session.getMethod().name();
        String uri = session.getUri();

        try {
            // The method check is case-insensitive, but the path must match exactly, so a trailing
            // slash or query-free variant yields 404.
            if (httpMethod.equalsIgnoreCase("get")) {

                if(uri.equals("/ApitorServer/GetShareCode")) {
                    return GetShareCode(session);
                }
                else
                {
                    return Err404(session);
                }

            }
            else {
                return Err404(session);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG,"未法请求" + httpMethod + "->" + uri,ex);
        }

        // Reached only when dispatch throws; the timestamp makes each error body distinct.
        return newFixedLengthResponse(Response.Status.OK, "text/plain", "出错" + System.currentTimeMillis());
    }

    private Response Err404(IHTTPSession session) {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "无此协议" + System.currentTimeMillis());
    }

    private Response GetShareCode(IHTTPSession session) {

        try {

            String path = FileUtil.joinPath(FileUtil.getExternalDocDir(ContextVar.appContext), "sharecode/xmlcode.txt");

            String shareCodeString = "";
            // A missing file is not an error: data is then the empty string with code 0.
            if(FileUtil.isExisted(path))
            {
                shareCodeString = FileUtil.ReadAllString(path);
            }

            JSONObject shareCodeJson = new JSONObject();

            shareCodeJson.put("code",0);
            shareCodeJson.put("msg","");
            shareCodeJson.put("data",shareCodeString);

            return newFixedLengthResponse(Response.Status.OK, "application/json", shareCodeJson.toJSONString() );

        }
        catch (Exception e)
        {
            Log.e(TAG,"处理下发分享的代码",e);
            return  newFixedLengthResponse(Response.Status.OK, "application/json", "{\"code\":1,\"msg\":\"Failed\"}");
        }

    }



    /**
     * Sizes the buffer from available() and fills it with a single read call.
     */
    private static byte[] ReadBytes(IHTTPSession session ) throws IOException {
        InputStream inputStream = session.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        int availableBytes = bis.available();
        byte[] buffer = new byte[availableBytes];
        bis.read(buffer, 0,  availableBytes );
        return buffer;
    }

    /**
     * Starts the server and stops it right away.
     */
    public static void main1( String[] args ) throws IOException {
        MyPlateServer server = new MyPlateServer(8080);
        server.start();
        server.isAlive();

        server.stop();


    }


}
