/*
 * Shows one poll: it first draws the copy cached in the local database, then fetches the poll from
 * the session on a background thread, stores it back and redraws it on the UI thread. displayData
 * shows a radio-button ballot when the user has not voted, and per-answer result bars when they
 * have voted (answer_id is non-null and nonzero) or when show_results was toggled from the menu.
 * Adding or deleting a vote runs on a new thread and reports to voteCallback. On success,
 * voteCallback starts a fresh fetch, so the screen is redrawn from the refetched poll rather than
 * from the local choice.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.VkPoll;
import su.normedex.sovietkate.api.VkPollAnswer;
import su.normedex.sovietkate.session.Callback;

public class PollActivity extends BaseActivity {
    /**
     * Set from the cache in onCreate and replaced in pollCallback.ready; it stays null until one
     * of them supplies a poll, and displayData draws nothing while it is null.
     */
    VkPoll poll;

    private LinearLayout ll_content_placeholder;
    private Button btn_vote;
    private View fl_vote;

    private long poll_id;
    private long owner_id;
    private long topic_id;

    /**
     * Parsed from the session's mid in onCreate; the cached poll is read and written per account
     * with this key.
     */
    private long account_id;

    /**
     * ready saves the new poll to the database before posting displayData to the UI thread; error
     * leaves the current poll and its display as they are and only hides the progress bar.
     */
    private Callback pollCallback = new Callback(this) {
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }
        public void ready(Object result) {
            poll = (VkPoll)result;
            KApplication.db.updatePoll(poll, account_id);
            displayDataOnUiThread();
            showProgressBar(false);
        }
    };

    /**
     * On success it does not redraw; it refetches, so the progress bar stays up until pollCallback
     * hides it. On error it re-enables the vote button that the click handler disabled.
     */
    Callback voteCallback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            enableButtonOnUiThread();
            showProgressBar(false);
        }
        @Override
        public void ready(Object result) {
            refreshInThread();
        }
    };

    /**
     * Attached only to result rows of non-anonymous polls; the answer id comes from the default
     * tag and the title from the R.id.text tag, both set in generateProgressBars.
     */
    private View.OnClickListener answerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long answer_id = (Long) v.getTag();
            String title = (String) v.getTag(R.id.text);
            Intent i = new Intent(PollActivity.this, PollVotersActivity.class);
            i.putExtra("su.normedex.sovietkate.answer_id", answer_id);
            i.putExtra("su.normedex.sovietkate.poll_id", poll_id);
            i.putExtra("su.normedex.sovietkate.owner_id", owner_id);
            i.putExtra("su.normedex.sovietkate.topic_id", topic_id);
            i.putExtra("su.normedex.sovietkate.title", title);
            startActivity(i);
        }
    };

    private void enableButtonOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_vote.setEnabled(true);
            }
        });
    }

    /**
     * Item 1 is added only once a poll is loaded and the user has not voted, because a voted poll
     * already shows results.
     */
    protected boolean fillMenuItems(Menu menu) {
        if (poll != null) {
            if (poll.answer_id == null || poll.answer_id == 0) {
                menu.add(Menu.NONE, 1, 500, R.string.show_votes);
            }
        }
        return true;
    }
    protected void onRefreshButton() {
        refreshInThread();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: {
                // Switches between ballot and results without voting; it changes the view only
                // while there is no vote, since displayData shows results whenever answer_id is
                // nonzero.
                show_results = !show_results;
                displayData();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void displayDataOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData();
            }
        });
    }

    /**
     * Must run on the UI thread. Any exception thrown while building the views, including one from
     * parsing answers_json, is reported and shown as a toast instead of ending the activity.
     */
    private void displayData() {
        try {
            if (poll == null) return;
            TextView tv_question = (TextView) findViewById(R.id.question);
            tv_question.setText(poll.question);
            TextView tv_anonymous = (TextView) findViewById(R.id.anonymous);
            // getTotalVotesString returns an empty string when votes is null, so the total is then
            // simply omitted.
            tv_anonymous.setText((poll.anonymous ? getString(R.string.anonymous) : getString(R.string.not_anonymous)) + getTotalVotesString(poll.votes));
            if (poll.answers_json != null) {
                ArrayList<VkPollAnswer> answerList = VkPoll.getPollAnswers(poll.answers_json);
                if (answerList != null) {
                    if ((poll.answer_id != null && poll.answer_id != 0) || show_results) {
                        // A null answer_id is passed as 0 for the bold-row comparison.
                        generateProgressBars(answerList, poll.answer_id != null ? poll.answer_id : 0, poll.anonymous);
                    } else {
                        generateRadioButtons(answerList);
                    }
                }
            }
        } catch (Exception ex) {
            Helper.reportError(ex);
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the placeholder from scratch: each answer gets a text label, then a horizontal row
     * with a weight-1 bar and a 75dip right-aligned count. rate is used directly as a percentage
     * of a max of 100.
     */
    private void generateProgressBars(ArrayList<VkPollAnswer> answerList, final long answer_id, boolean anonymous) {
        ll_content_placeholder.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp_line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp_bar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams lp_votes = new LinearLayout.LayoutParams(Helper.getDIP(75), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Helper.getDIP(10), Helper.getDIP(5), Helper.getDIP(10), 0);
        lp_line.setMargins(Helper.getDIP(10), 0, Helper.getDIP(10), 0);
        lp_bar.setMargins(0, Helper.getDIP(5), 0, 0);
        lp_votes.setMargins(Helper.getDIP(10), 0, 0, 0);

        for (VkPollAnswer pa : answerList) {
            TextView textAnswer = new TextView(this);
            textAnswer.setText(pa.text);
            ll_content_placeholder.addView(textAnswer, lp);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            progressBar.setProgress(pa.rate);

            linearLayout.addView(progressBar, lp_bar);
            TextView textProgressBar = new TextView(this);
            textProgressBar.setGravity(Gravity.RIGHT);
            // For example, rate 40 and votes 12 give "40% (12)".
            textProgressBar.setText(Html.fromHtml(pa.rate + "% (" + pa.votes + ")"));
            linearLayout.addView(textProgressBar, lp_votes);
            ll_content_placeholder.addView(linearLayout, lp_line);

            // Rows of anonymous polls get no tags or listener, so they cannot open the voters
            // list.
            if (!anonymous) {
                linearLayout.setTag(pa.id);
                linearLayout.setTag(R.id.text, pa.text);
                linearLayout.setOnClickListener(answerClickListener);
            }

            // Bolds the user's own answer.
            if (pa.id == answer_id) {
                textAnswer.setTypeface(null, Typeface.BOLD);
                textProgressBar.setTypeface(null, Typeface.BOLD);
            }
        }
        btn_vote.setEnabled(true);
        // In results shown by the menu toggle without a vote, the button area is hidden. Otherwise
        // the button becomes "delete vote" for the captured answer_id.
        if (poll.answer_id == null || poll.answer_id == 0) {
            fl_vote.setVisibility(View.GONE);
        } else {
            fl_vote.setVisibility(View.VISIBLE);
            btn_vote.setText(R.string.delete_vote);
            btn_vote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteVoteInThread(answer_id);
                    v.setEnabled(false);
                    // Cleared so that the refetched poll, now without a vote, shows the ballot
                    // again rather than the results.
                    show_results = false;
                }
            });
        }
    }

    /**
     * The progress bar is shown on the calling UI thread before the network call starts on its own
     * thread; the outcome arrives in voteCallback.
     */
    private void addVoteInThread(final long answer_id) {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.addPollVote(poll_id, answer_id, owner_id, topic_id, voteCallback, PollActivity.this);
            }
        }.start();
    }

    /**
     * Set only by the menu toggle and cleared on vote deletion; it lasts only as long as this
     * activity instance.
     */
    boolean show_results = false;

    /**
     * Each radio button carries its answer id as its tag; the vote click reads the tag of
     * whichever button is checked.
     */
    private void generateRadioButtons(ArrayList<VkPollAnswer> answerList) {
        ll_content_placeholder.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Helper.getDIP(3), Helper.getDIP(0), Helper.getDIP(3), 0);
        final RadioGroup rg = new RadioGroup(this);
        rg.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (VkPollAnswer pa : answerList) {
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.row_radiobutton, rg, false);
            radioButton.setText(pa.text);
            radioButton.setTag(pa.id);
            rg.addView(radioButton, lp);
        }
        ll_content_placeholder.addView(rg, lp);
        btn_vote.setEnabled(true);
        fl_vote.setVisibility(View.VISIBLE);
        btn_vote.setText(R.string.vote);
        btn_vote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int radioButtonID = rg.getCheckedRadioButtonId();
                // -1 means no button is checked; the click then does nothing and the button stays
                // enabled.
                if (radioButtonID == -1) {
                    return;
                }
                // The checked button is looked up through the activity's whole layout by its view
                // id.
                View radioButton = findViewById(radioButtonID);
                Long answer_id = (Long) radioButton.getTag();
                if (answer_id != null) {
                    addVoteInThread(answer_id);
                    v.setEnabled(false);
                }
            }
        });
    }

    /**
     * Follows the same order as addVoteInThread: show the progress bar, then call the session off
     * the UI thread, then handle the result in voteCallback.
     */
    protected void deleteVoteInThread(final long answer_id) {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.deletePollVote(poll_id, answer_id, owner_id, topic_id, voteCallback, PollActivity.this);
            }
        }.start();
    }

    /**
     * The session fetch must not run on the UI thread, so refresh is only called from here.
     */
    private void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                refresh();
            }
        }.start();
    }

    // Выполняет загрузку данных, вызывается из потока, не из UI-потока!
    private void refresh() {
        KApplication.session.getPoll(poll_id, owner_id, topic_id, pollCallback, PollActivity.this);
    }

    /**
     * Picks the word form from poll.votes by the last two digits. Any mod-100 value from 5 to 20
     * maps to the 5_9 form, and otherwise the last digit decides: 21 gives votes_1, 103 gives
     * votes_2_4, 12 and 0 give votes_5_9. Result example: ", 21 " followed by the word.
     */
    private String getTotalVotesString(Long totalVotes) {
        String voteStr = "";
        if (totalVotes != null) {
            int rval = 0;
            if ((int)(poll.votes % 100) < 5 || (int)(poll.votes % 100) > 20) {
                rval = (int)(poll.votes % 10);
            }
            if (rval == 1) {
                voteStr = getString(R.string.votes_1);
            } else if (rval >= 2 && rval <= 4) {
                voteStr = getString(R.string.votes_2_4);
            } else {
                voteStr = getString(R.string.votes_5_9);
            }
            voteStr = ", " + poll.votes + " " + voteStr;
        }
        return voteStr;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views are bound before displayData, which needs ll_content_placeholder, btn_vote and
        // fl_vote.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll);
        setHeaderTitle(R.string.poll);
        setupRefreshButton();
        setupMenuButton();

        ll_content_placeholder = (LinearLayout) findViewById(R.id.ll_content_placeholder);
        btn_vote = (Button) findViewById(R.id.btn_vote);
        btn_vote.setText(R.string.vote);
        fl_vote = findViewById(R.id.fl_vote);

        poll_id = getIntent().getLongExtra("su.normedex.sovietkate.poll_id", 0);
        owner_id = getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);
        topic_id = getIntent().getLongExtra("su.normedex.sovietkate.topic_id", 0);
        // parseLong throws if the session's mid is not a number.
        account_id = Long.parseLong(KApplication.session.getMid());
        // Считываем опрос из кэша
        poll = KApplication.db.fetchPoll(poll_id, account_id);
        displayData();
        // Затем обновляем с сервера
        refreshInThread();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu is built from the poll as loaded at that time; fillMenuItems adds nothing while
        // poll is still null.
        fillMenuItems(menu);
        return true;
    }
}
