/*
 * Drives one MediaPlayer from JavaScript calls, each answering with a wrapped JS boolean.
 * Plugin_Play resets the player, then prepares and starts the file named by its first argument.
 * Plugin_Stop stops and resets it, and Plugin_Close releases it and drops it so that the next
 * create or play call builds a new one. The isPlaying flag holds the shared playback state, and
 * Plugin_IsPlaying reports that flag rather than asking the player.
 */
package cn.veltatra.plugins;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class ApitorAudio extends StandardFeature {
    public static final String TAG = "ApitorAudio";
    /**
     * Set in onStart, but no method in this class reads it.
     */
    private Context context;


    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        System.out.println("Plugin ApitorAudio onStart");
        context = pContext;
    }

    /**
     * Null until the first create or play call, and null again after Plugin_Close.
     */
    private MediaPlayer mMediaPlayer=null;
    /**
     * True only after a successful start() until playback ends, stops or closes; it decides
     * whether stop() is called.
     */
    private boolean isPlaying = false;
    /**
     * Keeps any existing player and returns true either way.
     */
    public String Plugin_CreatePlayer(IWebview pWebview, JSONArray array)
    {
        if(mMediaPlayer==null){
            mMediaPlayer = new MediaPlayer();
        }
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_Play(IWebview pWebview, JSONArray array)
    {
        try {
            Log.d(TAG, "Plugin_Play 开始调用");
            String filename=array.optString(0);
            Log.d(TAG, "Plugin_Play filename=" + filename);

            // Lets Play work without an earlier Plugin_CreatePlayer call, or after Plugin_Close.
            if(mMediaPlayer==null){
                mMediaPlayer = new MediaPlayer();
            }
            Log.d(TAG, "Plugin_Play 开始1");
            //清除上一个文件
            try{
                //isPlaying在audio预览结束后，重置为false
                if(isPlaying)
                {
                    Log.d(TAG, "Plugin_Play 开始2");
                    // stop() runs only while the flag is set, because MediaPlayer rejects stop()
                    // in the Idle state that follows a reset.
                    mMediaPlayer.stop();
                }
                Log.d(TAG, "Plugin_Play 开始3");
                //总是执行reset
                mMediaPlayer.reset();
                Log.d(TAG, "Plugin_Play 开始4");
            }catch (Exception exception){
                exception.printStackTrace();
                Log.d(TAG, "Plugin_Play 出现异常1：" + exception.getLocalizedMessage());
            }
            Log.d(TAG, "Plugin_Play 开始5");
            Log.d(TAG, "Plugin_Play 开始6");
            // After the reset the player is Idle, so the data source, a blocking prepare() and
            // start() must run in this order; any failure here returns false.
            mMediaPlayer.setDataSource(filename);
            Log.d(TAG, "Plugin_Play 开始7");
            mMediaPlayer.prepare();
            Log.d(TAG, "Plugin_Play 开始8");
            mMediaPlayer.start();
            isPlaying =true;
            // Clears the flag when a file plays to its end, so IsPlaying then reports false and
            // the next Play skips stop().
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying=false;
                }
            });
            Log.d(TAG, "Plugin_Play 开始播放");

            return JSUtil.wrapJsVar(true);
        }catch (Exception exception){
            exception.printStackTrace();
            Log.d(TAG, "Plugin_Play 出现异常2：" + exception.getLocalizedMessage());
        }
        return JSUtil.wrapJsVar(false);
    }

    public String Plugin_Stop(IWebview pWebview, JSONArray array)
    {
        // With no player there is nothing to stop, and the call still reports success.
        if(mMediaPlayer==null){
            return JSUtil.wrapJsVar(true);
        }
        try{
            if(isPlaying){
                mMediaPlayer.stop();
                isPlaying=false;
            }
            mMediaPlayer.reset();
        }catch (Exception exception){
            exception.printStackTrace();
            Log.d(TAG, "Plugin_Stop 出现异常：" + exception.getLocalizedMessage());
        }

        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_Close(IWebview pWebview, JSONArray array)
    {
        if(mMediaPlayer==null){
            return JSUtil.wrapJsVar(true);
        }
        try
        {
            //总是执行release
            mMediaPlayer.release();
        }catch (Exception exception){
            exception.printStackTrace();
            Log.d(TAG, "Plugin_Close 出现异常：" + exception.getLocalizedMessage());
        }
        //无论上面是否正常执行还是出现异常，都将mMediaPlayer设为null
        mMediaPlayer=null;
        // Cleared along with the player, so a later Play does not call stop() on a fresh player.
        isPlaying=false;
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_IsPlaying(IWebview pWebview, JSONArray array)
    {
        // A null player reports false whatever the flag says.
        if(mMediaPlayer==null){
            Log.d(TAG,"Plugin_IsPlaying mMediaPlayer == null：isPlaying1=false");
            return JSUtil.wrapJsVar(false);
        } else{
            Log.d(TAG,"Plugin_IsPlaying：isPlaying2=" + isPlaying);
            return JSUtil.wrapJsVar(isPlaying);
        }
    }
}
