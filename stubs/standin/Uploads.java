/*
 * Imitates VK's upload servers: an upload keeps the first multipart file's bytes in the Store's
 * media map under /m/u{id}.{ext}. It answers with a reference that the save helpers below turn,
 * once only, into a photo, doc, audio, story or chat photo.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the upload servers (pu.vk.com/upload/...): a multipart POST keeps the file's
 * bytes in the store, served at sun1.userapi.com/m/u{id}.{ext}, and answers what the save method
 * (photos.save, photos.saveWallPhoto, docs.save, audio.save, ...) then takes to make the object.
 */
final class Uploads {
    /** The answer of an upload of the given kind (wall, album, messages, owner, chat, doc, audio, video, story). */
    static JSONObject upload(Store s, String what, Map<String, String> p, String type, byte[] body) throws Exception {
        Object[] file = multipart(type, body);
        synchronized (s) {
            JSONObject u = s.add("upload", new JSONObject().put("_user", p.get("user")).put("_owner", p.get("owner")).put("_name", file[0])
                    .put("_type", p.get("type")));
            String name = String.valueOf(file[0]);
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : what.equals("video") ? "mp4" : "jpg";
            String path = "/m/u" + u.optLong("id") + "." + ext;
            s.media.put(path, (byte[]) file[1]);
            u.put("_url", "https://" + StandIn.MEDIA_HOST + path).put("_size", ((byte[]) file[1]).length);
            String ref = "[{\"upload\":" + u.optLong("id") + "}]";
            if (what.equals("album"))
                return new JSONObject().put("server", 1).put("photos_list", ref).put("aid", p.get("album")).put("hash", "h" + u.optLong("id"));
            if (what.equals("chat"))
                return new JSONObject().put("response", "upload" + u.optLong("id") + "chat" + p.get("chat"));
            if (what.equals("doc"))
                return new JSONObject().put("file", "upload" + u.optLong("id"));
            if (what.equals("audio"))
                return new JSONObject().put("server", 1).put("audio", "upload" + u.optLong("id")).put("hash", "h" + u.optLong("id")).put("redirect", "");
            if (what.equals("video")) {
                JSONObject v = s.find("video", Long.parseLong(p.get("owner")), Long.parseLong(p.get("video")));
                if (v == null)
                    return new JSONObject().put("error", "no such video");
                v.put("files", new JSONObject().put("mp4_360", u.optString("_url"))).put("player", u.optString("_url"));
                return new JSONObject().put("size", u.optLong("_size")).put("video_id", v.optLong("id")).put("owner_id", v.optLong("owner_id"));
            }
            if (what.equals("story")) {
                long owner = Long.parseLong(p.get("owner"));
                JSONObject photo = photo(s, u, owner, -16);
                JSONObject story = s.add("story", new JSONObject().put("owner_id", owner).put("type", "photo")
                        .put("expires_at", Store.now() + 24 * 3600).put("photo", s.out("photo", photo, owner)));
                return new JSONObject().put("response", new JSONObject().put("story", s.out("story", story, owner)));
            }
            return new JSONObject().put("server", 1).put("photo", ref).put("hash", "h" + u.optLong("id"));
        }
    }

    /** {file name, bytes} of the first file part of a multipart/form-data body (the whole body otherwise). */
    static Object[] multipart(String type, byte[] body) throws Exception {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(type));
        if (!m.find())
            return new Object[]{"file", body};
        String text = new String(body, "ISO-8859-1");
        String boundary = "--" + m.group(1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0)
                continue;
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (!fn.find())
                continue;
            String data = part.substring(head + 4);
            if (data.endsWith("\r\n"))
                data = data.substring(0, data.length() - 2);
            // the client writes the header's file name in UTF-8
            return new Object[]{new String(fn.group(1).getBytes("ISO-8859-1"), "UTF-8"), data.getBytes("ISO-8859-1")};
        }
        return new Object[]{"file", body};
    }

    static JSONObject upload(Req r, String ref) throws Exception {
        JSONObject u = r.s.find("upload", null, StandIn.number(ref, "upload"));
        if (u == null || u.optLong("_used") == 1)
            throw new Req.ApiError(121, "Invalid hash");
        u.put("_used", 1);
        return u;
    }

    /** A photo made of an upload, with its sizes. */
    static JSONObject photo(Store s, JSONObject u, long owner, long album) throws Exception {
        // Bytes that ImageIO cannot read still make a photo, with a fixed 604 by 604 size in place
        // of measured dimensions.
        int w = 604, h = 604;
        try {
            java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(s.media.get(u.optString("_url").replaceFirst("https://[^/]+", ""))));
            if (img != null) {
                w = img.getWidth();
                h = img.getHeight();
            }
        } catch (Exception e) {
            // not an image the JDK reads: the photo keeps the default size
        }
        return s.add("photo", new JSONObject().put("owner_id", owner).put("album_id", album).put("user_id", u.optLong("_user"))
                .put("text", "").put("_url", u.optString("_url")).put("_w", w).put("_h", h));
    }

    static JSONArray photos(Req r, String ref, long owner, long album) throws Exception {
        JSONObject photo = photo(r.s, upload(r, ref), owner, album);
        if (r.has("caption"))
            photo.put("text", r.str("caption", ""));
        return new JSONArray().put(r.s.out("photo", photo, r.uid));
    }

    static JSONObject doc(Req r) throws Exception {
        JSONObject u = upload(r, r.str("file", ""));
        String name = u.optString("_name");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        JSONObject d = r.s.add("doc", new JSONObject().put("owner_id", u.optLong("_owner", r.uid)).put("title", r.str("title", name))
                .put("size", u.optLong("_size")).put("ext", ext).put("url", u.optString("_url"))
                .put("type", ext.matches("(?i)jpe?g|png|bmp") ? 4 : ext.equalsIgnoreCase("gif") ? 3 : ext.matches("(?i)mp3|ogg|wav") ? 5 : 1));
        if ("audio_message".equals(u.optString("_type")))
            // a voice message is kept as an ogg document with its voice-message preview; the app
            // records at 20000 bits a second
            d.put("ext", "ogg").put("type", 5).put("preview", new JSONObject().put("audio_msg", new JSONObject()
                    .put("duration", Math.max(1, u.optLong("_size") / 2500)).put("link_ogg", u.optString("_url")).put("link_mp3", u.optString("_url"))));
        return new JSONObject().put("type", "doc").put("doc", r.s.out("doc", d, r.uid));
    }

    static JSONObject audio(Req r) throws Exception {
        JSONObject u = upload(r, r.str("audio", ""));
        String name = u.optString("_name").replaceFirst("\\.[^.]*$", "");
        String artist = name.contains(" - ") ? name.substring(0, name.indexOf(" - ")) : "";
        String title = name.contains(" - ") ? name.substring(name.indexOf(" - ") + 3) : name;
        // The duration is estimated from the file size at 16000 bytes a second rather than read
        // from the track, so a 3200000-byte upload always reports 200 seconds, whatever its real
        // length.
        JSONObject a = r.s.add("audio", new JSONObject().put("owner_id", r.uid).put("artist", r.str("artist", artist))
                .put("title", r.str("title", title)).put("duration", Math.max(1, u.optLong("_size") / 16000)).put("url", u.optString("_url")));
        return r.s.out("audio", a, r.uid);
    }

    static JSONObject chatPhoto(Req r) throws Exception {
        String file = r.str("file", "");
        JSONObject u = upload(r, file);
        JSONObject c = Methods.chat(r, StandIn.number(file, "chat"));
        Handlers.avatar(c, u.optString("_url"));
        JSONObject m = Methods.message(r, r.uid, Store.CHAT_PEER + c.optLong("id"), "", Methods.act("chat_photo_update", null, null));
        return new JSONObject().put("message_id", m.optLong("id")).put("chat", r.s.out("chat", c, r.uid));
    }
}
