/*
 * Keeps one process-wide Volley RequestQueue and an ImageLoader built on that queue. getInstance
 * creates the holder on its first call and returns the same object after that, so every caller
 * shares the queue and the bitmap cache.
 */
package com.talrezo.jagmynt;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One shared request queue for the app's requests, and an ImageLoader over it for the ad images,
 * with the decoded bitmaps kept in memory.
 */
public class CustomVolleyRequest {

    private static CustomVolleyRequest customVolleyRequest;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private CustomVolleyRequest(Context context) {
        // The application context is kept rather than the caller's, so the shared queue doesn't
        // hold an activity alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf isn't overridden, so the cache counts entries, not bytes: at most 20 bitmaps
            // stay, and adding a 21st evicts the least recently used one.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                // A null result tells ImageLoader to fetch the URL over the queue.
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized, so two threads calling at once can't build two queues. The context is only
     * read on the first call.
     */
    public static synchronized CustomVolleyRequest getInstance(Context context) {
        if (customVolleyRequest == null) {
            customVolleyRequest = new CustomVolleyRequest(context);
        }
        return customVolleyRequest;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
