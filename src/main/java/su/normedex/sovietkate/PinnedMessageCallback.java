/*
 * Takes the result of a message request and updates the thread fragment's pinned-message header on
 * the UI thread. The header is hidden when the first message has no pinned message. Otherwise it
 * shows that message's text and stays visible unless the user hid it for this thread. The callback
 * reads and writes the fragment's fields directly, including pinned_message_id, and wires up taps
 * on the header and its close button.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvaza.utils.HiddenPinnedMessages;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.session.Callback;

class PinnedMessageCallback extends Callback {
    /**
     * The fragment whose views and ids this callback reads and changes.
     */
    final  MessageThreadFragment fragment;

    PinnedMessageCallback(MessageThreadFragment fragmentthis, Activity activity) {

        super(activity );
        fragment = fragmentthis;

    }

    /**
     * Only the first element is inspected, so data must be an ArrayList of Message with at least
     * one entry.
     */
    public void ready(final Object data) {
        final ArrayList<Message> list = (ArrayList<Message>) data;
        // Nothing is updated once the fragment is detached or its activity is finishing.
        if ( fragment. getActivity() == null ||  fragment. getActivity().isFinishing())
            return;

         // View changes are posted to the UI thread.
         fragment. getActivity() .runOnUiThread  (new Runnable() {
            public void run() {
                // Установка/скрытие шапки с закрепленным в диалоге сообщением
                if (list.get(0).pinned_message == null) {

                    fragment. pinned_container.setVisibility(View.GONE);
                    // Zero marks that the thread has no pinned message.
                    fragment. pinned_message_id = 0;
                    return;
                } else {
                     fragment. pinned_message_id = list.get(0).pinned_message.mid;

                    // The hidden state is looked up by both thread id and pinned message id.
                    if (!HiddenPinnedMessages.isHidden( fragment. thread_id,  fragment. pinned_message_id)) {

                        fragment. pinned_container.setVisibility(View.VISIBLE);
                    } else {

                        fragment. pinned_container.setVisibility(View.GONE);
                    }

                    TextView pinned_text =  fragment. getView().findViewById(R.id.chat_pinned_message_text);
                    pinned_text.setText(list.get(0).pinned_message.body);

                     fragment. pinned_container.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // A nonzero mid opens the attachments screen at that message. A zero
                            // mid shows the message on its own as a one-item forwarded-message
                            // list, marked read first.
                            if (list.get(0).pinned_message.mid != 0) {
                                Intent intent = new Intent( fragment. getActivity(), DialogAttachmentsActivity.class);
                                intent.putExtra("chat_id",  fragment. chat_id);
                                intent.putExtra("user_id",  fragment. message_uid);
                                intent.putExtra("message_id", list.get(0).pinned_message.mid);
                                fragment. startActivity(intent);
                            } else {
                                Intent intent = new Intent( fragment. getActivity(), ForwardedMessagesActivity.class);
                                ArrayList<Message> m = new ArrayList<Message>(1);
                                m.add(list.get(0).pinned_message);
                                list.get(0).pinned_message.read_state = true;
                                intent.putExtra("messages", m);
                                fragment. startActivity(intent);
                            }
                        }
                    });
                }
                // Reached only when a pinned message exists, because the empty case returns early.
                View pinned_close =  fragment. getView().findViewById(R.id.chat_pinned_message_close);
                pinned_close.setOnClickListener(view ->  fragment. hidePinned());
            }
        });
    }
}
