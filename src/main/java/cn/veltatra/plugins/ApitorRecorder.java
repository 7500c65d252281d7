/*
 * Measures microphone loudness for the web layer. Plugin_OpenAndStart opens a mono 16-bit
 * AudioRecord at 44100 Hz and starts it. Plugin_GetVolume reads a block of samples from that
 * shared instance and returns the level in decibels, and Plugin_StopAndClose stops and releases
 * it. The audioRecord field is the state these methods share; while it is null, GetVolume reports
 * isOK false.
 */
package cn.veltatra.plugins;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApitorRecorder extends StandardFeature {
    private Context context;
    public static final String TAG = "ApitorRecorder";
    private static int SampleRate = 44100;
    private AudioRecord audioRecord = null;
    /**
     * Set in onStart from the minimum buffer size; it stays 0 until then, so GetVolume reads no
     * samples and reports volume 0.
     */
    private static int BUFFER_SIZE = 0;

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        System.out.println("Plugin_isWifiConnected onStart");
        this.context = pContext;
        SampleRate=44100;
        BUFFER_SIZE = AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

    }

    private IWebview OpenAndStart_Webview;
    private String OpenAndStart_CallBackID;

    public String Plugin_OpenAndStart(IWebview pWebview, JSONArray array) {
        this.OpenAndStart_Webview = pWebview;
        this.OpenAndStart_CallBackID = array.optString(0);
        try //开启录音
        {
            //获得缓冲区字节大小
            int bufferSize = AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            //创建AudioRecord对象
            if (audioRecord != null) {
                // Releasing the earlier instance first frees the microphone, so a repeated open
                // call does not hold two recorders.
                audioRecord.release();
            }
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            // startRecording can return without actually recording, for example when the
            // microphone is unavailable; this state check catches that case, releases the instance
            // and reports false.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.release();
                audioRecord = null;
                return JSUtil.wrapJsVar(false);
            } else {
                return JSUtil.wrapJsVar(true);
            }
        } catch (Exception ex) {
            Log.d(TAG, "开启录音失败：" + ex.getLocalizedMessage());
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return JSUtil.wrapJsVar(false);
        }
    }

    public void Plugin_StopAndClose(IWebview pWebview, JSONArray array) {
        try //结束录音
        {
            if (audioRecord != null) {
                audioRecord.stop();
            }
        } catch (Exception ex) {
            Log.d(TAG, "结束录音失败：" + ex.getLocalizedMessage());
        }
        // Release runs even when stop threw, so the native recorder is freed and the field is
        // cleared in every case.
        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = null;
    }

    public String Plugin_GetVolume(IWebview pWebview, JSONArray array)
    {
        JSONObject json = new JSONObject();
        try {
            if (audioRecord == null) {
                json.put("isOK", false);
                json.put("volume", 0);
            } else {
                short[] buffer = new short[BUFFER_SIZE];
                // This read waits until samples arrive; a negative result is an error code and
                // falls into the mean == 0 branch.
                int bufferReadResult = audioRecord.read(buffer, 0, BUFFER_SIZE);
                //将 buffer 内容取出，进行平方和运算
                long v = 0;
                for (int i = 0; i < buffer.length; i++) {
                    v += buffer[i] * buffer[i];
                }
                //平方和除以读取的数据长度，得到音量大小
                double mean = bufferReadResult > 0 ? v / (double) bufferReadResult : 0;
                // Converts the mean of squares to decibels: if every sample is 100, mean = 10000
                // and volume = 10 * log10(10000) = 40; silence gives 0.
                double volume = mean > 0 ? 10 * Math.log10(mean) : 0;
                Log.d(TAG, "分贝值:" + volume);

                json.put("isOK", true);
                json.put("volume", volume);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "获取音量失败：" + ex.getLocalizedMessage());
        }
        return JSUtil.wrapJsVar(json);
    }

}
