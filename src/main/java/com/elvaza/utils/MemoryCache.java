package com.elvaza.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded images by key, least recently used dropped first once they take more than an eighth of
 * the heap.
 */
public class MemoryCache {
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	public Bitmap get(String key) {
		if (key == null)
			return null;
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null)
			return;
		cache.put(key, bitmap);
	}

	public boolean isCached(String key) {
		return get(key) != null;
	}

	public void remove(String key) {
		if (key != null)
			cache.remove(key);
	}

	public void clear() {
		cache.evictAll();
	}
}
