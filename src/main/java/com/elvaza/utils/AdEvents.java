/*
 * Sends analytics for ads shown in a news feed: each public report method builds a small JSON
 * event array, starts its own background thread, and sends the array through
 * KApplication.session.api. Some methods also fetch third-party tracking pixels, which
 * getUrlsByType picks out of a post's statistics list and downloadPixel requests one by one.
 * Impressions and loads are deduplicated by ad id pair: impressions in the static sent_events set
 * and in KApplication.db, loads in the database only. Callers return at once, and any failure is
 * caught inside the thread, printed, and passed to Helper.reportError unless
 * Helper.isNoiseException filters it out.
 */
package com.elvaza.utils;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.api.NewsItem;

public class AdEvents {
    /**
     * Holds the in-memory impression keys built by reportImpression. It lives for the whole
     * process, so a repeat impression of the same ad is dropped without a database lookup.
     */
    static HashSet<String> sent_events = new HashSet<String>();

    /**
     * Issues a single request to a tracking URL through ProxyManager's connection and ignores the
     * response body and status. Waiting for the connection and for the read each gives up after
     * 5000 ms.
     */
    private static void downloadPixel(String url_string) {
        try {
            URL url = new URL(url_string);
            HttpURLConnection con = ProxyManager.getConnection(url);
            try {
                UserAgent.set(con);
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                // The request is only sent when the response is asked for, so this call is what
                // actually fires the pixel.
                con.getResponseCode(); //make a request
            } finally {
                // Runs even when the request fails, so no connection stays open after a timeout or
                // error.
                con.disconnect();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats each entry as a pair of a type and a URL and returns the URLs whose type matches, in
     * list order. A null list yields an empty list, so callers can loop without checking for null.
     * For example, with entries like impression/A, load/B and impression/C and the type
     * "impression", the result is [A, C].
     */
    private static ArrayList<String> getUrlsByType(List<String[]> statistics, String type) {
        ArrayList<String> res = new ArrayList<String>();
        if (statistics == null) {
            return res;
        }
        for (String[] type_url : statistics) {
            if (type_url[0].equals(type)) res.add(type_url[1]);
        }
        return res;
    }

    /**
     * Escapes a value for a JSON string literal, handling only backslashes and double quotes.
     * Backslashes must be doubled first: escaping quotes first would add backslashes that the
     * second pass then doubles again. For example, a"b becomes a\"b. Null is returned as is, and
     * String.format then writes the text null.
     */
    static String jsonEscape(String orig) {
        return orig==null ? orig : orig.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    /**
     * Reports a click on a link attached to a post. It posts one post_interaction event carrying
     * the link and does not fetch any pixels.
     */
    public static void reportAttachedLinkClick(final String post_ids, final String ad_data, final String track_code, final String link) {
        new Thread() {
            public void run() {
                try {
                    // A link to a vk.com/page address counts as open_wiki; any other link gets the
                    // default attached_link_click action.
                    String action = link.contains("vk.com/page") ? "open_wiki": "attached_link_click";
                    if (link.contains("vk.com/@")) action = "open_layer";
                    String events = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"%s\",\"ad_data\":\"%s\",\"track_code\":\"%s\",\"link\":\"%s\"}]", post_ids, action, jsonEscape(ad_data), jsonEscape(track_code),jsonEscape(link));
                    KApplication.session.api.trackEvents(events);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Error handling is the same in every report thread: the exception is printed,
                    // and only errors that Helper.isNoiseException does not classify as noise are
                    // forwarded.
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Reports that audio in an ad post started playing, as a post_interaction event with the fixed
     * action audio_start.
     */
    public static void reportAudioStart(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            public void run() {
                try {
                    String events = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"audio_start\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", post_ids, jsonEscape(ad_data), jsonEscape(track_code));
                    KApplication.session.api.trackEvents(events);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Reports that an ad post was expanded, using the same event shape as the other fixed-action
     * reports, with action expand.
     */
    public static void reportExpand(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            public void run() {
                try {
                    String events = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"expand\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", post_ids, jsonEscape(ad_data), jsonEscape(track_code));
                    KApplication.session.api.trackEvents(events);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Reports an ad impression at most once per ads_id1/ads_id2 pair. The first check uses the
     * in-memory set on the caller's thread. The second uses database event type 0 on the
     * background thread, so the check still holds after a restart.
     */
    public static void reportImpression(final String ad_data_impression, final List<String[]> statistics, final String post_ids, final String track_code, final int ads_id1, final int ads_id2) {
        // For example, ads_id1 = 12 and ads_id2 = 34 give the key i12:34.
        final String key = "i" + ads_id1 + ":" + ads_id2;
        if (sent_events.contains(key)) return;
        // The key is added before the thread starts, so a second call for the same ad on the
        // caller's thread returns at once even while the first send is still running.
        sent_events.add(key);
        new Thread() {
            public void run() {
                try {
                    //проверить и сохранить что уже отсылали аналитику по этому объявлению
                    if (KApplication.db.adEventExists(0, ads_id1, ads_id2)) {//0-impression
                        return;
                    }
                    // The record is written before anything is sent. If a later send fails, the
                    // impression is still marked as done and is not retried.
                    KApplication.db.createAdEvent(0, ads_id1, ads_id2);

                    //статистика вконтакте
                    String events = String.format("[{\"event_type\":\"impression\",\"ad_data_impression\":\"%s\"}]", jsonEscape(ad_data_impression));
                    // The three sends run in sequence: the ad impression, then view_post, then the
                    // pixels. An exception from an earlier send skips the later ones.
                    KApplication.session.api.registerAdEvents(events);

                    //статистика просмотра поста: view_post
                    String events2 = String.format("[{\"e\":\"view_post\",\"post_ids\":[\"%s\"],\"track_code\":[\"%s\"]}]", post_ids, jsonEscape(track_code));
                    KApplication.session.api.trackEvents(events2);

                    //статистика для таргетированной рекламы при показе
                    ArrayList<String> pixels = getUrlsByType(statistics, "impression");
                    // Only pixels whose type is impression are fetched here. Load and click pixels
                    // are handled by the other report methods.
                    for (String pixel : pixels) {
                        downloadPixel(pixel);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }

    //отправка статистики загрузки для нескольких объявлений рекламы
    public static void reportLoad(final ArrayList<NewsItem> news) {
        // Goes through the whole news list on the background thread and sends load pixels only for
        // ad items, using database event type 1 to skip ads already reported.
        new Thread() {
            public void run() {
                try {
                    ArrayList<String> pixels = new ArrayList<String>();
                    for (NewsItem ni : news) {
                        // Items without ad_data are not ads, so they get no record and no pixels.
                        if (TextUtils.isEmpty(ni.ad_data)) continue;
                        if (KApplication.db.adEventExists(1, ni.ads_id1, ni.ads_id2)) {
                            continue;
                        }
                        // The database record is created while pixels are being collected. If a
                        // download later fails, the load still counts as reported.
                        KApplication.db.createAdEvent(1, ni.ads_id1, ni.ads_id2);
                        pixels.addAll(getUrlsByType(ni.statistics, "load"));
                    }
                    // The downloads start only after every item has been checked, so all database
                    // writes happen before any network request.
                    for (String pixel : pixels) {
                        downloadPixel(pixel);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Reports that an ad post was opened, with the fixed action open.
     */
    public static void reportOpen(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            public void run() {
                try {
                    String events = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", post_ids, jsonEscape(ad_data), jsonEscape(track_code));
                    KApplication.session.api.trackEvents(events);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Reports a click on the post's owner. It first sends the open_group event and then fetches
     * the click_post_owner pixels; if the event send throws, the pixels are skipped.
     */
    public static void reportOwnerClick(final List<String[]> statistics, final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            public void run() {
                try {
                    String events2 = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open_group\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", post_ids, jsonEscape(ad_data), jsonEscape(track_code));
                    KApplication.session.api.trackEvents(events2);

                    //статистика для таргетированной рекламы при клике на владельца
                    ArrayList<String> pixels = getUrlsByType(statistics, "click_post_owner");
                    for (String pixel : pixels) {
                        downloadPixel(pixel);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }

    public static void reportPhotoOpen(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            public void run() {
                try {
                    String events = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open_photo\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", post_ids, jsonEscape(ad_data), jsonEscape(track_code));
                    KApplication.session.api.trackEvents(events);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }


    /**
     * Reports a click on a link inside the post text. It uses the same wiki and layer rules as the
     * attached-link report, with link_click as the default action, and then fetches the
     * click_post_link pixels.
     */
    public static void reportPostLinkClick(final List<String[]> statistics, final String post_ids, final String ad_data, final String track_code, final String link) {
        new Thread() {
            public void run() {
                try {
                    String action = link.contains("vk.com/page") ? "open_wiki": "link_click";
                    if (link.contains("vk.com/@")) action = "open_layer";
                    String events = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"%s\",\"ad_data\":\"%s\",\"track_code\":\"%s\",\"link\":\"%s\"}]", post_ids, action, jsonEscape(ad_data), jsonEscape(track_code), jsonEscape(link));
                    KApplication.session.api.trackEvents(events);

                    //статистика для таргетированной рекламы при клике на ссылку в посте
                    ArrayList<String> pixels = getUrlsByType(statistics, "click_post_link");
                    for (String pixel : pixels) {
                        downloadPixel(pixel);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Reports a click on the post's signer, sent as the open_user action, and fetches no pixels.
     */
    public static void reportSignerClick(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            public void run() {
                try {
                    String events = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open_user\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", post_ids, jsonEscape(ad_data), jsonEscape(track_code));
                    KApplication.session.api.trackEvents(events);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Reports a click on a link snippet. snippet_action is the default action, replaced by
     * open_wiki or open_layer under the same URL tests as the link reports.
     */
    public static void reportSnippetClick(final String post_ids, final String ad_data, final String track_code, final String link_url) {
        new Thread() {
            public void run() {
                try {
                    String action = link_url.contains("vk.com/page") ? "open_wiki": "snippet_action";
                    if (link_url.contains("vk.com/@")) action = "open_layer";
                    String events = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"%s\",\"ad_data\":\"%s\",\"track_code\":\"%s\",\"link\":\"%s\"}]", post_ids, action, jsonEscape(ad_data), jsonEscape(track_code),jsonEscape(link_url));
                    KApplication.session.api.trackEvents(events);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Reports that a video in an ad post started playing, with the fixed action video_start.
     */
    public static void reportVideoStart(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            public void run() {
                try {
                    String events = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"video_start\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", post_ids, jsonEscape(ad_data), jsonEscape(track_code));
                    KApplication.session.api.trackEvents(events);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e)) Helper.reportError(e);
                }
            }
        }.start();
    }
}
