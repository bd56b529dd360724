/*
 * Shows statistics for one group over a chosen date range as three line charts: views and
 * visitors, visitors by sex, and visitors by age bucket. On start the range is set to the last
 * month, and a worker thread calls KApplication.session.getStats with the cached yyyy-MM-dd
 * strings. The result reaches callback, which posts it to the UI thread, where diplayData builds
 * the series with one point per day and installs them on the three ChartViews. Picking a new start
 * or end date changes date_from or date_to in place, rebuilds the API strings and button labels,
 * and requests the data again. showHideFields switches the loading text, button bars and chart
 * blocks between a loading state and a shown state.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import su.normedex.sovietkate.api.PeriodStats;
import su.normedex.sovietkate.chartview.ChartView;
import su.normedex.sovietkate.chartview.LinearSeries;

@SuppressLint("SimpleDateFormat")
public class StatsActivity extends BaseActivity {
    
    /**
     * Read from the intent extra in onCreate, with 0 when the extra is absent, and passed
     * unchanged to getStats.
     */
    private Long group_id = null;
    private Button btn_date_from;
    private Button btn_date_to;
    /**
     * Frames behind the date buttons. They are shown with the data and also on the no-data path,
     * so the range can still be changed.
     */
    private FrameLayout fl_button_bg;
    private FrameLayout fl_button_bg2;
    
    /**
     * With lint's locale check suppressed, display_df and label_df follow the device's default
     * locale, so month names in labels and buttons are localised.
     */
    private SimpleDateFormat display_df = new SimpleDateFormat("d MMMM yyyy"); 
    /**
     * Fixed to Locale.US so the yyyy-MM-dd strings sent to the server and parsed back from
     * PeriodStats.day use ASCII digits whatever the device locale.
     */
    private SimpleDateFormat api_df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Short day-and-month format for the bottom-axis labels of all three charts.
     */
    private SimpleDateFormat label_df = new SimpleDateFormat("d MMMM");
    
    /**
     * The pickers change these Date objects in place. After every change updateApiDateStrings must
     * run, because refresh reads only the cached strings below and never these dates.
     */
    private Date date_from;
    private Date date_to;
    
    /**
     * Cached api_df forms of the range, rebuilt only by updateApiDateStrings.
     */
    private String date_from_str_for_api;
    private String date_to_str_for_api;

    private TextView tv_loading_data;
    private TextView tv_info;
    
    private LinearLayout ll_visitors_views;
    private LinearLayout ll_sex;
    private LinearLayout ll_age;
    
    private ChartView visitors_views_chart_view;
    private ChartView sex_chart_view;
    private ChartView age_chart_view;
    
    /**
     * Series stroke width and point-marker radius, computed once in initFields with Helper.getDIP
     * and shared by every series.
     */
    private int lineWidth;
    private int pointRadius;
    
    /**
     * Colours for series one to eight. The two-line charts use only the first two; the age chart
     * uses all eight in bucket order.
     */
    private int color_chart_line1;
    private int color_chart_line2;
    private int color_chart_line3;
    private int color_chart_line4;
    private int color_chart_line5;
    private int color_chart_line6;
    private int color_chart_line7;
    private int color_chart_line8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or the lookups return null.
        setContentView(R.layout.stats);

        setHeaderTitle(R.string.label_stats);
        
        setupRefreshButton();
        setButtonsBg();       
        
        group_id = getIntent().getLongExtra("su.normedex.sovietkate.group_id", 0L);
        
        fl_button_bg = (FrameLayout) findViewById(R.id.flButtonBg);
        fl_button_bg2 = (FrameLayout) findViewById(R.id.flButtonBg2);
        btn_date_from = (Button) findViewById(R.id.btnDateFrom);
        btn_date_from.setOnClickListener(date_from_OnClickListener);
        btn_date_to = (Button) findViewById(R.id.btnDateTo);
        btn_date_to.setOnClickListener(date_to_OnClickListener);
        tv_loading_data = (TextView) findViewById(R.id.tvLoadingData);
        tv_info = (TextView) findViewById(R.id.tvInfo);
        
        ll_visitors_views = (LinearLayout) findViewById(R.id.llVisitorsViews);
        ll_sex = (LinearLayout) findViewById(R.id.llSex);
        ll_age = (LinearLayout) findViewById(R.id.llAge);
        
        visitors_views_chart_view = (ChartView) findViewById(R.id.cvVisitorsViews);
        sex_chart_view = (ChartView) findViewById(R.id.cvSex);
        age_chart_view = (ChartView) findViewById(R.id.cvAge);

        // initFields must run before any data arrives, since diplayData reads the widths and
        // colours. initDates fills the API strings that refresh sends, so both calls come before
        // refreshInThread.
        initFields();
        initDates();
        
        refreshInThread();
    }
    
    /**
     * Sets date_to to today at midnight and date_from to the same day one month earlier. For 15
     * January 2024, date_to is 2024-01-15; c moves to 15 December 2023, month was 0 so year drops
     * to 2023, month becomes 11, and date_from is 2023-12-15.
     */
    private void initDates() {
        Calendar c = Calendar.getInstance();
        
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The deprecated Date constructor counts years from 1900 and months from 0, matching
        // Calendar.MONTH.
        date_to = new Date(year - 1900, month, day);
        
        c.add(Calendar.MONTH, -1);
        
        // The year comes from the original month rather than from c, so it is decremented by hand
        // when the step back crosses from January into December.
        if (month == 0) {
            year -= 1;
        }

        month = c.get(Calendar.MONTH);
        
        date_from = new Date(year - 1900, month, day);

        updateApiDateStrings();
    }
    
    private void initFields() {
        lineWidth = Helper.getDIP(2.0);
        pointRadius = Helper.getDIP(3.0);
        color_chart_line1 = getResources().getColor(R.color.chart_line1);
        color_chart_line2 = getResources().getColor(R.color.chart_line2);
        color_chart_line3 = getResources().getColor(R.color.chart_line3);
        color_chart_line4 = getResources().getColor(R.color.chart_line4);
        color_chart_line5 = getResources().getColor(R.color.chart_line5);
        color_chart_line6 = getResources().getColor(R.color.chart_line6);
        color_chart_line7 = getResources().getColor(R.color.chart_line7);
        color_chart_line8 = getResources().getColor(R.color.chart_line8);
    }
    
    /**
     * Reformats both bounds with api_df. refresh sends these strings, not the Date objects.
     */
    private void updateApiDateStrings() {
        date_from_str_for_api = api_df.format(date_from);
        date_to_str_for_api = api_df.format(date_to);        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onOrientationChanged();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            onOrientationChanged();
        }
        
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Tells each chart about the rotation; the null checks skip any chart that has not been looked
     * up yet.
     */
    private void onOrientationChanged() {
        if (visitors_views_chart_view != null) {
            visitors_views_chart_view.onOrientationChanged();
        }
        if (sex_chart_view != null) {
            sex_chart_view.onOrientationChanged();
        }
        if (age_chart_view != null) {
            age_chart_view.onOrientationChanged();
        }
    }
     
    /**
     * Opens a date picker preset to date_from. On confirmation the start bound is replaced and the
     * statistics are reloaded.
     */
    private View.OnClickListener date_from_OnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Calendar splits the stored date back into year, month and day for the dialog's
            // initial selection.
            Calendar c = Calendar.getInstance();
            c.setTime(date_from);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {			
                @Override
                public void onDateSet(DatePicker dp, int year, int month, int day) {
                    // The day is set to 1 first so that setYear and setMonth cannot roll over.
                    // With date_from on 31 March and 10 February picked, setting month 1 directly
                    // would give 31 February, which Date turns into early March, and the result
                    // would be 10 March. Going through day 1 lands on 1 February, and setDate then
                    // gives 10 February.
                    date_from.setDate(1);
                    date_from.setYear(year - 1900);
                    date_from.setMonth(month);
                    date_from.setDate(day);
                    
                    // Order matters: the API strings must be rebuilt before refreshInThread starts
                    // the request that reads them.
                    updateApiDateStrings();
            		updateButtonsLabels();
            		refreshInThread();
                }
            };

            DatePickerDialog dpd = new DatePickerDialog(StatsActivity.this, d, year, month, day);
            dpd.show();
        }
    };
    
    /**
     * Same flow as the start-date listener, applied to date_to.
     */
    private View.OnClickListener date_to_OnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Calendar c = Calendar.getInstance();
            c.setTime(date_to);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {			
                @Override
                public void onDateSet(DatePicker dp, int year, int month, int day) {
                    // Day reset to 1 before the year and month change, for the same rollover
                    // reason as in the start-date listener.
                    date_to.setDate(1);
                    date_to.setYear(year - 1900);
                    date_to.setMonth(month);
                    date_to.setDate(day);
                    
                    updateApiDateStrings();
            		updateButtonsLabels();
            		refreshInThread();
                }
            };

            DatePickerDialog dpd = new DatePickerDialog(StatsActivity.this, d, year, month, day);
            dpd.show();
        }
    };
    
    /**
     * Receives the outcome of getStats. ready hides the progress indicator and passes the list on.
     * error also hides it, shows the no-statistics state through a null list, and then lets the
     * base Callback handle the throwable.
     */
    private su.normedex.sovietkate.session.Callback callback = new su.normedex.sovietkate.session.Callback(this) {
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object value) {
            showProgressBar(false);
            
            // A value that is not an ArrayList throws ClassCastException here; the element type is
            // checked only when diplayData reads the entries.
            ArrayList<PeriodStats> stats = (ArrayList<PeriodStats>) value;
            
            diplayDataInUiThread(stats);
        }
        
        @Override
        public void error(Throwable t) {
            showProgressBar(false);
            
            diplayDataInUiThread(null);
            
            super.error(t);
        }   
    };
    
    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }
    
    /**
     * Puts the screen into its loading state on the calling thread, then runs refresh on a new
     * thread so the request does not block the UI thread. Each call starts its own thread.
     */
    private void refreshInThread() {
        showHideFields(false);
        showProgressBar(true);
        
        Thread thread = new Thread() {
            public void run() {
                refresh();
            }
        };
        
        thread.start();
    }
    
    /**
     * Runs on the worker thread. The range comes from the cached strings, so updateApiDateStrings
     * must have run first; the second argument is passed as null.
     */
    private void refresh() {
        showProgressBar(true);

        KApplication.session.getStats(group_id,
                null,
                date_from_str_for_api,
                date_to_str_for_api,
                callback, StatsActivity.this);        
    }
    
    /**
     * Does nothing while the activity is finishing. Otherwise it posts diplayData to the UI
     * thread, since the callback is not assumed to run there.
     */
    private void diplayDataInUiThread(final ArrayList<PeriodStats> stats) {
        if(isFinishing()) {
            return;
        }
        
        runOnUiThread(new Runnable() {            
            @Override
            public void run() {
                diplayData(stats);
            }
        });
    }

    /**
     * Builds and installs the three charts from one list of daily entries. Each series gets
     * exactly one point per entry, with x running from 0, so points line up with the shared bottom
     * labels. A missing sex or age value is plotted as 0 rather than skipped.
     */
    private void diplayData(ArrayList<PeriodStats> stats) {
        // A null list (from the error path) and an empty list both show only the no-statistics
        // text and the date button bars. The chart blocks stay hidden from refreshInThread's
        // loading state.
        if (stats == null || stats.size() == 0) {
            tv_loading_data.setVisibility(View.GONE);
            fl_button_bg.setVisibility(View.VISIBLE);
            fl_button_bg2.setVisibility(View.VISIBLE);
            tv_info.setVisibility(View.VISIBLE);
            tv_info.setText(R.string.msg_no_stats);
            
            return;
        }
        
        // Called before the try block, so the chart blocks become visible even if building a chart
        // fails below.
        showHideFields(true);
        updateButtonsLabels();
        
        // Reverses the caller's list in place, so x = 0 is the entry the server returned last. The
        // labels and all three charts use this reversed order.
        Collections.reverse(stats);

        int i;
        
        try {
            // Количество дней
            i = stats.size();
            
            boolean need_dots;
            
            // Point markers are drawn only for ranges under 64 days.
            if (i < 64) {
                need_dots = true;
            } else {
                need_dots = false;
            }
            
            // Просмотры
            LinearSeries views = new LinearSeries();
            views.setLineColor(color_chart_line1);
            views.setLineWidth(lineWidth);
            views.setDrawPoint(need_dots, pointRadius);

            // Посетители
            LinearSeries visitors = new LinearSeries();
            visitors.setLineColor(color_chart_line2);
            visitors.setLineWidth(lineWidth);
            visitors.setDrawPoint(need_dots, pointRadius);

            // Горизонтальные линии сетки
            int graph_lines_h;     
            // Horizontal grid line count from the day count i, with 2 subtracted afterwards. Up to
            // 9 days it is one per day (7 days give 7, then 5). From 31 days the integer i/10 sets
            // the step: 31 days give ceil(31/3) = 11, then 9; 100 days give 10, then 8. In between
            // the step is 2.8: 10 days give ceil(3.57) = 4, then 2, and 30 days give 11, then 9.
            if (i <=9) {
                graph_lines_h = i;
            } else if (i >= 31){
                graph_lines_h = (int)Math.ceil(i/(double)(i/10)); 
            } else {
                graph_lines_h = (int)Math.ceil(i/(28/10.0)); 
            }
            
            graph_lines_h -= 2;
                                  
            // Подписи на оси X
            ArrayList<String> labels_y = new ArrayList<String>();
            // i is reused as the loop index and again equals stats.size() after the loop.
            // parseDate turns each day into a label_df string, or null when the day cannot be
            // parsed.
            for (i = 0; i < stats.size(); i++) {
                labels_y.add(parseDate(stats.get(i).day));
            }

            // Точки
            int max_views = 0;
            int x = 0;
            // max_views keeps the larger of views and visitors over all days, so the grid count
            // below fits both lines on the shared chart.
            for (PeriodStats ps : stats) {
                views.addPoint(new LinearSeries.LinearPoint(x, ps.views));
                visitors.addPoint(new LinearSeries.LinearPoint(x, ps.visitors));
                
                if (ps.views > max_views) {
                    max_views = ps.views;
                }
                if (ps.visitors > max_views) {
                    max_views = ps.visitors;
                }
                
                x += 1;
            }

            // Вертикальные линии сетки
            int graph_lines_v;
            // Vertical grid lines from the peak value: none below 2, one per unit below 7 (5 gives
            // 4), a step of 2.8 below 14 (10 gives ceil(3.57) = 4, 13 gives 5), otherwise a fixed
            // 5. The sex and age charts repeat this rule with their own peaks.
            if (max_views < 2) {
                graph_lines_v = 0;
            } else if (max_views < 7) {
                graph_lines_v = max_views - 1;
            } else if (max_views < 14) {
                graph_lines_v = (int)Math.ceil(max_views/(28/10.0));
            } else {
                graph_lines_v = 5;
            }

            // Применяем
            visitors_views_chart_view.clearSeries();
            // clearSeries just before this drops the series of a previous load, so a refresh
            // replaces the lines rather than adding to them.
            visitors_views_chart_view.setGridLinesVertical(graph_lines_v);
            visitors_views_chart_view.setGridLinesHorizontal(graph_lines_h);
            visitors_views_chart_view.addSeries(views);
            visitors_views_chart_view.addSeries(visitors);
            visitors_views_chart_view.setLeftLabelAdapter(new ValueLabelAdapter(StatsActivity.this, ValueLabelAdapter.LabelOrientation.VERTICAL));
            // The bottom adapter gets the per-day labels; the same labels_y list is given to all
            // three charts.
            visitors_views_chart_view.setBottomLabelAdapter(new ValueLabelAdapter(StatsActivity.this, ValueLabelAdapter.LabelOrientation.HORIZONTAL,
                    true), labels_y);
            
            // Пол

            // male
            LinearSeries sex_male = new LinearSeries();
            sex_male.setLineColor(color_chart_line1);
            sex_male.setLineWidth(lineWidth);
            sex_male.setDrawPoint(need_dots, pointRadius);
            
            // female
            LinearSeries sex_female = new LinearSeries();
            sex_female.setLineColor(color_chart_line2);
            sex_female.setLineWidth(lineWidth);
            sex_female.setDrawPoint(need_dots, pointRadius);
            
            // x restarts at 0 so the sex points match the same days as the first chart.
            x = 0;
            int max_sex = 0;
                                    
            int male;
            int female;
            
            for (PeriodStats ps: stats) {
                // Indexes of the m and f entries in ps.sex, or -1 while not found. A repeated
                // value keeps the last index, and values other than m and f are ignored.
                male = -1;
                female = -1;
                
                if (ps.sex != null) {
                    for (i = 0; i < ps.sex.size(); i++) {
                        
                        String sex_value = ps.sex.get(i).value;
                        if ("m".equals(sex_value)) {
                            male = i;
                        } else if ("f".equals(sex_value)) {
                            female = i;
                        }
                    }
                }
                
                // A day without a male entry still gets a point at 0, so the series keeps one
                // point per day.
                if (male > -1) {
                    sex_male.addPoint(new LinearSeries.LinearPoint(x, ps.sex.get(male).visitors));
                    
                    if (ps.sex.get(male).visitors > max_sex) {
                        max_sex = ps.sex.get(male).visitors;
                    }
                } else {
                     sex_male.addPoint(new LinearSeries.LinearPoint(x, 0));
                }
                
                if (female > -1) {
                    sex_female.addPoint(new LinearSeries.LinearPoint(x, ps.sex.get(female).visitors));
                    
                    if (ps.sex.get(female).visitors > max_sex) {
                        max_sex = ps.sex.get(female).visitors;
                    }
                } else {
                    sex_female.addPoint(new LinearSeries.LinearPoint(x, 0));
                }
                                
                x += 1;
            }
            
            // Вертикальные линии сетки
            if (max_sex < 2) {
                graph_lines_v = 0;
            } else if (max_sex < 7) {
                graph_lines_v = max_sex - 1;
            } else if (max_sex < 14) {
                graph_lines_v = (int)Math.ceil(max_sex/(28/10.0));
            } else {
                graph_lines_v = 5;
            }
                                    
            // Применяем
            sex_chart_view.clearSeries();
            // graph_lines_h comes from the day count and is shared by all three charts; only the
            // vertical count differs.
            sex_chart_view.setGridLinesVertical(graph_lines_v);
            sex_chart_view.setGridLinesHorizontal(graph_lines_h);
            sex_chart_view.addSeries(sex_male);
            sex_chart_view.addSeries(sex_female);
            sex_chart_view.setLeftLabelAdapter(new ValueLabelAdapter(StatsActivity.this, ValueLabelAdapter.LabelOrientation.VERTICAL));
            sex_chart_view.setBottomLabelAdapter(new ValueLabelAdapter(StatsActivity.this, ValueLabelAdapter.LabelOrientation.HORIZONTAL,
                    true), labels_y);

            // Возраст
            
            // Series
            LinearSeries ages_12_18 = new LinearSeries();
            // Eight series, one per age bucket, coloured line1 to line8 in bucket order.
            ages_12_18.setLineColor(color_chart_line1);
            ages_12_18.setLineWidth(lineWidth);
            ages_12_18.setDrawPoint(need_dots, pointRadius);
            
            LinearSeries ages_18_21 = new LinearSeries();
            ages_18_21.setLineColor(color_chart_line2);
            ages_18_21.setLineWidth(lineWidth);
            ages_18_21.setDrawPoint(need_dots, pointRadius);
            
            LinearSeries ages_21_24 = new LinearSeries();
            ages_21_24.setLineColor(color_chart_line3);
            ages_21_24.setLineWidth(lineWidth);
            ages_21_24.setDrawPoint(need_dots, pointRadius);
            
            LinearSeries ages_24_27 = new LinearSeries();
            ages_24_27.setLineColor(color_chart_line4);
            ages_24_27.setLineWidth(lineWidth);
            ages_24_27.setDrawPoint(need_dots, pointRadius);
            
            LinearSeries ages_27_30 = new LinearSeries();
            ages_27_30.setLineColor(color_chart_line5);
            ages_27_30.setLineWidth(lineWidth);
            ages_27_30.setDrawPoint(need_dots, pointRadius);
            
            LinearSeries ages_30_35 = new LinearSeries();
            ages_30_35.setLineColor(color_chart_line6);
            ages_30_35.setLineWidth(lineWidth);
            ages_30_35.setDrawPoint(need_dots, pointRadius);
            
            LinearSeries ages_35_45 = new LinearSeries();
            ages_35_45.setLineColor(color_chart_line7);
            ages_35_45.setLineWidth(lineWidth);
            ages_35_45.setDrawPoint(need_dots, pointRadius);
            
            LinearSeries ages_45_100 = new LinearSeries();
            ages_45_100.setLineColor(color_chart_line8);
            ages_45_100.setLineWidth(lineWidth);
            ages_45_100.setDrawPoint(need_dots, pointRadius);
            
            x = 0;
            
            int max_age = 0;
            
            for (PeriodStats ps: stats) {
                // Each day starts with all eight bucket indexes at -1. The loop below records
                // where each exact bucket string sits in ps.age, and any other string is left out
                // of the chart.
                int age_12_18 = -1;
                int age_18_21 = -1;
                int age_21_24 = -1;
                int age_24_27 = -1;
                int age_27_30 = -1;
                int age_30_35 = -1;
                int age_35_45 = -1;
                int age_45_100 = -1;
                
                if (ps.age != null) {
                    for (i = 0; i < ps.age.size(); i++) {
                        String age_value = ps.age.get(i).value; 
                        if ("12-18".equals(age_value)) {
                            age_12_18 = i;
                        } else if ("18-21".equals(age_value)) {
                            age_18_21 = i;
                        }
                        else if ("21-24".equals(age_value)) {
                            age_21_24 = i;
                        } else if ("24-27".equals(age_value)) {
                            age_24_27 = i;
                        } else if ("27-30".equals(age_value)) {
                            age_27_30 = i;
                        } else if ("30-35".equals(age_value)) {
                            age_30_35 = i;
                        } else if ("35-45".equals(age_value)) {
                            age_35_45 = i;
                        } else if ("45-100".equals(age_value)) {
                            age_45_100 = i;
                        }
                    }
                }
                
                // A found bucket plots its visitor count and raises max_age; a missing one plots
                // 0, so every series has a point for each day.
                if (age_12_18 > -1) {
                    ages_12_18.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(age_12_18).visitors));
                    if (ps.age.get(age_12_18).visitors > max_age) {
                        max_age = ps.age.get(age_12_18).visitors;
                    }
                } else {
                    ages_12_18.addPoint(new LinearSeries.LinearPoint(x, 0));
                }
                
                if (age_18_21 > -1) {
                    ages_18_21.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(age_18_21).visitors));
                    if (ps.age.get(age_18_21).visitors > max_age) {
                        max_age = ps.age.get(age_18_21).visitors;
                    }
                } else {
                    ages_18_21.addPoint(new LinearSeries.LinearPoint(x, 0));
                }
                
                if (age_21_24 > -1) {
                    ages_21_24.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(age_21_24).visitors));
                    if (ps.age.get(age_21_24).visitors > max_age) {
                        max_age = ps.age.get(age_21_24).visitors;
                    }
                } else {
                    ages_21_24.addPoint(new LinearSeries.LinearPoint(x, 0));
                }
                
                if (age_24_27 > -1) {
                    ages_24_27.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(age_24_27).visitors));
                    if (ps.age.get(age_24_27).visitors > max_age) {
                        max_age = ps.age.get(age_24_27).visitors;
                    }
                } else {
                    ages_24_27.addPoint(new LinearSeries.LinearPoint(x, 0));
                }
                
                if (age_27_30 > -1) {
                    ages_27_30.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(age_27_30).visitors));
                    if (ps.age.get(age_27_30).visitors > max_age) {
                        max_age = ps.age.get(age_27_30).visitors;
                    }
                } else {
                    ages_27_30.addPoint(new LinearSeries.LinearPoint(x, 0));
                }
                
                if (age_30_35 > -1) {
                    ages_30_35.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(age_30_35).visitors));
                    if (ps.age.get(age_30_35).visitors > max_age) {
                        max_age = ps.age.get(age_30_35).visitors;
                    }
                } else {
                    ages_30_35.addPoint(new LinearSeries.LinearPoint(x, 0));
                }
                
                if (age_35_45 > -1) {
                    ages_35_45.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(age_35_45).visitors));
                    if (ps.age.get(age_35_45).visitors > max_age) {
                        max_age = ps.age.get(age_35_45).visitors;
                    }
                } else {
                    ages_35_45.addPoint(new LinearSeries.LinearPoint(x, 0));
                }
                
                if (age_45_100 > -1) {
                    ages_45_100.addPoint(new LinearSeries.LinearPoint(x, ps.age.get(age_45_100).visitors));
                    if (ps.age.get(age_45_100).visitors > max_age) {
                        max_age = ps.age.get(age_45_100).visitors;
                    }
                } else {
                    ages_45_100.addPoint(new LinearSeries.LinearPoint(x, 0));
                }
                
                x += 1;
            }

            // Вертикальные линии сетки
            if (max_age < 2) {
                graph_lines_v = 0;
            } else if (max_age < 7) {
                graph_lines_v = max_age - 1;
            } else if (max_age < 14) {
                graph_lines_v = (int)Math.ceil(max_age/(28/10.0));
            } else {
                graph_lines_v = 5;
            }
                                    
            // Применяем
            age_chart_view.clearSeries();
            // max_age covers all eight buckets, so the vertical grid is sized to the largest
            // bucket on any day.
            age_chart_view.setGridLinesVertical(graph_lines_v);
            age_chart_view.setGridLinesHorizontal(graph_lines_h);
            age_chart_view.addSeries(ages_12_18);
            age_chart_view.addSeries(ages_18_21);
            age_chart_view.addSeries(ages_21_24);
            age_chart_view.addSeries(ages_24_27);
            age_chart_view.addSeries(ages_27_30);
            age_chart_view.addSeries(ages_30_35);
            age_chart_view.addSeries(ages_35_45);
            age_chart_view.addSeries(ages_45_100);
            age_chart_view.setLeftLabelAdapter(new ValueLabelAdapter(StatsActivity.this, ValueLabelAdapter.LabelOrientation.VERTICAL));
            age_chart_view.setBottomLabelAdapter(new ValueLabelAdapter(StatsActivity.this, ValueLabelAdapter.LabelOrientation.HORIZONTAL,
                    true), labels_y);   
        } catch (Throwable e) {
            // Any failure while building the charts is printed and passed to Helper.reportError.
            // Charts already configured keep their new series, and later ones keep what they had.
            e.printStackTrace();
            Helper.reportError(e);
        }
    }
    
    /**
     * Puts the localised from/to label before the display_df date, for example label_from followed
     * by "15 January 2024" in an English locale.
     */
    private void updateButtonsLabels() {
        btn_date_from.setText(getText(R.string.label_from) + " " + display_df.format(date_from));
        btn_date_to.setText(getText(R.string.label_to) + " " + display_df.format(date_to));        
    }
    
    /**
     * true shows the button bars and chart blocks and hides the loading text; false does the
     * opposite. tv_info is hidden in both cases, so the no-statistics message appears only when
     * diplayData sets it after this call.
     */
    private void showHideFields(boolean show) {
        tv_loading_data.setVisibility(show ? View.GONE : View.VISIBLE);
        
        fl_button_bg.setVisibility(show ? View.VISIBLE : View.GONE);
        fl_button_bg2.setVisibility(show ? View.VISIBLE : View.GONE);
        
        tv_info.setVisibility(View.GONE);
        
        ll_visitors_views.setVisibility(show ? View.VISIBLE : View.GONE);
        ll_sex.setVisibility(show ? View.VISIBLE : View.GONE);
        ll_age.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Converts a yyyy-MM-dd day string to label_df form, for example 2024-01-15 to "15 January" in
     * an English locale, and returns null when the text cannot be parsed.
     */
    private String parseDate(String date) {
        String ret = null;
        
        try {
            ret = label_df.format(api_df.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return ret;
    }
    
}
