/*
 * Caches one Play Integrity standard token provider per process and hands it to callers, either
 * directly or by posting to a given looper. When nothing is cached, fetchTokenProvider prepares a
 * provider through the Play Integrity API. Its success and failure callbacks run on new
 * single-thread executors, store or clear the shared tokenProvider field, and then forward the
 * result to the caller's listener. resetTokenProvider clears the cache so the next fetch prepares
 * a provider again.
 */
package com.ralronia.aegis.core.integrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.util.concurrent.Executors;

/**
 * Implements thread-safe singleton access to StandardIntegrityTokenProvider
 */
public class IntegrityTokenManager {
    /**
     * Created lazily by getInstance; the context from the first call is kept for every later
     * caller.
     */
    public static IntegrityTokenManager instance;
    public final Context context;
    public StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider;

    public IntegrityTokenManager(Context context) {
        this.context = context;
    }

    // singleton getter, synchronized on the class
    public static IntegrityTokenManager getInstance(Context context) {
        // The lock makes concurrent first calls create a single instance; the later read of
        // instance happens outside it.
        synchronized (IntegrityTokenManager.class) {
            if (instance == null) {
                instance = new IntegrityTokenManager(context);
            }
        }
        return instance;
    }

    // prevent cloning
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    // reset token provider if error encountered
    public void resetTokenProvider() {
        this.tokenProvider = null;
    }

    /**
     * Posts the whole fetch to the looper's thread, so the cache check and any cached-provider
     * callback run there; the same looper is passed on for delivering prepared results.
     */
    public void fetchTokenProviderAsync(Looper looper, long cloudProjectNumber, final OnSuccessListener<StandardIntegrityManager.StandardIntegrityTokenProvider> onSuccessListener, final OnFailureListener onFailureListener) {
        // request token provider on the given looper's thread
        new Handler(looper).post(() -> fetchTokenProvider(cloudProjectNumber, looper, onSuccessListener, onFailureListener));
    }

    /**
     * The looper picks delivery: when non-null, listener calls are posted to it; when null, they
     * run on the calling thread, which after a fresh prepare is the executor thread.
     */
    public final void fetchTokenProvider(long cloudProjectNumber, Looper looper, final OnSuccessListener<StandardIntegrityManager.StandardIntegrityTokenProvider> onSuccessListener, final OnFailureListener onFailureListener) {
        // new instance of IntegrityManager
        if (this.tokenProvider == null) {

            // A new manager is made for each prepare; only the resulting provider is kept.
            StandardIntegrityManager standardIntegrityManager = IntegrityManagerFactory.createStandard(context);

            // Prepare integrity token
            standardIntegrityManager.prepareIntegrityToken(
                            StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                                    .setCloudProjectNumber(cloudProjectNumber)
                                    .build())
                    .addOnSuccessListener(Executors.newSingleThreadExecutor(), tokenProvider -> {
                        handleSuccess(looper, onSuccessListener, tokenProvider);
                    })
                    .addOnFailureListener(Executors.newSingleThreadExecutor(), exception -> {
                        handleFailure(looper, onFailureListener, exception);
                    });
        } else {
            // token provider is already fetched
            if (looper != null) {    // asynchronous
                // notifyListener reads tokenProvider when the posted task runs, so it passes
                // whatever is cached at that moment.
                new Handler(looper).post(() -> notifyListener(onSuccessListener));
            } else {    // synchronous
                onSuccessListener.onSuccess(tokenProvider);
            }
        }

    }
    // handle success
    public final void handleSuccess(Looper looper, final OnSuccessListener<StandardIntegrityManager.StandardIntegrityTokenProvider> onSuccessListener, StandardIntegrityManager.StandardIntegrityTokenProvider provider) {
        // Caching here lets later fetches skip preparation and answer from the stored provider.
        this.tokenProvider = provider;
        if (looper != null) {    // asynchronous
            new Handler(looper).post(() -> notifySuccess(onSuccessListener, provider));
        } else {    // synchronous
            onSuccessListener.onSuccess(provider);
        }
    }
    // handle failure
    public final void handleFailure(Looper looper, final OnFailureListener onFailureListener, Exception exception) {
        // Clearing the cache on failure makes the next fetch try preparation again.
        this.tokenProvider = null;
        if (looper != null) {    // asynchronous
            new Handler(looper).post(() -> notifyFailure(onFailureListener, exception));
        } else {    // synchronous
            onFailureListener.onFailure(exception);
        }
    }

    public static void notifySuccess(final OnSuccessListener<StandardIntegrityManager.StandardIntegrityTokenProvider> onSuccessListener, StandardIntegrityManager.StandardIntegrityTokenProvider provider) {
        onSuccessListener.onSuccess(provider);
    }

    public static void notifyFailure(OnFailureListener onFailureListener, Exception exception) {
        onFailureListener.onFailure(exception);
    }

    public final void notifyListener(final OnSuccessListener<StandardIntegrityManager.StandardIntegrityTokenProvider> onSuccessListener) {
        // notify listener
        onSuccessListener.onSuccess(tokenProvider);
    }

}
