package su.normedex.sovietkate.api;

import android.net.Uri;

import com.elvaza.utils.ProxyManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.sellavio.katextra.ExtraFeatures;
import su.normedex.sovietkate.KateConstants;

/**
 * Direct sign-in by login and password (grant_type=password).
 */
public class LoginLogic {

    /**
     * Result codes in a[0]: 0 signed in (a[1] token, a[2] user id), 1 wrong login or password,
     * 2 captcha needed (a[1] captcha image, a[2] captcha sid), 5 phone verification needed,
     * 6 validation needed (a[1] validation uri). No answer from the server counts as 1, so the
     * form comes back.
     */
    public Object[] logInDirect(String login, String password, String captcha_sid, String captcha_key, String user_agent) {
        HttpURLConnection conn = null;
        try {
            String url = ExtraFeatures.getLoginUrl() + KateConstants.API_ID
                    + "&client_secret=" + Uri.encode(KateConstants.tmp)
                    + "&username=" + Uri.encode(login) + "&password=" + Uri.encode(password)
                    + "&v=" + Api.API_VERSION + "&2fa_supported=1";
            if (captcha_sid != null)
                url += "&captcha_sid=" + Uri.encode(captcha_sid) + "&captcha_key=" + Uri.encode(captcha_key);
            conn = ProxyManager.getConnection(new URL(url));
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (user_agent != null)
                conn.setRequestProperty("User-Agent", user_agent);
            // Refusals come with an error status and their JSON in the error stream.
            InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) != -1; )
                out.write(buf, 0, n);
            is.close();
            JSONObject o = new JSONObject(out.toString("UTF-8"));
            if (o.has("access_token"))
                return new Object[]{0, o.getString("access_token"), o.optString("user_id")};
            String error = o.optString("error");
            if (error.equals("need_captcha"))
                return new Object[]{2, o.optString("captcha_img"), o.optString("captcha_sid")};
            if ((error + o.optString("error_type") + o.optString("error_description")).contains("phone"))
                return new Object[]{5};
            if (error.equals("need_validation") && o.has("redirect_uri"))
                return new Object[]{6, o.getString("redirect_uri")};
            return new Object[]{1};
        } catch (Exception e) {
            e.printStackTrace();
            return new Object[]{1};
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
