/*
 * Builds the diary list shown in a list view. Raw entries are collected, then copied with header
 * rows inserted between them, and that copy is what the adapter serves. addEntries appends a
 * batch, rebuilds the header copy through addSectionHeaders (which names each header with
 * createHeader) and notifies the view; clear empties both lists. getView draws header rows and
 * entry rows from one cell layout by showing one part and hiding the other. findPositionForDate
 * maps a date to a row of the header copy.
 */
package com.altelio.mydiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.security.account.ListColors;

import com.altelio.main.phr_util.DebugLog;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.mydiary.model.DiaryEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

class DiaryListAdapter extends BaseAdapter {

    // 섹션 헤더 종류
    private static final int LIST_SECTION_YEAR = 321;
    /**
     * createHeader stores these tags in DiaryEntry.sectionType, and getView checks them to style
     * year and year-month headers apart from the other sections.
     */
    private static final int LIST_SECTION_YEAR_MONTH = 322;
    private static final int LIST_SECTION_THIS_WEEK = 323;
    private static final int LIST_SECTION_TODAY = 324;
    private static final int LIST_SECTION_YESTERDAY = 325;
    private static final int LIST_SECTION_THIS_MONTH = 326;
    private static final int LIST_SECTION_THIS_FUTURE = 327;
    private static final int LIST_SECTION_LAST_WEEK_1 = 330;
    private static final int LIST_SECTION_LAST_WEEK_2 = 331;

    /**
     * Every entry added so far, in the order received; headers are never stored here, so each
     * rebuild starts from plain entries.
     */
    private ArrayList<DiaryEntry> entries = null;
    /**
     * The rows served by getCount, getItem and getView: a copy of entries with headers inserted,
     * so positions here differ from positions in entries.
     */
    private ArrayList<DiaryEntry> visibleItems = null;

    private LayoutInflater inflater;

    DiaryListAdapter(Context context) {
        DebugLog.logDebug("MLA", "Created ListAdapter...");
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The header text depends on type: the year alone; a formatted year plus a month name, with
     * the month index plus one because Calendar months run 0 to 11; or a fixed string resource for
     * the relative sections, in which case cal is not read. A type that matches none of these
     * gives an empty text.
     */
    private DiaryEntry createHeader(Context context, Calendar cal, int type) {
        String date = "";
        if (type == LIST_SECTION_YEAR) {
            date = String.valueOf(cal.get(Calendar.YEAR));
        } else if( type == LIST_SECTION_YEAR_MONTH) {
            date = String.format(Locale.US, "%s %s", PhrUtils.formatYear(context, cal.get(Calendar.YEAR)), PhrUtils.getMonthName(context, (cal.get(Calendar.MONTH)+1)) );
        } else if( type == LIST_SECTION_THIS_WEEK) {
            date = date + context.getString(R.string.DefaultText_This_Week);
        } else if( type == LIST_SECTION_TODAY) {
            date = date + context.getString(R.string.list_cell_today);
        } else if( type == LIST_SECTION_YESTERDAY) {
            date = date + context.getString(R.string.DefaultText_Yesterday);
        } else if( type == LIST_SECTION_LAST_WEEK_1) {
            date = date + context.getString(R.string.DefaultText_Week_ago_1);
        } else if( type == LIST_SECTION_LAST_WEEK_2) {
            date = date + context.getString(R.string.DefaultText_Week_ago_2);
        } else if( type == LIST_SECTION_THIS_MONTH) {
            date = date + context.getString(R.string.DefaultText_This_Month);
        } else if( type == LIST_SECTION_THIS_FUTURE) {
            date = date + context.getString(R.string.DefaultText_This_Future);
        }
        DiaryEntry header = new DiaryEntry();
        header.sectionType = type;
        header.isHeader = true;
        header.headerText = date;
        return header;
    }

    /**
     * Returns a new list holding each entry of oldList, with headers inserted before the entries
     * that start a section; oldList itself is not changed. A null list gives null, and an empty
     * list comes back as the same object. Each header is inserted at index, and index is then
     * stepped once, which keeps it on the same entry; several headers for one entry therefore
     * appear in the order they are added.
     */
    private ArrayList<DiaryEntry> addSectionHeaders(Context context, ArrayList<DiaryEntry> oldList) {

        if( oldList==null ) {
            return null;
        } else if( oldList.size() < 1 ) {
            return oldList;
        }

        // These flags keep each of these headers to at most one per rebuild; the today and
        // yesterday flags also decide whether a this-month header may appear.
        boolean isTodayAdded = false;
        boolean isYesterdayAdded = false;
        boolean isThisMonthAdded = false;
        boolean isFutureAdded = false; // 미래의 글이 있을경우 Section표시

        // The date of the last entry that received a day-level header (today, yesterday, this
        // month or future). Month headers update only the year and the month.
        int lastDay= -1;
        int lastYear = -1;
        int lastMonth = -1;

        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int todayDate = today.get(Calendar.DAY_OF_MONTH);
        int todayWeek = today.get(Calendar.WEEK_OF_YEAR);

        Calendar yesterday = Calendar.getInstance();
        // Calendar.add handles month and year edges, so on the first of a month, yesterday falls
        // in the previous month.
        yesterday.add(Calendar.DATE, -1);

        ArrayList<DiaryEntry> headerList = new ArrayList<>(oldList);

        for( int index=0; index<headerList.size(); index++) {

            DiaryEntry entry = headerList.get(index);
            // Null entries and entries already marked as headers stay in place and produce no
            // headers.
            if( entry == null ) {
            } else if( !entry.isHeader) {

                if( entry.createdAt==null ) {
                } else {

                    int entryYear = entry.createdAt.get(Calendar.YEAR);
                    int entryMonth = entry.createdAt.get(Calendar.MONTH);
                    int entryDate = entry.createdAt.get(Calendar.DAY_OF_MONTH);
                    int entryWeek = entry.createdAt.get(Calendar.WEEK_OF_YEAR);

                    // lastDay stays -1 until a day-level header is added. After that, every
                    // further entry on the same day is skipped, so a second entry written today
                    // adds nothing.
                    if( lastYear>0 && lastMonth>=0 && lastDay>0 ) {
                        if( lastYear==entryYear && lastMonth==entryMonth && lastDay==entryDate ) {
                            continue;
                        }
                    }

                    DebugLog.logDebug("MLA","Test = "+entryYear+" / "+entryMonth+" / "+entryDate+" / "+entryWeek+" ---- "+todayYear+" / "+todayMonth+" / "+todayDate+" / "+todayWeek);
                    // An entry later than the current moment counts as future. Only the first such
                    // entry gets a header and sets the last date to its own; later future entries
                    // add none.
                    if( today.before(entry.createdAt) ) {

                        //(future item, 가장 윗부분에 추가 )
                        // 기존에 헤더가 존재할 경우 넘어간다
                        if( !isFutureAdded ) {
                            DiaryEntry header = createHeader(context, entry.createdAt, LIST_SECTION_THIS_FUTURE);
                            headerList.add(index, header);
                            index++;
                            // 날짜 초기화 설정 - 가장 미래의 글 날짜를 기준으로 한다.
                            lastYear = entryYear;
                            lastMonth = entryMonth;
                            lastDay = entryDate;
                            isFutureAdded = true;
                        }
                    } else {

                        // A month header is added whenever the year or month differs from the
                        // last one seen.
                        if( lastMonth<0 || lastMonth!=entryMonth || lastYear!=entryYear ) {
                            lastYear = entryYear;
                            lastMonth = entryMonth;
                            DiaryEntry header = createHeader(context, entry.createdAt, LIST_SECTION_YEAR_MONTH);
                            headerList.add(index, header);
                            index++;
                        }

                        // Trace, with today as the tenth and entries ordered tenth, tenth, ninth,
                        // third of this month: the first gets a month header and a today header,
                        // and the second is skipped as the same day. The ninth gets a yesterday
                        // header, and the third gets a this-month header because a today header
                        // came before it.
                        if( todayYear==entryYear && todayMonth==entryMonth && todayDate==entryDate ) {
                            DiaryEntry header = createHeader(context, entry.createdAt, LIST_SECTION_TODAY);
                            headerList.add(index, header);
                            index++;
                            lastYear = entryYear;
                            lastMonth = entryMonth;
                            lastDay = entryDate;
                            isTodayAdded = true;
                        } else if( yesterday.get(Calendar.YEAR)==entryYear && yesterday.get(Calendar.MONTH)==entryMonth && yesterday.get(Calendar.DAY_OF_MONTH)==entryDate ) {
                            DiaryEntry header = createHeader(context, entry.createdAt, LIST_SECTION_YESTERDAY);
                            headerList.add(index, header);
                            index++;
                            lastYear = entryYear;
                            lastMonth = entryMonth;
                            lastDay = entryDate;
                            isYesterdayAdded = true;
                        } else {
                            // 각부분 별 최초 1회 삽입만 한다
                            if( todayYear==entryYear && todayMonth==entryMonth ) {
                                if( (isTodayAdded||isYesterdayAdded) && !isThisMonthAdded ) {
                                    DiaryEntry header = createHeader(context, entry.createdAt, LIST_SECTION_THIS_MONTH);
                                    headerList.add(index, header);
                                    index++;
                                    lastYear = entryYear;
                                    lastMonth = entryMonth;
                                    lastDay = entryDate;
                                    isThisMonthAdded = true;
                                }
                            } else {
                                // Entries from earlier months get no day-level header; the month
                                // header added above is their only grouping.
                                DebugLog.logDebug("MLA", "==NON");
                            }
                        }
                    }
                }
            }
        }
        return headerList;
    }

    /**
     * Appends a batch and rebuilds all headers over the whole collected list, so headers stay
     * consistent across batches. A null or empty batch changes nothing, but the view is still
     * notified.
     */
    void addEntries(Context context, ArrayList<DiaryEntry> addList) {

        DebugLog.logDebug("MLA", "Add LIst at ListAdapter...");
        // 데이터가 있는경우
        if( addList!=null && addList.size()>0 ) {

            // 기존 리스트 내용 설정
            if( entries==null ) {
                entries = new ArrayList<>();
            }

            // 기존의 데이터에 추가
            entries.addAll(addList);

            // 임시 보여지는 데이터가 있을경우 제거
            if( visibleItems!=null ) {
                visibleItems.clear();
            }

            // 추가된 리스트 설정 - headerlsit로 rebuild필요
            visibleItems = addSectionHeaders(context, entries);
        }

        // 변경 반영 Notify 필요
        notifyDataSetChanged();
    }

    /**
     * Both lists are emptied in place rather than dropped, so later addEntries calls keep using
     * the same entries list.
     */
    void clear() {
        if( entries!=null ) {
            entries.clear();
        }
        if( visibleItems!=null ) {
            visibleItems.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public DiaryEntry getItem(int position) {

        if( visibleItems==null ) {
            return null;
        } else if( visibleItems.size()<=position ) {
            return null;
        }
        return visibleItems.get(position);
    }

    /*
     * ListView에서 지정날짜로 이동하는 부분
     */
    int findPositionForDate(int year, int month, int day) {
        // month is compared with Calendar.MONTH, so it is zero-based. The result is the row of the
        // first entry on that exact date, else the row of the first entry in that year, else -1.
        // For example, if the year's entries sit at rows 4 and 9 and only row 9 has the day, 9 is
        // returned; without that match it is 4. Rows count headers, so they match getItem
        // positions.
        if( visibleItems==null ) {
            return -1;
        }

        DebugLog.logDebug("MLA","Set focus date at ListAdapter...");

        // 전체 리스트에서 이동할 날을 찾음
        int firstPositionForYear = -1;
        for(int index = 0; index<visibleItems.size(); index++ ) {
            DiaryEntry entry = visibleItems.get(index);
            if( entry == null ) {
            } else if( entry.isHeader) {
                // header인경우 그대로 통과 (확인 필요X)
            } else if (entry.createdAt==null) {
                // date가 아닌경우 (확인 필요X)
            } else {

                int entryYear = entry.createdAt.get(Calendar.YEAR);
                int entryMonth = entry.createdAt.get(Calendar.MONTH);
                int entryDate = entry.createdAt.get(Calendar.DAY_OF_MONTH);
                if( year==entryYear ) {
                    if( firstPositionForYear<0 ) {
                        firstPositionForYear = index;
                    }
                    if( month==entryMonth && day==entryDate ) {
                        firstPositionForYear = index;
                        break;
                    }
                }
            }
        }

        // 해당 날짜가없는경우 해당 년 중 첫 item으로 이동
        return firstPositionForYear;
    }

    @Override
    public int getCount() {
        if( visibleItems==null ) {
            return 0;
        }
        return visibleItems.size();
    }

    /**
     * The row position is the id, and -1 is returned for a missing list or a position at or past
     * the end.
     */
    @Override
    public long getItemId(int position) {
        if( visibleItems==null ) {
            return -1;
        } else if( visibleItems.size()<=position ) {
            return -1;
        }
        return position;
    }

    /**
     * Each cell holds a section part and an entry part. A header row shows only the section part
     * and returns early, an entry row shows only the entry part, and a null item hides both. On
     * every non-header call the entry text fields are written, with empty strings when a value is
     * missing, so a recycled view keeps no old text.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        if (listItem == null) {
            listItem = inflater.inflate(R.layout.cell_mydiary_list, parent, false);
        }

        LinearLayout sectionLayout = listItem.findViewById(R.id.layCell_SectionHead);
        LinearLayout cellLayout = listItem.findViewById(R.id.layCell);
        TextView txtHeader = listItem.findViewById(R.id.txtViewSectionHead);

        TextView txtDate = listItem.findViewById(R.id.txtViewDate);
        TextView txtDayOfWeek = listItem.findViewById(R.id.txtViewDayOfWeek);
        TextView txtTitle = listItem.findViewById(R.id.txtViewTitle);
        TextView txtNote = listItem.findViewById(R.id.txtViewNote);
        ImageView imgPhotoView = listItem.findViewById(R.id.imgPhotoView);
        DiaryEntry entry = getItem(position);

        if( cellLayout!=null ) {
            cellLayout.setBackgroundColor(ListColors.cellBackground);
        }

        String date = "";
        String dayOfWeek = "";
        String title = "";
        String note = "";

        if( entry!=null ) {

            if( entry.isHeader ) {
                if( sectionLayout!=null ) {
                    sectionLayout.setVisibility(View.VISIBLE);
                    sectionLayout.setBackgroundColor(ListColors.sectionBackground);
                }
                // Year and year-month headers get their own background, text size 18 and colours;
                // every other section type uses size 15 and the section colours.
                if( entry.sectionType==LIST_SECTION_YEAR || entry.sectionType==LIST_SECTION_YEAR_MONTH ) {
                    if( sectionLayout!=null ) {
                        sectionLayout.setBackgroundColor(ListColors.yearSectionBackground);
                    }
                } else {
                    if( sectionLayout!=null ) {
                        sectionLayout.setBackgroundColor(ListColors.sectionBackground);
                    }
                }
                if( cellLayout!=null ) {
                    cellLayout.setVisibility(View.GONE);
                }
                if( entry.headerText != null ) {
                    date = entry.headerText;
                }
                if( txtHeader != null ) {
                    txtHeader.setText(date);
                    if( entry.sectionType==LIST_SECTION_YEAR || entry.sectionType==LIST_SECTION_YEAR_MONTH ) {
                        txtHeader.setTextSize(18);
                        txtHeader.setTextColor(ListColors.yearSectionText);
                    } else {
                        txtHeader.setTextSize(15);
                        txtHeader.setTextColor(ListColors.sectionText);
                    }
                }
                return listItem;
            }

            if( sectionLayout!=null ) {
                sectionLayout.setVisibility(View.GONE);
            }
            if( cellLayout!=null ) {
                cellLayout.setVisibility(View.VISIBLE);
            }

            if( entry.createdAt != null ) {
                // The entry part shows the day of the month as a bare number, such as "7", with
                // the weekday name beside it.
                date = "" + entry.createdAt.get(Calendar.DAY_OF_MONTH);
                dayOfWeek = PhrUtils.getWeekdayName(listItem.getContext(), entry.createdAt);
            }

            if( PhrUtils.isEmpty(dayOfWeek) ) {
                txtDayOfWeek.setText("");
            } else {
                txtDayOfWeek.setText(dayOfWeek);
            }

            if (PhrUtils.isEmpty(entry.title)) {
            } else {
                title = entry.title;
            }
            if( PhrUtils.isEmpty(entry.note) ) {
            } else {
                note = entry.note;
            }
        } else {
            if( sectionLayout!=null ) {
                sectionLayout.setVisibility(View.GONE);
            }
            if( cellLayout!=null ) {
                cellLayout.setVisibility(View.GONE);
            }
        }

        txtDate.setText(date);
        txtTitle.setText(title);
        txtNote.setText(note);
        // The photo view is hidden on every row.
        if( imgPhotoView!=null ) {
            imgPhotoView.setVisibility(View.GONE);
        }

        txtDate.setBackgroundColor(ListColors.dateBackground);
        txtDate.setTextColor(ListColors.dateText);

        txtDayOfWeek.setBackgroundColor(ListColors.dayOfWeekBackground);
        txtDayOfWeek.setTextColor(ListColors.dayOfWeekText);

        return listItem;
    }
}
