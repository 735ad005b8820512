/*
 * A single shared instance keeps decoded bitmaps by URL; fetch fills it and getBigImage only reads
 * it. Each fetch starts its own thread, so two calls for one URL download it twice; the map is
 * written and the callback run on the main looper.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Album art by URL: fetched off the main thread, kept for the notification.
 */
public class AlbumArtCache
{
    private static final String TAG = "AlbumArtCache";
    /**
     * LruCache counts entries here, so at most 12 bitmaps stay and the least recently used goes
     * first.
     */
    private static final int MAX_IMAGES = 12;
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mBigImages = new LruCache<>(MAX_IMAGES);

    public static AlbumArtCache getInstance()
    {
        return sInstance;
    }

    public Bitmap getBigImage(String artUrl)
    {
        return mBigImages.get(artUrl);
    }

    /**
     * Fetches the image at artUrl on a background thread, then keeps it and runs onFetched on the
     * main thread.
     */
    public void fetch(final String artUrl, final Runnable onFetched)
    {
        new Thread(() -> {
            try (InputStream in = new URL(artUrl).openStream())
            {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // An undecodable stream gives null, and then neither the map nor the callback is
                // touched.
                if (bitmap != null)
                {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mBigImages.put(artUrl, bitmap);
                        onFetched.run();
                    });
                }
            }
            catch (IOException e)
            {
                Log.w(TAG, "Art not fetched: " + artUrl, e);
            }
        }).start();
    }
}
