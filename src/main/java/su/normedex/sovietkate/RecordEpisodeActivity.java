/*
 * Records a voice comment to a file and hands its path back to the caller. onCreate finds a
 * writable directory and requests the microphone permission if needed. With the permission it
 * starts recording at once; if the permission is refused, the screen closes. While recording, a
 * Timer task counts seconds and shows them on the timer view. The save button stops recording and
 * returns the path in the "file" extra. The play button stops recording and plays the file through
 * a Player made on first use. onStop and onDestroy release the recorder, timer and player.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elvaza.utils.TimerTextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecordEpisodeActivity extends BaseActivity {

    private Button buttonRecordStartStop;
    private TimerTextView textViewTime;

    /**
     * Set in onCreate only when a storage directory is found, and startRecord is reached only in
     * that case.
     */
    private File myRecordsDir;
    /**
     * Absolute path of the recording file, returned to the caller and used for playback.
     */
    private String filepath;
    private MediaRecorder recorder = null;
    private Player voicePlayer;
    /**
     * True from a successful recorder.start() until stopRecord. It decides whether save, play and
     * onStop must stop the recorder first.
     */
    private boolean isRecord;

    private TimerTask updateProgress;
    private Timer timer = new Timer();
    /**
     * Seconds elapsed in the current recording, incremented on the Timer's thread.
     */
    private int currentTime = 0;

    /**
     * The name is fixed, so each new recording overwrites the previous one in the same directory.
     */
    private String createFilename() {
        String filename = "audiocomment.3gp";
        return filename;
    }

    /**
     * Created on first playback. Its callbacks do nothing, so playback errors and completion are
     * not reported on this screen.
     */
    private Player getVoicePlayer() {
        if (voicePlayer == null) {
            voicePlayer = new Player(new Player.PlayerCallback() {
                @Override
                public void onError() {

                }

                @Override
                public void onCompletion() {

                }

                @Override
                public void onPrepared() {

                }

                @Override
                public void onStartBuffering() {

                }

                @Override
                public void onStateChanged() {

                }

                @Override
                public void onNextEpisode() {

                }
            });
        }
        return voicePlayer;
    }

    /**
     * The first tick comes one second after the start and then every second, so after three ticks
     * the view shows 3. The count changes on the Timer's thread, but the view is updated only on
     * the UI thread.
     */
    private void newTimerTask(){
        updateProgress = new TimerTask() {
            @Override
            public void run() {
                currentTime++;
                RecordEpisodeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewTime.setTime(currentTime);
                    }
                });
            }
        };
        timer.schedule(updateProgress, 1000, 1000);
    }

    private void startRecord(){
        // The button is disabled during setup and enabled again afterwards, whether the recorder
        // started or failed.
        buttonRecordStartStop.setEnabled(false);
        String filename = createFilename();
        File fileRecord = new File(myRecordsDir, filename);
        filepath = fileRecord.getAbsolutePath();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Defaults are 16000 Hz at 20000 bit/s; the voice_quality preference raises them to
            // 22050 Hz at 32000 bit/s before the format is set.
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(20000);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("voice_quality", false)) {
                recorder.setAudioSamplingRate(22050);
                recorder.setAudioEncodingBitRate(32000);
            }

            // MediaRecorder requires this order: audio source, then output format, then encoder
            // and output file, then prepare before start.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(filepath);
            recorder.prepare();
            recorder.start();
            isRecord = true;
            currentTime = 0;
            textViewTime.setTime(currentTime);
            newTimerTask();
        } catch (Throwable ex) {
            // On any failure a toast is shown and isRecord stays false, so no timer task is
            // scheduled.
            Toast.makeText(this, R.string.audio_error, Toast.LENGTH_LONG).show();
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        buttonRecordStartStop.setEnabled(true);
    }

    private void stopRecord(){
        try {
            // A released recorder can't be used again; a new recording builds a new MediaRecorder
            // in startRecord. Cancelling the task stops the count but keeps the shared Timer for
            // later tasks.
            recorder.stop();
            recorder.release();
            isRecord = false;
            updateProgress.cancel();
        }
        catch (Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private View.OnClickListener listenerRecordStartStop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saving always returns RESULT_OK with the current path, stopping the recorder first
            // if it is still running.
            if (isRecord) stopRecord();
            Intent intent = new Intent();
            intent.putExtra("file", filepath);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_episode_activity);

        setHeaderTitle(R.string.comment_audio);
        setButtonsBg();


        buttonRecordStartStop = (Button) findViewById(R.id.btn_save);
        buttonRecordStartStop.setOnClickListener(listenerRecordStartStop);

        textViewTime = (TimerTextView) findViewById(R.id.TimerTextViewTime);
        textViewTime.setTime(0);

        findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback needs a finished file, so an active recording is stopped before the
                // Player opens it.
                if (isRecord) stopRecord();
                // play
                findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                getVoicePlayer().play(filepath);
            }
        });

        // Only mounted external storage is used. The app's external cache directory comes first.
        // If that is null and storage write permission is held, a .Kate folder under the storage
        // root is used instead. With neither, the error is reported and the save button is
        // disabled.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File extDir = this.getExternalCacheDir();

            if (extDir == null
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                File mRoot = Environment.getExternalStorageDirectory();
                extDir = new File(mRoot, ".Kate");
            }
            if (extDir == null){
                Helper.reportError(new Exception("storage not avail"));
                buttonRecordStartStop.setEnabled(false);
            }
            else {
                if (!extDir.exists())
                    extDir.mkdirs();

                myRecordsDir = new File(extDir, "audiocomments");
                if (!myRecordsDir.exists())
                    myRecordsDir.mkdirs();

                // Request code 1 must match the case in onRequestPermissionsResult, which starts
                // recording when the permission is granted.
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.RECORD_AUDIO},
                            1);
                }
                else
                    startRecord();
            }
        }
        else
            buttonRecordStartStop.setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 is handled. A refused or cancelled request closes the screen instead
        // of recording.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecord();
                } else {
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onStop() {

        // Only a finishing screen stops its recorder here, and the timer view is reset to 0.
        if (recorder != null && isRecord && isFinishing()) {
            try {
                recorder.stop();
            }
            catch (Throwable ex){
                ex.printStackTrace();
                Helper.reportError(ex);
            }
            textViewTime.setTime(0);
        }
        try {
            if (isFinishing()) {
                if (updateProgress != null) updateProgress.cancel();
                updateProgress = null;
                // A cancelled Timer can't schedule new tasks, so onStop cancels it only when the
                // activity is finishing.
                timer.cancel();
                timer = null;

                if (recorder != null) recorder.release();
                recorder = null;
                if (voicePlayer != null) {
                    voicePlayer.destroy();
                    voicePlayer = null;
                }
            }
        }
        catch (Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed without finishing, as on rotation, kept its recorder, timer and
        // player through onStop; they are released here, and the new screen starts its own.
        if (recorder != null && isRecord) stopRecord();
        // onStop sets timer and voicePlayer to null when the screen finishes, so both are checked
        // before use here.
        if (timer != null) timer.cancel();
        if (voicePlayer != null) voicePlayer.destroy();
        super.onDestroy();
    }
}
