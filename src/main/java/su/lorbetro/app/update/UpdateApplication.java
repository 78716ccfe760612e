package su.lorbetro.app.update;

import android.app.Application;

/**
 * Starts the update coordinator as soon as the process is created.
 */
public class UpdateApplication extends Application {

    @Override
    public void onCreate() {
        // Application.onCreate runs once per process start, so the coordinator starts before any
        // receiver or Activity.
        super.onCreate();
        UpdateCoordinator.get(this).start();
    }
}
