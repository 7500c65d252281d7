/*
 * Records microphone audio into an AAC file in MPEG-4 form under the app's external documents
 * folder. It hands the file's path back through static fields of ContextVar. The record button
 * starts at most one recorder. Stop ends it, publishes the path and closes the screen. Destroying
 * the screen while recording releases the recorder and publishes nothing. The button labels follow
 * a language passed in the launching intent.
 */
package recorder;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import cn.veltatra.plugins.FileUtil;

import com.QuareTo.integrate.R;
import com.veltatra.ContextVar;

import java.io.IOException;
import java.util.Locale;

/**
 * Recorder screen: record starts recording the microphone into a new file in the external
 * documents folder; stop ends it, reports the file through ContextVar and closes the screen.
 */
public class MainActivity extends Activity {
    public static final String TAG = "RecorderActivity";
    /**
     * Null whenever no recording is running, and both buttons use it to ignore a second press.
     */
    private MediaRecorder mediaRecorder = null;
    private String filePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder_main);
        String lang = getIntent().getStringExtra("lang");
        Configuration config = new Configuration(getResources().getConfiguration());
        // Any language starting with zh, such as zh-CN, picks Chinese, while a missing extra or
        // any other value picks English.
        config.setLocale(lang != null && lang.toLowerCase().startsWith("zh") ? Locale.CHINESE : Locale.ENGLISH);
        // Only the two labels below are read through this localized context, and the screen's own
        // configuration is left unchanged.
        Resources res = createConfigurationContext(config).getResources();
        Button record = findViewById(R.id.record);
        Button stop = findViewById(R.id.stop);
        record.setText(res.getString(R.string.recorder_record));
        stop.setText(res.getString(R.string.recorder_stop));
        record.setOnClickListener(v -> startRecording());
        stop.setOnClickListener(v -> stopRecording());
    }

    private void startRecording() {
        if (mediaRecorder != null) {
            return;
        }
        filePath = FileUtil.joinPath(FileUtil.getExternalDocDir(this), "recorder_" + System.currentTimeMillis() + ".m4a");
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs its calls in this order: source, then output format, then encoder
        // and output file, all before prepare and start.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(filePath);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            Log.d(TAG, "开启录音失败：" + e.getLocalizedMessage());
            // Releasing and clearing the recorder lets a later press of record try again with a
            // new time-stamped file name.
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void stopRecording() {
        if (mediaRecorder == null) {
            return;
        }
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        // The path is stored before the finished flag is raised.
        ContextVar.recorderFilePath = filePath;
        ContextVar.isRecorderFinished = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Leaving while recording drops the recording without a result.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }
}
