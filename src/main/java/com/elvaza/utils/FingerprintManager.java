/*
 * Wraps the platform fingerprint service for API 23 and later and reports results through a
 * two-method Callback. The static checks report whether hardware exists and whether fingerprints
 * are enrolled, answering false on older systems or when the service is absent. startAuth begins
 * one authentication with a fresh cancellation signal, and cancelIdentify cancels the most recent
 * one. On older systems both do nothing and the callback is never invoked.
 */
package com.elvaza.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;

import su.normedex.sovietkate.R;

public class FingerprintManager {

    /**
     * Receives the outcome of startAuth. error gets a readable message for hard errors,
     * unrecognised fingers and help hints alike, so a call to error does not by itself mean the
     * attempt is over.
     */
    public interface Callback {
        void success();

        void error(String error);
    }

    private Activity activity;
    private Callback callback;

    /**
     * Signal of the latest startAuth. It is null until the first call and replaced on each call,
     * so only the newest attempt can be cancelled.
     */
    private CancellationSignal cancellationSignal;

    public FingerprintManager(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static boolean hasEnrolledFingerprints(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }

        android.hardware.fingerprint.FingerprintManager fm =
                (android.hardware.fingerprint.FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fm == null) {
            return false;
        }

        return fm.hasEnrolledFingerprints();
    }

    public static boolean isHardwareDetected(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }

        android.hardware.fingerprint.FingerprintManager f_manager =
                (android.hardware.fingerprint.FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        if (f_manager == null) {
            return false;
        }

        return f_manager.isHardwareDetected();
    }

    public void cancelIdentify() {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    public void startAuth() {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        cancellationSignal = new CancellationSignal();

        android.hardware.fingerprint.FingerprintManager.AuthenticationCallback authenticationCallback =
                new android.hardware.fingerprint.FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        if (callback != null) {
                            callback.error(errString.toString());
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger was read but not matched. The platform passes no text here, so
                        // the message comes from resources.
                        String message = activity.getString(R.string.fingerprint_error_not_recognized);

                        if (callback != null) {
                            callback.error(message);
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        if (callback != null) {
                            callback.error(helpString.toString());
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(android.hardware.fingerprint.FingerprintManager.AuthenticationResult result) {
                        if (callback != null) {
                            callback.success();
                        }
                    }
                };

        android.hardware.fingerprint.FingerprintManager fm =
                (android.hardware.fingerprint.FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        // There is no crypto object, the flags are 0 and the handler is null, so the platform
        // delivers callbacks on the main looper.
        fm.authenticate(null, cancellationSignal, 0, authenticationCallback, null);
    }
}
