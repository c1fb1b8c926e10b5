/*
 * PIN-entry screen that gathers key presses on a randomly laid-out keypad and hands the joined
 * string to LoginHelper, reporting the outcome to its caller through setResult. onCreate reads the
 * login type, file path and fingerprint flag from the intent, finishes with failure if the path is
 * empty or the file is absent, then binds views, shuffles the keypad and shows a prompt chosen by
 * login type. For type 101 the PIN must be entered twice and matched before
 * LoginHelper.refreshLogin runs; every other type calls LoginHelper.login at once. LoginHelper
 * answers through a static callback that setupListener installs, and success ends the activity
 * with the encoded key bytes. When the flag is set and the type is 103, a successful fingerprint
 * ends it as well.
 */
package com.altelio.main.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import com.altelio.main.phr_util.DebugLog;
import com.altelio.main.phr_util.FingerprintAuth;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.main.storage.FileUtil;
import com.altelio.mydiary.R;
import com.altelio.mydiary.model.CryptoSettings;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import javax.crypto.SecretKey;

import common.security.account.AccountService;

public class UserLogin3_Activity extends AppCompatActivity
{
    // params
    private int loginType = 103;
    /**
     * Read from the intent; gates both starting the fingerprint prompt and acting on its success.
     */
    private boolean useFingerprint = false;
    /**
     * Must name an existing file for the screen to stay open; it is echoed in every result intent,
     * and is null there when the intent itself was null.
     */
    private String filePath = null;

    // UIs
    private ArrayList<Button> keyButtons = null;
    /**
     * Five buttons below the grid; shuffleKeypad hides two of them and labels the other three "*",
     * "0" and "#".
     */
    private ArrayList<Button> functionButtons = null;
    /**
     * One string per key press ("1".."9", "0", "x" or "R"); onKeyClick caps it at 16 entries, and
     * every showMessage call empties it.
     */
    private ArrayList<String> passwordDigits = null;
    /**
     * Used only for login type 101: holds the first entry until the second is compared with it,
     * and is reset to null on a mismatch so the user starts over.
     */
    private String firstPassword = null;

    /**
     * Shared by the prompt text (size 30) and the asterisk mask (size 40); whichever was written
     * last is what shows.
     */
    private TextView messageView = null;
    /**
     * Looked up lazily by showWait, so it works even if showWait runs before bindViews.
     */
    private RelativeLayout waitLayout = null;
    /**
     * Five row containers whose index matches the row index idxY used for keyButtons in
     * shuffleKeypad.
     */
    private ArrayList<View> pinZones = null;

    /**
     * Replaces whatever message is showing with one asterisk per entered digit, so the prompt
     * disappears on the first key press; with three digits the view shows "***".
     */
    private void updateMask()
    {
        int cn = 0;
        if (passwordDigits != null)
            cn = passwordDigits.size();

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < cn; i++)
        {
            sb.append("*");
        }

        if (messageView != null)
        {
            messageView.setText(sb.toString());
            messageView.setTextSize(40);
        }
    }

    /**
     * The result code is loginType rather than a standard OK code, so the caller tells screens
     * apart by that value and reads success from the boolean extra. Key bytes are added only on
     * success with a non-null key, and the activity closes right after setResult.
     */
    private void finishWithResult(boolean isSuccess, SecretKey secretKey)
    {
        Intent result = new Intent();
        result.putExtra("ul3_result_is_success", isSuccess);
        result.putExtra("ul3_result_file_path", filePath);

        if (isSuccess && secretKey != null)
        {
            result.putExtra("ul3_result_secret_key", secretKey.getEncoded());
        }

        setResult(loginType, result);
        finish();
    }

    /**
     * A false return makes onCreate finish with a failure result; that happens for a null intent,
     * an empty path or a path whose file does not exist.
     */
    private boolean handleIntent(Intent i)
    {
        if (i == null)
            return false;

        // Defaults to 100 when the extra is absent; 100 falls into the plain login branch of
        // submitPassword, and showMessage has no case for it, so the prompt text is empty.
        loginType = i.getIntExtra("ul3_login_type", 100);
        filePath = i.getStringExtra("ul3_login_file_path");

        if (PhrUtils.isEmpty(filePath))
            return false;

        if (!FileUtil.fileExists(filePath))
            return false;

        useFingerprint = i.getBooleanExtra("ul3_use_fingerprint", false);
        DebugLog.logDebug("UL3", "SP FP : " + ((useFingerprint) ? "Y" : "N"));

        // Runs before onCreate calls bindViews and shuffleKeypad, so the biometric prompt may
        // start before the keypad is set up.
        startFingerprint();

        return true;
    }

    private void setupListener()
    {
        // LoginHelper.listener is static and is replaced by a fresh callback on every submit, so
        // results always go to the activity that submitted last.
        LoginHelper.listener = new LoginHelper.LoginCallback()
        {
            @Override
            public void onStart()
            {
                showWait(true);
            }

            @Override
            public void onLoginResult(CryptoSettings cryptoSettings)
            {
                showWait(false);

                // A null result only shows an error toast; the screen stays open for another
                // attempt.
                if (cryptoSettings == null)
                {
                    Toast.makeText(UserLogin3_Activity.this, "Error(3232)", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    boolean showToast = false;
                    // Only version 9123 counts as success: it maps to message 5001 (login_success)
                    // and finishes with the returned key, while any other version shows login_fail
                    // through 5002 and keeps the screen open. showMessage empties the typed digits
                    // in both cases.
                    if (cryptoSettings.version == 9123)
                        showToast = true;

                    int msgCode = (showToast) ? 5001 : 5002;
                    showMessage(msgCode);

                    if (cryptoSettings.version != 9123)
                    {
                        // The extra toast appears only when the returned settings carry a
                        // non-empty password.
                        if (!PhrUtils.isEmpty(cryptoSettings.password))
                            Toast.makeText(UserLogin3_Activity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        finishWithResult(true, cryptoSettings.secretKey);
                    }
                }
            }

            @Override
            public void onLoginRefreshed(CryptoSettings cryptoSettings)
            {
                showWait(false);

                if (cryptoSettings == null)
                {
                    Toast.makeText(UserLogin3_Activity.this, "Error(3233)", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Same success test as onLoginResult: 9123 shows login_confirm_new_pw and
                    // finishes with the key; otherwise login_fail_new_pw is shown and the user can
                    // try again.
                    if (cryptoSettings.version != 9123)
                    {
                        showMessage(5105);
                    }
                    else
                    {
                        showMessage(5103);
                        finishWithResult(true, cryptoSettings.secretKey);
                    }
                }
            }
        };
    }

    /**
     * Does nothing unless the fingerprint flag is set and the login type is 103; without
     * fingerprint hardware it shows a toast and leaves PIN entry as the only path.
     */
    private void startFingerprint()
    {
        if (!useFingerprint)
            return;

        if (loginType != 103)
            return;

        if (!FingerprintAuth.hasFingerprintHardware(this))
        {
            DebugLog.showToast(this, getString(R.string.not_support_fingerprint));
            return;
        }

        FingerprintAuth.FingerprintCallback listener = new FingerprintAuth.FingerprintCallback()
        {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
            {
                DebugLog.logDebug("UL3", "onAuthenticationSucceeded");

                // Both gates are checked again when the callback fires, using the field values at
                // that time.
                if (!useFingerprint)
                    return;

                if (loginType != 103)
                    return;

                // Ends with success using a key from AccountService.makeSecretKey, without going
                // through LoginHelper or the PIN.
                finishWithResult(true, AccountService.makeSecretKey("12345678901234567890123456789012"));
            }

            @Override
            public void onAuthenticationFailed()
            {
                DebugLog.logDebug("UL3", "onAuthenticationFailed");
                // A single failed match only shows a toast; the prompt stays up and the PIN keypad
                // remains usable.
                DebugLog.showToast(UserLogin3_Activity.this, "onAuthenticationFailed");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                DebugLog.logDebug("UL3", String.format(Locale.US, "onAuthenticationError(%d) = %s", errorCode, errString));
                // Shows the platform's error text; nothing else changes, so the user can still
                // type a PIN.
                Toast.makeText(UserLogin3_Activity.this, errString, Toast.LENGTH_SHORT).show();
            }
        };

        // Constructing FingerprintAuth is the only call made and the instance is not kept, so
        // every outcome is handled in the listener above.
        new FingerprintAuth(this, listener);
    }

    /**
     * Maps a message code to a string resource, with unknown codes giving an empty text. onCreate
     * passes loginType here, so 103 shows login_input_pw and 101 shows login_input_new_pw. Every
     * call also empties the typed digits, so any message starts a fresh entry.
     */
    private void showMessage(int msgCode)
    {
        String s = "";

        switch (msgCode)
        {
            case 103:
                s = getString(R.string.login_input_pw); break;

            case 101:
                s = getString(R.string.login_input_new_pw); break;

            case 9125:
                s = getString(R.string.no_file); break;

            case 5001:
                s = getString(R.string.login_success);
                break;

            case 5002:
            case 9124:
                s = getString(R.string.login_fail); break;

            case 5102:
                s = getString(R.string.login_re_input_new_pw); break;

            case 5106:
                s = getString(R.string.login_not_match_input_new_pw); break;

            case 5104:
                s = getString(R.string.try_making_pw); break;

            case 5103:
                s = getString(R.string.login_confirm_new_pw); break;

            case 5105:
                s = getString(R.string.login_fail_new_pw); break;

            case 9130:
                s = getString(R.string.unknown_error);
                break;

            default:
                s = "";
        }

        clearPassword();

        if (messageView != null)
        {
            messageView.setText(s);
            messageView.setTextSize(30);
        }
    }

    /**
     * Lays out a 5x5 grid of keys: two distinct rows are hidden as whole zones, and each row hides
     * two distinct columns. That leaves 3 rows of 3, so the visible keys are numbered 1..9 in
     * row-major order and their tag holds that number. For example, with rows 1 and 3 hidden and
     * row 0 hiding columns 2 and 4, buttons 0, 1 and 3 become 1, 2 and 3. keyButtons needs 25
     * entries and pinZones 5, or get throws IndexOutOfBoundsException.
     */
    private void shuffleKeypad()
    {
        if (keyButtons == null)
            return;

        Random r = new Random();

        int hiddenRow1 = r.nextInt(5);
        int hiddenRow2 = r.nextInt(5);
        // Draws again until the two rows differ, so exactly two rows are hidden.
        while (hiddenRow1 == hiddenRow2)
        {
            hiddenRow2 = r.nextInt(5);
        }

        // hide two random zones
        for(int i = 0; i < 5; i++)
        {
            View v = pinZones.get(i);
            // pinZones is filled without null checks in bindViews, so a zone missing from the
            // layout is skipped here.
            if (v == null)
                continue;

            if (i == hiddenRow1 || i == hiddenRow2)
            {
                v.setVisibility(View.GONE);
            }
            else
            {
                v.setVisibility(View.VISIBLE);
            }
        }

        // keypad
        int keyValue = 0;
        int hiddenColumn1;
        int hiddenColumn2;
        for(int idxY = 0; idxY < 5; idxY++)
        {
            hiddenColumn1 = r.nextInt(5);
            hiddenColumn2 = r.nextInt(5);
            while (hiddenColumn1 == hiddenColumn2)
            {
                hiddenColumn2 = r.nextInt(5);
            }

            for(int idxX = 0; idxX < 5; idxX++)
            {
                int idx = (idxY * 5) + idxX;
                Button b = keyButtons.get(idx);

                if (b == null)
                    continue;

                // A key is hidden if either its column or its row is hidden; hidden keys get tag
                // -1 and are GONE, so they cannot be clicked.
                if (hiddenColumn1 == idxX || hiddenColumn2 == idxX || hiddenRow1 == idxY || hiddenRow2 == idxY)
                {
                    b.setTag(-1);
                    b.setVisibility(View.GONE);
                }
                else
                {
                    keyValue++;
                    String s = String.format(Locale.US, "%d", keyValue);

                    b.setText(s);
                    b.setTag(keyValue);
                    b.setVisibility(View.VISIBLE);
                }
            }
        }

        // function keys
        int hiddenFunctionKey = r.nextInt(5);
        while (hiddenFunctionKey == r.nextInt(5))
        {
        }

        int index = 0;
        // Function buttons at the same indexes as the hidden rows are hidden. index counts only
        // the visible ones, so the remaining three get "*", "0" and "#" in order; with rows 0 and
        // 2 hidden, buttons 1, 3 and 4 become "*", "0" and "#".
        for(int i = 0; i < functionButtons.size(); i++)
        {
            Button b = functionButtons.get(i);
            if (b == null)
                continue;

            if (i == hiddenRow1 || i == hiddenRow2)
            {
                b.setTag(-1);
                b.setVisibility(View.GONE);
                continue;
            }

            String s = "-";
            int val = -1;

            switch (index)
            {
                // Tags 33 and 55 are what onKeyClick turns into "x" and "R"; the "0" key is stored
                // as 0 and entered as "0".
                case 0: s = "*"; val = 33; break;
                case 1: s = "0"; val = 0; break;
                case 2: s = "#"; val = 55; break;
                default:
                    break;
            }

            b.setTag(val);
            b.setText(s);
            b.setVisibility(View.VISIBLE);
            index++;
        }
    }

    /**
     * Creates the list on first use and empties it afterwards, so passwordDigits is non-null after
     * any showMessage call.
     */
    private void clearPassword()
    {
        if (passwordDigits == null)
        {
            passwordDigits = new ArrayList<String>();
        }
        else
        {
            passwordDigits.clear();
        }
    }

    /**
     * The order of adds sets list indexes: btnKey1..btnKey25 fill keyButtons row-major, so index =
     * row * 5 + column as used in shuffleKeypad. Buttons missing from the layout are skipped,
     * which shifts every later index.
     */
    private void bindViews()
    {
        Button btnKey1 = findViewById(R.id.btnKey1);
        Button btnKey2 = findViewById(R.id.btnKey2);
        Button btnKey3 = findViewById(R.id.btnKey3);
        Button btnKey4 = findViewById(R.id.btnKey4);
        Button btnKey5 = findViewById(R.id.btnKey5);
        Button btnKey6 = findViewById(R.id.btnKey6);
        Button btnKey7 = findViewById(R.id.btnKey7);
        Button btnKey8 = findViewById(R.id.btnKey8);
        Button btnKey9 = findViewById(R.id.btnKey9);
        Button btnKey10 = findViewById(R.id.btnKey10);
        Button btnKey11 = findViewById(R.id.btnKey11);
        Button btnKey12 = findViewById(R.id.btnKey12);
        Button btnKey13 = findViewById(R.id.btnKey13);
        Button btnKey14 = findViewById(R.id.btnKey14);
        Button btnKey15 = findViewById(R.id.btnKey15);
        Button btnKey16 = findViewById(R.id.btnKey16);
        Button btnKey17 = findViewById(R.id.btnKey17);
        Button btnKey18 = findViewById(R.id.btnKey18);
        Button btnKey19 = findViewById(R.id.btnKey19);
        Button btnKey20 = findViewById(R.id.btnKey20);
        Button btnKey21 = findViewById(R.id.btnKey21);
        Button btnKey22 = findViewById(R.id.btnKey22);
        Button btnKey23 = findViewById(R.id.btnKey23);
        Button btnKey24 = findViewById(R.id.btnKey24);
        Button btnKey25 = findViewById(R.id.btnKey25);

        Button btnKey30 = findViewById(R.id.btnKey30);
        Button btnKey31 = findViewById(R.id.btnKey31);
        Button btnKey32 = findViewById(R.id.btnKey32);
        Button btnKey33 = findViewById(R.id.btnKey33);
        Button btnKey34 = findViewById(R.id.btnKey34);

        Button btnKeyOk = findViewById(R.id.btnKeyConfirm);
        Button btnKeyUndo = findViewById(R.id.btnKeyBack);

        LinearLayout layPWZone1 = findViewById(R.id.layPWZone1);
        LinearLayout layPWZone2 = findViewById(R.id.layPWZone2);
        LinearLayout layPWZone3 = findViewById(R.id.layPWZone3);
        LinearLayout layPWZone4 = findViewById(R.id.layPWZone4);
        LinearLayout layPWZone5 = findViewById(R.id.layPWZone5);

        pinZones = new ArrayList<View>();
        pinZones.add(layPWZone1);
        pinZones.add(layPWZone2);
        pinZones.add(layPWZone3);
        pinZones.add(layPWZone4);
        pinZones.add(layPWZone5);

        keyButtons = new ArrayList<Button>();
        if (btnKey1 != null) keyButtons.add(btnKey1);
        if (btnKey2 != null) keyButtons.add(btnKey2);
        if (btnKey3 != null) keyButtons.add(btnKey3);
        if (btnKey4 != null) keyButtons.add(btnKey4);
        if (btnKey5 != null) keyButtons.add(btnKey5);

        if (btnKey6 != null) keyButtons.add(btnKey6);
        if (btnKey7 != null) keyButtons.add(btnKey7);
        if (btnKey8 != null) keyButtons.add(btnKey8);
        if (btnKey9 != null) keyButtons.add(btnKey9);
        if (btnKey10 != null) keyButtons.add(btnKey10);

        if (btnKey11 != null) keyButtons.add(btnKey11);
        if (btnKey12 != null) keyButtons.add(btnKey12);
        if (btnKey13 != null) keyButtons.add(btnKey13);
        if (btnKey14 != null) keyButtons.add(btnKey14);
        if (btnKey15 != null) keyButtons.add(btnKey15);

        if (btnKey16 != null) keyButtons.add(btnKey16);
        if (btnKey17 != null) keyButtons.add(btnKey17);
        if (btnKey18 != null) keyButtons.add(btnKey18);
        if (btnKey19 != null) keyButtons.add(btnKey19);
        if (btnKey20 != null) keyButtons.add(btnKey20);

        if (btnKey21 != null) keyButtons.add(btnKey21);
        if (btnKey22 != null) keyButtons.add(btnKey22);
        if (btnKey23 != null) keyButtons.add(btnKey23);
        if (btnKey24 != null) keyButtons.add(btnKey24);
        if (btnKey25 != null) keyButtons.add(btnKey25);

        for(Button b : keyButtons)
        {
            if (b == null)
                continue;

            b.setOnClickListener((v) -> { onKeyClick(v); });
        }

        functionButtons = new ArrayList<>();
        if (btnKey30 != null) functionButtons.add(btnKey30);
        if (btnKey31 != null) functionButtons.add(btnKey31);
        if (btnKey32 != null) functionButtons.add(btnKey32);
        if (btnKey33 != null) functionButtons.add(btnKey33);
        if (btnKey34 != null) functionButtons.add(btnKey34);
        for(Button b : functionButtons)
        {
            // No null check is needed here because only non-null buttons were added above.
            b.setOnClickListener((v) -> { onKeyClick(v); });
        }

        if (btnKeyOk != null)
        {
            // Confirm submits the typed digits and back removes the last one; the digit keys all
            // go through onKeyClick.
            btnKeyOk.setOnClickListener((v) -> { submitPassword(); });
        }

        if (btnKeyUndo != null)
        {
            btnKeyUndo.setOnClickListener((v) -> { deleteDigit(); });
        }

        messageView = findViewById(R.id.txtMsg);
    }

    /**
     * A null list is treated like an empty entry. At least 4 presses are needed, and they are
     * joined in order; for example, pressing 3, *, 0, 7 gives "3x07".
     */
    private void submitPassword()
    {
        if (passwordDigits == null)
        {
            Toast.makeText(this, String.format(Locale.getDefault(), getString(R.string.login_min_pw_len), 4), Toast.LENGTH_SHORT).show();
            return;
        }

        int n = passwordDigits.size();

        int minLength = 4;

        if (n < minLength)
        {
            Toast.makeText(this, String.format(Locale.getDefault(), getString(R.string.login_min_pw_len), minLength), Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder sb = new StringBuilder();
        for(String s : passwordDigits)
        {
            sb.append(s);
        }

        String password = sb.toString();

        // Type 101 sets a new PIN in two steps: the first entry is stored and the message asks for
        // it again (5102). A matching second entry shows try_making_pw and calls refreshLogin; a
        // mismatch clears the stored entry and shows 5106. Each message also empties the digits
        // for the next entry.
        if (loginType == 101)
        {
            int errorCode;

            if (firstPassword == null)
            {
                firstPassword = password;
                errorCode = 5102;
            }
            else
            {
                // Case is ignored here, but entries only ever hold lowercase "x" and uppercase
                // "R", so this works the same as an exact match.
                if (firstPassword.equalsIgnoreCase(password))
                {
                    showMessage(5104);
                    setupListener();
                    LoginHelper.refreshLogin(this, password, filePath);
                    return;
                }

                firstPassword = null;
                errorCode = 5106;
            }

            showMessage(errorCode);
        }
        else
        {
            // Every type other than 101 logs in directly; the listener must be installed before
            // the call because LoginHelper reports only through it.
            setupListener();
            LoginHelper.login(this, password, filePath);
            return;
        }
    }

    /**
     * Removes the newest digit and redraws the mask; it does nothing when nothing has been typed.
     */
    private void deleteDigit()
    {
        if (passwordDigits == null)
            return;

        int n = passwordDigits.size();
        if (n < 1)
            return;

        passwordDigits.remove(n - 1);
        updateMask();
    }

    /**
     * Buttons without a tag are ignored. The 16-digit cap is checked before adding, so the 17th
     * press only shows a toast. The tag is an Integer set by shuffleKeypad and is unboxed by the
     * cast.
     */
    private void onKeyClick(View v)
    {
        if (v == null)
            return;

        Object tag = v.getTag();
        if (tag == null)
            return;

        if (passwordDigits != null && passwordDigits.size() >= 16)
        {
            Toast.makeText(this, String.format(Locale.getDefault(), getString(R.string.login_max_pw_len), 16), Toast.LENGTH_SHORT).show();
            return;
        }

        int keyValue = (int)tag;
        String digit = String.format(Locale.US, "%d", keyValue);

        // the "*" and "#" keys are entered as "x" and "R"
        switch (keyValue)
        {
            // Other values stay as their decimal text, so visible keys add "1".."9" or "0".
            case 33: digit = "x"; break;
            case 55: digit = "R"; break;
        }

        if (passwordDigits == null)
            passwordDigits = new ArrayList<String>();

        passwordDigits.add(digit);

        updateMask();
    }

    /**
     * Shows or hides the wait overlay; if the layout has no such view, nothing happens.
     */
    private void showWait(boolean isActive)
    {
        final int visibility = (isActive) ? View.VISIBLE : View.GONE;

        if (waitLayout == null)
            waitLayout = findViewById(R.id.layWait);

        if (waitLayout != null)
            waitLayout.setVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login3);

        DebugLog.logDebug("UL3", "Create");

        // On failure the activity closes before any view is bound, so no later setup step runs.
        if (!handleIntent(getIntent()))
        {
            finishWithResult(false, null);
            return;
        }

        bindViews();
        shuffleKeypad();
        // Passes loginType as a message code to choose the prompt; this also creates the empty
        // digit list.
        showMessage(loginType);
        showWait(false);
    }

    /**
     * Back always returns a failure result with the loginType code instead of closing without a
     * result.
     */
    @Override
    public void onBackPressed()
    {
        finishWithResult(false, null);
    }
}
