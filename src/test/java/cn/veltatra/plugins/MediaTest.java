/*
 * Checks the audio player, recorder and text-to-speech features through Page. Device supplies the
 * sound file and the microphone level, and advancing Robolectric's main looper stands in for time
 * passing. Playback and speech are judged by polling after the looper moves on. Recorder volume is
 * compared across two microphone levels.
 */
package cn.veltatra.plugins;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import host.Device;
import host.Page;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private final Page page = new Page();

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void audioPlaysUntilTheSoundEndsOrStops() throws Exception {
        String sound = Device.sound;
        assertEquals("true", page.call("ApitorAudio", "Plugin_CreatePlayer"));
        assertEquals("true", page.call("ApitorAudio", "Plugin_Play", sound));
        assertEquals("true", page.call("ApitorAudio", "Plugin_IsPlaying"));
        // 1100 ms of looper time is enough for the sound to end, after which the player reports it
        // is not playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("false", page.call("ApitorAudio", "Plugin_IsPlaying"));

        assertEquals("true", page.call("ApitorAudio", "Plugin_Play", sound));
        assertEquals("true", page.call("ApitorAudio", "Plugin_Stop"));
        assertEquals("false", page.call("ApitorAudio", "Plugin_IsPlaying"));

        // A missing file gives false, and the next Play still succeeds, so the failure leaves the
        // player usable.
        assertEquals("false", page.call("ApitorAudio", "Plugin_Play", sound + ".missing"));
        assertEquals("true", page.call("ApitorAudio", "Plugin_Play", sound));
        assertEquals("true", page.call("ApitorAudio", "Plugin_Close"));
        assertEquals("false", page.call("ApitorAudio", "Plugin_IsPlaying"));
    }

    @Test
    public void recorderGivesTheVolumeOfWhatTheMicrophoneHears() throws Exception {
        assertEquals("true", page.call("ApitorRecorder", "Plugin_OpenAndStart", "rec"));
        JSONObject quiet = new JSONObject((String) page.call("ApitorRecorder", "Plugin_GetVolume"));
        assertTrue(quiet.getBoolean("isOK"));
        Device.microphoneLevel = 30000;
        // Reads the volume at level 30000; the line after restores 3000, the level the first
        // reading must have used for the 20 dB check to hold.
        double loud = new JSONObject((String) page.call("ApitorRecorder", "Plugin_GetVolume")).getDouble("volume");
        Device.microphoneLevel = 3000;
        // ten times the amplitude is 20 dB more
        assertEquals(quiet.getDouble("volume") + 20, loud, 0.5);

        page.call("ApitorRecorder", "Plugin_StopAndClose");
        JSONObject closed = new JSONObject((String) page.call("ApitorRecorder", "Plugin_GetVolume"));
        // After StopAndClose, the volume read fails with isOK false and a volume of 0.
        assertFalse(closed.getBoolean("isOK"));
        assertEquals(0, closed.getInt("volume"));
    }

    @Test
    public void speechIsOverOnceTheEngineIsDoneOrFails() throws Exception {
        // The returned string is an utterance id, used below to poll for the end of that speech.
        String spoken = Page.string(page.call("ApitorTextToSpeech", "PluginSpeek", "你好"));
        assertFalse(spoken.isEmpty());
        assertEquals("false", page.call("ApitorTextToSpeech", "PluginIsSpeekOver", spoken));
        // Running the looper's pending tasks lets the shadow engine finish the utterance.
        shadowOf(getMainLooper()).idle();
        assertEquals("true", page.call("ApitorTextToSpeech", "PluginIsSpeekOver", spoken));

        // An empty id counts as already over.
        assertEquals("true", page.call("ApitorTextToSpeech", "PluginIsSpeekOver", ""));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An error reported for an id marks it over even though PluginSpeek never returned that
        // id, while an id with neither completion nor error stays not over.
        shadowOf(tts).getUtteranceProgressListener().onError("failed-1");
        assertEquals("true", page.call("ApitorTextToSpeech", "PluginIsSpeekOver", "failed-1"));
        assertEquals("false", page.call("ApitorTextToSpeech", "PluginIsSpeekOver", "never-spoken"));
    }
}
