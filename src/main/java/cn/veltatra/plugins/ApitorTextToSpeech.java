/*
 * Speaks text through Android TextToSpeech and lets the web layer track each utterance. onStart
 * builds the engine and sets Chinese as its language once the engine initializes. PluginSpeek
 * queues text under a unique utterance id and returns that id. The progress listener records
 * finished or failed ids in two static sets, which PluginIsSpeekOver checks. An empty id, which
 * PluginSpeek returns when queueing fails, counts as finished.
 */
package cn.veltatra.plugins;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

public class ApitorTextToSpeech extends StandardFeature {
    public static final String TAG = "ApitorTextToSpeech";
    private Context context;
    private boolean isInitOK = false;

    @Override
    public void onStart(Context context, Bundle savedInstanceState, String[] runtimeArgs) {
        this.context = context;
        // A previous engine is shut down so that a second onStart does not leave two engines
        // running.
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(this.context,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // Initialization completes asynchronously; isInitOK becomes true only when
                        // the engine started and the language, or the language plus country, is
                        // available.
                        if (status == TextToSpeech.SUCCESS) {
                            // 设置所需的语言
                            int result = tts.setLanguage(Locale.CHINESE);
                            if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE
                                    || result == TextToSpeech.LANG_AVAILABLE) {
                                isInitOK = true;
                            } else {
                                // 语言不可用
                                isInitOK = false;
                            }
                        } else {
                            isInitOK = false;
                        }
                    }
                }
        );

        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                Log.d(TAG, "onDone：" + utteranceId);
                onDoneSpeekIDSet.add(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                Log.d(TAG, "onError：" + utteranceId);
                onErrorSpeekIDSet.add(utteranceId);
            }
        });
    }

    /**
     * Synchronized because the listener callbacks may run on a thread other than the callers'
     * thread.
     */
    public static final Set<String> onDoneSpeekIDSet = Collections.synchronizedSet(new HashSet<String>());
    public static final Set<String> onErrorSpeekIDSet = Collections.synchronizedSet(new HashSet<String>());
    private static int speekCount = 0;


    public String PluginSpeek(IWebview pWebview, JSONArray array) {
        String text = array.optString(0);
        // Millisecond time plus a counter, for example "12345_0" then "12345_1" for two calls in
        // the same millisecond, so the ids stay distinct.
        String utteranceId = "" + System.currentTimeMillis() + "_" + (speekCount++);
        // QUEUE_ADD appends to the queue instead of interrupting current speech; tts is null until
        // onStart has run.
        int i = tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
        if (i == TextToSpeech.SUCCESS) {
            return JSUtil.wrapJsVar(utteranceId);
        } else {
            return JSUtil.wrapJsVar("");
        }
    }

    public String PluginIsSpeekOver(IWebview pWebview, JSONArray array) {
        String utteranceId = array.optString(0);
        if(utteranceId.isEmpty()) {
            return JSUtil.wrapJsVar(true);
        }
        else {
            if (onDoneSpeekIDSet.contains(utteranceId) || onErrorSpeekIDSet.contains(utteranceId)) {
                return JSUtil.wrapJsVar(true);
            } else {
                return JSUtil.wrapJsVar(false);
            }
        }
    }

    TextToSpeech tts = null;


}
