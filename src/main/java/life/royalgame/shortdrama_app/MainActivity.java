package life.royalgame.shortdrama_app;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ChannelCallHandler;
import unnamed.HotUpdateManager;
import unnamed.UpdateChannelHandler;

/**
 * Hosts the Flutter UI. The engine finds the method channel handlers in {@link #channels}.
 */
public class MainActivity extends Activity {
    public static final String DEVICE_CHANNEL = "shortdrama/device";
    public static final String UPDATE_CHANNEL = "shortdrama/hot_update";

    public final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
    public final Map<String, ChannelCallHandler> channels = new LinkedHashMap<>();
    /**
     * The Dart library handed to the engine: a verified patch, or null for the packaged libapp.so.
     */
    public File dartLibrary;

    public HotUpdateManager updateManager() {
        return ((ShortDramaApplication) getApplication()).updateManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the engine loads the Dart library; the manager's own guard keeps it to once
        // per process.
        updateManager().initialize();
        dartLibrary = updateManager().selectLibrary();
        channels.put(DEVICE_CHANNEL, new UpdateChannelHandler(this, 0));
        channels.put(UPDATE_CHANNEL, new UpdateChannelHandler(this, 1));
    }
}
