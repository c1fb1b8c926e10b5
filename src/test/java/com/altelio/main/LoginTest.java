/*
 * Drives the app's login screens under Robolectric: the numeric PIN pad (UserLogin3_Activity), the
 * simple text password screen (SimpleLoginActivity) and the options that set, change or remove
 * them. Each test clicks through real activities with the Flow helpers and uses giveResult to pass
 * a finished screen's result back to the screen that opened it. It then checks the stored state
 * through AccountService, ListColors and SharedKeyHolder. A successful PIN flow is expected to
 * leave SharedKeyHolder.secretKey equal to the key built from FIXED_KEY, the same key the diary
 * entries are encrypted with.
 */
package com.altelio.main;

import static com.altelio.Flow.click;
import static com.altelio.Flow.giveResult;
import static com.altelio.Flow.launch;
import static com.altelio.Flow.next;
import static com.altelio.Flow.shown;
import static com.altelio.Flow.text;
import static com.altelio.Flow.type;
import static com.altelio.Flow.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.altelio.LaunchAppTest;
import com.altelio.main.crypto.CipherUtil;
import com.altelio.main.crypto.SharedKeyHolder;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.login.UserLogin3_Activity;
import com.altelio.mydiary.ListActivity;
import com.altelio.mydiary.Option.OptionActivity;
import com.altelio.mydiary.R;
import com.altelio.mydiary.database.DatabaseNames;
import com.altelio.mydiary.model.DiaryEntry;

import common.security.account.AccountService;
import common.security.account.ListColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import javax.crypto.SecretKey;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A 32-character string given to AccountService.makeSecretKey. The PIN tests expect the key
     * recovered after a login to equal the key made from it, and an entry written with it must
     * decrypt after a PIN unlock.
     */
    private static final String FIXED_KEY = "12345678901234567890123456789012";

    /**
     * Application context from Robolectric; every helper below builds its database helper and
     * intents on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh EncKeyDbHelper on the diary's database name on each call, so assertions read
     * the stored PIN state through the database and not through a held helper.
     */
    private EncKeyDbHelper diaryDb() {
        return new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
    }

    /**
     * Starts MainActivity through LaunchAppTest.start. Tests check the type of the returned
     * activity to see which screen the app opens on, for example ListActivity once every login has
     * been removed.
     */
    private Activity startApp() throws Exception {
        return LaunchAppTest.start(new Intent(context, MainActivity.class));
    }

    /**
     * Reaches the options screen the way a user does: start the app, press btnOption on the first
     * screen, then take the activity that click opened.
     */
    private OptionActivity openOptions() throws Exception {
        Activity list = startApp();
        click(list, R.id.btnOption);
        return next(list);
    }

    @Test
    public void setPinFromOptions() throws Exception {
        OptionActivity options = openOptions();
        click(options, R.id.btnPW);
        UserLogin3_Activity pad = next(options);
        assertEquals(context.getString(R.string.login_input_new_pw), text(pad, R.id.txtMsg));

        // This is the first entry of the new PIN. The pad keeps it and asks for it again instead
        // of finishing.
        typePin(pad, "2580");
        click(pad, R.id.btnKeyConfirm);
        assertEquals(context.getString(R.string.login_re_input_new_pw), text(pad, R.id.txtMsg));
        typePin(pad, "2580");
        click(pad, R.id.btnKeyConfirm);

        // The pad finishes on a matching second entry, but options only closes once giveResult
        // delivers the pad's result to it.
        assertTrue(pad.isFinishing());
        giveResult(pad, options);
        assertTrue(options.isFinishing());
        // Setting a new PIN leaves the shared key equal to the FIXED_KEY key, and that PIN then
        // logs in with version 9123.
        assertEquals(AccountService.makeSecretKey(FIXED_KEY), SharedKeyHolder.secretKey);
        assertEquals(9123, AccountService.login(diaryDb(), "2580").version);
    }

    @Test
    public void newPinPadRejectsMismatchAndShortPins() throws Exception {
        OptionActivity options = openOptions();
        click(options, R.id.btnPW);
        UserLogin3_Activity pad = next(options);

        // "12" is below the 4-digit minimum. Confirm shows a toast built from login_min_pw_len
        // formatted with 4, and the next 4-digit PIN is still taken as the first entry.
        typePin(pad, "12");
        click(pad, R.id.btnKeyConfirm);
        assertEquals(String.format(context.getString(R.string.login_min_pw_len), 4), ShadowToast.getTextOfLatestToast());

        typePin(pad, "1234");
        click(pad, R.id.btnKeyConfirm);
        // The second entry differs from the first ("1234" then "4321"). The pad shows the mismatch
        // message, stays open and stores no key.
        typePin(pad, "4321");
        click(pad, R.id.btnKeyConfirm);
        assertEquals(context.getString(R.string.login_not_match_input_new_pw), text(pad, R.id.txtMsg));
        assertFalse(pad.isFinishing());
        assertFalse(AccountService.hasStoredKey(diaryDb()));
    }

    @Test
    public void unlockWithPinAtStart() throws Exception {
        // The entry is encrypted with the FIXED_KEY key before any PIN exists. It only shows in
        // the list later if the PIN login yields that same key.
        DiaryEntry entry = new DiaryEntry();
        entry.title = "before the PIN";
        entry.note = "note";
        entry.createdAt = Calendar.getInstance();
        EncKeyDbHelper db = diaryDb();
        db.diaryDatabase.insertEntry(db, entry, 1, AccountService.makeSecretKey(FIXED_KEY));
        AccountService.refreshLogin(db, "7777");
        ListColors.savePassword(context, "abcd");
        // Both a PIN ("7777") and a simple password ("abcd") are stored. Clearing the shared key
        // means the list can only decrypt the entry if the PIN login restores the key.
        SharedKeyHolder.secretKey = null;

        Activity main = launch(new Intent(context, MainActivity.class));
        // With both kinds stored, the app opens the PIN pad, not the simple password screen.
        UserLogin3_Activity pad = next(main);
        assertEquals(context.getString(R.string.login_input_pw), text(pad, R.id.txtMsg));

        // "7778" differs from the stored "7777" in one digit. The pad shows login_fail and stays
        // open.
        typePin(pad, "7778");
        click(pad, R.id.btnKeyConfirm);
        assertEquals(context.getString(R.string.login_fail), text(pad, R.id.txtMsg));
        assertFalse(pad.isFinishing());

        typePin(pad, "7777");
        click(pad, R.id.btnKeyConfirm);
        assertTrue(pad.isFinishing());
        giveResult(pad, main);
        ListActivity list = next(main);
        assertTrue(list.findViewById(R.id.listView).isShown());
        assertEquals("before the PIN", entryTitles(list));
        // After a successful PIN unlock no simple password is stored, even though "abcd" was saved
        // before the launch.
        assertFalse(ListColors.hasPassword(context));
    }

    /**
     * Joins the titles of non-header rows with commas, in adapter order. For example, rows
     * [header, "a", header, "b"] give "a,b". A comma is added only once the builder already holds
     * text.
     */
    private static String entryTitles(ListActivity list) {
        StringBuilder titles = new StringBuilder();
        ListAdapter adapter = ((ListView) list.findViewById(R.id.listView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            DiaryEntry row = (DiaryEntry) adapter.getItem(i);
            if (!row.isHeader) titles.append(titles.length() > 0 ? "," : "").append(row.title);
        }
        return titles.toString();
    }

    @Test
    public void removeOrChangePinFromOptions() throws Exception {
        // With a PIN stored, btnPW opens a custom alert asking whether to remove or change it.
        // Cancel is the change path and opens the pad for a new PIN.
        AccountService.refreshLogin(diaryDb(), "1357");
        OptionActivity options = launch(new Intent(context, OptionActivity.class));

        click(options, R.id.btnPW);
        assertEquals(context.getString(R.string.check_user_pw_remove_or_change), text(options, R.id.txtCustomAlertMessage));
        click(options, R.id.btnCustomAlertCancel);
        UserLogin3_Activity pad = next(options);
        assertEquals(context.getString(R.string.login_input_new_pw), text(pad, R.id.txtMsg));

        // Pressing btnPW again on options, with the pad from Cancel left open, and confirming
        // removes the PIN. The removal message shows, no key remains and the app starts straight
        // on the list.
        click(options, R.id.btnPW);
        click(options, R.id.btnCustomAlertConfirm);
        assertEquals(context.getString(R.string.removed_user_pw), text(options, R.id.txtCustomAlertMessage));
        assertFalse(AccountService.hasStoredKey(diaryDb()));
        assertTrue(startApp() instanceof ListActivity);

        // With only a simple password stored, the same btnPW and Confirm path also removes it,
        // since the app again starts on the list.
        ListColors.savePassword(context, "maple22");
        options = launch(new Intent(context, OptionActivity.class));
        click(options, R.id.btnPW);
        click(options, R.id.btnCustomAlertConfirm);
        assertEquals(context.getString(R.string.removed_user_pw), text(options, R.id.txtCustomAlertMessage));
        assertTrue(startApp() instanceof ListActivity);
    }

    @Test
    public void simplePasswordAtStart() throws Exception {
        // A stored simple password makes the app open SimpleLoginActivity. The re-enter row is
        // hidden because this is a login, not a creation.
        ListColors.savePassword(context, "abcd");
        Activity main = launch(new Intent(context, MainActivity.class));
        SimpleLoginActivity login = next(main);
        assertFalse(shown(login, R.id.layReEnter));

        // Empty input asks for the password. A 3-character "abc" is rejected as too short, and a
        // wrong 4-character "abce" gives the wrong-password message and clears the field.
        click(login, R.id.btnLogin);
        assertEquals(context.getString(R.string.msg_login_input_pw), text(login, R.id.txtMsg));
        type(login, R.id.editPW, "abc");
        click(login, R.id.btnLogin);
        assertEquals(context.getString(R.string.msg_login_wrong_too_short_pw), text(login, R.id.txtMsg));
        type(login, R.id.editPW, "abce");
        click(login, R.id.btnLogin);
        assertEquals(context.getString(R.string.msg_login_wrong_pw), text(login, R.id.txtMsg));
        assertEquals("", text(login, R.id.editPW));

        type(login, R.id.editPW, "abcd");
        click(login, R.id.btnLogin);
        // The correct password finishes the screen with result code 400, and once main receives
        // that result it opens the list.
        assertEquals(400, shadowOf(login).getResultCode());
        giveResult(login, main);
        assertTrue(next(main) instanceof ListActivity);
    }

    @Test
    public void createChangeAndClearSimplePassword() throws Exception {
        OptionActivity options = openOptions();
        click(options, R.id.btnSimplePW);
        SimpleLoginActivity create = next(options);
        // With no password stored the screen is in create mode: it shows the create message, hides
        // the delete button and requires both fields to match.
        assertEquals(context.getString(R.string.msg_login_create_pw), text(create, R.id.txtMsg));
        assertFalse(shown(create, R.id.btnDeletePW));
        type(create, R.id.editPW, "maple22");
        type(create, R.id.editRePW, "maple23");
        click(create, R.id.btnLogin);
        assertEquals(context.getString(R.string.msg_login_not_matched_pw), text(create, R.id.txtMsg));
        // The mismatch "maple22" and "maple23" stores nothing. Retyping only the second field to
        // match saves the password and closes the screen.
        assertFalse(ListColors.hasPassword(context));
        type(create, R.id.editRePW, "maple22");
        click(create, R.id.btnLogin);
        assertTrue(create.isFinishing());

        // The new password is now asked for at start: "maple21" is refused and "maple22" opens the
        // list.
        Activity main = launch(new Intent(context, MainActivity.class));
        SimpleLoginActivity login = next(main);
        type(login, R.id.editPW, "maple21");
        click(login, R.id.btnLogin);
        assertEquals(context.getString(R.string.msg_login_wrong_pw), text(login, R.id.txtMsg));
        type(login, R.id.editPW, "maple22");
        click(login, R.id.btnLogin);
        giveResult(login, main);
        ListActivity list = next(main);

        click(list, R.id.btnOption);
        options = next(list);
        click(options, R.id.btnSimplePW);
        SimpleLoginActivity change = next(options);
        // Opening the same screen with a password stored switches it to change mode. Matching
        // fields replace the password with "rivers7".
        assertEquals(context.getString(R.string.msg_login_change_pw), text(change, R.id.txtMsg));
        type(change, R.id.editPW, "rivers7");
        type(change, R.id.editRePW, "rivers7");
        click(change, R.id.btnLogin);
        assertEquals("rivers7", ListColors.getPassword(context));

        // The third opening shows the delete button, and pressing it clears the password so the
        // app starts on the list again.
        click(options, R.id.btnSimplePW);
        click(next(options), R.id.btnDeletePW);
        assertFalse(ListColors.hasPassword(context));
        assertTrue(startApp() instanceof ListActivity);
    }

    @Test
    public void backupWithPinNeedsLogin() {
        // Two separate database files in the app's database directory. One gets PIN "2468" through
        // refreshLogin; the other is only touched through getKey and never gets a PIN.
        String withPin = context.getDatabasePath("with_pin.mdl").getAbsolutePath();
        String withoutPin = context.getDatabasePath("without_pin.mdl").getAbsolutePath();
        AccountService.refreshLogin(new EncKeyDbHelper(context, withPin), "2468");
        new EncKeyDbHelper(context, withoutPin).getKey("user_pin");

        // isLoginRequired is true only for the file that holds a PIN. It is false for the file
        // without one and for a path where no file exists.
        assertTrue(AccountService.isLoginRequired(context, withPin));
        assertFalse(AccountService.isLoginRequired(context, withoutPin));
        assertFalse(AccountService.isLoginRequired(context, withoutPin + ".missing"));
    }

    @Test
    public void screensPaintWithListColors() throws Exception {
        // The cast to ListActivity relies on a fresh app with no login starting on the list. The
        // header background must use the head_background colour, and the week must start on
        // Sunday.
        ListActivity list = (ListActivity) startApp();
        int head = ((ColorDrawable) list.findViewById(R.id.layHead).getBackground()).getColor();
        assertEquals(context.getColor(R.color.head_background), head);
        assertEquals(Calendar.SUNDAY, ListColors.startDayOfWeek);
    }

    @Test
    public void pinRules() {
        EncKeyDbHelper db = diaryDb();
        // verifyCredentials refuses a null stored value, and also refuses the transform of a
        // different PIN ("1235" checked against "1234").
        assertFalse(CipherUtil.verifyCredentials("1234", null));
        assertFalse(CipherUtil.verifyCredentials("1234", CipherUtil.transformString("1235")));

        // A second refreshLogin replaces the first PIN. "1234" then no longer reports version 9123
        // and yields a null key, while "5678" yields the FIXED_KEY key.
        AccountService.refreshLogin(db, "1234");
        AccountService.refreshLogin(db, "5678");
        assertNotEquals(9123, AccountService.login(db, "1234").version);
        assertNull(AccountService.login(db, "1234").secretKey);
        SecretKey key = AccountService.login(db, "5678").secretKey;
        assertEquals(AccountService.makeSecretKey(FIXED_KEY), key);

        // After removeUserPassword returns true, neither the last PIN nor an empty string logs in.
        assertTrue(AccountService.removeUserPassword(context));
        assertNotEquals(9123, AccountService.login(db, "5678").version);
        assertNotEquals(9123, AccountService.login(db, "").version);
    }
}
