/*
 * Shows six mood buttons, highlights one and returns the chosen mood to the activity that started
 * it. The starting mood comes from the launching intent's "feel_gauge" extra, and the result goes
 * back under the same key. A null intent ends the screen at once with RESULT_CANCELED. Otherwise
 * views are bound, the starting mood is highlighted, and each button click replaces the selection
 * through selectFeel until confirm returns RESULT_OK with feelGauge.
 */
package com.altelio.mydiary.SimpleNewEntry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.mydiary.R;

public class SimpleNewEntryActivity extends AppCompatActivity {

    ImageButton btnNone;
    ImageButton btnVeryGood;
    ImageButton btnGood;
    ImageButton btnNormal;
    ImageButton btnBad;
    ImageButton btnVeryBad;
    LinearLayout favoriteLocationLayout = null;
    EditText locationInput = null;
    /**
     * Current mood, normally one of the FEEL_ codes 0 to 5. finishWithResult sends it back under
     * "feel_gauge".
     */
    private int feelGauge = 0;

    /**
     * Mood codes exchanged with the caller through the "feel_gauge" extra. The click listener and
     * selectFeel both switch on these values.
     */
    public static final int FEEL_NONE = 0;
    public static final int FEEL_VERY_GOOD = 1;
    public static final int FEEL_GOOD = 2;
    public static final int FEEL_NORMAL = 3;
    public static final int FEEL_BAD = 4;
    public static final int FEEL_VERY_BAD = 5;

    /**
     * One listener serves all six mood buttons and maps the clicked view id to its mood code. A
     * click from any other view returns early and leaves the selection as it was.
     */
    private View.OnClickListener feelClickListener = (view) -> {
        int selectedFeel = 0;
        switch(view.getId()) {
            case R.id.imgBtnFeel_Bad:
                selectedFeel = FEEL_BAD;
                break;
            case R.id.imgBtnFeel_Good:
                selectedFeel = FEEL_GOOD;
                break;
            case R.id.imgBtnFeel_Normal:
                selectedFeel = FEEL_NORMAL;
                break;
            case R.id.imgBtnFeel_None:
                selectedFeel = FEEL_NONE;
                break;
            case R.id.imgBtnFeel_VeryBad:
                selectedFeel = FEEL_VERY_BAD;
                break;
            case R.id.imgBtnFeel_VeryGood:
                selectedFeel = FEEL_VERY_GOOD;
                break;
            default:
                return;
        }
        selectFeel(selectedFeel);
    };

    /**
     * Both outcomes carry the current feelGauge, so a cancelled result still reports a value. When
     * the intent was missing, that value is 0, FEEL_NONE, because the field starts at 0.
     */
    private void finishWithResult(boolean result) {
        int resultCode = result ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Intent intent = new Intent();
        intent.putExtra("feel_gauge", feelGauge);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Loads the starting mood, falling back to FEEL_NONE when the extra is absent. Only a null
     * intent makes this return false.
     */
    private boolean readFeelFromIntent(Intent intent) {
        if (intent == null) return false;

        intent.getBooleanExtra("edit_mode", false);

        feelGauge = intent.getIntExtra("feel_gauge", FEEL_NONE);

        return true;
    }

    /**
     * Must run after setContentView because every lookup is by id in that layout. The six mood
     * buttons and the confirm button are used at once, so the layout must contain them.
     */
    private void bindViews() {
        btnNone = findViewById(R.id.imgBtnFeel_None);
        btnVeryGood = findViewById(R.id.imgBtnFeel_VeryGood);
        btnGood = findViewById(R.id.imgBtnFeel_Good);
        btnNormal = findViewById(R.id.imgBtnFeel_Normal);
        btnBad = findViewById(R.id.imgBtnFeel_Bad);
        btnVeryBad = findViewById(R.id.imgBtnFeel_VeryBad);
        btnNone.setOnClickListener(feelClickListener);
        btnVeryGood.setOnClickListener(feelClickListener);
        btnGood.setOnClickListener(feelClickListener);
        btnNormal.setOnClickListener(feelClickListener);
        btnBad.setOnClickListener(feelClickListener);
        btnVeryBad.setOnClickListener(feelClickListener);

        Button confirm_button = findViewById(R.id.btnConfirm);
        confirm_button.setOnClickListener((view) -> onConfirm());

        favoriteLocationLayout = findViewById(R.id.layFavoriteLocation);
        // The favorite-location container is optional in the layout. When present, it is emptied
        // of any children it was inflated with.
        if (favoriteLocationLayout != null) {
            favoriteLocationLayout.removeAllViews();
        }

        locationInput = findViewById(R.id.editLocation);
    }

    private void onConfirm() {
        finishWithResult(true);
    }

    /**
     * Stores the value before the switch, so even an unknown code is kept and returned. Every
     * button is then cleared and only the matching one is marked, giving a single highlighted
     * choice; an unknown code leaves none highlighted.
     */
    private void selectFeel(int selected)
    {
        feelGauge = selected;

        btnNone.setSelected(false);
        btnVeryGood.setSelected(false);
        btnGood.setSelected(false);
        btnNormal.setSelected(false);
        btnBad.setSelected(false);
        btnVeryBad.setSelected(false);

        ImageButton selected_btn = null;
        switch(selected) {
            case FEEL_BAD: selected_btn = btnBad; break;
            case FEEL_GOOD: selected_btn = btnGood; break;
            case FEEL_NORMAL: selected_btn = btnNormal; break;
            case FEEL_NONE: selected_btn = btnNone; break;
            case FEEL_VERY_BAD: selected_btn = btnVeryBad; break;
            case FEEL_VERY_GOOD: selected_btn = btnVeryGood; break;
            default: return;
        }

        selected_btn.setSelected(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_new_entry);

        // The intent is read before bindViews, so a null intent finishes the screen before any
        // view is touched.
        if (!readFeelFromIntent(getIntent())) {
            finishWithResult(false);
            return;
        }

        bindViews();

        // Must follow bindViews because selectFeel uses the button fields. For example, a
        // "feel_gauge" of 2 highlights the good button.
        selectFeel(feelGauge);
    }
}
