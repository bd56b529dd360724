/*
 * Lets the user send a question together with collected logs. The send button rejects empty text,
 * then runs it through AnswerParser. A recognised question gets a dialog with a prepared answer
 * and clickable web links, whose negative button still sends it. An unrecognised question, or a
 * parser failure, starts LogCollector with the text.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.AnswerParser;
import com.elvaza.utils.AnswerType;

public class SendLogActivity extends BaseActivity {

    private EditText text;
    /**
     * Links are found by Linkify on a SpannableString, and the link handler is set on the message
     * view after show, because the dialog's message view can only be found once it is shown.
     */
    private void showAnswer(AnswerType at){

        final String answer = AnswerParser.getAnswer(at);

        SpannableString s = new SpannableString(answer);
        Linkify.addLinks(s, Linkify.WEB_URLS);

        AlertDialog d = new AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton("Да, ответ понятен, вопрос можно не отправлять.", null)
                .setNegativeButton("Нет, ответ не понятен, хочу отправить вопрос чтобы разработчики ответили мне лично.", (dialog, which) -> new LogCollector(SendLogActivity.this).execute(text.getText().toString()))
                .show();
        TextView msgTxt = (TextView)d.findViewById(android.R.id.message);
        msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_log_layout);

        setHeaderTitle(R.string.send_log);
        setButtonsBg();

        // Both the send button and the dialog's negative button read their message from this
        // field.
        text = (EditText) findViewById(android.support.design.R.id.text);


        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String msg = text.getText().toString();
                if (msg.length()==0) {
                    Toast.makeText(SendLogActivity.this, R.string.empty_message, Toast.LENGTH_LONG).show();
                    return;
                }

                // A parser failure is reported and then falls through to sending, so the question
                // is not lost.
                try {
                    AnswerType at = AnswerParser.parse(msg);
                    if(at != AnswerType.UNKNOWN){
                        showAnswer(at);
                        return;
                    }
                }catch(Throwable t){
                    t.printStackTrace();
                    Helper.reportError(t);
                }
                new LogCollector(SendLogActivity.this).execute(msg);
            }
        });
    }
}
