// Stand-in for myTarget's in-stream audio ads (an ad service, not served): it loads no ad and tells
// the listener so, after the call that asked, so that the player plays on.
package com.my.target.instreamads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Slot id, context and player are ignored and startPreroll does nothing here, whereas myTarget's
 * class requests ads for the slot and plays them through the given player.
 */
public class InstreamAudioAd {
    public interface InstreamAudioAdListener {
        void onLoad(InstreamAudioAd ad);

        void onError(String reason, InstreamAudioAd ad);

        void onNoAd(String reason, InstreamAudioAd ad);

        void onComplete(String section, InstreamAudioAd ad);

        void onBannerTimeLeftChange(float timeLeft, float duration, InstreamAudioAd ad);

        void onBannerStart(InstreamAudioAd ad, InstreamAudioAdBanner banner);

        void onBannerComplete(InstreamAudioAd ad, InstreamAudioAdBanner banner);
    }

    public static class InstreamAudioAdBanner {
    }

    public static class CustomParams {
        final Map<String, String> params = new HashMap<String, String>();

        public void setCustomParam(String key, String value) {
            params.put(key, value);
        }

        public void setVKId(String id) {
            params.put("vk_id", id);
        }

        public void setAge(int age) {
            params.put("age", Integer.toString(age));
        }

        public void setGender(int gender) {
            params.put("gender", Integer.toString(gender));
        }
    }

    private final CustomParams customParams = new CustomParams();
    private InstreamAudioAdListener listener;

    public InstreamAudioAd(int slotId, Context context) {
    }

    public CustomParams getCustomParams() {
        return customParams;
    }

    public void setPlayer(InstreamAudioAdPlayer player) {
    }

    public void setListener(InstreamAudioAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onNoAd("No ad", InstreamAudioAd.this);
            }
        });
    }

    public void startPreroll() {
    }
}
