package unnamed;

import android.util.Log;

import java.util.LinkedHashMap;

import life.royalgame.shortdrama_app.MainActivity;

/**
 * A task of MainActivity's, chosen by kind; kind 24 runs an update check off the main thread and
 * answers its result on the main thread.
 */
public final class IndexedTask implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final ChannelResult result;

    public IndexedTask(MainActivity activity, int kind, ChannelResult result) {
        this.activity = activity;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            LinkedHashMap status = activity.updateManager()
                .checkUpdate(text -> Log.i("ShortDramaUpdate", text));
            activity.runOnUiThread(() -> result.success(status));
        } catch (Throwable thrown) {
            Log.e("ShortDramaUpdate", "Update check failed", thrown);
            activity.runOnUiThread(() -> result.error("check_failed", thrown.getMessage(), null));
        }
    }
}
