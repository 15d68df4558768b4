/*
 * Robolectric tests that drive the hot-update flow against an UpdateServer. check downloads,
 * verifies and stages a patch; apply restarts the app through UpdateRestartActivity; healthy
 * confirms the running patch; and a launch that was never confirmed, or whose patch fails
 * verification, falls back. Each test starts MainActivity, publishes patches built from the
 * packaged library, and uses EngineConsole to start the processes that a restart or relaunch would
 * create.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Map;

import life.royalgame.shortdrama_app.MainActivity;
import life.royalgame.shortdrama_app.ShortDramaApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stubs.EngineConsole;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    UpdateServer server;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        server = new UpdateServer(UpdateServer.sslContext("target/tls/server.p12"));
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowBuild.reset();
    }

    void publish(long number) throws Exception {
        byte[] packaged = Files.readAllBytes(Path.of("src/main/packaged/lib/arm64-v8a/libapp.so"));
        // ISO-8859-1 maps every byte to one char and back, so the packaged bytes survive the round
        // trip unchanged and each patch differs only by the appended "patch N" text.
        String library = new String(packaged, StandardCharsets.ISO_8859_1) + "patch " + number;
        server.publish(number, library.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Returns the success value as a map, or null when the call answered with an error.
     */
    static Map<?, ?> status(MainActivity activity, String method, Object arguments) throws Exception {
        return (Map<?, ?>) AppTest.call(activity, MainActivity.UPDATE_CHANNEL, method, arguments).value;
    }

    /** Checks, applies and restarts into the staged patch. */
    static MainActivity update(MainActivity activity) throws Exception {
        // The check must finish and stage the patch before apply; restartIfAsked then returns the
        // new process's MainActivity, or the same one if no restart was started.
        status(activity, "check", null);
        AppTest.call(activity, MainActivity.UPDATE_CHANNEL, "apply", null);
        return EngineConsole.restartIfAsked(activity);
    }

    @Test
    public void switchesAndAMissingLibraryLeaveUpdatesOff() {
        ShortDramaApplication app = (ShortDramaApplication) RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // With hotUpdateEnabled false in the manifest metadata, initialize leaves initialized
        // false and records this switch's message.
        metaData.putBoolean("shortdrama.hotUpdateEnabled", false);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData = metaData;
        HotUpdateManager manager = new HotUpdateManager(app);
        manager.initialize();
        assertFalse(manager.initialized);
        assertEquals("请通过 Google Play 或安装包更新此版本", manager.message);

        metaData.putBoolean("shortdrama.hotUpdateEnabled", true);
        // Updates enabled, but a debuggable build still leaves them off, with a different message.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        manager = new HotUpdateManager(app);
        manager.initialize();
        assertFalse(manager.initialized);
        assertEquals("尚未检查更新", manager.message);

        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // With debuggable cleared, an armeabi-v7a device alone keeps updates off too.
        ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a"});
        manager = new HotUpdateManager(app);
        manager.initialize();
        assertFalse(manager.initialized);
        assertEquals("更新暂不可用，使用安装包版本", manager.message);
    }

    @Test
    public void checkStagesOnlyAVerifiedPatch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing published, check answers success with the up-to-date message.
        assertEquals("已是最新版本", status(activity, "check", null).get("message"));
        publish(1);

        PrivateKey key = server.signingKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Signing with a freshly generated RSA key makes the signature check fail, so check
        // answers an error; the real key is put back afterwards.
        server.signingKey = generator.generateKeyPair().getPrivate();
        assertEquals("补丁签名无效", AppTest.call(activity, MainActivity.UPDATE_CHANNEL, "check", null).message);
        server.signingKey = key;
        UpdateServer.Patch patch = server.patches.get(1L);
        // The untouched payload is cloned so that it can be restored after one bit of its last
        // byte is flipped.
        byte[] payload = patch.gzip.clone();
        patch.gzip[patch.gzip.length - 1] ^= 1;
        Answer tampered = AppTest.call(activity, MainActivity.UPDATE_CHANNEL, "check", null);
        assertEquals("check_failed", tampered.code);
        assertEquals("下载校验失败", tampered.message);
        File dir = activity.updateManager().dir;
        assertFalse(new File(dir, "patch-1.so").exists());
        // A failed download must leave no patch-1.so behind and report no event to the server.
        assertEquals(0, server.events.size());

        patch.gzip = payload;
        // With the original payload, check stages patch 1 as ready, writes its library and reports
        // an event naming patch_number 1.
        assertEquals(1L, status(activity, "check", null).get("readyPatch"));
        assertTrue(new File(dir, "patch-1.so").exists());
        assertEquals(1, server.events.get(0).getJSONObject("event").getLong("patch_number"));
        JSONObject stored = new JSONObject(Files.readString(new File(dir, "patch-1.json").toPath()));
        // The stored manifest is tied to its patch number: verifying it as patch 2 throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> activity.updateManager().verifyManifest(stored, 2));
    }

    @Test
    public void applyRunsTheReadyPatchAndHealthyKeepsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("no_update", AppTest.call(activity, MainActivity.UPDATE_CHANNEL, "apply", null).code);
        publish(1);
        MainActivity next = update(activity);
        assertNotSame(activity, next);
        HotUpdateManager manager = next.updateManager();
        // After the restart the new process runs patch 1, loads that patch's library file, and
        // records it as booting.
        assertEquals(1L, manager.currentPatch);
        assertEquals(1L, manager.state.optLong("booting"));
        assertEquals(manager.patchLibFile(1), next.dartLibrary);

        // healthy with sequence 2 still answers status but leaves booting at 1.
        assertEquals(1L, status(next, "healthy", Map.of("sequence", 2)).get("currentPatch"));
        assertEquals(1L, manager.state.optLong("booting"));
        // healthy with sequence 1 moves patch 1 from booting to good.
        status(next, "healthy", new JSONObject().put("sequence", 1));
        assertEquals(1L, manager.state.optLong("good"));
        assertEquals(0L, manager.state.optLong("booting"));

        // A stored patch that no longer verifies is marked bad at launch, and the good one runs.
        publish(2);
        status(next, "check", null);
        try (RandomAccessFile library = new RandomAccessFile(manager.patchLibFile(2), "rw")) {
            // Cutting one byte off the staged patch-2 library makes it fail verification at the
            // next launch.
            library.setLength(library.length() - 1);
        }
        next = EngineConsole.newProcess(next, null);
        assertTrue(next.updateManager().isBad(2));
        // That launch marks patch 2 bad and keeps running the good patch 1.
        assertEquals(1L, next.updateManager().currentPatch);
    }

    @Test
    public void failedLaunchesAndServerRollbacksFallBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        publish(1);
        // Patch 1 booted but never reported healthy, so the next launch marks it bad, clears
        // active, sets the recovery message, and falls back to the packaged library (dartLibrary
        // null).
        activity = EngineConsole.newProcess(update(activity), null);
        HotUpdateManager manager = activity.updateManager();
        assertTrue(manager.isBad(1));
        assertEquals(0L, manager.state.optLong("active"));
        assertEquals("上次更新启动失败，已恢复可用版本", manager.message);
        assertNull(activity.dartLibrary);

        publish(2);
        assertEquals(2L, status(activity, "check", null).get("readyPatch"));
        // A server rollback of a patch that is ready but not yet applied unstages it, and
        // readyPatch drops to 0.
        server.rollback(2);
        assertEquals(0L, status(activity, "check", null).get("readyPatch"));

        publish(3);
        activity = update(activity);
        // Patch 3 is confirmed healthy, which is why it is the patch that runs once patch 4 is
        // rolled back.
        status(activity, "healthy", Map.of("sequence", 3));
        publish(4);
        activity = update(activity);
        server.rollback(4);
        // Rolling back the running patch 4 makes check report rollbackRequired, and apply then
        // restarts into patch 3.
        assertEquals(true, status(activity, "check", null).get("rollbackRequired"));
        AppTest.call(activity, MainActivity.UPDATE_CHANNEL, "apply", null);
        activity = EngineConsole.restartIfAsked(activity);
        assertEquals(3L, activity.updateManager().currentPatch);
    }
}
