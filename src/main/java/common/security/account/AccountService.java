package common.security.account;

import android.content.Context;

import com.altelio.main.crypto.CipherUtil;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.main.storage.FileUtil;
import com.altelio.mydiary.database.DatabaseNames;
import com.altelio.mydiary.model.CryptoSettings;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The user PIN of a diary database: kept hashed in its ENC_TABLE. The PIN locks the app; the diary
 * blobs keep the one fixed AES key.
 */
public class AccountService {

    /**
     * Row key of the PIN hash in the database's key table.
     */
    private static final String USER_PIN_ID = "user_pin";
    /**
     * 32 ASCII characters give 32 UTF-8 bytes, which makes an AES-256 key.
     */
    private static final String SHARED_KEY = "12345678901234567890123456789012";

    /**
     * The key bytes are the text's UTF-8 bytes, so its byte length sets the AES key size (16, 24
     * or 32).
     */
    public static SecretKey makeSecretKey(String keyText) {
        return new SecretKeySpec(keyText.getBytes(StandardCharsets.UTF_8), "AES");
    }

    /**
     * An empty key is how a removed PIN is stored.
     */
    public static boolean hasStoredKey(EncKeyDbHelper encKeyDbHelper) {
        return !PhrUtils.isEmpty(encKeyDbHelper.getKey(USER_PIN_ID));
    }

    public static boolean isLoginRequired(Context context, String filePath) {
        // An empty path or no database file means no PIN can exist, so no login is asked.
        if (PhrUtils.isEmpty(filePath) || !FileUtil.fileExists(filePath)) return false;
        return hasStoredKey(new EncKeyDbHelper(context, filePath));
    }

    /**
     * version 9123 with the diary key when the PIN matches the stored hash.
     */
    public static CryptoSettings login(EncKeyDbHelper encKeyDbHelper, String pin) {
        CryptoSettings settings = new CryptoSettings();
        // On a mismatch the settings come back as newly constructed. Callers tell success by the
        // version and the key being set.
        if (CipherUtil.verifyCredentials(pin, encKeyDbHelper.getKey(USER_PIN_ID))) {
            settings.version = 9123;
            settings.secretKey = makeSecretKey(SHARED_KEY);
        }
        return settings;
    }

    /**
     * Stores a new PIN, then logs in with it.
     */
    public static CryptoSettings refreshLogin(EncKeyDbHelper encKeyDbHelper, String pin) {
        // Stores the transformed PIN, then logs in with the plain PIN. Logging in at once confirms
        // that transformString and verifyCredentials agree.
        encKeyDbHelper.saveKey(USER_PIN_ID, CipherUtil.transformString(pin));
        return login(encKeyDbHelper, pin);
    }

    public static boolean removeUserPassword(Context context) {
        EncKeyDbHelper encKeyDbHelper = new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
        // Clears both the PIN in the current database and the simple password. The result is read
        // back from the database.
        encKeyDbHelper.saveKey(USER_PIN_ID, "");
        ListColors.savePassword(context, "");
        return !hasStoredKey(encKeyDbHelper);
    }
}
