/*
 * Shows diary entries in a paged list and sends the user on to the editor, options, calendar or
 * short-view screens. onCreate binds the views, reads optional date extras and assigns
 * DiaryLoader.listener, whose callbacks fill the adapter. onResume then asks DiaryLoader for
 * entries for listYear/listMonth/listDay. The loader callback writes the paging state (page,
 * endReached), and loadMore reads it; loadMore runs when the last row scrolls into view, and
 * restarts at page 0 when the editor or options return RESULT_OK. The calendar, the short view and
 * a double back press each set a result code and finish.
 */
package com.altelio.mydiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import common.security.account.ListColors;
import com.altelio.main.crypto.SharedKeyHolder;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.mydiary.AddNewEntry.AddNewDiaryEntryActivity;
import com.altelio.mydiary.Option.OptionActivity;
import com.altelio.mydiary.model.DiaryEntry;
import com.altelio.mydiary.model.Position;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 日记列表 Activity。
 */
public class ListActivity extends AppCompatActivity {

    // ---- UI ----
    DiaryListAdapter adapter = null;
    /**
     * Created once in initViews; the null guard there keeps the click listeners from being
     * attached twice.
     */
    ListView listView = null;
    RelativeLayout waitView = null;
    LinearLayout headLayout = null;
    TextView todayText = null;
    TextView userHistoryText = null;
    ImageButton addEntryButton = null;
    ImageButton optionButton = null;
    ImageButton calendarButton = null;
    RelativeLayout customAlertView = null;

    // ---- 状态 ----
    int listYear = -1;
    int listMonth = -1;
    int listDay = -1;

    /**
     * Together with exitPending, this forms a double-back-to-exit window: exitPending stays true
     * for 2000 ms after the first back press, and exitTimer's task then clears it.
     */
    private Timer exitTimer = null;
    private boolean exitPending = false;
    /**
     * Passed to every DiaryLoader call and to the editor; onCreate sets it to 1 before any load
     * happens.
     */
    private int chapter = 1;

    /**
     * Index of the last page the loader reported; loadMore asks for page + 1 unless endReached is
     * set.
     */
    private int page = 0;
    private boolean endReached = false;

    /**
     * A tap opens the editor in mode 102 with the entry's fields; missing rows and locked entries
     * do nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        if (adapter == null) return;
        DiaryEntry entry = adapter.getItem(position);
        if (entry == null) return;
        if (entry.locked) return;
        openEntryEditor(102, entry);
    };
    /**
     * Returning true consumes the long press, so the tap listener does not also fire for it.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener = (parent, view, position, id) -> {
        confirmDelete(position);
        return true;
    };

    // ---------------- 数据加载 ----------------

    /**
     * 按日期加载条目。
     */
    private void loadEntries(int year, int month, int day) {
        // Results come back through the listener installed in setupLoadListener, not as a return
        // value.
        DiaryLoader.loadRange(this, year, month, day, chapter, SharedKeyHolder.secretKey);
    }

    /**
     * 分页加载；reset 为真时从第一页重新加载。
     */
    private void loadMore(boolean reset) {
        // Example: after page 2 has loaded with endReached false, loadMore(false) requests page 3.
        // Once the loader reports reachedEnd, calls without reset return with no request until
        // loadMore(true) clears the flag and asks for page 0.
        int nextPage = 0;
        if (reset) {
            endReached = false;
        } else if (endReached) {
            return;
        } else {
            nextPage = page + 1;
        }
        DiaryLoader.loadPage(this, chapter, nextPage, SharedKeyHolder.secretKey);
    }

    /**
     * 删除条目。
     */
    private void deleteEntry(int entryId) {
        // Skipped while the adapter does not exist, that is, before initViews has run.
        if (adapter == null) return;
        DiaryLoader.deleteEntry(this, entryId, chapter);
    }

    private void finishWithPageResult() {
        Intent ret = new Intent();
        // Result 802 with an empty Intent; used only by the double back press exit.
        setResult(802, ret);
        finish();
    }

    /**
     * 从启动 Intent 读取可选的初始日期与「新建条目」标志。
     */
    private void readIntentExtras(Intent intent) {
        if (intent == null) return;
        // Each missing extra falls back to -1, matching the field defaults.
        listYear = intent.getIntExtra("list_year", -1);
        listMonth = intent.getIntExtra("list_month", -1);
        listDay = intent.getIntExtra("list_day", -1);
        boolean makeNew = intent.getBooleanExtra("list_make_new_entry", false);
        // The editor opens right away for the given date, which may be -1 parts. This happens
        // before onCreate installs the load listener.
        if (makeNew) {
            addEntryForDate(listYear, listMonth, listDay);
        }
    }

    // ---------------- 回调接线 ----------------

    private void setupLoadListener() {
        // DiaryLoader.listener is static, so the most recently created ListActivity receives the
        // callbacks. It must be assigned before onResume calls loadEntries.
        DiaryLoader.listener = new DiaryLoader.LoadListener() {
            @Override
            public void onLoadStarted() {
                showWaitView(true);
            }

            @Override
            public void onEntriesLoaded(ArrayList<DiaryEntry> items, int year, int month, int day,
                          boolean reachedEnd, int pageNum) {
                showWaitView(false);
                // The paging state is stored before rows are added, so the next loadMore requests
                // the page after pageNum.
                endReached = reachedEnd;
                page = pageNum;
                adapter.addEntries(ListActivity.this, items);
                // Any date part of 0 or more triggers a jump, for example a year of 0 or more with
                // month and day at -1. A negative position means no matching row, and the
                // selection stays where it is.
                if (year >= 0 || month >= 0 || day >= 0) {
                    int position = adapter.findPositionForDate(year, month, day);
                    if (position >= 0) {
                        listView.setSelection(position);
                    }
                }
            }

            @Override
            public void onReloadRequested(boolean isSuccess) {
                showWaitView(false);
                // A reload always starts again from page 0 and clears the end flag, whatever
                // isSuccess says.
                loadMore(true);
            }

            @Override
            public void onClearRequested(boolean isEffective) {
                // Only an effective clear empties the adapter; in both cases the wait view stays
                // visible until a later callback hides it.
                showWaitView(true);
                if (isEffective) {
                    adapter.clear();
                }
                showWaitView(true);
            }
        };
    }

    /**
     * Each view is null-checked because onResume calls this on every return to the screen.
     */
    private void applyTheme() {
        if (headLayout != null) {
            headLayout.setBackgroundColor(ListColors.HEAD_BACKGROUND);
        }
        if (todayText != null) {
            todayText.setTextColor(ListColors.TITLE_TEXT_COLOR);
        }
        if (userHistoryText != null) {
            userHistoryText.setTextColor(ListColors.HISTORY_TEXT_COLOR);
        }
    }

    // ---------------- UI 初始化 ----------------

    private void initViews() {
        // The null guards let initViews run again without creating a second adapter or
        // re-attaching listeners; waitView and todayText are looked up every time.
        if (headLayout == null) {
            headLayout = findViewById(R.id.layHead);
        }
        if (adapter == null) {
            adapter = new DiaryListAdapter(this);
        }
        if (listView == null) {
            listView = findViewById(R.id.listView);
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnItemLongClickListener(itemLongClickListener);
        }
        // The adapter is set on every call, even when the list already had it.
        listView.setAdapter(adapter);

        waitView = findViewById(R.id.waitView);

        todayText = findViewById(R.id.txtviewToday);

        if (userHistoryText == null) {
            userHistoryText = findViewById(R.id.txtViewUserHistory);
            userHistoryText.setOnClickListener(v -> openShortView());
        }

        if (addEntryButton == null) {
            addEntryButton = findViewById(R.id.btnAddEntry);
            addEntryButton.setOnClickListener(v -> openEntryEditor(101, null));
        }

        if (optionButton == null) {
            optionButton = findViewById(R.id.btnOption);
            optionButton.setVisibility(View.VISIBLE);
            optionButton.setOnClickListener(v -> openOptions());
        }

        if (calendarButton == null) {
            calendarButton = findViewById(R.id.btnCalendar);
            calendarButton.setVisibility(View.VISIBLE);
            calendarButton.setOnClickListener(v -> openCalendar());
        }

        LinearLayout tabBar = findViewById(R.id.layBottomTab);
        if (tabBar != null) {
            tabBar.setVisibility(View.GONE);
        }

        if (customAlertView == null) {
            customAlertView = findViewById(R.id.layCustomAlert);
        }

        // 滚动到底部自动分页取更多
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list never triggers paging. With 20 rows the last index is 19, so
                // loadMore(false) fires once row 19 is visible.
                if (totalItemCount < 1) return;
                if ((view.getLastVisiblePosition()) >= (totalItemCount - 1)) {
                    loadMore(false);
                }
            }
        });
    }

    // ---------------- 动作 ----------------

    /**
     * 打开日历：以 intent_param_move_page = 808 设置结果后关闭本页。
     */
    private void openCalendar() {
        // The result code and the intent_param_move_page extra both carry 808.
        showWaitView(true);
        Intent ret = new Intent();
        ret.putExtra("intent_param_move_page", 808);
        setResult(808, ret);
        finish();
    }

    /**
     * 打开简略视图：以 intent_param_move_page = 809 设置结果后关闭本页。
     */
    private void openShortView() {
        showWaitView(true);
        Intent ret = new Intent();
        ret.putExtra("intent_param_move_page", 809);
        setResult(809, ret);
        finish();
    }

    /**
     * Looks the overlay up again if initViews did not find it, and does nothing if the layout has
     * no such view.
     */
    private void showCustomAlert(boolean show) {
        if (customAlertView == null) {
            customAlertView = findViewById(R.id.layCustomAlert);
        }
        if (customAlertView == null) return;
        customAlertView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showWaitView(boolean isShow) {
        if (waitView == null) return;
        waitView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void openEntryEditor(int mode, DiaryEntry entry) {
        // Edit mode 102 needs an entry to copy from; mode 101 sends only the mode, so the editor
        // starts blank.
        if (102 == mode && entry == null) return;

        Intent intent = new Intent(this, AddNewDiaryEntryActivity.class);
        intent.putExtra("new_entry_mode", mode);
        if (102 == mode) {
            intent.putExtra("new_entry_index", entry.entryId);
            intent.putExtra("new_entry_chapter", chapter);
            intent.putExtra("new_entry_title", entry.title);
            intent.putExtra("new_entry_note", entry.note);
            intent.putExtra("new_entry_weather", entry.weather);
            intent.putExtra("new_entry_humidity", entry.humidity);
            intent.putExtra("new_entry_probability", entry.precipitationChance);
            intent.putExtra("new_entry_feel", entry.feelsLike);
            // PhrUtils.toDateRecord turns createdAt into a Position; its minValue and maxValue
            // travel as two separate extras for each of the registration and edit dates.
            Position regPos = PhrUtils.toDateRecord(entry.createdAt);
            Position edtPos = PhrUtils.toDateRecord(entry.createdAt);
            intent.putExtra("new_entry_reg_date_1", regPos.minValue);
            intent.putExtra("new_entry_reg_date_2", regPos.maxValue);
            intent.putExtra("new_entry_edit_date_1", edtPos.minValue);
            intent.putExtra("new_entry_edit_date_2", edtPos.maxValue);
        }
        // Request code 803 sends the outcome to onActivityResult, which reloads from page 0 on
        // RESULT_OK and otherwise only redraws the current rows.
        startActivityForResult(intent, 803);
    }

    /**
     * 携带目标日期进入编辑页新建条目。
     */
    private void addEntryForDate(int year, int month, int day) {
        // Uses the same request code 803 as openEntryEditor, so the return is handled in the same
        // way.
        Intent intent = new Intent(this, AddNewDiaryEntryActivity.class);
        intent.putExtra("new_entry_mode", 101);
        intent.putExtra("new_entry_add_date_year", year);
        intent.putExtra("new_entry_add_date_month", month);
        intent.putExtra("new_entry_add_date_day", day);
        startActivityForResult(intent, 803);
    }

    private void openOptions() {
        Intent intent = new Intent(this, OptionActivity.class);
        // A RESULT_OK return from this request (805) makes onActivityResult reload from page 0.
        startActivityForResult(intent, 805);
    }

    private void confirmDelete(int position) {
        DiaryEntry entry = adapter.getItem(position);
        if (entry == null) return;
        // The id is captured now, so the confirm button deletes the entry that was long-pressed,
        // not whatever sits at that position later.
        int entryId = entry.entryId;

        // Every call reuses the same alert overlay and replaces its button listeners, so only the
        // latest confirm action runs.
        showCustomAlert(true);

        TextView message = findViewById(R.id.txtCustomAlertMessage);
        if (message != null) {
            message.setText(R.string.list_cell_delete_message);
        }
        LinearLayout layCustomAlertCancel = findViewById(R.id.layCustomAlertCancel);
        if (layCustomAlertCancel != null) {
            layCustomAlertCancel.setVisibility(View.VISIBLE);
        }

        Button confirm = findViewById(R.id.btnCustomAlertConfirm);
        Button cancel = findViewById(R.id.btnCustomAlertCancel);
        if (confirm != null) {
            confirm.setText(getString(R.string.list_cell_delete_ok));
            confirm.setOnClickListener(v -> {
                showCustomAlert(false);
                deleteEntry(entryId);
            });
        }
        if (cancel != null) {
            cancel.setText(getString(R.string.list_cell_delete_cancel));
            cancel.setOnClickListener(v -> showCustomAlert(false));
        }
    }

    void updateTodayText() {
        if (todayText == null) return;
        Calendar calendar = Calendar.getInstance();
        // FULL style in the default locale, for example a weekday, day, month and year, using the
        // calendar's time zone.
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.FULL);
        formatter.setTimeZone(calendar.getTimeZone());
        String text = formatter.format(calendar.getTime());
        todayText.setText(text);
    }

    // ---------------- 生命周期 ----------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 805 with RESULT_OK and 803 with RESULT_OK both reload from page 0; 803 with any other
        // result only redraws the rows already loaded.
        if (requestCode == 805
                && resultCode == RESULT_OK) {
            loadMore(true);
        } else if (requestCode == 803
                && resultCode == RESULT_OK) {
            loadMore(true);
        } else if (requestCode == 803 && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped first. Otherwise the first press shows a toast
        // and opens a 2000 ms window, and a second press inside that window finishes with result
        // 802.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (exitPending) {
                finishWithPageResult();
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.app_exit_one_more), Toast.LENGTH_SHORT).show();
                exitPending = true;
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        exitTimer.cancel();
                        exitTimer = null;
                        exitPending = false;
                    }
                };
                // Any earlier timer is cancelled, so only one pending task can clear exitPending.
                if (exitTimer != null) {
                    exitTimer.cancel();
                    exitTimer = null;
                }
                exitTimer = new Timer();
                exitTimer.schedule(task, 2000);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initViews();
        readIntentExtras(getIntent());

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // chapter is set before the listener goes in, so the first loadEntries in onResume uses
        // chapter 1.
        chapter = 1;
        setupLoadListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTodayText();
        applyTheme();
        loadEntries(listYear, listMonth, listDay);
    }
}
