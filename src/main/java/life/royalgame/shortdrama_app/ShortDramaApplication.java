/*
 * Builds the process's HotUpdateManager in onCreate, which Android runs before any activity, so
 * MainActivity.updateManager() finds it set.
 */
package life.royalgame.shortdrama_app;

import android.app.Application;

import unnamed.HotUpdateManager;

public class ShortDramaApplication extends Application {
    /**
     * The one update manager of this process.
     */
    public HotUpdateManager updateManager;

    @Override
    public void onCreate() {
        super.onCreate();
        updateManager = new HotUpdateManager(this);
    }
}
