/*
 * Turns media-button broadcasts into commands for PlaybackService by starting it with the action
 * "pause", "resume", "next" or "previous". Only key-down events are handled. Headset-hook presses
 * are counted in the static n_click and resolved after a 500 ms delay on a shared Handler, so one,
 * two or three quick presses map to different commands. Any exception inside onReceive is printed
 * and passed to Helper.reportError instead of escaping the receiver.
 */
package su.normedex.sovietkate.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.PlaybackService;

public class MusicIntentReceiver extends BroadcastReceiver {
    /**
     * Created lazily by getHandler and kept static, so delayed runnables outlive the receiver
     * instance that posted them.
     */
    static Handler handler;
    /**
     * Number of hook presses in the current burst; every command it triggers resets it to 0.
     */
    static int n_click;

    static Handler getHandler() {
        if (handler == null)
            handler = new Handler();
        return handler;
    }
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        try {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent key_ev = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                Log.i("xxx", "ACTION_MEDIA_BUTTON " + key_ev.getKeyCode());
                // Key-up events are dropped, so each physical press is counted once.
                if (key_ev.getAction() != KeyEvent.ACTION_DOWN)
                    return;
                switch (key_ev.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // one click: play/pause, two clicks: next, three clicks: previous
                        if (key_ev.getAction() == KeyEvent.ACTION_DOWN) {
                            n_click++;
                            // Trace: press 1 sets n_click=1 and posts a runnable; press 2 within
                            // 500 ms sets 2 and posts another. The first runnable sees 2, sends
                            // next and resets to 0, so the second finds 0 and does nothing. A
                            // single press leaves 1 when its runnable runs, giving play/pause.
                            if (n_click == 1 || n_click == 2) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (n_click == 1) {
                                            playPauseIntent(ctx);
                                            n_click = 0;
                                        } else if (n_click == 2) {
                                            nextIntent(ctx);
                                            n_click = 0;
                                        }
                                    }
                                };
                                // 500 ms is the window for the next press to join the same burst.
                                getHandler().postDelayed(r, 500);
                            }
                            // A third press acts at once, and the reset makes any pending
                            // runnables find 0 and do nothing.
                            if (n_click == 3) {
                                previousIntent(ctx);
                                n_click = 0;
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        playPauseIntent(ctx);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        nextIntent(ctx);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        previousIntent(ctx);
                        break;
                    // Stop is sent as the same "pause" action; no separate stop command is used.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        Intent intent2 = new Intent(ctx, PlaybackService.class);
                        intent2.setAction("pause");
                        ctx.startService(intent2);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY: {
                        Intent intent3 = new Intent(ctx, PlaybackService.class);
                        intent3.setAction("resume");
                        ctx.startService(intent3);
                    }
                    break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        Intent intent4 = new Intent(ctx, PlaybackService.class);
                        intent4.setAction("pause");
                        ctx.startService(intent4);
                    }
                    break;
                }
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Toggles from the static player state: a missing player or any state other than 0 yields
     * "resume".
     */
    private void playPauseIntent(Context ctx) {
        Intent intent = new Intent(ctx, PlaybackService.class);
        // state 0 means the player is currently playing
        if (PlaybackService.player != null && PlaybackService.player.state == 0)
            intent.setAction("pause");
        else
            intent.setAction("resume");
        ctx.startService(intent);
    }
    private void nextIntent(Context ctx) {
        Intent intent = new Intent(ctx, PlaybackService.class);
        intent.setAction("next");
        ctx.startService(intent);
    }
    private void previousIntent(Context ctx) {
        Intent intent = new Intent(ctx, PlaybackService.class);
        intent.setAction("previous");
        ctx.startService(intent);
    }
}
