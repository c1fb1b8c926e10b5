/*
 * Shows four diary entry counts and offers two buttons that close the screen with a page request
 * for the caller. onCreate finds the views, then installs this screen as DiaryCountLoader's
 * listener. Each onResume starts a new count, whose start shows the wait layout and whose result
 * hides it and writes the counts into four text views. Back needs a second press within two
 * seconds to close the screen.
 */
package com.altelio.shortview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.main.crypto.SharedKeyHolder;
import com.altelio.mydiary.R;
import com.altelio.mydiary.model.DiaryEntry;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ShortViewActivity extends AppCompatActivity
{
    /**
     * Found in setupButtons; stays null if the layout lacks it, and showWait then does nothing.
     */
    private RelativeLayout waitLayout = null;
    private Timer exitTimer = null;
    /**
     * True during the two seconds after a first back press; the timer task resets it.
     */
    private boolean backPressedOnce = false;

    private void setupCountListener()
    {
        // The anonymous listener holds a reference to this activity and stays in the static field
        // until another one replaces it.
        DiaryCountLoader.listener = new DiaryCountLoader.CountListener()
        {
            @Override
            public void onCountStart()
            {
                showWait(true);
            }

            @Override
            public void onCountResult(final ArrayList<DiaryEntry> todayEntries, final ArrayList<DiaryEntry> yesterdayEntries, final ArrayList<DiaryEntry> sameDayLastYearEntries, final ArrayList<DiaryEntry> monthEntries)
            {
                showWait(false);

                // A null list counts as zero, so a failed query still shows a number.
                int todayCount = (todayEntries != null ? todayEntries.size() : 0);
                int yesterdayCount = (yesterdayEntries != null ? yesterdayEntries.size() : 0);
                int sameDayLastYearCount = (sameDayLastYearEntries != null ? sameDayLastYearEntries.size() : 0);
                int monthCount = (monthEntries != null ? monthEntries.size() : 0);

                TextView txtTest1 = findViewById(R.id.txtTest1);
                TextView txtTest2 = findViewById(R.id.txtTest2);
                TextView txtTest3 = findViewById(R.id.txtTest3);
                TextView txtTest4 = findViewById(R.id.txtTest4);

                String strTest1 = "오늘 등록 갯수 : " + todayCount;
                String strTest2 = "어제 등록 갯수 : " + yesterdayCount;
                String strTest3 = "과거 같은날 등록 갯수 : " + sameDayLastYearCount;
                String strTest4 = "이번달 등록 갯수 : " + monthCount;

                // Each view is checked for null, so a layout missing one of them still gets the
                // others filled.
                if(txtTest1 != null)
                {
                    txtTest1.setText(strTest1);
                }

                if(txtTest2 != null)
                {
                    txtTest2.setText(strTest2);
                }

                if(txtTest3 != null)
                {
                    txtTest3.setText(strTest3);
                }

                if(txtTest4 != null)
                {
                    txtTest4.setText(strTest4);
                }
            }
        };
    }

    private void setupButtons()
    {
        Button button = findViewById(R.id.btnMyDiary);

        if(button != null)
        {
            button.setOnClickListener(view -> openMyDiary());
        }

        button = findViewById(R.id.btnCalendar);

        if(button != null)
        {
            button.setOnClickListener(view -> openCalendar());
        }

        // Must run before the first showWait call in onCreate, or the wait layout would not be
        // found.
        waitLayout = findViewById(R.id.layWait);
    }

    private void loadCounts()
    {
        // Page type 1 and the shared key; when SharedKeyHolder.secretKey is null no count runs and
        // the text views keep their earlier content.
        DiaryCountLoader.startCount(this, 1, SharedKeyHolder.secretKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_short_view);

        setupButtons();
        setupCountListener();

        showWait(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Counting in onResume refreshes the numbers each time the screen comes back to the front.
        loadCounts();
    }

    private void showWait(boolean show)
    {
        if(waitLayout == null)
        {
            return;
        }

        waitLayout.setVisibility(show == true ? View.VISIBLE : View.GONE);
    }

    private void openCalendar()
    {
        showWait(true);

        Intent intent = new Intent();
        // The caller reads result_short_act_move_page to pick a page: 808 here, while openMyDiary
        // sends 802; both close with RESULT_CANCELED.
        intent.putExtra("result_short_act_move_page", 808);
        setResult(RESULT_CANCELED, intent);

        finish();
    }

    private void openMyDiary()
    {
        showWait(true);

        Intent intent = new Intent();
        intent.putExtra("result_short_act_move_page", 802);
        setResult(RESULT_CANCELED, intent);

        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Fragments on the back stack are popped first by the default handling.
        if(getSupportFragmentManager().getBackStackEntryCount() != 0)
        {
            super.onBackPressed();
        }
        else
        {
            if(backPressedOnce == false)
            {
                Toast.makeText(getBaseContext(), getString(R.string.app_exit_one_more), Toast.LENGTH_SHORT).show();
                backPressedOnce = true;

                // Timer runs this on its own background thread after 2000 ms; it ends that timer
                // and allows a new first press.
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        exitTimer.cancel();
                        exitTimer = null;

                        backPressedOnce = false;
                    }
                };

                // Any earlier timer is cancelled so only one reset is pending.
                if(exitTimer != null)
                {
                    exitTimer.cancel();
                    exitTimer = null;
                }

                exitTimer = new Timer();
                exitTimer.schedule(task, 2000);
            }
            else
            {
                finish();
            }
        }
    }
}
