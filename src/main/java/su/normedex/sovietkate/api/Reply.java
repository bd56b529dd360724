/*
 * Parses a reply's id, date and text from a JSON object.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply implements Serializable
{

	private static final long serialVersionUID = 1L;

	public long id; // message id
	public long date; // unix time
	public String text;

	public static Reply parse(JSONObject obj) throws JSONException
	{
		Reply mr = new Reply();
		// id and text are required and throw if missing, while a missing date reads as 0.
		mr.id = obj.getLong("id");
		mr.date = obj.optLong("date");
		mr.text = obj.getString("text");
		return mr;
	}

}
