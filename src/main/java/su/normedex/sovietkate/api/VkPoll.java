/*
 * Turns a poll object from the API into a Serializable VkPoll record. Where the API uses two keys
 * for a value, parse reads both. The answers array is not parsed into objects here: its JSON text
 * is kept in answers_json, and getPollAnswers rebuilds the VkPollAnswer list from that text on
 * each call.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkPoll implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long id;
	public long owner_id;
	/**
	 * Set only for polls in board topics.
	 */
	public Long topic_id;
	public String question;
	public boolean anonymous;
	public Long votes;
	/**
	 * The answer the user voted for; 0 when the user has not voted.
	 */
	public Long answer_id;
	/**
	 * The answers array as JSON text, read with getPollAnswers.
	 */
	public String answers_json;

	public static VkPoll parse(JSONObject o) throws JSONException
	{
		VkPoll p = new VkPoll();
		// The id comes from "id", then from "poll_id"; it is 0 when neither key is present.
		p.id = o.optLong("id", o.optLong("poll_id"));
		p.owner_id = o.optLong("owner_id");
		p.question = Api.unescape(o.optString("question"));
		// A JSON boolean is used as it is; a number falls back to the default, which is true only
		// for 1.
		p.anonymous = o.optBoolean("anonymous", o.optInt("anonymous") == 1);
		p.votes = o.optLong("votes");
		JSONArray answer_ids = o.optJSONArray("answer_ids");
		// Only the first entry of a non-empty answer_ids is kept; otherwise answer_id is read,
		// which is 0 when missing.
		if (answer_ids != null && answer_ids.length() > 0)
			p.answer_id = answer_ids.getLong(0);
		else
			p.answer_id = o.optLong("answer_id");
		JSONArray answers = o.optJSONArray("answers");
		// Without an answers array, answers_json stays null.
		if (answers != null)
			p.answers_json = answers.toString();
		return p;
	}

	public static ArrayList<VkPollAnswer> getPollAnswers(String answers_json) throws JSONException
	{
		ArrayList<VkPollAnswer> answers = new ArrayList<VkPollAnswer>();
		JSONArray a = new JSONArray(answers_json);
		for (int i = 0; i < a.length(); ++i)
			answers.add(VkPollAnswer.parse(a.getJSONObject(i)));
		return answers;
	}
}
