package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in VK API server: one API request (method, parameters, the signed-in user)
 * with readers for its parameters, and the API's error.
 */
final class Req {
    final Store s;
    final String method;
    final Map<String, String> p;
    long uid;

    Req(Store s, String method, Map<String, String> p) {
        this.s = s;
        this.method = method;
        this.p = p;
    }

    static final class ApiError extends Exception {
        final int code;
        final JSONObject extra;

        ApiError(int code, String msg) {
            this(code, msg, null);
        }

        ApiError(int code, String msg, JSONObject extra) {
            super(msg);
            this.code = code;
            this.extra = extra;
        }
    }

    static ApiError invalid(String param) {
        return new ApiError(100, "One of the parameters specified was missing or invalid: " + param + " is missing or invalid");
    }

    boolean has(String k) {
        return p.get(k) != null && p.get(k).length() > 0;
    }

    String str(String k, String def) {
        return has(k) ? p.get(k) : def;
    }

    long lng(String k, long def) {
        try {
            return has(k) ? Long.parseLong(p.get(k).trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A required number. */
    long need(String k) throws ApiError {
        if (!has(k))
            throw invalid(k);
        try {
            return Long.parseLong(p.get(k).trim());
        } catch (NumberFormatException e) {
            throw invalid(k);
        }
    }

    int num(String k, int def) {
        return (int) lng(k, def);
    }

    boolean flag(String k) {
        return "1".equals(p.get(k)) || "true".equals(p.get(k));
    }

    /** owner_id, or the signed-in user (or the group given as group_id). */
    long owner() {
        if (has("owner_id"))
            return lng("owner_id", uid);
        if (has("group_id"))
            return -Math.abs(lng("group_id", 0));
        return uid;
    }

    /** A comma-separated list of numbers. */
    List<Long> ids(String k) {
        List<Long> l = new ArrayList<Long>();
        if (has(k))
            for (String x : p.get(k).split(","))
                try {
                    l.add(Long.parseLong(x.trim()));
                } catch (NumberFormatException e) {
                    // a screen name: looked up by the caller
                }
        return l;
    }

    /** A comma-separated list of "ownerid_id" pairs (the owner may be negative). */
    List<long[]> pairs(String k) {
        List<long[]> l = new ArrayList<long[]>();
        if (has(k))
            for (String x : p.get(k).split(",")) {
                x = x.trim().replaceAll("^[a-z_]+(?=-?\\d)", "");
                int i = x.indexOf('_', 1);
                if (i > 0)
                    try {
                        l.add(new long[]{Long.parseLong(x.substring(0, i)), Long.parseLong(x.substring(i + 1).replaceAll("_.*", ""))});
                    } catch (NumberFormatException e) {
                        // not a pair
                    }
            }
        return l;
    }
}
