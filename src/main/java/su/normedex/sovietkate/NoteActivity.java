/*
 * Shows one note. The cached copy from the database is displayed at once, then getNotes fetches
 * the note on a background thread and callback redraws it on the UI thread. The menu opens the
 * note's comments (kind 3) or copies its displayed text.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Note;

public class NoteActivity extends BaseActivity {
    Long uid;
    Long nid;
    private TextView tv_note_title;
    private TextView tv_note_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        setHeaderTitle(R.string.note_title);
        setupMenuButton();
        tv_note_title = (TextView) findViewById(R.id.note_title);
        tv_note_text = (TextView) findViewById(R.id.note_text);

        // Both ids come as string extras. A missing or non-numeric extra throws here and the
        // activity fails to start.
        uid=Long.parseLong(getIntent().getStringExtra("su.normedex.sovietkate.uid"));
        nid=Long.parseLong(getIntent().getStringExtra("su.normedex.sovietkate.nid"));

        // Shows the cached note before the network request, so the screen is filled right away
        // when a cached copy exists.
        display(KApplication.db.fetchNote(nid));
        showProgressBar(true);
        Thread t =new Thread(){
          public void run(){
              ArrayList<Long> nids=new ArrayList<>();
              nids.add(nid);
              // Requests a list holding just this note id. callback uses only the first note
              // returned.
              KApplication.session.getNotes(uid, nids, null, null, null, callback, NoteActivity.this);
          }
        };
        t.start();
    }

    su.normedex.sovietkate.session.Callback callback = new su.normedex.sovietkate.session.Callback(this) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            ArrayList<Note> notes = (ArrayList<Note>) result;
            // An empty or missing result keeps whatever cached text is already shown.
            if (notes == null || notes.size() == 0) {
                showProgressBar(false);
                return;
            }

            final Note note=notes.get(0);
            // The views are touched only after switching to the UI thread, together with hiding
            // the progress bar.
            NoteActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressBar(false);
                    display(note);
                }
            });
        }

    };

    private void display(Note note){
        // fetchNote can return null when nothing is cached. In that case the views stay empty
        // until the network result arrives.
        if (note==null)
            return;
        try{
            tv_note_title.setText(note.title);
            // The note text is HTML. LinkMovementMethod makes the links in the rendered text
            // tappable.
            tv_note_text.setText(Html.fromHtml(note.text));
            tv_note_text.setMovementMethod(LinkMovementMethod.getInstance());
        }catch(Throwable ex){
            // Rendering failures are reported with both ids, so the failing note can be
            // identified.
            Helper.reportError(ex,"uid="+uid+" nid="+nid);
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Helper.ShowComments(3, nid, uid, this);
                return true;
            case 2:
                if (tv_note_text!=null)
                    Helper.copyText(tv_note_text.getText().toString(), NoteActivity.this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        menu.add(Menu.NONE, 1, 1001, R.string.open_comments);
        menu.add(Menu.NONE, 2, 1003, R.string.copy_text);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }
}
