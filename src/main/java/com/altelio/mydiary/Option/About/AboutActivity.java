/*
 * Shows the about screen with its note text cleared, and closes with RESULT_OK and an empty intent
 * when the confirm button is pressed.
 */
package com.altelio.mydiary.Option.About;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.mydiary.R;

public class AboutActivity extends AppCompatActivity {
    /**
     * A caller that started this screen for a result always sees success, since no other result is
     * ever set.
     */
    void finishWithResult() {
        this.setResult(Activity.RESULT_OK, new Intent());
        this.finish();
    }

    void setupViews() {
        TextView note = findViewById(R.id.txtNote);
        note.setText("");

        Button btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(v -> {
            AboutActivity.this.finishWithResult();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Runs after setContentView, because findViewById needs the inflated layout to find the
        // note and button.
        this.setupViews();
    }
}
