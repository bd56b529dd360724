/*
 * Builds a new poll from a question, two fixed answer fields plus up to eight added at runtime,
 * and an anonymity checkbox, then asks the session to create it on a background thread. The send
 * listener copies the field texts into fields and a list that the worker thread reads.
 * createCallback hands the new poll's id and owner_id back to the calling activity through
 * setResult and then finishes on the UI thread. Cancel and the back key ask for confirmation only
 * when the question field has text.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.VkPoll;
import su.normedex.sovietkate.session.Callback;

public class PollCreateActivity extends BaseActivity {

    /**
     * Taken from the intent, or the session's own mid when the extra is absent or 0.
     */
    private long owner_id;

    private EditText et_question;
    private EditText et_answer;
    private EditText et_answer2;
    /**
     * Refilled on every send click and read by the worker thread started from that click.
     */
    private String question;
    private String firstAnswer;
    private String secondAnswer;
    private boolean is_anonymous = false;

    private Button btn_add_answer;
    private Button btn_create_poll;
    private Button btn_cancel;
    private LinearLayout answer_placholder;
    private View fr_add_answer;
    private LinearLayout.LayoutParams answerParams;

    /**
     * Extra answer fields in the order they were added; answers is cleared and rebuilt from all
     * the fields on each send.
     */
    private ArrayList<EditText> et_answers = new ArrayList<EditText>();
    private ArrayList<String> answers = new ArrayList<String>();

    private CheckBox ch_anonymous_voting;

    private View.OnClickListener send_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            question = et_question.getText().toString();
            firstAnswer = et_answer.getText().toString();
            secondAnswer = et_answer2.getText().toString();

            is_anonymous = ch_anonymous_voting.isChecked();

            // An empty question is replaced by the generic any_poll text.
            if (question.equals("")) question = getText(R.string.any_poll).toString();
            answers.clear();
            // Only exactly empty texts are skipped; whitespace-only answers are kept. Order: the
            // two fixed fields first, then the added ones.
            if (!firstAnswer.equals("")) answers.add(firstAnswer);
            if (!secondAnswer.equals("")) answers.add(secondAnswer);
            for (EditText answer_et : et_answers) {
                String text = answer_et.getText().toString();
                if (!text.equals("")) {
                    answers.add(text);
                }
            }
            // With no non-empty answer, a toast is shown and nothing is sent.
            if (question.equals("") || answers.size() == 0) {
                Toast.makeText(getApplicationContext(), R.string.no_poll_admins, Toast.LENGTH_LONG).show();
            } else {
                showProgressBar(true);
                // Disabled to prevent a second create request; only createCallback.error enables
                // it again.
                btn_create_poll.setEnabled(false);
                new Thread() {
                    public void run() {
                        KApplication.session.createPoll(question, is_anonymous, owner_id, answers, createCallback, PollCreateActivity.this);
                    }
                }.start();
            }
        }
    };
    /**
     * ready sets RESULT_OK with poll_id and owner_id only for a non-null poll; otherwise the
     * activity still finishes, without setting a result. Both finish and the button re-enable are
     * posted to the UI thread.
     */
    private Callback createCallback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            enableButtonOnUiThread();
        }

        @Override
        public void ready(Object result) {
            VkPoll poll = (VkPoll) result;
            if (poll != null) {
                Intent intent = new Intent();
                intent.putExtra("poll_id", poll.id);
                intent.putExtra("owner_id", poll.owner_id);
                setResult(RESULT_OK, intent);
            }
            showProgressBar(false);
            finishOnUiThread();
        }
    };

    private void enableButtonOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_create_poll.setEnabled(true);
            }
        });
    }

    private void finishOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!onConfirmCancel()) {
                finish();
            }
        }
    };

    /**
     * The layout params are created once and shared by every added field. Adding the eighth extra
     * field makes et_answers.size() reach 8, which hides the add frame, for ten answer fields at
     * most.
     */
    private View.OnClickListener addAnswer_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText addAnswerEditText = getAnswerEditText();
            if (answerParams == null) {
                answerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                answerParams.setMargins(Helper.getDIP(12), Helper.getDIP(5), Helper.getDIP(12), Helper.getDIP(5));
            }
            answer_placholder.addView(addAnswerEditText, answerParams);
            et_answers.add(addAnswerEditText);
            if (et_answers.size() > 7) fr_add_answer.setVisibility(View.GONE);
        }
    };

    private EditText getAnswerEditText() {
        EditText et = new EditText(this);
        et.setHint(R.string.answer);
        // The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid
        // scaling it again.
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.textSizeLarge));
        return et;
    }

    /**
     * When the question is non-empty, a dialog is shown whose Yes finishes and whose No only
     * dismisses it. When the question is empty, no dialog is shown and the caller must finish
     * itself.
     */
    private boolean onConfirmCancel() { // True, если показали диалог
        question = et_question.getText().toString();
        if (!question.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_cancel)
                   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           finish();
                       }
                   })
                   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {}
                   });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll_create);
        setHeaderTitle(R.string.poll);

        owner_id = getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);
        // Long.parseLong throws if the session's mid is not a number.
        if (owner_id == 0) owner_id = Long.parseLong(KApplication.session.getMid());
        et_question = (EditText) findViewById(R.id.et_question);
        et_answer = (EditText) findViewById(R.id.et_answer);
        et_answer2 = (EditText) findViewById(R.id.et_answer2);
        btn_create_poll = (Button) findViewById(R.id.btn_create_poll);
        btn_create_poll.setText(R.string.create_poll);
        btn_create_poll.setOnClickListener(send_clickListener);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_OnClickListerer);
        btn_add_answer = (Button) findViewById(R.id.btn_add_answer);
        btn_add_answer.setOnClickListener(addAnswer_OnClickListerer);
        fr_add_answer = findViewById(R.id.fr_add_answer);
        answer_placholder = (LinearLayout) findViewById(R.id.answer_placeholder);
        ch_anonymous_voting = (CheckBox) findViewById(R.id.ch_anonymous_voting);
        et_question.requestFocus();
        setButtonsBg();
    }
    /**
     * Back is consumed while the confirmation dialog is shown; otherwise the default handling
     * closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (onConfirmCancel()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
