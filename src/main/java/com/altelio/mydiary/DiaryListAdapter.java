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

/**
 * Turns diary entries into ListView rows and inserts section header rows (future, month, today,
 * yesterday, this month) between them.
 */
class DiaryListAdapter extends BaseAdapter {

    // 섹션 헤더 종류
    private static final int LIST_SECTION_YEAR = 321;
    private static final int LIST_SECTION_YEAR_MONTH = 322;
    private static final int LIST_SECTION_THIS_WEEK = 323;
    private static final int LIST_SECTION_TODAY = 324;
    private static final int LIST_SECTION_YESTERDAY = 325;
    private static final int LIST_SECTION_THIS_MONTH = 326;
    private static final int LIST_SECTION_THIS_FUTURE = 327;
    private static final int LIST_SECTION_LAST_WEEK_1 = 330;
    private static final int LIST_SECTION_LAST_WEEK_2 = 331;

    private ArrayList<DiaryEntry> entries = null;
    private ArrayList<DiaryEntry> visibleItems = null;

    private LayoutInflater inflater;

    DiaryListAdapter(Context context) {
        DebugLog.logDebug("MLA", "Created ListAdapter...");
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds a header row that is itself a DiaryEntry with isHeader set, so headers and entries
     * share one list and one position space.
     */
    private DiaryEntry createHeader(Context context, Calendar cal, int type) {
        String date = "";
        if (type == LIST_SECTION_YEAR) {
            date = String.valueOf(cal.get(Calendar.YEAR));
        } else if( type == LIST_SECTION_YEAR_MONTH) {
            // Calendar.MONTH is zero-based, so one is added before asking for the name; March is
            // MONTH 2 and is passed as 3.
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
        DiaryEntry emptyHeaderItem = new DiaryEntry();
        emptyHeaderItem.sectionType = type;
        emptyHeaderItem.isHeader = true;
        emptyHeaderItem.headerText = date;
        return emptyHeaderItem;
    }

    /**
     * Returns a new list with headers inserted before the first entry of each section; oldList is
     * not modified. Null input gives null, and an empty list is returned as the same object.
     */
    private ArrayList<DiaryEntry> addSectionHeaders(Context context, ArrayList<DiaryEntry> oldList) {

        if( oldList==null ) {
            return null;
        } else if( oldList.size() < 1 ) {
            return oldList;
        }

        // Each flag makes its header appear at most once per rebuild.
        boolean isHeader5Added = false;
        boolean isHeader6Added = false;
        boolean isHeader7Added = false;
        boolean isHeader9Added = false; // 미래의 글이 있을경우 Section표시

        int lastDay= -1;
        int lastYear = -1;
        int lastMonth = -1;

        Calendar today = Calendar.getInstance();
        int tdYear = today.get(Calendar.YEAR);
        int tdMonth = today.get(Calendar.MONTH);
        int tdDate = today.get(Calendar.DAY_OF_MONTH);
        int tdWeek = today.get(Calendar.WEEK_OF_YEAR);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        // Headers are inserted into this copy while it is iterated, so the loop bound grows as
        // rows are added.
        ArrayList<DiaryEntry> headerlist = new ArrayList<>(oldList);

        for( int tmpI=0; tmpI<headerlist.size(); tmpI++) {

            DiaryEntry tmpi = headerlist.get(tmpI);
            if( tmpi == null ) {
            } else if( !tmpi.isHeader) {

                if( tmpi.createdAt==null ) {
                } else {

                    int tiYear = tmpi.createdAt.get(Calendar.YEAR);
                    int tiMonth = tmpi.createdAt.get(Calendar.MONTH);
                    int tiDate = tmpi.createdAt.get(Calendar.DAY_OF_MONTH);
                    int tiWeek = tmpi.createdAt.get(Calendar.WEEK_OF_YEAR);

                    // An entry on the same day as the last one that reset the date fields gets no
                    // new header. This stops a second today or yesterday header when several
                    // entries share that day.
                    if( lastYear>0 && lastMonth>=0 && lastDay>0 ) {
                        if( lastYear==tiYear && lastMonth==tiMonth && lastDay==tiDate ) {
                            continue;
                        }
                    }

                    DebugLog.logDebug("MLA","Test = "+tiYear+" / "+tiMonth+" / "+tiDate+" / "+tiWeek+" ---- "+tdYear+" / "+tdMonth+" / "+tdDate+" / "+tdWeek);
                    // Any entry later than now falls under the single future header, which goes
                    // above the first such entry.
                    if( today.before(tmpi.createdAt) ) {

                        //(future item, 가장 윗부분에 추가 )
                        // 기존에 헤더가 존재할 경우 넘어간다
                        if( !isHeader9Added ) {
                            DiaryEntry dH = createHeader(context, tmpi.createdAt, LIST_SECTION_THIS_FUTURE);
                            headerlist.add(tmpI, dH);
                            // The index moves past the header just inserted, so the loop stays on
                            // the current entry and does not handle it twice.
                            tmpI++;
                            // 날짜 초기화 설정 - 가장 미래의 글 날짜를 기준으로 한다.
                            lastYear = tiYear;
                            lastMonth = tiMonth;
                            lastDay = tiDate;
                            isHeader9Added = true;
                        }
                    } else {

                        // A month header is added whenever the year or month differs from the
                        // last one seen.
                        if( lastMonth<0 || lastMonth!=tiMonth || lastYear!=tiYear ) {
                            lastYear = tiYear;
                            lastMonth = tiMonth;
                            DiaryEntry dH = createHeader(context, tmpi.createdAt, LIST_SECTION_YEAR_MONTH);
                            headerlist.add(tmpI, dH);
                            tmpI++;
                        }

                        // The today and yesterday checks run after the month header, so they sit
                        // below it within the same month.
                        if( tdYear==tiYear && tdMonth==tiMonth && tdDate==tiDate ) {
                            DiaryEntry dH = createHeader(context, tmpi.createdAt, LIST_SECTION_TODAY);
                            headerlist.add(tmpI, dH);
                            tmpI++;
                            lastYear = tiYear;
                            lastMonth = tiMonth;
                            lastDay = tiDate;
                            isHeader5Added = true;
                        } else if( yesterday.get(Calendar.YEAR)==tiYear && yesterday.get(Calendar.MONTH)==tiMonth && yesterday.get(Calendar.DAY_OF_MONTH)==tiDate ) {
                            DiaryEntry dH = createHeader(context, tmpi.createdAt, LIST_SECTION_YESTERDAY);
                            headerlist.add(tmpI, dH);
                            tmpI++;
                            lastYear = tiYear;
                            lastMonth = tiMonth;
                            lastDay = tiDate;
                            isHeader6Added = true;
                        } else {
                            // 각부분 별 최초 1회 삽입만 한다
                            if( tdYear==tiYear && tdMonth==tiMonth ) {
                                // The this-month header appears only after a today or yesterday
                                // header has been added. It marks the remaining older entries of
                                // the current month.
                                if( (isHeader5Added||isHeader6Added) && !isHeader7Added ) {
                                    DiaryEntry dH = createHeader(context, tmpi.createdAt, LIST_SECTION_THIS_MONTH);
                                    headerlist.add(tmpI, dH);
                                    tmpI++;
                                    lastYear = tiYear;
                                    lastMonth = tiMonth;
                                    lastDay = tiDate;
                                    isHeader7Added = true;
                                }
                            } else {
                                DebugLog.logDebug("MLA", "==NON");
                            }
                        }
                    }
                }
            }
        }
        return headerlist;
    }

    /**
     * Appends to everything loaded so far and rebuilds all headers from the full list. A null or
     * empty addList changes nothing but still notifies the view.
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

    void clear() {
        if( entries!=null ) {
            entries.clear();
        }
        if( visibleItems!=null ) {
            visibleItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null when nothing is loaded or the position is past the end, including header rows.
     */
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
    int findPositionForDate(int fYear, int fMonth, int fDay) {
        if( visibleItems==null ) {
            return -1;
        }

        DebugLog.logDebug("MLA","Set focus date at ListAdapter...");

        // 전체 리스트에서 이동할 날을 찾음
        int firstPositionForYear = -1;
        for(int cEntryIndex = 0; cEntryIndex<visibleItems.size(); cEntryIndex++ ) {
            DiaryEntry ihEntry = visibleItems.get(cEntryIndex);
            if( ihEntry == null ) {
            } else if( ihEntry.isHeader) {
                // header인경우 그대로 통과 (확인 필요X)
            } else if (ihEntry.createdAt==null) {
                // date가 아닌경우 (확인 필요X)
            } else {

                int tiYear = ihEntry.createdAt.get(Calendar.YEAR);
                int tiMonth = ihEntry.createdAt.get(Calendar.MONTH);
                int tiDate = ihEntry.createdAt.get(Calendar.DAY_OF_MONTH);
                if( fYear==tiYear ) {
                    if( firstPositionForYear<0 ) {
                        firstPositionForYear = cEntryIndex;
                    }
                    if( fMonth==tiMonth && fDay==tiDate ) {
                        firstPositionForYear = cEntryIndex;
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

    @Override
    public long getItemId(int position) {
        if( visibleItems==null ) {
            return -1;
        } else if( visibleItems.size()<=position ) {
            return -1;
        }
        // The row position is used as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every branch below sets the visibility of both layouts again
        // instead of relying on what the view showed before.
        View listItem = convertView;
        if (listItem == null) {
            listItem = inflater.inflate(R.layout.cell_mydiary_list, parent, false);
        }

        LinearLayout layIsSection = listItem.findViewById(R.id.layCell_SectionHead);
        LinearLayout layIsNormal = listItem.findViewById(R.id.layCell);
        TextView txtHeader = listItem.findViewById(R.id.txtViewSectionHead);

        TextView txtDate = listItem.findViewById(R.id.txtViewDate);
        TextView txtDayOfWeek = listItem.findViewById(R.id.txtViewDayOfWeek);
        TextView txtTitle = listItem.findViewById(R.id.txtViewTitle);
        TextView txtNote = listItem.findViewById(R.id.txtViewNote);
        ImageView imgPhotoView = listItem.findViewById(R.id.imgPhotoView);
        DiaryEntry entry = getItem(position);

        if( layIsNormal!=null ) {
            layIsNormal.setBackgroundColor(ListColors.cellBackground);
        }

        String date = "";
        String dayOfWeek = "";
        String title = "";
        String note = "";

        if( entry!=null ) {

            // Header rows return early, so the entry fields of a recycled view are left as they
            // were, under a hidden layout.
            if( entry.isHeader ) {
                if( layIsSection!=null ) {
                    layIsSection.setVisibility(View.VISIBLE);
                    layIsSection.setBackgroundColor(ListColors.sectionBackground);
                }
                if( entry.sectionType==LIST_SECTION_YEAR || entry.sectionType==LIST_SECTION_YEAR_MONTH ) {
                    if( layIsSection!=null ) {
                        layIsSection.setBackgroundColor(ListColors.yearSectionBackground);
                    }
                } else {
                    if( layIsSection!=null ) {
                        layIsSection.setBackgroundColor(ListColors.sectionBackground);
                    }
                }
                if( layIsNormal!=null ) {
                    layIsNormal.setVisibility(View.GONE);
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

            if( layIsSection!=null ) {
                layIsSection.setVisibility(View.GONE);
            }
            if( layIsNormal!=null ) {
                layIsNormal.setVisibility(View.VISIBLE);
            }

            if( entry.createdAt != null ) {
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
            // A position with no item shows an empty row with both layouts hidden.
            if( layIsSection!=null ) {
                layIsSection.setVisibility(View.GONE);
            }
            if( layIsNormal!=null ) {
                layIsNormal.setVisibility(View.GONE);
            }
        }

        txtDate.setText(date);
        txtTitle.setText(title);
        txtNote.setText(note);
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
