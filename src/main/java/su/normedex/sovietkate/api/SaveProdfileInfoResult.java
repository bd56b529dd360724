/*
 * Parses the result of saving profile info: a changed value and, when present, a name request.
 */
package su.normedex.sovietkate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveProdfileInfoResult
{
	public int changed;
	public NameRequest nameRequest;

	public static SaveProdfileInfoResult parse(JSONObject o) throws JSONException
	{
		SaveProdfileInfoResult p = new SaveProdfileInfoResult();
		// A non-numeric value throws NumberFormatException.
		p.changed = Integer.parseInt(o.getString("changed"));
		if (!o.isNull("name_request")) {
			p.nameRequest = NameRequest.parse(o.optJSONObject("name_request"));
		}
		return p;
	}

}
