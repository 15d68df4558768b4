/*
 * Stand-in for the Flutter engine, the Dart UI and the phone. Robolectric is Android here: this
 * console sets up the device, launches MainActivity as the launcher would, tells which Dart library
 * the engine would load, sends each typed method call to the handler that MainActivity
 * registered under that channel name, printing the answer. It starts a new process when the app
 * restarts itself, or when "restart" is typed.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import life.royalgame.shortdrama_app.MainActivity;
import life.royalgame.shortdrama_app.UpdateRestartActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

import unnamed.ChannelCall;
import unnamed.ChannelCallHandler;
import unnamed.ChannelResult;

@RunWith(RobolectricTestRunner.class)
public class EngineConsole {
    static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    /**
     * Start: {@code mvn -q test-compile exec:java@app [-Dandroid.id=HEX]}.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(EngineConsole.class);
        result.getFailures().forEach(failure -> out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String abi = System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64";
        ShadowBuild.setSupportedAbis(new String[]{abi});
        String androidId = System.getProperty("android.id");
        if (androidId != null) {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printLibrary(activity);
        out.println("channels: " + activity.channels.keySet() + "; type <channel> <method> [JSON arguments], restart or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty()) continue;
            if (words[0].equals("restart")) {
                // The user ends the app and opens it again.
                activity = newProcess(activity, null);
                printLibrary(activity);
                continue;
            }
            ChannelCallHandler handler = activity.channels.get(words[0]);
            if (handler == null || words.length < 2) {
                out.println("unknown channel or no method: " + line);
                continue;
            }
            Printer printer = new Printer();
            try {
                Object arguments = words.length > 2 ? new JSONTokener(words[2]).nextValue() : null;
                handler.onMethodCall(new ChannelCall(words[1], arguments), printer);
                // An answer from the background executor arrives through the main looper.
                while (!printer.answered) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                out.println("exception: " + e);
            }
            MainActivity next = restartIfAsked(activity);
            if (next != activity) {
                activity = next;
                out.println("restarted in a new process");
                printLibrary(activity);
            }
        }
        activity.updateExecutor.shutdownNow();
    }

    static void printLibrary(MainActivity activity) {
        out.println("engine loads " + (activity.dartLibrary != null ? activity.dartLibrary
            : "packaged lib/" + Build.SUPPORTED_ABIS[0] + "/libapp.so"));
    }

    /**
     * Does what Android does when the app starts UpdateRestartActivity: runs it, and once it has
     * ended the process, starts a new one (the Application and the MainActivity it launched).
     * Returns the given activity when no restart was asked for.
     */
    public static MainActivity restartIfAsked(MainActivity activity) {
        Application app = RuntimeEnvironment.getApplication();
        Intent restart = shadowOf(app).getNextStartedActivity();
        if (restart == null || !restart.getComponent().getClassName().equals(UpdateRestartActivity.class.getName())) {
            return activity;
        }
        Robolectric.buildActivity(UpdateRestartActivity.class, restart).setup();
        if (!ShadowProcess.wasKilled(Process.myPid())) return activity;
        ShadowProcess.clearKilledProcesses();
        return newProcess(activity, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Ends the process of the given activity and starts a new one: the Application, then
     * MainActivity launched with the given intent (null: from the launcher).
     */
    public static MainActivity newProcess(MainActivity activity, Intent launch) {
        activity.updateExecutor.shutdownNow();
        RuntimeEnvironment.getApplication().onCreate();
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static final class Printer implements ChannelResult {
        volatile boolean answered;

        @Override
        public void success(Object result) {
            answered = true;
            out.println("success: " + (result instanceof Map ? new JSONObject((Map<?, ?>) result) : result));
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            out.println("error: " + code + " " + message);
        }

        @Override
        public void notImplemented() {
            answered = true;
            out.println("not implemented");
        }
    }
}
