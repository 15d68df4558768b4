package unnamed;

import static org.junit.Assert.assertEquals;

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
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
    }

    @After
    public void resetDevice() {
        ShadowBuild.reset();
    }

    static Answer call(MainActivity activity, String channel, String method, Object arguments) throws Exception {
        Answer answer = new Answer();
        activity.channels.get(channel).onMethodCall(new ChannelCall(method, arguments), answer);
        return answer;
    }

    @Test
    public void appStartsAndAnswersStatus() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(true, activity.updateManager().started);
        Map<?, ?> status = (Map<?, ?>) call(activity, MainActivity.UPDATE_CHANNEL, "status", null).value;
        assertEquals("[enabled, release, arch, currentPatch, readyPatch, message, rollbackRequired, startupChecked]",
            status.keySet().toString());
        assertEquals("aarch64", status.get("arch"));
        assertEquals(true, status.get("enabled"));
    }
}
