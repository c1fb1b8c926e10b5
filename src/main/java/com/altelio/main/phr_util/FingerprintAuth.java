/*
 * Shows a biometric prompt as soon as the object is constructed and forwards its three outcome
 * callbacks to a FingerprintCallback supplied by the caller. The constructor builds the prompt
 * text from string resources, wraps the caller's callback in an AuthenticationCallback that
 * forwards only when that callback is non-null, and runs those callbacks through
 * MainThreadExecutor so they arrive on the main thread. hasFingerprintHardware is a separate
 * static check that needs no prompt.
 */
package com.altelio.main.phr_util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.altelio.mydiary.R;

import java.util.concurrent.Executor;

public class FingerprintAuth {

    private FingerprintCallback callback;

    /**
     * Checks only that the device declares the fingerprint feature, not whether any fingerprint is
     * enrolled.
     */
    public static boolean hasFingerprintHardware(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    public FingerprintAuth(FragmentActivity activity, FingerprintCallback callback) {
        this.callback = callback;

        // Create BiometricPrompt.PromptInfo object
        BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptBuilder.setTitle(activity.getString(R.string.app_my_name));
        promptBuilder.setSubtitle(activity.getString(R.string.fingerprint_subtitle));
        // BiometricPrompt.PromptInfo.Builder.build throws if no negative button text is set while
        // device credentials are not allowed, so this line must stay before build().
        promptBuilder.setNegativeButtonText(activity.getString(R.string.fingerprint_cancel));
        BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();

        // Create an AuthenticationCallback
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // The callback field is read on each event, so a null callback simply drops the
                // event.
                if (FingerprintAuth.this.callback != null) {
                    FingerprintAuth.this.callback.onAuthenticationError(errorCode, errString);
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (FingerprintAuth.this.callback != null) {
                    FingerprintAuth.this.callback.onAuthenticationSucceeded(result);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // Called for a fingerprint that was read but not recognised; the prompt stays
                // open, unlike onAuthenticationError, which ends it.
                super.onAuthenticationFailed();
                if (FingerprintAuth.this.callback != null) {
                    FingerprintAuth.this.callback.onAuthenticationFailed();
                }
            }
        };

        // Display the BiometricPrompt
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, new MainThreadExecutor(), authenticationCallback);
        // Authentication starts right away, so constructing this object is what shows the prompt.
        biometricPrompt.authenticate(promptInfo);
    }

    public class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so every posted command runs on the UI thread whatever thread
         * calls execute.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    public interface FingerprintCallback {

        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result);
        public void onAuthenticationFailed();
        public void onAuthenticationError(int errCode, CharSequence errString);
    }

}
