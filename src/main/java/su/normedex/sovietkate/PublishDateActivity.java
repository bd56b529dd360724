/*
 * Lets the user pick a future date and time to publish a post and returns it to the caller as Unix
 * seconds. onCreate reads an optional preset from the intent. setData turns that preset, or now
 * plus four hours, into the minute-precision Date field, and updateButtonsLabels shows it on the
 * date and time buttons. The date and time pickers edit that same Date in place and refresh
 * publish_date and the labels after each pick. Saving is refused with a toast unless the chosen
 * moment is later than the current time.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvaza.utils.TimeFix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PublishDateActivity extends BaseActivity {

    private Button btn_cancel, btn_save, btn_date, btn_timer;

    /**
     * The Date being edited. The pickers change its fields directly, so setData must fill it
     * before any button is tapped.
     */
    private Date date;
    /**
     * The same moment in Unix seconds. It is null until onCreate takes a preset from the intent or
     * setData computes the default.
     */
    private Long publish_date;

    private View.OnClickListener save_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            saveData();
        }
    };
    private View.OnClickListener cancel_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
    private View.OnClickListener date_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens on the day currently held in date, read in the device's default
            // time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Обработчик,который отправит выбранную дату обратно в активность
            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(
                        DatePicker datepicker,
                        int selectedYear,
                        int selectedMonth,
                        int selectedDay) {

                    // Setting day 1 first stops the later month change from rolling over. With Jan
                    // 31 held and Feb 10 picked, setMonth alone would make Feb 31, which Date
                    // rolls to Mar 3, and setDate(10) would then give Mar 10. Going through the
                    // 1st gives Feb 1 and then Feb 10.
                    date.setDate(1);
                    // Date counts years from 1900, so a picked 2025 is stored as 125.
                    date.setYear(selectedYear - 1900);
                    date.setMonth(selectedMonth);
                    date.setDate(selectedDay);

                    // Dividing by 1000 drops the milliseconds. Seconds are already 0 from setData,
                    // so the value stays on a whole minute.
                    publish_date = date.getTime() / 1000;
                    updateButtonsLabels();
                }
            };

            ContextThemeWrapper thisActivity = PublishDateActivity.this;
            // Workaround for Samsung devices with a broken date picker
            if (MessageThreadFragment.isBrokenSamsungDevice()) {
                thisActivity = new ContextThemeWrapper(PublishDateActivity.this, android.R.style.Theme_Holo_Light_Dialog);
            }
            // Устанавливаем контекст и обработчик
            DatePickerDialog dpd = new DatePickerDialog(thisActivity, onDateSetListener, year, month, day);

            dpd.show();
        }
    };
    private View.OnClickListener timer_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Hours are read in 24-hour form whatever the display format; is24HourFormat below
            // only decides how the dialog shows them.
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);

            TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(
                        TimePicker timePicker,
                        int selectedHours,
                        int selectedMinutes) {

                    date.setHours(selectedHours);
                    date.setMinutes(selectedMinutes);

                    publish_date = date.getTime() / 1000;
                    updateButtonsLabels();
                }
            };
            TimePickerDialog timePickerDialog =
                    new TimePickerDialog(PublishDateActivity.this, onTimeSetListener,
                            hours, minutes, DateFormat.is24HourFormat(PublishDateActivity.this));
            timePickerDialog.show();
        }
    };

    private void saveData() {
        // The comparison is strict, so a time equal to or before the current millisecond is
        // refused. publish_date is recomputed from date so that the result matches what is shown.
        if (date.getTime() > System.currentTimeMillis()) {
            publish_date = date.getTime() / 1000;
            Intent intent = new Intent();
            intent.putExtra("publish_date", publish_date);
            setResult(RESULT_OK, intent);
            finish();
        } else
            Toast.makeText(PublishDateActivity.this, getText(R.string.date_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds date from the preset or, with none, from now plus four hours, keeping only year,
     * month, day, hour and minute. A default computed at 10:15:42, for example, becomes 14:15:00,
     * and publish_date is set to that moment in seconds.
     */
    private void setData() {
        Calendar calendar = Calendar.getInstance();
        if (publish_date != null) {
            // The preset is in seconds; it passes through TimeFix.fix before being scaled to
            // milliseconds.
            calendar.setTimeInMillis(TimeFix.fix(publish_date) * 1000L);
        } else {
            calendar.add(Calendar.HOUR, 4); //прибавим к текущему времени четыре часа
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        // Rebuilding through the Date constructor drops seconds and milliseconds, so later picks
        // and the saved value fall on a whole minute.
        date = new Date(year - 1900, month, day);
        date.setHours(hours);
        date.setMinutes(minutes);
        publish_date = date.getTime() / 1000;
    }

    @SuppressLint("SimpleDateFormat")
    private void updateButtonsLabels() {
        // Both patterns use the default locale and time zone, so the month name follows the device
        // language. publish_date is in seconds and is scaled back to milliseconds here.
        SimpleDateFormat formatDate = new SimpleDateFormat("d MMMM yyyy");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
        String date = formatDate.format(new Date(publish_date * 1000));
        String time = formatTime.format(new Date(publish_date * 1000));
        btn_date.setText(date);
        btn_timer.setText(time);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_date_activity);
        setHeaderTitle(R.string.post_pub_date);

        setButtonsBg();

        btn_cancel = findViewById(R.id.btn_cancel);
        btn_save = findViewById(R.id.btn_save);

        btn_cancel.setOnClickListener(cancel_OnClickListener);
        btn_save.setOnClickListener(save_OnClickListener);

        btn_date = findViewById(R.id.btn_date);
        btn_timer = findViewById(R.id.btn_timer);

        btn_date.setOnClickListener(date_OnClickListener);
        btn_timer.setOnClickListener(timer_OnClickListener);

        Intent intent = getIntent();
        // The incoming key is "su.normedex.sovietkate.publish_date", while the result uses
        // "publish_date". A value of 0 or no extra means no preset, and the default is used.
        long intent_publish_date = intent.getLongExtra("su.normedex.sovietkate.publish_date", 0);
        if (intent_publish_date > 0)
            publish_date = intent_publish_date;

        // setData must run before updateButtonsLabels, because the labels read publish_date, which
        // is still null when there is no preset.
        setData();
        updateButtonsLabels();
    }
}
