/*
 * Builds the sign-in page address from an app id and a comma-separated scope, then pulls the user
 * or group token out of the address the page redirects to; each parse method throws rather than
 * return an empty token.
 */
package su.normedex.sovietkate.api;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web sign-in: the authorize page redirects to redirect_url with the token in the fragment.
 */
public class Auth {
    public static final String redirect_url = "https://oauth.vk.com/blank.html";

    public static String getUrl(String api_id, String settings) {
        // The redirect address is percent-encoded so its own colon and slashes stay inside the
        // redirect_uri parameter.
        return "https://oauth.vk.com/authorize?client_id=" + api_id + "&display=mobile&scope=" + settings
                + "&redirect_uri=" + Uri.encode(redirect_url) + "&response_type=token&v=" + Api.API_VERSION;
    }

    public static String getSettings() {
        return "notify,friends,photos,audio,video,stories,pages,status,notes,messages,wall,offline,docs,groups,notifications,stats,market";
    }

    /**
     * Returns {access_token, user_id}. Throws when the redirect carries no token.
     */
    public static String[] parseRedirectUrl(String url) throws Exception {
        // The lazy group stops at the first '&' or at the end, so
        // "access_token=abc&expires_in=0&user_id=42" gives "abc" here and "42" on the next line.
        String access_token = extract(url, "access_token=(.*?)(&|$)");
        String user_id = extract(url, "user_id=(\\d*)");
        if (access_token == null || access_token.length() == 0 || user_id == null || user_id.length() == 0)
            throw new Exception("Failed to parse redirect url " + url);
        return new String[]{access_token, user_id};
    }

    /**
     * A group token comes as access_token_<group_id>=...
     */
    public static String parseGroupRedirectUrl(String url, long group_id) throws Exception {
        String access_token = extract(url, "access_token_" + group_id + "=(.*?)(&|$)");
        if (access_token == null || access_token.length() == 0)
            throw new Exception("Failed to parse redirect url " + url);
        return access_token;
    }

    private static String extract(String text, String pattern) {
        // Only the first match counts; group 1 is the captured value, and the result is null when
        // the pattern does not occur.
        Matcher m = Pattern.compile(pattern).matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
