/*
 * Moves a downloaded APK from "ready" to installed. Worker calls, visibility changes from
 * AppVisibilityTracker and PackageInstaller status results all queue work on one single-thread
 * executor. On that executor, tryInstall checks the stored ready version, verifies the file and
 * commits a session, and handleStatus reacts to the outcome. The in-flight session id, its version
 * and any pending confirmation intent are kept in fields used from that executor, which runs tasks
 * one at a time in queue order. Because of that order, anything queued after start runs only once
 * its restart cleanup is done.
 */
package su.lorbetro.app.update;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import su.lorbetro.app.BuildConfig;

// Координирует установку APK-обновления. Все операции с состоянием идут
// через однопоточный executor.
final class UpdateCoordinator implements AppVisibilityTracker.Listener {
    private static final String TAG = "PrimeTimeUpdate";
    /**
     * Sentinel in inFlightSessionId meaning no session is in flight; tryInstall commits only while
     * the field holds this value.
     */
    private static final int NO_SESSION = -1;
    // Сколько вызывающий воркер ждёт завершения задачи на executor.
    private static final long WORKER_WAIT_MINUTES = 5;

    /**
     * Reason for an install attempt, read by isGoodMoment: outside silent installs, FOREGROUND
     * needs the app visible, while WORKER and BACKGROUND need it hidden.
     */
    enum Trigger { WORKER, FOREGROUND, BACKGROUND }

    private static volatile UpdateCoordinator instance;

    /**
     * Double-checked locking on the volatile field builds one coordinator even under concurrent
     * calls. The cast needs getApplicationContext to return an Application, otherwise it throws
     * ClassCastException.
     */
    static UpdateCoordinator get(Context context) {
        if (instance == null) {
            synchronized (UpdateCoordinator.class) {
                if (instance == null) {
                    instance = new UpdateCoordinator((Application) context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private final Context context;
    private final UpdateState state;
    private final UpdateStorage storage;
    private final ApkVerifier verifier;
    private final UpdateInstaller installer;
    private final UpdateNotifier notifier;
    private final AppVisibilityTracker tracker;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used to start the confirmation activity on the main thread, since the executor thread may
     * not do that.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Поля сессии и pendingConfirmation меняются только на executor.
    private int inFlightSessionId = NO_SESSION;
    /**
     * Version of the committed session; promptIfAllowed passes it to the prompt throttle.
     */
    private int inFlightVersion;
    /**
     * Intent from STATUS_PENDING_USER_ACTION, kept until finishSession so a later foreground can
     * show it again.
     */
    private Intent pendingConfirmation;
    /**
     * One-shot per process: only the first foreground enqueues the startup check.
     */
    private boolean checkedOnOpen;

    private UpdateCoordinator(Application application) {
        context = application;
        state = new UpdateState(application);
        storage = new UpdateStorage(application);
        verifier = new ApkVerifier(application);
        installer = new UpdateInstaller(application);
        notifier = new UpdateNotifier(application);
        tracker = new AppVisibilityTracker(this);
        // Registering here means visibility callbacks start as soon as the singleton exists.
        application.registerActivityLifecycleCallbacks(tracker);
    }

    void start() {
        executor.execute(this::cleanUpAfterRestart);
        // KEEP не плодит дубли периодической задачи.
        UpdateScheduler.schedulePeriodic(context);
    }

    /**
     * Blocks the calling thread for up to WORKER_WAIT_MINUTES. The ready marker is stored before
     * the attempt, so a restart cleanup keeps this APK even if no install starts now.
     */
    void onApkReady(int versionCode, String sha256) {
        runAndWait(() -> {
            state.setReady(versionCode, sha256);
            tryInstall(Trigger.WORKER);
        });
    }

    /**
     * Retries an APK that is already ready with the WORKER trigger, which outside silent installs
     * proceeds only while the app is hidden.
     */
    void installIfReady() {
        runAndWait(() -> tryInstall(Trigger.WORKER));
    }

    @Override
    public void onAppForeground() {
        if (!checkedOnOpen) {
            checkedOnOpen = true;
            UpdateScheduler.checkOnAppOpen(context);
        }
        // With a confirmation waiting, it is shown again rather than attempting a new install;
        // tryInstall would return anyway while that session is in flight.
        executor.execute(() -> {
            if (pendingConfirmation != null) {
                promptIfAllowed();
            } else {
                tryInstall(Trigger.FOREGROUND);
            }
        });
    }

    @Override
    public void onAppBackground() {
        executor.execute(() -> tryInstall(Trigger.BACKGROUND));
    }

    void onInstallStatus(int sessionId, int versionCode, int status,
                         Intent confirmation, Runnable onDone) {
        // onDone runs in finally, so the caller's completion callback runs even if handling
        // throws.
        executor.execute(() -> {
            try {
                handleStatus(sessionId, versionCode, status, confirmation);
            } finally {
                onDone.run();
            }
        });
    }

    private void cleanUpAfterRestart() {
        notifier.cancel();
        // После каждого перезапуска начинаем с чистого листа.
        installer.abandonOwnSessions();
        int readyVersion = state.readyVersion();
        // Versions up to the installed one count as nothing ready, and every file is removed.
        // Otherwise only the ready APK is kept, so partial and older files go.
        if (readyVersion <= BuildConfig.VERSION_CODE) {
            state.clearReady();
            storage.deleteAll();
            return;
        }
        // apkFor also recreates the directory if missing. Example: installed 41, ready 42:
        // primetime-42.apk stays, while primetime-42.apk.part and primetime-40.apk are deleted.
        storage.deleteAllExcept(storage.apkFor(readyVersion));
    }

    /**
     * Gates run in order: no session in flight, a newer non-rejected ready version, its file
     * present, a suitable moment, then verify and commit. The session fields are set only after
     * commit returns, so a failed verify or write leaves no session recorded.
     */
    private void tryInstall(Trigger trigger) {
        if (inFlightSessionId != NO_SESSION) {
            return;
        }
        int version = state.readyVersion();
        // isRejected also covers every lower version. Example: rejected 42 blocks ready 40 and 42,
        // but not 43.
        if (version <= BuildConfig.VERSION_CODE || state.isRejected(version)) {
            return;
        }
        File apk = storage.apkFor(version);
        if (!apk.isFile()) {
            // Файла нет — отметка о готовой версии больше недействительна.
            state.clearReady();
            return;
        }
        if (!isGoodMoment(version, trigger)) {
            return;
        }
        try {
            // A verification failure goes to reject, which deletes the files, so a bad APK is not
            // retried; an IOException only logs.
            verifier.verify(apk, state.readySha256(), version);
            inFlightSessionId = installer.commit(apk, version);
            inFlightVersion = version;
        } catch (UpdateRejectedException e) {
            reject(version, e.getMessage());
        } catch (IOException e) {
            // Состояние не тронуто, следующая попытка повторяется.
            Log.w(TAG, "Install attempt failed, will retry later", e);
        }
    }

    /**
     * Example: not silent, trigger BACKGROUND, app hidden, prompt allowed gives true; FOREGROUND
     * while hidden gives false. The silent branch ignores both the trigger and the prompt
     * throttle.
     */
    private boolean isGoodMoment(int version, Trigger trigger) {
        // При тихой установке ставим, только когда приложение скрыто и
        // не играет звук.
        boolean visible = tracker.isAppVisible();
        if (SilentInstallPolicy.isSilentInstallExpected(context)) {
            return !visible && !isAudioPlaying();
        }
        // A non-silent install ends in a user prompt, so the prompt throttle is checked before any
        // session is committed.
        if (!state.mayPrompt(version, System.currentTimeMillis())) {
            return false;
        }
        // Для FOREGROUND нужно видимое приложение, для прочих поводов —
        // скрытое.
        return (trigger == Trigger.FOREGROUND) == visible;
    }

    private void handleStatus(int sessionId, int versionCode, int status,
                              Intent confirmation) {
        // События от брошенных сессий игнорируются.
        if (sessionId != inFlightSessionId) {
            return;
        }
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                // A successful install clears the ready marker and all files, so tryInstall has
                // nothing left to install.
                finishSession();
                state.clearReady();
                storage.deleteAll();
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // The session stays in flight, which blocks new commits until a final status
                // arrives.
                pendingConfirmation = confirmation;
                promptIfAllowed();
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // An aborted session counts as the user declining, which starts the decline
                // back-off in mayPrompt for that version.
                finishSession();
                state.markDeclined(versionCode, System.currentTimeMillis());
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                // Storage failure only ends the session; the ready marker and file stay, so the
                // next trigger tries again.
                finishSession();
                break;
            default:
                // Any other status rejects the version for good and deletes its files.
                finishSession();
                reject(versionCode, "PackageInstaller status " + status);
                break;
        }
    }

    private void promptIfAllowed() {
        // Field values are read here on the executor; the throttle check covers both the activity
        // path and the notification path.
        Intent confirmation = pendingConfirmation;
        // Копии полей: лямбда выполнится на главном потоке.
        int version = inFlightVersion;
        if (confirmation == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!state.mayPrompt(version, now)) {
            return;
        }
        if (tracker.isAppVisible()) {
            mainHandler.post(() -> launchConfirmation(confirmation, version, now));
        } else if (notifier.showInstallConfirmation(confirmation)) {
            // For the notification path, the prompt is recorded only if the notification was
            // actually posted.
            state.markPrompted(version, now);
        }
    }

    /**
     * Runs on the main thread with the time captured on the executor. If no activity is current,
     * nothing is recorded, so the next foreground can ask again.
     */
    private void launchConfirmation(Intent confirmation, int version, long promptedAt) {
        Activity activity = tracker.currentActivity();
        if (activity == null) {
            // Приложение успело уйти в фон; вопрос повторится при
            // следующем открытии.
            return;
        }
        try {
            activity.startActivity(confirmation);
            // The prompt is recorded and the fallback notification removed only after the activity
            // started; on failure both stay for a later retry.
            state.markPrompted(version, promptedAt);
            notifier.cancel();
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "Cannot show install confirmation", e);
        }
    }

    /**
     * Clearing the id lets tryInstall commit again, and dropping the intent stops later
     * foregrounds from re-prompting.
     */
    private void finishSession() {
        inFlightSessionId = NO_SESSION;
        pendingConfirmation = null;
        notifier.cancel();
    }

    private void reject(int versionCode, String reason) {
        Log.w(TAG, "Update " + versionCode + " rejected: " + reason);
        // Overwrites the stored value, which isRejected treats as an upper bound.
        state.markRejected(versionCode);
        state.clearReady();
        storage.deleteAll();
    }

    private boolean isAudioPlaying() {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Music activity stands in for audio playing; a missing AudioManager counts as silent.
        return audio != null && audio.isMusicActive();
    }

    /**
     * Must not be called on the executor itself: the queued task could not start until the
     * caller's task ended, so the wait would run the full timeout. A timeout only logs, and the
     * task stays queued and may still run after the call returns.
     */
    private void runAndWait(Runnable task) {
        try {
            executor.submit(task).get(WORKER_WAIT_MINUTES, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.w(TAG, "Update task did not complete", e);
        }
    }
}
