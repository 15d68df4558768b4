/*
 * Robolectric tests that start MainActivity and call its two channel handlers the way the engine
 * would, through call, which waits for answers posted back from the update executor. They pin the
 * status map's keys and values, the Android ID fingerprint, and the notImplemented answers for
 * methods sent on the wrong channel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import life.royalgame.shortdrama_app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUpDevice() {
        // Pinning the ABI to arm64-v8a is what makes the status answer report arch as aarch64.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
    }

    @After
    public void resetDevice() {
        ShadowBuild.reset();
    }

    /**
     * Calls the handler registered under channel and returns the recorded answer; the loop allows
     * about 30 seconds (3000 passes of 10 ms) and then returns even if nothing answered, with
     * answered false and every field null.
     */
    static Answer call(MainActivity activity, String channel, String method, Object arguments) throws Exception {
        Answer answer = new Answer();
        activity.channels.get(channel).onMethodCall(new ChannelCall(method, arguments), answer);
        // "check" answers from the update executor through the main looper.
        for (int wait = 0; !answer.answered && wait < 3000; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }

    @Test
    public void appStartsAndAnswersStatus() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() drives onCreate, so the manager must already report started.
        assertEquals(true, activity.updateManager().started);
        Map<?, ?> status = (Map<?, ?>) call(activity, MainActivity.UPDATE_CHANNEL, "status", null).value;
        // The expected order is the map's iteration order, so adding or reordering status keys
        // breaks this assertion.
        assertEquals("[enabled, release, arch, currentPatch, readyPatch, message, rollbackRequired, startupChecked]",
            status.keySet().toString());
        assertEquals("aarch64", status.get("arch"));
        assertEquals("1.0.0+1", status.get("release"));
        assertEquals(true, status.get("enabled"));
    }

    @Test
    public void fingerprintHashesThePaddedAndroidId() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "00ABC" is expected to hash as 0000000000000abc, lowercased and left-padded with zeros
        // to 16 digits, placed after a fixed label and the package name.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "00ABC");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            "dynreel:android-guest:v1:life.royalgame.shortdrama_app:0000000000000abc".getBytes(StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder();
        for (byte item : digest) expected.append(String.format("%02x", item));
        assertEquals(expected.toString(), call(activity, MainActivity.DEVICE_CHANNEL, "androidFingerprint", null).value);

        // Each of these IDs must be rejected with device_id_unavailable and no value: null, 000,
        // one particular 16-character ID, and a 17-digit one longer than the padded width.
        for (String id : new String[]{null, "000", "9774D56D682E549C", "12345678901234567"}) {
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
            Answer answer = call(activity, MainActivity.DEVICE_CHANNEL, "androidFingerprint", null);
            assertEquals(id, "device_id_unavailable", answer.code);
            assertNull(answer.value);
        }
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each handler answers only its own channel's methods: status on the device channel and
        // androidFingerprint on the update channel both get notImplemented.
        assertEquals("notImplemented", call(activity, MainActivity.DEVICE_CHANNEL, "status", null).code);
        assertEquals("notImplemented", call(activity, MainActivity.UPDATE_CHANNEL, "androidFingerprint", null).code);
    }
}
