package su.lorbetro.app.update;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

// Проверка обновлений из WorkManager. Сетевые сбои повторяются, пока не
// исчерпаны попытки.
public final class UpdateWorker extends Worker {
    private static final String TAG = "PrimeTimeUpdate";

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            new UpdateCheck(getApplicationContext()).run();
            return Result.success();
        } catch (IOException e) {
            Log.w(TAG, "Update check failed (attempt " + getRunAttemptCount() + ")", e);
            // The attempt count starts at 0. With MAX_WORK_ATTEMPTS 3, runs 0 and 1 retry and run
            // 2 fails, so there are three runs in all.
            return getRunAttemptCount() + 1 < UpdateConfig.MAX_WORK_ATTEMPTS ? Result.retry() : Result.failure();
        } catch (UpdateRejectedException e) {
            Log.w(TAG, "Update check rejected: " + e.getMessage());
            // Rejections are not retried.
            return Result.failure();
        }
    }
}
