/*
 * Drives the recorder screen as a page would. The ApitorSystem plug-in starts it with a language,
 * the test builds the started activity from that intent, clicks its buttons and reads the outcome
 * back through the plug-in as JSON. Recording then stopping reports a file under the external
 * documents folder and closes the screen. Stopping without recording, then leaving, reports
 * nothing.
 */
package recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import cn.veltatra.plugins.FileUtil;

import com.QuareTo.integrate.R;

import host.Device;
import host.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Page and launcher
     * activity.
     */
    private final Page page = new Page();

    @Before
    public void setUp() {
        // Resets the simulated phone before each test, including the microphone that feeds the
        // recording.
        Device.setUp();
    }

    private ActivityController<MainActivity> open(String lang) throws Exception {
        assertEquals("true", page.call("ApitorSystem", "Plugin_OpenNewRecorder", lang));
        // Robolectric only records a started activity, so the test takes the intent and builds the
        // activity from it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started).setup();
    }

    private JSONObject result() throws Exception {
        // The plug-in hands the result back as a JSON string, which is parsed here.
        return new JSONObject((String) page.call("ApitorSystem", "Plugin_GetRecorderReseult"));
    }

    @Test
    public void recordThenStopReportsTheFile() throws Exception {
        MainActivity screen = open("zh").get();
        Button record = screen.findViewById(R.id.record);
        assertEquals("录音", record.getText().toString());
        assertEquals("停止", ((Button) screen.findViewById(R.id.stop)).getText().toString());

        record.performClick();
        // While recording is under way, the result is not yet finished.
        assertFalse(result().getBoolean("isRecorderFinished"));
        screen.findViewById(R.id.stop).performClick();

        JSONObject done = result();
        assertTrue(done.getBoolean("isRecorderFinished"));
        String path = done.getString("recorderFilePath");
        assertTrue(path, path.startsWith(FileUtil.getExternalDocDir(screen) + "/"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingWithoutRecordingReportsNothing() throws Exception {
        ActivityController<MainActivity> screen = open("en");
        assertEquals("Record", ((Button) screen.get().findViewById(R.id.record)).getText().toString());
        screen.get().findViewById(R.id.stop).performClick();
        screen.pause().stop().destroy();
        JSONObject left = result();
        assertFalse(left.getBoolean("isRecorderFinished"));
        assertEquals("", left.getString("recorderFilePath"));
    }
}
