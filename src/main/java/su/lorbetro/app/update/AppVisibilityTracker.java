package su.lorbetro.app.update;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Tracks whether any of our Activities is in the foreground, so an install can only be
 * prompted while the user is actually using the app.
 */
final class AppVisibilityTracker implements Application.ActivityLifecycleCallbacks {

    interface Listener {
        /** The app has been in the foreground long enough; a prompt should not flicker. */
        void onAppForeground();
        /** The app has stayed in the background for a short while. */
        void onAppBackground();
    }

    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak, so a finished Activity can still be garbage-collected; volatile because other threads
     * read it.
     */
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /**
     * Touched only from lifecycle callbacks on the main thread; visible is volatile because
     * isAppVisible() may be called from any thread.
     */
    private int startedActivities;
    private boolean changingConfigurations;
    private volatile boolean visible;

    private final Runnable foregroundEvent;
    private final Runnable backgroundEvent;

    /**
     * Both transitions are delayed, so a brief lifecycle blip does not fire an event.
     */
    AppVisibilityTracker(Listener listener) {
        this.listener = listener;
        // Each event re-checks visible when it fires, so a transition reversed within the delay
        // sends nothing.
        foregroundEvent = () -> {
            if (visible) {
                this.listener.onAppForeground();
            }
        };
        backgroundEvent = () -> {
            if (!visible) {
                this.listener.onAppBackground();
            }
        };
    }

    boolean isAppVisible() {
        return visible;
    }

    /** Live Activity a dialog can be shown from, or null when none is alive. */
    Activity currentActivity() {
        Activity activity = currentActivity.get();
        // A finishing Activity cannot reliably host a dialog, so it is reported as none.
        return activity != null && !activity.isFinishing() ? activity : null;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // The first start after a configuration change is the same UI coming back, so no new
        // foreground event is posted.
        if (++startedActivities == 1 && !changingConfigurations) {
            visible = true;
            // The opposite pending event is cancelled, so only the most recent transition can
            // fire.
            mainHandler.removeCallbacks(backgroundEvent);
            mainHandler.postDelayed(foregroundEvent, UpdateConfig.FOREGROUND_PROMPT_DELAY_MS);
        }
        changingConfigurations = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Guards against going negative when the tracker was registered after an Activity had
        // already started.
        if (startedActivities > 0) {
            startedActivities--;
        }
        // Forget the stopped Activity so no dialog is shown from it.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
        // A configuration change stops the Activity, but the same UI returns, so no
        // background transition is signalled.
        if (activity.isChangingConfigurations()) {
            changingConfigurations = true;
        } else if (startedActivities == 0) {
            visible = false;
            mainHandler.removeCallbacks(foregroundEvent);
            mainHandler.postDelayed(backgroundEvent, UpdateConfig.BACKGROUND_INSTALL_DELAY_MS);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
