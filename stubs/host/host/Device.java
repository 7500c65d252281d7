// Stand-in for the phone that the app runs on (Robolectric is the Android host): its Bluetooth is
// on with the robots in range, Wi-Fi is connected, its microphone hears a tone and its media
// player plays WAV files. The start and the tests share this set-up.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class Device {

    /** Peak amplitude of the tone that the microphone hears. */
    public static volatile int microphoneLevel = 3000;

    public static Robots robots;

    /** A one-second sound in the device's music folder. */
    public static String sound;

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (robots != null) {
            robots.shutdown();
        }
        robots = new Robots(BluetoothAdapter.getDefaultAdapter());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            long duration = wavDurationMs(new File((String) ReflectionHelpers.getField(source, "dataSource")));
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) duration, 0);
        });
        sound = writeSound(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "beep.wav"));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++, sample++) {
                    audioData[offsetInShorts + i] = (short) (microphoneLevel * Math.sin(2 * Math.PI * 440 * sample / record.getSampleRate()));
                }
                return sizeInShorts;
            }
        });
    }

    /** One second of silence as 8 kHz, 16-bit mono PCM WAV. */
    private static String writeSound(File file) {
        byte[] wav = new byte[44 + 16000];
        byte[] header = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                0x40, 0x1f, 0, 0, (byte) 0x80, 0x3e, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', (byte) 0x80, 0x3e, 0, 0};
        System.arraycopy(header, 0, wav, 0, header.length);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getPath();
    }

    /** The length of a PCM WAV file in ms, or -1 for anything else. */
    static long wavDurationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                return -1;
            }
            long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (long) (header[31] & 0xff) << 24;
            return byteRate == 0 ? -1 : (file.length() - 44) * 1000 / byteRate;
        } catch (Exception e) {
            return -1;
        }
    }
}
