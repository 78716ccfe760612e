/*
 * Checks, in the started app, how UpdateCoordinator schedules WorkManager checks, commits a ready
 * APK to a PackageInstaller session, and handles the install status delivered to
 * InstallStatusReceiver. It also checks how AppVisibilityTracker signals when the app is shown or
 * hidden. Before each test, version 10001 is copied in, hashed and marked ready in UpdateState,
 * with notifications allowed. The coordinator does its work on its own executor, so tests call
 * barrier() after each trigger before they check anything. status() feeds the system's session
 * outcome through the same PendingIntent the app registered for that session.
 */
package su.lorbetro.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.media.AudioManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import su.lorbetro.app.MainActivity;
import su.lorbetro.app.host.Device;

/** Scheduling, install sessions, their status and the confirmation prompt, in the started app. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /**
     * Plays the system's confirmation intent that a pending-user-action status carries in
     * EXTRA_INTENT.
     */
    private final Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    private Application app;
    private UpdateCoordinator coordinator;
    private UpdateState state;
    private UpdateStorage storage;

    @Before
    public void readyApk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        coordinator = UpdateCoordinator.get(app);
        state = new UpdateState(app);
        storage = new UpdateStorage(app);
        // Done before the APK is copied and marked ready. A later test shows the start-up clean-up
        // removes every stored file but the ready APK, so this keeps it from touching this test's
        // files.
        barrier();   // the clean-up queued at process start has run
        Device.installedSignedWith(app, Device.releaseCertificate());
        Files.copy(Path.of("target/update-site/site/android/app-10001.apk"), storage.apkFor(10001).toPath());
        // The stored hash comes from the copied file, so the coordinator's check of it passes.
        state.setReady(10001, Sha256.ofFile(storage.apkFor(10001)));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void checksAreScheduledAtStartOnFirstForegroundAndAfterTheAppIsReplaced() throws Exception {
        // The periodic check exists right after process start, every 12 hours. Calling
        // schedulePeriodic again keeps the same work id.
        WorkInfo periodic = work("app-update-periodic").get(0);
        assertEquals(Duration.ofHours(12).toMillis(), periodic.getPeriodicityInfo().getRepeatIntervalMillis());
        UpdateScheduler.schedulePeriodic(app);
        assertEquals(periodic.getId(), work("app-update-periodic").get(0).getId());
        assertEquals(0, work("app-update-startup").size());

        // The startup check is queued only once an activity has been visible for
        // FOREGROUND_PROMPT_DELAY_MS.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(UpdateConfig.FOREGROUND_PROMPT_DELAY_MS);
        assertEquals(1, work("app-update-startup").size());

        // After ACTION_MY_PACKAGE_REPLACED, generation 1 shows the existing periodic work was
        // updated once and not left as it was.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle(0);
        assertEquals(1, work("app-update-periodic").get(0).getGeneration());
    }

    @Test
    public void processStartAbandonsOwnSessionsAndKeepsOnlyTheReadyApk() throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // A stray session, a partial download and an older APK: start() must abandon the first and
        // delete the other two.
        installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        Files.writeString(storage.partialFor(10001).toPath(), "partial");
        Files.writeString(storage.apkFor(9000).toPath(), "old");
        coordinator.start();
        barrier();
        assertEquals(0, installer.getMySessions().size());
        // Compares the whole directory listing, so the ready APK must be the only file left.
        assertEquals(List.of(storage.apkFor(10001).getName()), List.of(storage.apkFor(10001).getParentFile().list()));
    }

    @Test
    public void readyApkIsCommittedAtAGoodMomentAndSuccessClearsIt() throws Exception {
        int session = install();
        // A successful status clears the ready version to 0 and deletes the APK.
        status(session, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(0, state.readyVersion());
        assertFalse(storage.apkFor(10001).exists());
    }

    @Test
    public void goodMomentsForASilentInstallAndForAPrompt() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);   // silent install expected
        ActivityController<Activity> visible = Robolectric.buildActivity(Activity.class).setup();
        // The moments are tried in turn: visible means no commit; hidden with music playing means
        // no commit; hidden and silent means one session.
        assertEquals(0, sessionsAfter(coordinator::installIfReady));
        visible.pause().stop();
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);
        assertEquals(0, sessionsAfter(coordinator::installIfReady));
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(false);
        assertEquals(1, sessionsAfter(coordinator::installIfReady));
    }

    @Test
    public void promptedVersionWaitsADayAndForegroundNeedsTheAppVisible() throws Exception {
        // A version prompted just now is not committed again. One day later it still waits while
        // no activity is visible.
        state.markPrompted(10001, System.currentTimeMillis());
        assertEquals(0, sessionsAfter(coordinator::installIfReady));
        state.markPrompted(10001, System.currentTimeMillis() - Duration.ofDays(1).toMillis());
        assertEquals(0, sessionsAfter(coordinator::onAppForeground));   // hidden
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, sessionsAfter(coordinator::onAppForeground));
    }

    @Test
    public void userActionIsAskedByNotificationWhenHiddenOnlyIfPosted() throws Exception {
        int session = install();
        // With notifications denied nothing is posted, and mayPrompt stays true so the prompt is
        // not counted as shown.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        status(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertTrue(state.mayPrompt(10001, System.currentTimeMillis()));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once allowed, the same status posts the notification on its channel and counts as a
        // prompt.
        status(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Update ready", shadowOf(notification).getContentTitle());
        assertEquals("App updates", notifications.getNotificationChannel(notification.getChannelId()).getName());
        assertFalse(state.mayPrompt(10001, System.currentTimeMillis()));
    }

    @Test
    public void userActionIsAskedFromTheVisibleActivity() throws Exception {
        int session = install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        status(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        // While an activity is visible, the confirmation is started from that activity and not
        // posted as a notification.
        assertEquals(confirm, shadowOf(activity).getNextStartedActivity());
        assertFalse(state.mayPrompt(10001, System.currentTimeMillis()));
    }

    @Test
    public void storageFailureKeepsTheApkAbandonedEventsAreIgnoredAndAbortIsADecline() throws Exception {
        int first = install();
        // A storage failure keeps the APK ready, and the next install opens a new session.
        status(first, PackageInstaller.STATUS_FAILURE_STORAGE, null);
        assertEquals(10001, state.readyVersion());
        int second = install();
        assertNotEquals(first, second);
        // A late failure for the first, abandoned session changes nothing: the version is not
        // rejected.
        status(first, PackageInstaller.STATUS_FAILURE, null);
        assertFalse(state.isRejected(10001));
        long before = System.currentTimeMillis();
        status(second, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertTrue(storage.apkFor(10001).isFile());
        // Aborting is a decline with a three-day wait. One millisecond before three days have
        // passed mayPrompt is false, and three days from now it is true.
        assertFalse(state.mayPrompt(10001, before + Duration.ofDays(3).minusMillis(1).toMillis()));
        assertTrue(state.mayPrompt(10001, System.currentTimeMillis() + Duration.ofDays(3).toMillis()));
    }

    @Test
    public void userActionWithoutConfirmationRejectsTheVersionAndEveryLowerOne() throws Exception {
        // A pending-user-action status with no confirmation intent rejects 10001 and 10000 but not
        // 10002. It also clears the ready version and deletes the APK.
        status(install(), PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertTrue(state.isRejected(10001));
        assertTrue(state.isRejected(10000));
        assertFalse(state.isRejected(10002));
        assertEquals(0, state.readyVersion());
        assertFalse(storage.apkFor(10001).exists());
    }

    @Test
    public void visibilityIsSignalledAfterItsDelaysAndNotForConfigurationChanges() {
        List<String> events = new ArrayList<>();
        AppVisibilityTracker tracker = new AppVisibilityTracker(new AppVisibilityTracker.Listener() {
            @Override public void onAppForeground() { events.add("foreground"); }
            @Override public void onAppBackground() { events.add("background"); }
        });
        // Registered by hand so the events recorded come only from this tracker.
        app.registerActivityLifecycleCallbacks(tracker);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        idle(1000);
        activity.stop();   // reversed within the delay: no foreground
        // Background is signalled exactly BACKGROUND_INSTALL_DELAY_MS after the stop: nothing 1 ms
        // before, and "background" on the last millisecond.
        idle(UpdateConfig.BACKGROUND_INSTALL_DELAY_MS - 1);
        assertEquals(List.of(), events);
        idle(1);
        assertEquals(List.of("background"), events);
        // Foreground follows the same rule, exactly FOREGROUND_PROMPT_DELAY_MS after the restart.
        activity.restart();
        idle(UpdateConfig.FOREGROUND_PROMPT_DELAY_MS - 1);
        assertEquals(List.of("background"), events);
        idle(1);
        assertEquals(List.of("background", "foreground"), events);
        ReflectionHelpers.setField(activity.get(), "mChangingConfigurations", true);   // as the system sets it
        // A stop during a configuration change, followed by another activity starting, gives
        // neither a background nor a second foreground, and the app stays visible.
        activity.stop();
        Robolectric.buildActivity(Activity.class).create().start();
        idle(UpdateConfig.FOREGROUND_PROMPT_DELAY_MS);
        assertEquals(List.of("background", "foreground"), events);
        assertTrue(tracker.isAppVisible());
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs what is due. idle(0) runs only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<WorkInfo> work(String name) throws Exception {
        // Blocks on the future, so the list is current when returned.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    /** Waits until the coordinator's executor has handled everything queued before. */
    private void barrier() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Session id -2 queues a status behind all earlier executor work, and its callback counts
        // the latch down. The 10-second limit fails the test instead of hanging it.
        coordinator.onInstallStatus(-2, 0, PackageInstaller.STATUS_SUCCESS, null, done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Then runs anything due on the main looper.
        idle(0);
    }

    private int sessionsAfter(Runnable trigger) throws Exception {
        trigger.run();
        barrier();
        return app.getPackageManager().getPackageInstaller().getMySessions().size();
    }

    private int install() throws Exception {
        // Asserts that exactly one session was opened and returns its id for status().
        assertEquals(1, sessionsAfter(coordinator::installIfReady));
        return app.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();
    }

    /** The system's outcome of a session, sent through the app's own status PendingIntent. */
    private void status(int session, int status, Intent confirmation) throws Exception {
        // The request code is the session id. FLAG_NO_CREATE gives null, and so fails the test,
        // unless the app registered a status intent for that session. FLAG_MUTABLE lets the extras
        // be filled in.
        PendingIntent.getBroadcast(app, session, new Intent(app, InstallStatusReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        // Delivers the broadcast to the receiver, then waits for the coordinator to handle it.
        idle(0);
        barrier();
    }
}
