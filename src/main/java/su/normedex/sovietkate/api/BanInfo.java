package su.normedex.sovietkate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BanInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long admin_id;
	/**
	 * Unix time in seconds; 0 means the ban has no end.
	 */
	public long end_date;
	/**
	 * 0 other, 1 spam, 2 abuse of members, 3 obscene language, 4 off-topic messages.
	 */
	public int reason;
	public String comment;
	public boolean comment_visible;

	public static BanInfo parse(JSONObject o) throws JSONException
	{
		BanInfo b = new BanInfo();
		b.admin_id = o.optLong("admin_id");
		b.end_date = o.optLong("end_date");
		b.reason = o.optInt("reason");
		if (o.has("comment"))
			b.comment = Api.unescape(o.getString("comment"));
		b.comment_visible = o.optInt("comment_visible") == 1;
		return b;
	}

}
