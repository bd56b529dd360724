/*
 * Shows one user's notes in a list backed by a local database cursor and keeps that list in step
 * with the server. On creation it reads the user id from the fragment arguments and, only on a
 * fresh start, fetches notes on a background thread; the callback writes them to the database and
 * requeries the cursor on the UI thread. A tap opens a note, and a long press offers deletion when
 * the listed user is the signed-in account. Deletion removes the local row and requeries before
 * the server request is sent. The add action is hidden for any other user.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Note;
import su.normedex.sovietkate.session.Callback;

public class NotesFragment extends BaseFragment
{
    /**
     * Null until onCreate fills it from the arguments, where a missing key gives 0; it is unboxed
     * in the comparisons with the session's member id.
     */
    Long user_id = null;

    /**
     * Runs after getNotes; the result is cast to a list of Note and stored under user_id, and the
     * list only changes because the cursor is then requeried.
     */
    private Callback callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result_) {
            ArrayList<Note> result = (ArrayList<Note>) result_;
            KApplication.db.createUserNotes(result, user_id);
            showProgressBar(false);
            requeryOnUiThread();
        }
    };

    /**
     * The request runs off the main thread, so showProgressBar is called from that worker thread.
     */
    private void refreshOnThread() {
        new Thread() {
            public void run() {
                showProgressBar(true);
                // Asks for the notes of user_id with 100L as the fourth argument; the outcome
                // arrives in callback.
                KApplication.session.getNotes(user_id, null, null, 100L, null, callback, getActivity());
            }
        }.start();
    }

    private void showNewNoteActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), NewNoteActivity.class);
        startActivity(intent);
    }

    private ListView list;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // The row view's tag is read as the note id, so each row must carry a Long tag.
            Long note_id = (Long)arg1.getTag();
            AttachmentsHelper.ShowNoteActivity(user_id.toString(), note_id.toString(), getActivity());
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long id) {
            final Long note_id = (Long)v.getTag();
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            // Only the signed-in account's own notes get a Delete entry with code 3; for other
            // users the list stays empty, no dialog is shown, yet returning true still consumes
            // the long press.
            if(user_id == Long.parseLong(KApplication.session.getMid()))
                menuItems.add(new MenuItemDetails(R.string.delete, 3));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int selected) {
                    // selected is a position in menuItems, so the action code is looked up there
                    // instead of using the index.
                    if(menuItems.get(selected).code==3) {
                        deleteNote(note_id);
                    }
                }
            };
            builder = builder.setItems(MenuItemDetails.toArray(menuItems), event);

            if(menuItems.size()>0) {
                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }

            return true;
        }
    };




    /**
     * The result is ignored because deleteNote has already removed the local row.
     */
    private Callback callback_delete = new Callback(getActivity()) {
        @Override
        public void ready(Object result_) {
        }
    };


    /**
     * The local row is removed and the cursor requeried first, so the note leaves the list at
     * once; the server deletion then runs on its own thread.
     */
    private void deleteNote(final long id) {
        KApplication.db.deleteNote(id);
        requeryOnUiThread();
        new Thread() {
            public void run() {
                KApplication.session.deleteNote(id, callback_delete, getActivity());
            }
        }.start();
    }



    @Override
    protected boolean fillMenuItems(Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.menu_add, menu);
        // The member id is a string and is parsed before comparing, so any other user's list hides
        // the add item.
        if(user_id!=Long.parseLong( KApplication.session.getMid())) {
            MenuItem item = menu.findItem(R.id.action_add);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onRefreshButton() {
        refreshOnThread();
    }

    protected void onComposeButton() {
        showNewNoteActivity();
    }




    /**
     * The callbacks are built during field initialisation, when getActivity() is still null, so
     * they get the real activity here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback.setActivity(activity);
        callback_delete.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user_id = getArguments().getLong("su.normedex.sovietkate.user_id", 0);
        // Only a fresh creation fetches from the server; after recreation the list is rebuilt from
        // notes already in the database.
        if(savedInstanceState==null) {
            refreshOnThread();
        }

    }

    /**
     * Opens a cursor for user_id and wraps it in NotesAdapter; any failure is reported and its
     * message toasted instead of thrown, which leaves the list without an adapter.
     */
    private void displayData() {
        try {
            cursor = KApplication.db.fetchNotes(user_id);
            startManagingCursor(cursor);
            NotesAdapter notes = new NotesAdapter(getActivity(), cursor);
            list.setAdapter(notes);
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Skipped while detached or finishing; requery re-runs the cursor's query so the adapter sees
     * rows written by the callback or by deleteNote.
     */
    private void requeryOnUiThread() {
        if(getActivity()==null)
            return;
        if(getActivity().isFinishing())
            return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(cursor!=null)
                    cursor.requery();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View content = inflater.inflate(R.layout.notes, container, false);
        list = (ListView)content.findViewById(R.id.list);
        list.setOnItemClickListener(onItemClickListener);
        list.setOnItemLongClickListener(onItemLongClickListener);
        // Must follow the findViewById call, because displayData sets the adapter on list.
        displayData();
        return content;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_add:
            {
                showNewNoteActivity();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Created by displayData and null before onCreateView, which requeryOnUiThread checks.
     */
    Cursor cursor;

}
