package com.altelio.main.phr_util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.d;

import com.altelio.mydiary.R;

import java.util.concurrent.Executor;

/**
 * Building this object displays the biometric prompt right away; there is no separate call to show
 * it.
 */
public class FingerprintAuth {

    private FingerprintCallback callback;

    public static boolean hasFingerprintHardware(final Context context) {
        // Checks only that the hardware feature is present, not whether any fingerprint is
        // enrolled.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    public FingerprintAuth(d activity, FingerprintCallback callback) {
        this.callback = callback;

        // Create BiometricPrompt.PromptInfo object
        BiometricPrompt.e.a_2 promptBuilder = new BiometricPrompt.e.a_2();
        // Title, subtitle and cancel-button text all come from string resources.
        promptBuilder.d(activity.getString(R.string.app_my_name));
        promptBuilder.c(activity.getString(R.string.fingerprint_subtitle));
        promptBuilder.b(activity.getString(R.string.fingerprint_cancel));
        BiometricPrompt.e promptInfo = promptBuilder.a();

        // Create an AuthenticationCallback
        BiometricPrompt.b_2 authenticationCallback = new BiometricPrompt.b_2() {
            @Override
            public void a(int errorCode, CharSequence errString) {
                super.a(errorCode, errString);
                // The callback may be null; events are then ignored.
                if (FingerprintAuth.this.callback != null) {
                    FingerprintAuth.this.callback.onAuthenticationError(errorCode, errString);
                }
            }

            @Override
            public void c(BiometricPrompt.c_2 result) {
                super.c(result);
                if (FingerprintAuth.this.callback != null) {
                    FingerprintAuth.this.callback.onAuthenticationSucceeded(result);
                }
            }

            @Override
            public void b() {
                super.b();
                // Reports a single rejected attempt; the prompt stays open, unlike the error path.
                if (FingerprintAuth.this.callback != null) {
                    FingerprintAuth.this.callback.onAuthenticationFailed();
                }
            }
        };

        // Display the BiometricPrompt
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, new MainThreadExecutor(), authenticationCallback);
        biometricPrompt.s(promptInfo);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its FingerprintAuth.
     */
    public class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    public interface FingerprintCallback {

        public void onAuthenticationSucceeded(BiometricPrompt.c_2 result);
        public void onAuthenticationFailed();
        public void onAuthenticationError(int errCode, CharSequence errString);
    }

}
