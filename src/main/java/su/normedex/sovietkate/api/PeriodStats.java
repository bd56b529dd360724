/*
 * Parses daily statistics: parseStats maps an array of days through parse, which reads the totals
 * and hands the sex and age arrays to parseValues to become StatsValue lists.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The statistics of one day: {"day":"yyyy-MM-dd","views":..,"visitors":..,"sex":[..],"age":[..]}.
 */
public class PeriodStats
{
	public String day;
	public int views;
	public int visitors;
	/**
	 * Null when the day has no breakdown.
	 */
	public ArrayList<StatsValue> sex;
	public ArrayList<StatsValue> age;

	public static PeriodStats parse(JSONObject o) throws JSONException
	{
		PeriodStats ps = new PeriodStats();
		ps.day = o.optString("day");
		ps.views = o.optInt("views");
		ps.visitors = o.optInt("visitors");
		ps.sex = parseValues(o.optJSONArray("sex"));
		ps.age = parseValues(o.optJSONArray("age"));
		return ps;
	}

	/**
	 * Returns null, not an empty list, when the array is missing, so callers can tell an absent
	 * breakdown from an empty one.
	 */
	private static ArrayList<StatsValue> parseValues(JSONArray a) throws JSONException
	{
		if (a == null) return null;
		ArrayList<StatsValue> out = new ArrayList<StatsValue>();
		for (int i = 0; i < a.length(); ++i)
			out.add(StatsValue.parse(a.getJSONObject(i)));
		return out;
	}

	/**
	 * Unlike parseValues, a null array gives an empty list here.
	 */
	public static ArrayList<PeriodStats> parseStats(JSONArray a) throws JSONException
	{
		ArrayList<PeriodStats> out = new ArrayList<PeriodStats>();
		if (a == null) return out;
		for (int i = 0; i < a.length(); ++i)
			out.add(parse(a.getJSONObject(i)));
		return out;
	}

}
