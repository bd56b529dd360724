/*
 * Builds the app's settings screen from a preference XML resource and makes each change take
 * effect at once. onCreate looks up preferences by key and attaches listeners that are kept as
 * instance fields. Change listeners act on the new value (scheduling services, clearing caches,
 * updating summaries, showing restart or deprecation dialogs) and return true to let it persist,
 * or false to reject it. Actions that need storage first request WRITE_EXTERNAL_STORAGE with their
 * own request code, and onRequestPermissionsResult replays the click once access is granted.
 * Pickers and file-manager screens report back through onActivityResult, matched by request code;
 * the open directory dialog's EditText is kept in a field so the chosen path can be written back
 * into it.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.elvaza.utils.FingerprintManager;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.MusicTimer;
import com.elvaza.utils.NightThemeHelper;
import com.elvaza.utils.SettingsBackup;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.SpamHelper;
import com.elvaza.utils.TaskDescriptionWrapper;
import com.elvaza.utils.UpdateChecker;

import java.io.File;
import java.util.Vector;

import su.normedex.sovietkate.audio_cache.AudioCache;
import su.normedex.sovietkate.color_picker.widget.ColorPickerPreference;
import su.normedex.sovietkate.notifications.RunningNotification;
import su.normedex.sovietkate.push.Push;
import su.normedex.sovietkate.push.PushService;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.session.Session;
import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeColorsHelper;
import su.normedex.sovietkate.theme.ThemeSettingsHelper;
import su.normedex.sovietkate.video_cache.VideoCache;

/**
 * Uses the framework android.preference API. Every listener is a field initialised at
 * construction, so it exists before onCreate attaches it. Listeners that read other fields, such
 * as notify_ringtone or sleep_mode_start, only dereference them when they fire, and by then
 * onCreate has assigned those fields.
 */
public class Settings extends PreferenceActivity {

    /**
     * Keeps heads-up notifications enabled only while popup reply is off. newValue is used instead
     * of reading the checkbox, because the stored value has not been updated yet while this
     * callback runs. The null check covers a hierarchy that has no headsup_notifications
     * preference.
     */
    private Preference.OnPreferenceChangeListener popupReplyChangedListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    CheckBoxPreference headsUpPreference =
                            (CheckBoxPreference) findPreference("headsup_notifications");
                    if (headsUpPreference != null) {
                        headsUpPreference.setEnabled(!(boolean) newValue);
                    }
                    return true;
                }
            };
    /**
     * EditText of the photo directory dialog that is currently open, or the last one opened. It is
     * null until that dialog has been shown once, and onActivityResult for request 2012 fills it
     * with the folder chosen in FileManager.
     */
    private EditText photo_input;
    /**
     * Same role for the audio cache dialog; request 2011 writes into it.
     */
    private EditText audio_input;
    /**
     * Same role for the video cache dialog; request 2013 writes into it.
     */
    private EditText video_input;
    /**
     * The ringtone picker is enabled only when sound is on and the default sound is off. Both
     * sound listeners below, and onCreate, use this same rule.
     */
    private RingtonePreference notify_ringtone;
    private CheckBoxPreference notify_sound;
    private CheckBoxPreference notify_sound_default;
    /**
     * Turning old-style news on disables the card-style option and shows the deprecation notice.
     * Turning it off re-enables card style without a dialog.
     */
    private Preference.OnPreferenceChangeListener oldStyleNewsChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            setEnabledCardStyleNews((Boolean) newValue);
            if (newValue.equals(true))
                displayDeprecatedDialog();
            return true;
        }
    };
    private CheckBoxPreference card_style_news;
    private CheckBoxPreference old_style_news;
    private Preference.OnPreferenceChangeListener notify_soundChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The other checkbox is read with isChecked, while this checkbox's own state comes
            // from newValue, because it is not yet saved. Example: sound switched on while default
            // is unchecked enables the picker.
            notify_ringtone.setEnabled((boolean) newValue && !notify_sound_default.isChecked());
            return true;
        }
    };
    private Preference.OnPreferenceChangeListener notify_sound_defaultChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Mirror of the rule above. Here notify_sound is read from the widget and the default
            // flag from newValue.
            notify_ringtone.setEnabled(notify_sound.isChecked() && !(boolean) newValue);
            return true;
        }
    };
    /**
     * The list value is parsed as an index into two parallel resource arrays. Example: value "2"
     * sets the summary to entries[2] and schedules with periods[2] seconds after limitPeriod,
     * multiplied by 1000 to get milliseconds. The values must therefore be "0", "1", and so on, in
     * the same order as both arrays.
     */
    private Preference.OnPreferenceChangeListener intervalChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Integer value = Integer.parseInt((String) newValue);
            preference.setSummary(getResources().getTextArray(R.array.key_update_interval_entries)[value]);
            int[] periods = getResources().getIntArray(R.array.key_update_interval_values);
            UpdateService.schedule(getApplicationContext(), UpdateService.limitPeriod(periods[value]) * 1000);
            return true;
        }
    };
    /**
     * Turning updates on schedules the update service through scheduleForced; turning them off
     * cancels it.
     */
    private Preference.OnPreferenceChangeListener updateChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                UpdateService.scheduleForced(Settings.this);
            } else {
                UpdateService.cancel(Settings.this);
            }
            return true;
        }
    };
    private Preference.OnPreferenceChangeListener imagesChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Writes the flag directly onto the shared image loader, so running screens see it
            // without reading preferences. The memory cache is cleared only when images are turned
            // back on.
            KApplication.getImageLoader().download_images = (Boolean) newValue;
            if ((Boolean) newValue) {
                KApplication.getImageLoader().clearMemoryCache();
            }
            return true;
        }
    };
    private Preference.OnPreferenceChangeListener firstTabChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Same index convention as the update interval: the parsed value selects the entry
            // text used as the summary.
            Integer value = Integer.parseInt((String) newValue);
            preference.setSummary(getResources().getTextArray(R.array.key_first_tab_entries)[value]);
            return true;
        }
    };
    /**
     * Debounces long-poll changes. Each change removes any pending check and posts a new one 5000
     * ms later, so several quick changes lead to a single checkSettings call. That call also runs
     * after this listener has returned true and the new value has been saved.
     */
    private Preference.OnPreferenceChangeListener long_pullChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            handler.removeCallbacks(longPollRunnavle);
            handler.postDelayed(longPollRunnavle, 5000);
            return true;
        }
    };
    /**
     * Created during construction on the main thread, so it binds to that thread's Looper and the
     * long-poll check runs on the UI thread.
     */
    Handler handler = new Handler();
    Runnable longPollRunnavle = new Runnable() {
        @Override
        public void run() {
            KApplication.longPoll.checkSettings();
        }
    };
    /**
     * Shared by the five news filter checkboxes. It only raises a static flag that NewsFragment
     * reads to redraw its data.
     */
    private Preference.OnPreferenceChangeListener newsFilterChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            NewsFragment.redisplay_data = true;
            return true;
        }
    };
    /**
     * Value "0" starts the online status updater without its usual check; any other value stops
     * it. Value 1 also shows an HTML-formatted explanation. Example: choosing "1" stops the
     * updater and shows the alert, while "2" stops it silently.
     */
    private Preference.OnPreferenceChangeListener onlineChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = (String) newValue;
            Integer int_value = Integer.parseInt(value);
            preference.setSummary(getResources().getTextArray(R.array.key_online_status_entries)[int_value]);
            if (value.equals("0")) {
                KApplication.online.startUnchecked();
            } else {
                KApplication.online.stop(true);
            }
            if (int_value == 1) {
                new AlertDialog.Builder(Settings.this)
                        .setMessage(Html.fromHtml(getString(R.string.online_alert_message)))
                        .setPositiveButton(R.string.button_ok, null)
                        .create().show();
            }
            return true;
        }
    };
    private Preference.OnPreferenceChangeListener key_hd_quality_videoChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Parses the value as an index into the HD video entries array to refresh the summary.
            Integer int_value = Integer.parseInt((String) newValue);
            preference.setSummary(getResources().getTextArray(R.array.key_hd_quality_video_entries)[int_value]);
            return true;
        }
    };
    Preference.OnPreferenceClickListener syncClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Opens the contact sync screen.
            startActivity(new Intent(Settings.this, SyncActivity.class));
            return true;
        }
    };
    Preference.OnPreferenceClickListener proxyClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Opens the proxy configuration screen.
            startActivity(new Intent(Settings.this, ProxyActivity.class));
            return true;
        }
    };
    /**
     * Here the summary is found with findIndexOfValue rather than by parsing, so theme values need
     * not be consecutive. While the night theme is active, the static theme globals are left alone
     * and no restart prompt appears; the chosen day theme is still saved because true is returned.
     * updateEnabledThemeGeneralColor2 reads BaseActivity.Theme, so it reflects the new theme only
     * in the day case.
     */
    Preference.OnPreferenceChangeListener themeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = (String) newValue;
            int int_value = Integer.parseInt(value);
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(value)]);
            if (!NightThemeHelper.isNight(Settings.this)) {
                BaseActivity.theme_id = value;
                BaseActivity.Theme = BaseActivity.GetThemeByValue(int_value);
                // The order matters: theme_id and Theme are set first because the color theme and
                // the custom-theme check below read them.
                ColorTheme.getColorTheme().updateTheme(BaseActivity.Theme, value);
                BaseActivity.IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(value, Settings.this);
                displayRestartDialog();
            }
            updateEnabledThemeGeneralColor2();
            if (Build.VERSION.SDK_INT >= 21) {
                TaskDescriptionWrapper.resetTaskDescription();
            }
            return true;
        }
    };
    /**
     * Turning birthdays on schedules the service and also starts it right away; turning them off
     * cancels it.
     */
    private Preference.OnPreferenceChangeListener birthdaysChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                BirthdayService.scheduleForced(Settings.this);
                BirthdayService.startService(Settings.this);
            } else {
                BirthdayService.cancel(Settings.this);
            }
            return true;
        }
    };
    /**
     * Shared by every option that only takes effect after restart. It shows the restart notice and
     * accepts the value.
     */
    Preference.OnPreferenceChangeListener restartListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            displayRestartDialog();
            return true;
        }
    };
    /**
     * Any Throwable from switching push on or off is reported, and false is returned so the
     * checkbox keeps its previous state.
     */
    Preference.OnPreferenceChangeListener pushChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                if ((boolean) newValue) {
                    turnPushOn();
                } else {
                    turnPushOff();
                }
                return true;
            } catch (Throwable e) {
                Helper.reportError(e);
                e.printStackTrace();
                return false;
            }
        }
    };
    /**
     * Clears the file cache on a new background thread. The confirmation dialog is shown at once,
     * without waiting for the thread, so it can appear before clearing ends.
     */
    Preference.OnPreferenceClickListener clearFileCacheClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            new Thread() {
                public void run() {
                    KApplication.getImageLoader().clearFileCache();
                    Log.i("Kate.Settings", "clearFileCache complete");
                }
            }.start();
            new AlertDialog.Builder(Settings.this)
                    .setMessage(R.string.preferences_doc_cache_cleaned)
                    .setPositiveButton(R.string.button_ok, null)
                    .create().show();
            return true;
        }
    };
    /**
     * Wraps the about dialog so that any failure while building it is reported instead of crashing
     * the settings screen.
     */
    Preference.OnPreferenceClickListener aboutClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                aboutClick();
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
            return true;
        }
    };
    /**
     * Counts taps on the version text in the about dialog; clickEasterEgg resets it at 7.
     */
    private int count = 0;
    private Preference.OnPreferenceClickListener blockPasswordClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Settings.this, BlockActivity.class);
            intent.putExtra("change_block_password", true);
            startActivity(intent);
            return true;
        }
    };
    /**
     * Shows a progress dialog and clears the database cache on a worker thread, then sets the
     * friends refresh date to 0. The dismiss and restart prompt are posted back to the UI thread;
     * if the activity is already finishing, the dialog is left alone.
     */
    Preference.OnPreferenceClickListener clearDataCacheClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final ProgressDialog pd = ProgressDialog.show(Settings.this, "", getText(R.string.please_wait));
            new Thread() {
                public void run() {
                    Log.i("Kate.Settings", "clearDataCache start");
                    KApplication.db.clearCache();
                    Log.i("Kate.Settings", "clearDataCache complete");
                    FriendsFragment.setLastRefreshedDate(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            pd.dismiss();
                            displayRestartDialog();
                        }
                    });
                }
            }.start();

            return true;
        }
    };
    Preference.OnPreferenceClickListener bannedNewsClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Settings.this, BannedActivity.class);
            startActivity(intent);
            return true;
        }
    };
    /**
     * Counts clicks on the send-on-enter preference; clickEasterEgg2 resets it at 7.
     */
    private int secret2_count = 0;
    /**
     * Every click is counted. The listener returns false, so the click is not reported as handled
     * and the preference keeps its own click behavior.
     */
    Preference.OnPreferenceClickListener onSendEnterClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            clickEasterEgg2();
            return false;
        }
    };
    /**
     * Opens a 24-hour time picker seeded from the stored start time as [hour, minute]. On confirm
     * it saves the time, then reads it back to build the summary, so the summary shows what was
     * actually stored.
     */
    private Preference.OnPreferenceClickListener sleep_mode_startClick
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            int[] time = SleepModeHelper.getStartTime(Settings.this);
            TimePickerDialog.OnTimeSetListener mTimeSetListener =
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            SleepModeHelper.saveStartTime(Settings.this, hourOfDay, minute);
                            sleep_mode_start.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getStartTime(Settings.this)));
                        }
                    };
            TimePickerDialog tpd = new TimePickerDialog(Settings.this,
                    mTimeSetListener, time[0], time[1], true);
            tpd.setTitle(R.string.sleep_mode_start);
            tpd.show();
            return true;
        }
    };
    /**
     * Assigned in onCreate; sleep_mode_startClick updates its summary.
     */
    private Preference sleep_mode_start;
    /**
     * Same flow as the start picker, but for the stored end time and its own summary.
     */
    private Preference.OnPreferenceClickListener sleep_mode_endClick
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            int[] time = SleepModeHelper.getEndTime(Settings.this);
            TimePickerDialog.OnTimeSetListener mTimeSetListener =
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            SleepModeHelper.saveEndTime(Settings.this, hourOfDay, minute);
                            sleep_mode_end.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getEndTime(Settings.this)));
                        }
                    };
            TimePickerDialog tpd = new TimePickerDialog(Settings.this,
                    mTimeSetListener, time[0], time[1], true);
            tpd.setTitle(R.string.sleep_mode_end);
            tpd.show();
            return true;
        }
    };
    /**
     * Assigned in onCreate; sleep_mode_endClick updates its summary.
     */
    private Preference sleep_mode_end;
    /**
     * Opens the topics screen for a fixed group id passed as an extra.
     */
    Preference.OnPreferenceClickListener groupClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Settings.this, GroupTopicsActivity.class);
            intent.putExtra("su.normedex.sovietkate.gid", "26062647");
            startActivity(intent);
            return true;
        }
    };
    /**
     * Opens the FAQ page inside the app's web activity.
     */
    Preference.OnPreferenceClickListener faqClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Helper.showWebActivity("https://vk.com/pages?oid=-26062647&p=faq", null, Settings.this);
            return true;
        }
    };
    /**
     * Opens the feedback page in an external browser.
     */
    Preference.OnPreferenceClickListener reformalClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Helper.openUrlInBrowser("http://feedback.example", Settings.this);
            return true;
        }
    };
    /**
     * Opens the screen for sending the log.
     */
    Preference.OnPreferenceClickListener logClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, SendLogActivity.class);
            startActivity(intent);
            return true;
        }
    };
    /**
     * Starts the color picker in LED mode, seeded with the current LED color. Request 2003 comes
     * back in onActivityResult, which saves the color through setLedColor.
     */
    Preference.OnPreferenceClickListener ledColorClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, ColorPickerActivity.class);
            intent.putExtra("su.normedex.sovietkate.default_color", getLedColor(Settings.this));
            intent.putExtra("su.normedex.sovietkate.is_led", true);
            startActivityForResult(intent, 2003);
            return true;
        }
    };
    /**
     * Without storage permission it requests it with code 3 and stops; case 3 in
     * onRequestPermissionsResult runs this listener again with a null preference, which works
     * because the body never reads that argument. Otherwise it shows the current photo save
     * directory in an editable field. The dots button opens FileManager in folder mode, and
     * request 2012 puts the chosen path into photo_input.
     */
    Preference.OnPreferenceClickListener photoSaveDirClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Settings.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                return true;
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            View form = inflater.inflate(R.layout.photo_save_dir, null);
            photo_input = (EditText) form.findViewById(R.id.text);
            photo_input.setText(PhotoSaver.getSaveDir().getAbsolutePath());
            Button file_manager = (Button) form.findViewById(R.id.dots);
            file_manager.setVisibility(View.VISIBLE);
            file_manager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.this, FileManager.class);
                    intent.putExtra("select_folder", true);
                    intent.putExtra("default_dir_name", "KatePhotos");
                    startActivityForResult(intent, 2012);
                }
            });
            builder.setView(form);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads from the field rather than a local, so a path filled in by
                    // onActivityResult is used.
                    String path = photo_input.getText().toString();
                    // An empty path skips the directory check and is saved as an empty string.
                    if (!TextUtils.isEmpty(path)) {
                        File dir = new File(path);
                        // The result of mkdirs is ignored because it returns false for a directory
                        // that already exists. exists then covers both the new and the existing
                        // case, and on failure nothing is saved.
                        dir.mkdirs();
                        if (!dir.exists()) {
                            Toast.makeText(KApplication.current,
                                    R.string.write_directory_error,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // commit writes synchronously, so the new path is on disk before the dialog
                    // closes.
                    PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                            .edit()
                            .putString("photo_save_dir", path)
                            .commit();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };
    /**
     * Same flow as the photo directory, with permission code 6 and file-manager request 2011. The
     * path is stored under AudioCache.PATH_PREF_NAME.
     */
    Preference.OnPreferenceClickListener audioCacheDirClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Settings.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            View form = inflater.inflate(R.layout.input_dialog, null);
            audio_input = (EditText) form.findViewById(R.id.text);
            audio_input.setText(AudioCache.getCacheDir().getAbsolutePath());
            Button file_manager = (Button) form.findViewById(R.id.dots);
            file_manager.setVisibility(View.VISIBLE);
            file_manager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.this, FileManager.class);
                    intent.putExtra("select_folder", true);
                    intent.putExtra("default_dir_name", "audio_cache");
                    startActivityForResult(intent, 2011);
                }
            });
            builder.setView(form);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String path = audio_input.getText().toString();
                    if (!TextUtils.isEmpty(path)) {
                        File dir = new File(path);
                        dir.mkdirs();
                        if (!dir.exists()) {
                            Toast.makeText(KApplication.current,
                                    R.string.audio_cache_directory_error,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                            .edit()
                            .putString(AudioCache.PATH_PREF_NAME, path)
                            .commit();
                    // Runs after the commit, so the new path is already in preferences when the
                    // audio cache is checked.
                    AudioCache.fixCacheIfRequired(true);
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };
    /**
     * Same flow again, with permission code 2 and file-manager request 2013. The path is stored
     * under VideoCache.PATH_PREF_NAME.
     */
    Preference.OnPreferenceClickListener videoCacheDirClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Settings.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            View form = inflater.inflate(R.layout.input_dialog, null);
            video_input = (EditText) form.findViewById(R.id.text);
            video_input.setText(VideoCache.getCacheDir().getAbsolutePath());
            Button file_manager = (Button) form.findViewById(R.id.dots);
            file_manager.setVisibility(View.VISIBLE);
            file_manager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.this, FileManager.class);
                    intent.putExtra("select_folder", true);
                    intent.putExtra("default_dir_name", "video_cache");
                    startActivityForResult(intent, 2013);
                }
            });
            builder.setView(form);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String path = video_input.getText().toString();
                    if (!TextUtils.isEmpty(path)) {
                        File dir = new File(path);
                        dir.mkdirs();
                        if (!dir.exists()) {
                            Toast.makeText(KApplication.current,
                                    R.string.write_directory_error,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                            .edit()
                            .putString(VideoCache.PATH_PREF_NAME, path)
                            .commit();
                    // Runs after the commit, so the saved video path is in place when the cache is
                    // checked.
                    VideoCache.fixCacheIfRequired(true);
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };
    /**
     * Shows or cancels the persistent running notification to match the checkbox.
     */
    Preference.OnPreferenceChangeListener runningNotificationChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean newValueBool = (boolean) newValue;
            if (newValueBool) {
                RunningNotification.display();
            } else {
                RunningNotification.cancel();
            }
            return true;
        }
    };
    /**
     * Each time the custom colors screen is clicked, both color pickers are reloaded from the
     * current color theme, so they show the theme's live values.
     */
    Preference.OnPreferenceClickListener custom_theme_onPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            setGeneralColorValues();
            return false;
        }
    };
    /**
     * Fires for either picker. It copies both pickers into the color theme, recomputes the
     * custom-theme flag from the saved settings, resets the task description on API 21+, and asks
     * for a restart.
     */
    ColorPickerPreference.OnColorChangedListener general_colors_ChangedListener = new ColorPickerPreference.OnColorChangedListener() {
        @Override
        public void colorChanged(int color) {
            getGeneralColorValues();
            BaseActivity.IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(Settings.this);
            if (Build.VERSION.SDK_INT >= 21) {
                TaskDescriptionWrapper.resetTaskDescription();
            }
            displayRestartDialog();
        }
    };
    /**
     * First editable theme color. It is always read and written, because getGeneralColorValues
     * fills index 0 unconditionally.
     */
    ColorPickerPreference key_theme_general_color1;
    /**
     * Second editable color, used only when the theme has more than one editable color;
     * updateEnabledThemeGeneralColor2 controls whether it is enabled.
     */
    ColorPickerPreference key_theme_general_color2;
    private PreferenceScreen key_custom_theme_colors;
    /**
     * Resets the stored custom colors and the in-memory color theme, recomputes the custom-theme
     * flag, reloads the pickers from the reset theme, and asks for a restart.
     */
    private Preference.OnPreferenceClickListener colors_reset_onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ThemeSettingsHelper.resetCustomTheme(Settings.this);
            ColorTheme.getColorTheme().resetColor();
            BaseActivity.IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(Settings.this);
            setGeneralColorValues();
            displayRestartDialog();
            return true;
        }
    };
    /**
     * Opens the gallery picker for the chat background with request 2004. A failure to start it,
     * for example when no app handles ACTION_PICK, is reported rather than thrown.
     */
    private Preference.OnPreferenceClickListener chatBackgroundListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                Intent photoPickerIntent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                );
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 2004);
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
            return true;
        }
    };
    /**
     * Same as the chat background, but for the app background, using request 2006.
     */
    private Preference.OnPreferenceClickListener backgroundListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                Intent photoPickerIntent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                );
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 2006);
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
            return true;
        }
    };
    private Preference.OnPreferenceClickListener changePasswordClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, ChangePasswordActivity.class);
            Settings.this.startActivity(intent);
            return true;
        }
    };
    private Preference.OnPreferenceClickListener blackListClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, BlackListActivity.class);
            Settings.this.startActivity(intent);
            return true;
        }
    };
    /**
     * Acts as a toggle: if silent mode is active, a click ends it; otherwise the duration chooser
     * is shown.
     */
    private Preference.OnPreferenceClickListener silentModeClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (SilentMode.isEnabled()) {
                resetSilentMode();
            } else {
                showSilenceDialog();
            }
            return true;
        }
    };
    private Preference silence_mode;
    private Preference.OnPreferenceClickListener privacySettingsClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, PrivacyActivity.class);
            Settings.this.startActivity(intent);
            return true;
        }
    };
    /**
     * Changing avatar shape clears the image memory cache so avatars are drawn again with the new
     * shape.
     */
    private Preference.OnPreferenceChangeListener roundAvaChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            KApplication.getImageLoader().clearMemoryCache();
            return true;
        }
    };
    /**
     * Same cache clearing for the wide-avatar option.
     */
    private Preference.OnPreferenceChangeListener wideAvaChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            KApplication.getImageLoader().clearMemoryCache();
            return true;
        }
    };
    Preference.OnPreferenceClickListener updateClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Starts an update check on a background thread, with both flags set to true.
            UpdateChecker.checkOnThread(Settings.this, true, true);
            return true;
        }
    };
    /**
     * Used for checkbox settings. The notice appears when the option is switched off, which is why
     * it compares with Boolean false.
     */
    private Preference.OnPreferenceChangeListener deprecatedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue.equals(false))
                displayDeprecatedDialog();
            return true;
        }
    };
    /**
     * Used for a list setting whose values are strings. The notice appears when "0" is chosen.
     */
    private Preference.OnPreferenceChangeListener deprecatedListener1 = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue.equals("0"))
                displayDeprecatedDialog();
            return true;
        }
    };
    /**
     * Same idea for a list setting where the value "1" triggers the notice.
     */
    private Preference.OnPreferenceChangeListener deprecatedListener2 = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue.equals("1"))
                displayDeprecatedDialog();
            return true;
        }
    };
    /**
     * Updates the summary, then stores a timestamp 86,400,000 ms (24 hours) before now under
     * Helper.preference_name, and runs Helper.cleanup immediately. Example: at time T the stored
     * value is T - 86,400,000.
     */
    Preference.OnPreferenceChangeListener imageCacheSizeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = (String) newValue;
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(value)]);
            //force clear cache on next start
            PreferenceManager.getDefaultSharedPreferences(Settings.this).edit()
                    .putLong(Helper.preference_name, System.currentTimeMillis() - 86400000L)
                    .commit();
            Helper.cleanup(Settings.this);
            return true;
        }
    };
    /**
     * Opens the dashboard links configuration. onCreate attaches this only outside the tablet UI.
     */
    Preference.OnPreferenceClickListener dashLinksClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(Settings.this, DashConfigActivity.class));
            return true;
        }
    };
    private Preference.OnPreferenceChangeListener spamNewsListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Pushes the new hide-spam flag straight into SpamHelper.
            SpamHelper.setHideSpamEnabled((Boolean) newValue);
            return true;
        }
    };
    private Preference.OnPreferenceChangeListener spamNewsWordsListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Clears SpamHelper's cached word list after the spam words text changes.
            SpamHelper.resetWordsCache();
            return true;
        }
    };
    /**
     * The preference parameter is final so the time-set callback can update that same preference's
     * summary. Times are stored through NightThemeHelper but formatted with
     * SleepModeHelper.getStringTime, and the dialog reuses the sleep mode title strings.
     */
    private Preference.OnPreferenceClickListener night_startClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            int[] time = NightThemeHelper.getStartTime(Settings.this);
            TimePickerDialog.OnTimeSetListener mTimeSetListener =
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            NightThemeHelper.saveStartTime(Settings.this, hourOfDay, minute);
                            preference.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getStartTime(Settings.this)));
                        }
                    };
            TimePickerDialog tpd = new TimePickerDialog(Settings.this,
                    mTimeSetListener, time[0], time[1], true);
            tpd.setTitle(R.string.sleep_mode_start);
            tpd.show();
            return true;
        }
    };
    /**
     * Only keeps the night-theme summary in sync with the chosen entry; the value itself is saved
     * because true is returned.
     */
    Preference.OnPreferenceChangeListener nightThemeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = (String) newValue;
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(value)]);
            return true;
        }
    };
    /**
     * End-time counterpart of night_startClick, using the stored night end time.
     */
    private Preference.OnPreferenceClickListener night_endClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            int[] time = NightThemeHelper.getEndTime(Settings.this);
            TimePickerDialog.OnTimeSetListener mTimeSetListener =
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            NightThemeHelper.saveEndTime(Settings.this, hourOfDay, minute);
                            preference.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getEndTime(Settings.this)));
                        }
                    };
            TimePickerDialog tpd = new TimePickerDialog(Settings.this,
                    mTimeSetListener, time[0], time[1], true);
            tpd.setTitle(R.string.sleep_mode_end);
            tpd.show();
            return true;
        }
    };
    /**
     * An empty value is rejected with false before parsing, so the stored value stays unchanged.
     * Example: "15" starts a 15-minute timer and sets the summary formatted with 15.
     */
    private Preference.OnPreferenceChangeListener musicTimerListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ("".equals(newValue)) {
                return false;
            }
            int minutes = Integer.parseInt((String) newValue);
            MusicTimer.startTimer(minutes);
            preference.setSummary(getString(R.string.music_timer_summary, minutes));
            return true;
        }
    };
    /**
     * Shows a dialog with old and new password fields. The old entry must equal the current
     * hidden-chats PIN and the new one must not be empty, and both failures show the same
     * wrong-password toast. Only when both checks pass is the PIN replaced.
     */
    private Preference.OnPreferenceClickListener changeHiddenMessagesPasswordListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            LayoutInflater inflater = LayoutInflater.from(Settings.this);
            View form = inflater.inflate(R.layout.change_hidden_messages_password, null);
            final EditText old_password = (EditText) form.findViewById(R.id.old_password);
            final EditText new_password = (EditText) form.findViewById(R.id.new_password);
            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            builder.setView(form);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String old_pass = old_password.getText().toString();
                    String new_pass = new_password.getText().toString();
                    if (!old_pass.equals(HiddenChats.getPin())) {
                        Toast.makeText(Settings.this, R.string.wrong_password, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (TextUtils.isEmpty(new_pass)) {
                        Toast.makeText(Settings.this, R.string.wrong_password, Toast.LENGTH_LONG).show();
                        return;
                    }
                    HiddenChats.setPin(new_pass);
                    Toast.makeText(Settings.this, R.string.change_password_toast, Toast.LENGTH_LONG).show();

                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };
    private Preference.OnPreferenceChangeListener smilesVkListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Passes the new checkbox value straight to SmileHelper.
            SmileHelper.replaceVkSmiles((Boolean) newValue);
            return true;
        }
    };
    /**
     * Removes the cached app background entry when blur changes. onActivityResult removes the same
     * key after a new background is picked.
     */
    private Preference.OnPreferenceChangeListener blurListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            KApplication.getImageLoader().memoryCache.remove("[app_background]");
            return true;
        }
    };
    /**
     * Without storage permission it requests it with code 4, and case 4 repeats the export after a
     * grant. backup returns a boolean: on success a dialog names the export directory; on failure
     * a toast is shown.
     */
    Preference.OnPreferenceClickListener exportClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Settings.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                return true;
            }

            if (SettingsBackup.backup()) {
                new AlertDialog.Builder(Settings.this)
                        .setMessage(getString(R.string.settings_was_exported_to) + " " + SettingsBackup.getSettingsDir().getAbsolutePath())
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            } else {
                Toast.makeText(KApplication.current, R.string.settings_write_error, Toast.LENGTH_LONG).show();
            }
            return true;
        }
    };
    /**
     * Requests permission with code 5 if needed, then asks for confirmation and names the
     * directory it will read from. A successful restore prompts for a restart, because the loaded
     * values are not applied to the running screens.
     */
    Preference.OnPreferenceClickListener importClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Settings.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            builder.setMessage(getString(R.string.settings_will_be_imported_from) + " " + SettingsBackup.getSettingsDir().getAbsolutePath());
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (SettingsBackup.restore()) {
                        displayRestartDialog();
                    } else {
                        Toast.makeText(KApplication.current, R.string.settings_write_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;

        }
    };
    /**
     * Turning on without permission rejects the change with false and requests code 1. After a
     * grant, case 1 ticks the checkbox in code, which saves it. Turning the option off is always
     * accepted.
     */
    private Preference.OnPreferenceChangeListener cameraSaveChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ((boolean) newValue) {
                if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Settings.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return false;
                }
                return true;
            }
            return true;
        }
    };

    /**
     * Inflates the about layout, fills in the version, and makes the privacy link tappable:
     * Html.fromHtml produces the link span and LinkMovementMethod lets taps open it. The version
     * text's click listener drives the tap counter in clickEasterEgg. The signature hash is
     * written to the log.
     */
    private void aboutClick() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View about_dialog = inflater.inflate(R.layout.about, null);
        TextView version = (TextView) about_dialog.findViewById(R.id.version);
        version.setText(getString(R.string.about_version, Helper.getVersion(this)));
        TextView privacy = (TextView) about_dialog.findViewById(R.id.privacy);
        privacy.setText(Html.fromHtml("<a href=\"http://app.example/privacy.html\">" + getString(R.string.privacy_policy) + "</a>"));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(Settings.this)
                .setView(about_dialog)
                .setPositiveButton(R.string.button_ok, null)
                .create().show();
        version.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickEasterEgg();
                    }
                });
        Log.i("Kate.Settings", "s: " + Helper.getSigHash());
    }

    /**
     * Each tap calls showLeaks, which does nothing outside dev builds, and increments count.
     * Example: taps 1 to 6 only count; tap 7 shows a toast, opens the new-message screen for the
     * current session's own id, and resets count to 0.
     */
    private void clickEasterEgg() {
        showLeaks();
        count++;
        if (count == 7) {
            Toast.makeText(this, R.string.newmessage, Toast.LENGTH_LONG).show();
            ProfileFragment.showNewMessage(KApplication.session.getMid(), this);
            count = 0;
        }
    }

    /**
     * Example: the seventh click flips the footer add-button setting, shows the matching
     * send-on-enter toast, and resets the counter, so the next change needs seven more clicks.
     */
    private void clickEasterEgg2() {
        secret2_count++;
        if (secret2_count == 7) {
            boolean new_value = !Helper.footerAddButtonEnabled(this);
            Toast.makeText(this, new_value ? R.string.send_on_enter_enabled : R.string.send_on_enter_disabled, Toast.LENGTH_LONG).show();
            Helper.setFooterAddButtonEnabled(this, new_value);
            secret2_count = 0;
        }
    }

    /**
     * Plain notice used by every deprecated-option listener.
     */
    private void displayDeprecatedDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.deprecated_setting)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    /**
     * Plain notice for settings that take effect only after a restart.
     */
    private void displayRestartDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.need_restart)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    /**
     * The array size comes from the current theme's editable color count. Index 0 is always
     * written, so the count must be at least 1, and the second picker is read only when the count
     * is above 1. Example: a count of 1 gives [color1]; a count of 2 gives [color1, color2].
     */
    private void getGeneralColorValues() {
        int[] colors = new int[ThemeColorsHelper.getEditableColorCount(BaseActivity.Theme)];
        colors[0] = key_theme_general_color1.getValue();
        if (colors.length > 1)
            colors[1] = key_theme_general_color2.getValue();
        ColorTheme.getColorTheme().setColors(colors);
    }

    /**
     * Reads the LED color from preferences under a key taken from a string resource. On any
     * Throwable, such as a ClassCastException when the key holds a non-int, it returns the same
     * default as a missing key.
     */
    public static int getLedColor(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                    context.getString(R.string.led_color), -16096092);
        } catch (Throwable error) {
            return -16096092;
        }
    }

    /**
     * Saving 0 clears silent mode; the summary is refreshed from SilentMode afterwards.
     */
    private void resetSilentMode() {
        SilentMode.saveSilentValue(0);
        silence_mode.setSummary(SilentMode.getSilentSummary());
    }

    /**
     * The argument is the old-style news state, so card style is enabled only while old style is
     * off.
     */
    private void setEnabledCardStyleNews(boolean enabled) {
        card_style_news.setEnabled(!enabled);
    }

    /**
     * forceSetValue is used to push the theme colors into the pickers. When the theme has only one
     * color, the second picker gets the fixed 0xff000000 value.
     */
    private void setGeneralColorValues() {
        int[] colors = ColorTheme.getColorTheme().Colors();
        key_theme_general_color1.forceSetValue(colors[0]);
        if (colors.length > 1)
            key_theme_general_color2.forceSetValue(colors[1]);
        else
            key_theme_general_color2.forceSetValue(0xff000000);
    }

    /**
     * Saved with commit, synchronously, under the same resource key that getLedColor reads.
     */
    private void setLedColor(int color) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.led_color), color).commit();
    }

    /**
     * Runs only in dev builds. After 5000 ms it takes LeakDetector's list, removes the listed
     * activity and fragment class names, and shows what remains, one per line, or "No leaks" when
     * the list is empty.
     */
    private void showLeaks() {
        if (!KApplication.is_dev) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LeakDetector detector = LeakDetector.getInstance();
                Vector<String> leaks = detector.checkLeaks();

                leaks.remove("su.normedex.sovietkate.MainActivity");
                leaks.remove("su.normedex.sovietkate.MessagesFragment");
                leaks.remove("su.normedex.sovietkate.DashboardFragment");
                leaks.remove("su.normedex.sovietkate.NewsFragment");
                leaks.remove("su.normedex.sovietkate.WallMessageActivity");
                leaks.remove("su.normedex.sovietkate.MessageThreadActivity");
                leaks.remove("su.normedex.sovietkate.MessageThreadFragment");
                leaks.remove("su.normedex.sovietkate.GroupActivity");
                leaks.remove("su.normedex.sovietkate.GroupTopicsActivity");
                leaks.remove("su.normedex.sovietkate.WallActivity2");
                leaks.remove("su.normedex.sovietkate.WallFragment");
                leaks.remove("su.normedex.sovietkate.MiniPlayer");
                leaks.remove("su.normedex.sovietkate.FavesActivity");
                leaks.remove("su.normedex.sovietkate.FaveVideosFragment");
                leaks.remove("su.normedex.sovietkate.FavePhotosFragment");
                leaks.remove("su.normedex.sovietkate.FaveUsersFragment");
                leaks.remove("su.normedex.sovietkate.VideoUploadActivity");

                String s = "";
                if (leaks.size() == 0)
                    s = "No leaks";
                else
                    for (String leak : leaks) {
                        s += leak + "\n";
                    }

                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();

            }
        }, 5000);
    }

    /**
     * The order of the five labels must match the if chain in the click handler. Index to seconds:
     * 0 gives 1800, 1 gives 3600, 2 gives 7200, 3 gives 14400, 4 gives 28800.
     */
    private void showSilenceDialog() {
        final CharSequence[] items = {getText(R.string.network_err_status_30min),
                getText(R.string.network_err_status_1h),
                getText(R.string.network_err_status_2h),
                getText(R.string.network_err_status_4h),
                getText(R.string.network_err_status_8h)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    startSilentMode(30 * 60);
                } else if (item == 1) {
                    startSilentMode(60 * 60);
                } else if (item == 2) {
                    startSilentMode(2 * 60 * 60);
                } else if (item == 3) {
                    startSilentMode(4 * 60 * 60);
                } else if (item == 4) {
                    startSilentMode(8 * 60 * 60);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the absolute end time in milliseconds. period*1000 is int arithmetic: the longest
     * choice, 28800 s, gives 28,800,000 ms, well inside the int range, which would overflow only
     * for periods above about 596 hours.
     */
    private void startSilentMode(int period) {
        SilentMode.saveSilentValue(System.currentTimeMillis() + period * 1000);
        silence_mode.setSummary(SilentMode.getSilentSummary());
    }

    /**
     * Push.token is copied before gotNewToken(null) runs on the UI thread, so the background
     * thread unregisters the earlier token. For each session, the device is unregistered; the
     * callback clears that account's push_registered flag and saves the accounts. Push.unregister
     * is called inside the loop, once per session, and its errors are caught per iteration so the
     * remaining sessions are still processed.
     */
    private void turnPushOff() {
        final String token1 = Push.token;
        new Thread() {
            @Override
            public void run() {
                for (final Session session : KApplication.sessions) {
                    Callback callback = new Callback(Settings.this) {
                        @Override
                        public void ready(Object result) {
                            session.getAccount().push_registered = false;
                            KApplication.accountManager.saveAccounts();
                        }
                    };
                    session.unregisterDevice(Helper.installation_id(), callback, Settings.this);
                    try {
                        Push.unregister(Settings.this, token1);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Helper.reportError(e);
                    }
                }
            }
        }.start();
        // These run at once on the calling thread while the unregistration thread is still
        // working; they reset the token and the retry interval and cancel any pending push retry.
        Push.gotNewToken(null);
        Push.resetRetryInterval();
        PushService.cancelRetry(this);
    }

    /**
     * Turning push on only starts PushService; registration then happens through that service.
     */
    private void turnPushOn() {
        PushService.startService(this);
    }

    /**
     * The null guard covers calls made before onCreate has assigned the second picker. The picker
     * is enabled only for Material themes.
     */
    private void updateEnabledThemeGeneralColor2() {
        if (key_theme_general_color2 == null) return;
        key_theme_general_color2.setEnabled(ThemeColorsHelper.isMaterial(BaseActivity.Theme));
    }

    // Migrates the old string zoom buttons setting to the boolean key
    public static boolean upgradeZoomButtonsKey(Activity activity) {
        // Returns true only when the old string key existed and was migrated. Example: a stored
        // "1" becomes true; any other string, such as "0", becomes false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.contains("key_show_zoom_buttons")) {
            boolean new_value = "1".equals(prefs.getString("key_show_zoom_buttons", null));
            // Removal and the new value are written in two separate commits, the old key first.
            prefs.edit().remove("key_show_zoom_buttons").commit();
            prefs.edit().putBoolean("key2_show_zoom_buttons", new_value).commit();
            return true;
        }
        return false;
    }

    //activity results
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is checked in its own if, so exactly one block matches. Any Throwable,
        // for example from a null data Intent, is reported instead of crashing.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request 2005: the result names the ColorPickerPreference key to update. The first
            // theme color is the default when no color was returned.
            if (requestCode == 2005 && resultCode == Activity.RESULT_OK) {
                int color = data.getIntExtra("su.normedex.sovietkate.color_selected",
                        ColorTheme.getColorTheme().Colors()[0]);
                String key_preference =
                        data.getStringExtra("su.normedex.sovietkate.key_preference");
                if (key_preference != null) {
                    ((ColorPickerPreference) findPreference(key_preference))
                            .onSettingsActivityResult(color);
                }
            }
            if (requestCode == 2003) {
                if (resultCode == Activity.RESULT_OK) {
                    // The fallback color here is the same default that getLedColor uses.
                    int color = data.getIntExtra("su.normedex.sovietkate.color_selected", -16096092);
                    setLedColor(color);
                }
            }
            if (requestCode == 2004) {
                if (resultCode == Activity.RESULT_OK) {
                    // The picked image is copied locally before its URI is stored. The cached
                    // entry is then removed so the new background replaces the old one.
                    Uri uri = MessageThreadBackground.makeLocalCopy(data.getData(), null);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("key_chat_background", uri.toString()).commit();
                    KApplication.getImageLoader().memoryCache.remove("[message_thread_background]");
                }
            }
            if (requestCode == 2006) {
                if (resultCode == Activity.RESULT_OK) {
                    // Same local-copy flow for the app background, stored under key_background.
                    Uri uri = AppBackground.makeLocalCopy(data.getData());
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("key_background", uri.toString()).commit();
                    KApplication.getImageLoader().memoryCache.remove("[app_background]");
                }
            }
            // The three file-manager results go only into a dialog field that has already been
            // created; the null checks skip a result that arrives before that dialog was ever
            // opened.
            if (requestCode == 2011 && resultCode == Activity.RESULT_OK && audio_input != null) {
                audio_input.setText(data.getStringExtra("path"));
            }
            if (requestCode == 2012 && resultCode == Activity.RESULT_OK && photo_input != null) {
                photo_input.setText(data.getStringExtra("path"));
            }
            if (requestCode == 2013 && resultCode == Activity.RESULT_OK && video_input != null) {
                video_input.setText(data.getStringExtra("path"));
            }

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every branch selects the same style, and setTheme must run before super.onCreate.
        if (Build.VERSION.SDK_INT >= 21) setTheme(R.style.AppThemeL);
        else if (Build.VERSION.SDK_INT >= 11) setTheme(R.style.AppThemeL);
        else setTheme(R.style.AppThemeL);
        super.onCreate(savedInstanceState);
        // Inflates the whole hierarchy. Every findPreference call below depends on it, and each
        // looked-up key must exist in the XML except where a null check is made.
        addPreferencesFromResource(R.xml.settings);

        //region Updates
        ListPreference updateInterval =
                (ListPreference) findPreference(getText(R.string.key_update_interval));
        // List summaries are set from the current entry once here; after that, the change
        // listeners keep them up to date.
        updateInterval.setSummary(updateInterval.getEntry());
        updateInterval.setOnPreferenceChangeListener(intervalChange);

        findPreference(getText(R.string.key_use_updates)).setOnPreferenceChangeListener(updateChange);
        //endregion

        findPreference("camera_save_1").setOnPreferenceChangeListener(cameraSaveChange);
        //region Images
        findPreference(getText(R.string.key_accept_images)).setOnPreferenceChangeListener(imagesChange);
        //endregion

        //region UI
        ListPreference firstTab =
                (ListPreference) findPreference(getText(R.string.key_first_tab));
        firstTab.setSummary(firstTab.getEntry());
        firstTab.setOnPreferenceChangeListener(firstTabChange);

        findPreference(getText(R.string.key_news_filter_post)).setOnPreferenceChangeListener(newsFilterChange);
        findPreference(getText(R.string.key_news_filter_photo)).setOnPreferenceChangeListener(newsFilterChange);
        findPreference(getText(R.string.key_news_filter_video)).setOnPreferenceChangeListener(newsFilterChange);
        findPreference(getText(R.string.key_news_filter_note)).setOnPreferenceChangeListener(newsFilterChange);
        findPreference(getText(R.string.key_news_filter_audio)).setOnPreferenceChangeListener(newsFilterChange);

        ListPreference long_pull
                = (ListPreference) findPreference(getText(R.string.key_long_pull));
        long_pull.setOnPreferenceChangeListener(long_pullChange);

        ListPreference online
                = (ListPreference) findPreference(getText(R.string.key_online_status));
        online.setSummary(online.getEntry());
        online.setOnPreferenceChangeListener(onlineChange);

        ListPreference key_hd_quality_video = (ListPreference) findPreference(getText(R.string.key_hd_quality_video));
        key_hd_quality_video.setSummary(key_hd_quality_video.getEntry());
        key_hd_quality_video.setOnPreferenceChangeListener(key_hd_quality_videoChange);

        //endregion

        //region Profile
        findPreference("sync_contacts").setOnPreferenceClickListener(syncClick);
        findPreference("proxy").setOnPreferenceClickListener(proxyClick);
        //endregion
        findPreference("clear_file_cache").setOnPreferenceClickListener(clearFileCacheClick);

        findPreference("export").setOnPreferenceClickListener(exportClick);
        findPreference("import").setOnPreferenceClickListener(importClick);

        //region Theme
        ListPreference themePref = (ListPreference) findPreference("key_theme");
        themePref.setOnPreferenceChangeListener(themeChangeListener);
        themePref.setSummary(themePref.getEntry());
        //endregion
        findPreference(getText(R.string.key_birthdays)).setOnPreferenceChangeListener(birthdaysChange);
        findPreference(getText(R.string.key_auto_font_size)).setOnPreferenceChangeListener(restartListener);

        //region Push
        findPreference(getText(R.string.key_push_enabled)).setOnPreferenceChangeListener(pushChange);
        //endregion
        findPreference("about").setOnPreferenceClickListener(aboutClick);

        Preference isTablet = findPreference("key_profile_tab");
        isTablet.setOnPreferenceChangeListener(restartListener);
        // In the tablet UI the profile-tab option is shown but disabled.
        if (KApplication.isTabletUi) {
            isTablet.setEnabled(false);
        }
        findPreference("change_block_password").setOnPreferenceClickListener(blockPasswordClick);
        findPreference("clear_data_cache").setOnPreferenceClickListener(clearDataCacheClick);
        findPreference("key_banned_news").setOnPreferenceClickListener(bannedNewsClick);
        findPreference("key_send_on_enter").setOnPreferenceClickListener(onSendEnterClick);

        notify_sound = (CheckBoxPreference) findPreference(getText(R.string.key_notify_sound));
        notify_sound.setOnPreferenceChangeListener(notify_soundChangeListener);
        notify_sound_default = (CheckBoxPreference) findPreference(getText(R.string.key_notify_sound_default));
        notify_sound_default.setOnPreferenceChangeListener(notify_sound_defaultChangeListener);
        notify_ringtone = (RingtonePreference) findPreference(getText(R.string.key_notification_ringtone));
        // Sets the ringtone picker's initial state with the same rule the two sound listeners use.
        notify_ringtone.setEnabled(notify_sound.isChecked() && !notify_sound_default.isChecked());

        // Looks the preference up through the root screen; the summary shows the stored start time
        // at launch.
        sleep_mode_start = getPreferenceScreen().findPreference(getString(R.string.key_sleep_mode_start));
        sleep_mode_start.setOnPreferenceClickListener(sleep_mode_startClick);
        sleep_mode_start.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getStartTime(this)));

        sleep_mode_end = getPreferenceScreen().findPreference(getString(R.string.key_sleep_mode_end));
        sleep_mode_end.setOnPreferenceClickListener(sleep_mode_endClick);
        sleep_mode_end.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getEndTime(this)));

        if (KApplication.isTabletUi) {
            findPreference("key_main_tabs").setEnabled(false);
        }

        findPreference("key_news_tab").setOnPreferenceChangeListener(restartListener);
        findPreference(getText(R.string.enable_bottom_tabs)).setOnPreferenceChangeListener(restartListener);
        findPreference("key_show_tabs").setOnPreferenceChangeListener(restartListener);

        findPreference("feedback_group").setOnPreferenceClickListener(groupClick);
        findPreference("feedback_faq").setOnPreferenceClickListener(faqClick);
        findPreference("feedback_reformal").setOnPreferenceClickListener(reformalClick);
        findPreference("feedback_log").setOnPreferenceClickListener(logClick);
        findPreference(getText(R.string.led_color)).setOnPreferenceClickListener(ledColorClick);
        findPreference("photo_save_dir_virtual").setOnPreferenceClickListener(photoSaveDirClick);
        findPreference("audio_cache_dir_virtual").setOnPreferenceClickListener(audioCacheDirClick);
        findPreference("video_cache_dir_virtual").setOnPreferenceClickListener(videoCacheDirClick);
        Preference force_phone_ui = findPreference("key_force_phone_ui");
        force_phone_ui.setOnPreferenceChangeListener(restartListener);
        // Force phone UI is offered only on tablets running Honeycomb or later; otherwise it is
        // removed from the key_ui group.
        if (!(KApplication.isHoneycomb && KApplication.isTablet)) {
            ((PreferenceGroup) findPreference("key_ui")).removePreference(force_phone_ui);
        }

        findPreference("running_notification").setOnPreferenceChangeListener(runningNotificationChange);
        old_style_news = (android.preference.CheckBoxPreference) findPreference(getText(R.string.key_old_style_news));
        old_style_news.setOnPreferenceChangeListener(oldStyleNewsChange);

        card_style_news = (android.preference.CheckBoxPreference) findPreference(getText(R.string.key_card_style_news));
        card_style_news.setOnPreferenceChangeListener(restartListener);
        // Sets card style's initial enabled state from the saved old-style value.
        setEnabledCardStyleNews(old_style_news.isChecked());
        //region Custom Theme Colors
        key_custom_theme_colors = ((PreferenceScreen) findPreference("key_custom_theme_colors"));
        key_custom_theme_colors.setOnPreferenceClickListener(custom_theme_onPreferenceClickListener);
        ((PreferenceScreen) findPreference("key_custom_theme_colors_reset")).setOnPreferenceClickListener(colors_reset_onPreferenceClickListener);
        //endregion
        findPreference("key_language").setOnPreferenceChangeListener(restartListener);

        findPreference("key_chat_background").setOnPreferenceClickListener(chatBackgroundListener);

        key_theme_general_color1 = (ColorPickerPreference) findPreference("key_theme_general_color1");
        key_theme_general_color1.setOnColorChangedListener(general_colors_ChangedListener);

        // Below API 21 the heads-up option is removed. On newer versions it starts disabled while
        // popup reply is on, and popup reply counts as on when nothing is stored.
        if (Build.VERSION.SDK_INT < 21) {
            ((PreferenceGroup) findPreference("key_customize_notifications")).removePreference(findPreference("headsup_notifications"));
        } else {
            CheckBoxPreference popupReply = (android.preference.CheckBoxPreference) findPreference("key_popup_reply");
            popupReply.setOnPreferenceChangeListener(popupReplyChangedListener);
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_popup_reply", true)) {
                Preference headsUpPreference = findPreference("headsup_notifications");
                headsUpPreference.setEnabled(false);
            }
        }
        // The translucent status option is kept only on API 19.
        if (Build.VERSION.SDK_INT != 19) {
            ((PreferenceGroup) findPreference("key_ui")).removePreference(findPreference("translucent_status"));
        }


        key_theme_general_color2 = (ColorPickerPreference) findPreference("key_theme_general_color2");
        key_theme_general_color2.setOnColorChangedListener(general_colors_ChangedListener);
        // Runs after both pickers are assigned, so the null guard passes and color2's initial
        // enabled state matches the theme.
        updateEnabledThemeGeneralColor2();
        findPreference("change_password").setOnPreferenceClickListener(changePasswordClickListener);
        findPreference("black_list").setOnPreferenceClickListener(blackListClickListener);
        findPreference("key_banned_news2").setOnPreferenceClickListener(bannedNewsClick);

        silence_mode = findPreference("key_silent_mode");
        silence_mode.setOnPreferenceClickListener(silentModeClickListener);
        silence_mode.setSummary(SilentMode.getSilentSummary());
        findPreference("key_privacy_settings").setOnPreferenceClickListener(privacySettingsClick);
        findPreference("key_round_ava").setOnPreferenceChangeListener(roundAvaChange);
        findPreference("key_wide_ava").setOnPreferenceChangeListener(wideAvaChange);
        findPreference("key_update").setOnPreferenceClickListener(updateClick);

        findPreference("key_reverse_message_1").setOnPreferenceChangeListener(deprecatedListener);
        findPreference("key_messages_reverse_1").setOnPreferenceChangeListener(deprecatedListener1);
        findPreference("news_click_key_2").setOnPreferenceChangeListener(deprecatedListener2);
        findPreference("key_messages_in_bubbles_1").setOnPreferenceChangeListener(deprecatedListener);

        ListPreference image_cache_size = (ListPreference) findPreference("image_cache_size");
        image_cache_size.setOnPreferenceChangeListener(imageCacheSizeChangeListener);
        image_cache_size.setSummary(image_cache_size.getEntry());

        // The checkbox was inflated before the migration ran, so it is set from the migrated value
        // to show it.
        if (upgradeZoomButtonsKey(this)) {
            boolean new_value = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key2_show_zoom_buttons", false);
            ((android.preference.CheckBoxPreference) findPreference("key2_show_zoom_buttons")).setChecked(new_value);
        }
        // In the tablet UI, dashboard links are disabled and get no click listener.
        if (!KApplication.isTabletUi) {
            findPreference("dash_links").setOnPreferenceClickListener(dashLinksClick);
        } else {
            findPreference("dash_links").setEnabled(false);
        }
        findPreference("ipv4_1").setOnPreferenceChangeListener(restartListener);
        findPreference("key_hide_news_spam").setOnPreferenceChangeListener(spamNewsListener);
        findPreference("new_spam_words").setOnPreferenceChangeListener(spamNewsWordsListener);

        ListPreference nightTheme = (ListPreference) findPreference("key_night_theme");
        nightTheme.setOnPreferenceChangeListener(nightThemeChangeListener);
        nightTheme.setSummary(nightTheme.getEntry());

        Preference night_start = getPreferenceScreen().findPreference("key_night_start");
        night_start.setOnPreferenceClickListener(night_startClick);
        night_start.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getStartTime(this)));

        Preference night_end = getPreferenceScreen().findPreference("key_night_end");
        night_end.setOnPreferenceClickListener(night_endClick);
        night_end.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getEndTime(this)));
        Preference header_scroll = findPreference("key_header_scroll");
        // Below API 21 header scroll is removed from the news group; otherwise changing it prompts
        // for a restart.
        if (Build.VERSION.SDK_INT < 21) {
            ((PreferenceGroup) findPreference("key_news")).removePreference(header_scroll);
        } else {
            header_scroll.setOnPreferenceChangeListener(restartListener);
        }
        Preference music_timer = findPreference("key_audio_timer");
        music_timer.setOnPreferenceChangeListener(musicTimerListener);
        // The summary shows the stop minutes only while a timer is running; otherwise the XML
        // summary stays.
        if (MusicTimer.isTimerActive()) {
            music_timer.setSummary(getString(R.string.music_timer_summary,
                    MusicTimer.getStopMinutes()));
        }
        findPreference("key_background").setOnPreferenceClickListener(backgroundListener);
        findPreference("hidden_mess_change_pass").setOnPreferenceClickListener(changeHiddenMessagesPasswordListener);

        //Fingerprint
        CheckBoxPreference unblockByFingerprint =
                (CheckBoxPreference) findPreference("key_unblock_by_fingerprint");
        // Fingerprint unlock is removed below API 23 or when no fingerprint hardware is detected.
        // Otherwise enabling it is rejected with false, with an explanation, when no fingerprints
        // are enrolled or no block password is set; disabling is always accepted.
        if (Build.VERSION.SDK_INT < 23) {
            ((PreferenceGroup) findPreference("block_screen_pref"))
                    .removePreference(unblockByFingerprint);
        } else if (!FingerprintManager.isHardwareDetected(this)) {
            ((PreferenceGroup) findPreference("block_screen_pref"))
                    .removePreference(unblockByFingerprint);
        } else {
            unblockByFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean) newValue;
                    if (enabled && !FingerprintManager.hasEnrolledFingerprints(Settings.this)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                        builder.setTitle(R.string.fingerprint_error);
                        builder.setMessage(R.string.no_fingerprints_registered);
                        builder.setPositiveButton(R.string.button_ok, null);
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        return false;
                    }
                    if (enabled && !BlockActivity.hasBlockPassword(KApplication.current)) {
                        Toast.makeText(KApplication.current,
                                R.string.block_password_not_set,
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return true;
                }
            });
        }

        findPreference("smiles_vk").setOnPreferenceChangeListener(smilesVkListener);
        findPreference("background_blur").setOnPreferenceChangeListener(blurListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes match the requests made above: 1 camera save, 2 video cache, 3 photo dir, 4
        // export, 5 import, 6 audio cache. An empty grantResults array, as on a cancelled request,
        // counts as denied, so nothing is replayed.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((CheckBoxPreference) findPreference("camera_save_1")).setChecked(true);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Replays the click with a null preference; the directory and export/import
                    // listeners never read that argument.
                    videoCacheDirClick.onPreferenceClick(null);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    photoSaveDirClick.onPreferenceClick(null);
                }
                break;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportClick.onPreferenceClick(null);
                }
                break;
            }
            case 5: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importClick.onPreferenceClick(null);
                }
                break;
            }
            case 6: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audioCacheDirClick.onPreferenceClick(null);
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the activity counter counts this screen only
        // while it is visible.
        ActivityCounter.increment();
        // Opens an analytics session that onStop closes.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must mirror onStart exactly, or the shared activity count and the analytics session will
        // drift.
        ActivityCounter.decrement();
        FlurryAgent.onEndSession(this);
    }

}
