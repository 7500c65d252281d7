package host;

import static org.junit.Assert.fail;

import com.QuareTo.integrate.MainActivity;

import io.dcloud.application.DCloudApplication;
import io.dcloud.feature.internal.sdk.PageWebview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A page of the web app in the launcher, which calls plug-ins through the runtime's registry. */
public class Page {

    public final PageWebview webview = new PageWebview(Robolectric.buildActivity(MainActivity.class).setup().get(), null, null);

    public Object call(String feature, String action, Object... args) throws Exception {
        return ((DCloudApplication) RuntimeEnvironment.getApplication())
                .execFeature(webview, feature, action, new JSONArray(Arrays.asList(args)));
    }

    /** The text of a JS string value that an action gave back. */
    public static String string(Object jsValue) throws Exception {
        return new JSONArray("[" + jsValue + "]").getString(0);
    }

    /** The messages of one callback id, in order. */
    public List<String> callbacks(String callbackId) {
        List<String> messages = new ArrayList<>();
        for (String entry : webview.callbacks) {
            if (entry.startsWith(callbackId + " ")) {
                messages.add(entry.substring(callbackId.length() + 1));
            }
        }
        return messages;
    }

    /** Waits up to 15 s for the first message since that many of that callback id that contains the text. */
    public String await(String callbackId, String text, int since) throws InterruptedException {
        String[] found = new String[1];
        waitFor(callbackId + " with " + text, () -> {
            List<String> messages = callbacks(callbackId);
            for (String message : messages.subList(Math.min(since, messages.size()), messages.size())) {
                if (message.contains(text)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
        }
    }
}
