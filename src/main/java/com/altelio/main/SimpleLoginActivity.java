/*
 * Shows a password form in one of two modes chosen by the simple_login_mode extra: checking the
 * stored simple-login password, or creating or changing it with a second entry field. Each path
 * ends through finishWithResult, which answers 400 for success and 401 for failure, so the caller
 * only has to test the result code. Passwords are read from and written to ListColors; in both
 * modes entries shorter than four characters are rejected, and comparisons ignore letter case.
 */
package com.altelio.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.main.phr_util.PhrUtils;
import com.altelio.mydiary.R;

import common.security.account.ListColors;

/**
 * シンプルログインとパスワード設定画面
 */
public class SimpleLoginActivity extends AppCompatActivity {

    /**
     * Defaults to login mode, both here and when the extra is missing.
     */
    private boolean simpleLoginMode = true; //シンプルログインかパスワード変更か

    private TextView messageView = null;
    private EditText passwordView = null;
    private EditText rePasswordView = null;

    private void showMessage(String message){
        if(messageView == null){
            return;
        }

        // Null or empty input clears the message line.
        if(PhrUtils.isEmpty(message)){
            message = "";
        }
        messageView.setText(message);
    }

    private void finishWithResult(boolean isSuccess){
        // MainActivity finishes on any result other than 400.
        int resultCode = isSuccess ? 400 : 401;
        setResult(resultCode, new Intent());
        finish();
    }

    private void loginWithPassword(){
        if(passwordView == null){
            return;
        }

        String password = passwordView.getText().toString();

        if(PhrUtils.isEmpty(password)){
            showMessage(getString(R.string.msg_login_input_pw));
            return;
        }

        // Length is checked before the stored value is read, so a three-character entry never
        // reaches the comparison.
        if(password.length() < 4){
            showMessage(getString(R.string.msg_login_wrong_too_short_pw));
            return;
        }

        String userPass = ListColors.getPassword(this);
        // With no stored password, the attempt ends with no message.
        if(PhrUtils.isEmpty(userPass)){
            return;
        }

        // Case is ignored, so a stored abcd accepts ABCD.
        if(userPass.equalsIgnoreCase(password)){
            finishWithResult(true);
        }else{
            // A wrong entry clears the field so the next attempt starts empty.
            passwordView.setText("");
            showMessage(getString(R.string.msg_login_wrong_pw));
        }
    }

    private void createPassword(){
        if(passwordView == null || rePasswordView == null){
            return;
        }

        String password = passwordView.getText().toString();
        String rePassword = rePasswordView.getText().toString();

        if(PhrUtils.isEmpty(password)){
            showMessage(getString(R.string.msg_login_input_pw));
            return;
        }

        if(password.length() < 4){
            showMessage(getString(R.string.msg_login_wrong_too_short_pw));
            return;
        }

        if(PhrUtils.isEmpty(rePassword)){
            showMessage(getString(R.string.msg_login_input_re_pw));
            return;
        }

        // Entries that differ only in letter case count as a match.
        if(!password.equalsIgnoreCase(rePassword)){
            showMessage(getString(R.string.msg_login_not_matched_pw));
            return;
        }

        //パスワード変更
        ListColors.savePassword(this, password);
        // The password is saved before the success result is sent.
        finishWithResult(true);
    }

    private void readIntentExtras(Intent intent){
        if(intent == null){
            // A missing intent reports failure; finish does not return control from onCreate,
            // which still builds the views.
            finishWithResult(false);
            return;
        }

        simpleLoginMode = intent.getBooleanExtra("simple_login_mode", true);
    }

    private void initViews(){
        messageView = findViewById(R.id.txtMsg);
        passwordView = findViewById(R.id.editPW);
        rePasswordView = findViewById(R.id.editRePW);

        Button btnDeleteKey = findViewById(R.id.btnDeletePW);
        if(btnDeleteKey != null){
            // Clearing is reported as success, so the caller continues as though a password had
            // been accepted.
            btnDeleteKey.setOnClickListener((View v) -> {
                ListColors.savePassword(this, ""); //パスワードをクリアした状態でOK
                finishWithResult(true);
            });
        }

        View btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener((View v) -> {
            if(simpleLoginMode){
                loginWithPassword();
            }else{
                createPassword();
            }
        });

        //キーボードイベントをつける
        passwordView.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            // Acting only on key-down keeps one Enter press from firing twice; returning true
            // stops the field from handling that Enter itself.
            if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                if(simpleLoginMode){
                    loginWithPassword();
                }else{
                    // In change mode, Enter moves to the re-entry field instead of saving.
                    if(rePasswordView != null){
                        rePasswordView.requestFocus();
                    }
                }
                return true;
            }
            return false;
        });
        rePasswordView.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                createPassword();
                return true;
            }
            return false;
        });

        // The delete button shows only when an existing password is being changed; it is hidden at
        // login and on first creation.
        if(simpleLoginMode){
            //シンプルログインモード
            if(btnDeleteKey != null){
                btnDeleteKey.setVisibility(View.GONE);
            }
            findViewById(R.id.layReEnter).setVisibility(View.GONE); //再入力を非表示

            showMessage(getString(R.string.msg_login_input_pw));
        }else{
            //パスワード変更モード
            findViewById(R.id.layReEnter).setVisibility(View.VISIBLE); //再入力を表示

            if(ListColors.hasPassword(this)){
                //パスワードある場合(変更)
                showMessage(getString(R.string.msg_login_change_pw));

                if(btnDeleteKey != null){
                    btnDeleteKey.setVisibility(View.VISIBLE);
                }
            }else{
                //パスワードない場合(初回)
                showMessage(getString(R.string.msg_login_create_pw));

                if(btnDeleteKey != null){
                    btnDeleteKey.setVisibility(View.GONE);   //初回のみ空にはできない
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_login);

        readIntentExtras(getIntent());

        initViews();
    }

    @Override
    public void onBackPressed() {
        // Back counts as failure, so MainActivity finishes instead of opening the list.
        finishWithResult(false);
    }
}
