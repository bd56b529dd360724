package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private or chat message. In a private dialog uid is the other side, in a chat the sender.
 */
public class Message implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Long poll message flags.
	 */
	public static final int UNREAD = 1;
	private static final int OUTBOX = 2;
	private static final int IMPORTANT = 8;
	public static final int DELETED = 128;

	/**
	 * Chat peer ids are chat ids plus this.
	 */
	static final long CHAT_PEER_OFFSET = 2000000000L;

	public long mid;
	public long uid;
	/**
	 * Null for a private dialog.
	 */
	public Long chat_id;
	public long date;
	public String body;
	public String title;
	public boolean read_state = true;
	public boolean is_out;
	public Boolean important;
	public long update_time;
	public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	/**
	 * Service message codes as MessageAdapterCore.getActionMessage shows them: 1 invite, 2 kick
	 * or leave, 3 title, 4 create, 5 photo, 6 pin, 7 unpin, 8 screenshot, 9 join by link.
	 */
	public Integer action;
	public Long action_mid;
	public String action_text;
	/**
	 * Filled for dialogs from their conversation: chat members, chat photo and unread count.
	 */
	public ArrayList<Long> chat_members;
	public String photo_100;
	public Integer unread;
	public Message pinned_message;

	public static Message parse(JSONObject o) throws JSONException
	{
		Message m = new Message();
		m.mid = o.optLong("id");
		m.date = o.optLong("date");
		long from_id = o.optLong("from_id");
		long peer_id = o.optLong("peer_id");
		if (peer_id > CHAT_PEER_OFFSET) {
			m.chat_id = peer_id - CHAT_PEER_OFFSET;
			m.uid = from_id;
		} else if (peer_id != 0) {
			m.uid = peer_id;
		} else {
			// Forwarded messages carry no peer.
			m.uid = from_id;
		}
		m.body = Api.unescape(o.optString("text"));
		m.is_out = o.optInt("out") == 1;
		if (o.has("read_state"))
			m.read_state = o.optInt("read_state") == 1;
		m.important = o.optBoolean("important");
		m.update_time = o.optLong("update_time");
		m.attachments = Attachment.parseAll(o);
		JSONObject action = o.optJSONObject("action");
		if (action != null) {
			String type = action.optString("type");
			m.action = actionCode(type);
			if (action.has("member_id"))
				m.action_mid = action.optLong("member_id");
			if (action.has("message"))
				m.action_text = Api.unescape(action.optString("message"));
			else if (action.has("text"))
				m.action_text = Api.unescape(action.optString("text"));
		}
		return m;
	}

	/**
	 * A long poll event of code 4 or 5 (version 3): [code, id, flags, peer_id, time, text,
	 * {title, from, source_act, ...}, {attachments}]. The attachments are only ids there, so they
	 * are left for the message's own refresh.
	 */
	public static Message parse(JSONArray ev) throws JSONException
	{
		Message m = new Message();
		m.mid = ev.getLong(1);
		int flags = ev.getInt(2);
		long peer_id = ev.getLong(3);
		m.date = ev.optLong(4);
		m.body = Api.unescape(ev.optString(5).replace("<br>", "\n"));
		m.is_out = (flags & OUTBOX) != 0;
		m.read_state = (flags & UNREAD) == 0;
		m.important = (flags & IMPORTANT) != 0;
		JSONObject extra = ev.optJSONObject(6);
		if (peer_id > CHAT_PEER_OFFSET) {
			m.chat_id = peer_id - CHAT_PEER_OFFSET;
			if (extra != null)
				m.uid = extra.optLong("from");
		} else
			m.uid = peer_id;
		if (extra != null) {
			if (extra.has("title"))
				m.title = Api.unescape(extra.optString("title"));
			if (extra.has("source_act")) {
				m.action = actionCode(extra.optString("source_act"));
				if (extra.has("source_mid"))
					m.action_mid = extra.optLong("source_mid");
				if (extra.has("source_message"))
					m.action_text = Api.unescape(extra.optString("source_message"));
				else if (extra.has("source_text"))
					m.action_text = Api.unescape(extra.optString("source_text"));
			}
		}
		return m;
	}

	static Integer actionCode(String type)
	{
		if (type.equals("chat_invite_user")) return 1;
		if (type.equals("chat_kick_user")) return 2;
		if (type.equals("chat_title_update")) return 3;
		if (type.equals("chat_create")) return 4;
		if (type.equals("chat_photo_update") || type.equals("chat_photo_remove")) return 5;
		if (type.equals("chat_pin_message")) return 6;
		if (type.equals("chat_unpin_message")) return 7;
		if (type.equals("chat_screenshot")) return 8;
		if (type.equals("chat_invite_user_by_link")) return 9;
		return null;
	}

	/**
	 * Reads a list reply: {items: [message...], conversations: [...]} as history, search and
	 * getById give it, or {items: [{conversation, last_message}...]} as the dialog list gives it.
	 * Read state, chat title, photo, members and unread count come from the conversations.
	 */
	public static ArrayList<Message> parseMessages(JSONObject response) throws JSONException
	{
		ArrayList<Message> messages = new ArrayList<Message>();
		HashMap<Long, JSONObject> conversations = new HashMap<Long, JSONObject>();
		JSONArray convs = response.optJSONArray("conversations");
		if (convs != null)
			for (int i = 0; i < convs.length(); ++i) {
				JSONObject c = convs.getJSONObject(i);
				conversations.put(peerId(c), c);
			}
		JSONArray items = response.optJSONArray("items");
		if (items == null)
			return messages;
		for (int i = 0; i < items.length(); ++i) {
			JSONObject item = items.getJSONObject(i);
			JSONObject conversation = item.optJSONObject("conversation");
			if (conversation != null) {
				JSONObject last = item.optJSONObject("last_message");
				if (last == null)
					continue;
				Message m = parse(last);
				m.applyConversation(conversation);
				messages.add(m);
			} else {
				Message m = parse(item);
				JSONObject c = conversations.get(item.optLong("peer_id"));
				if (c != null)
					m.applyConversation(c);
				messages.add(m);
			}
		}
		return messages;
	}

	static long peerId(JSONObject conversation)
	{
		JSONObject peer = conversation.optJSONObject("peer");
		return peer != null ? peer.optLong("id") : 0;
	}

	void applyConversation(JSONObject c) throws JSONException
	{
		long read = is_out ? c.optLong("out_read") : c.optLong("in_read");
		if (c.has("in_read") || c.has("out_read"))
			read_state = mid <= read;
		unread = c.optInt("unread_count");
		JSONObject settings = c.optJSONObject("chat_settings");
		if (settings == null)
			return;
		title = Api.unescape(settings.optString("title"));
		JSONObject photo = settings.optJSONObject("photo");
		if (photo != null)
			photo_100 = photo.optString("photo_100", null);
		JSONArray active = settings.optJSONArray("active_ids");
		if (active != null) {
			chat_members = new ArrayList<Long>();
			for (int i = 0; i < active.length(); ++i)
				chat_members.add(active.getLong(i));
		}
		JSONObject pinned = settings.optJSONObject("pinned_message");
		if (pinned != null)
			pinned_message = parse(pinned);
	}
}
