package com.ralronia.aegis.core.sync;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.workers.ApiUsageDataSyncer;
import com.ralronia.aegis.workers.CrashLogSyncer;

import java.util.concurrent.TimeUnit;

/**
 * Singleton that holds the usage database and, when first created, schedules the periodic usage
 * and crash log uploads.
 */
public final class SyncScheduler {

    public DbAdapter usageLogger;

    public static String appPackage;

    /**
     * Throws if an instance already exists, so construction has to go through getInstance.
     */
    public SyncScheduler(Context context) {
        if (instance != null) {
            throw new RuntimeException("Singleton class Logger can only be accessed by `getInstance()` method");
        }
        this.usageLogger = DbAdapter.getInstance(context);
    }

    public static SyncScheduler instance;
    /**
     * Returns null while no instance exists and context is null. Only the first call that has a
     * context creates the instance and enqueues the work.
     */
    public static SyncScheduler getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new SyncScheduler(context);
            appPackage = context.getPackageName();

            Constraints wmConstraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Runs ApiUsageDataSyncer, and CrashLogSyncer alike, every 120 minutes with a 15 minute
            // flex window, and only while a network is connected. Failed runs retry with linear
            // backoff starting at 120 minutes.
            enqueuePeriodic(context, ApiUsageDataSyncer.class, "ApiUsageDataSyncer", wmConstraints);
            enqueuePeriodic(context, CrashLogSyncer.class, "CrashLogSyncer", wmConstraints);
        }
        return instance;
    }

    private static void enqueuePeriodic(Context context, Class<? extends ListenableWorker> worker,
                                        String uniqueName, Constraints wmConstraints) {
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(
                worker,
                120L, TimeUnit.MINUTES,
                15L, TimeUnit.MINUTES
            )
            .setConstraints(wmConstraints)
            .setInitialDelay(15L, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 120L, TimeUnit.MINUTES)
            .build();

        // KEEP leaves an already enqueued job with this name untouched, so repeated process
        // starts do not reset its schedule.
        WorkManager
            .getInstance(context)
            .enqueueUniquePeriodicWork(uniqueName, ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
    }

    // Records the calling SDK method when it was invoked from the host app's code
    public void logCaller() {
        // On Android, index 3 is the SDK method that called logCaller and index 4 is that method's
        // caller.
        StackTraceElement[] callers = Thread.currentThread().getStackTrace();
        if (callers.length > 3) {
            StackTraceElement element = callers[3];
            StackTraceElement parent = callers[4];
            // Counts only when the caller's class name contains the host package. appPackage is
            // set by getInstance, so that must have run first.
            if (parent.getClassName().contains(appPackage)) {
                String method = element.getMethodName();
                String clz = element.getClassName();
                usageLogger.incrementUsage(method, clz);
            }
        }
    }
}
