package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The image loader: loads a file path or URL off the main thread and hands the bitmap to the image view.
 */
public final class ImageLoader {

    /**
     * sizeOf is not overridden, so the cache counts entries: at most 16 bitmaps, whatever their
     * size.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(16);
    /**
     * One thread, so images load one at a time, in the order asked.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Weak keys let views that are gone be collected. Each view keeps only the latest source asked
     * for it.
     */
    private static final Map<ImageView, String> pending = new WeakHashMap<>();

    private ImageLoader() {
    }

    /**
     * Loads the source into the view, then sets the source as the view's tag and tells the delegate.
     *
     * @param useCache true to take and keep the bitmap in the memory cache.
     */
    public static void load(final ImageView view, final String source, final boolean useCache,
            final Delegate delegate) {
        Bitmap cached = useCache ? cache.get(source) : null;
        if (cached != null) {
            // A cache hit drops any older load still pending for the view, so that load's result
            // is ignored.
            pending.remove(view);
            show(view, source, cached, true, delegate);
            return;
        }
        pending.put(view, source);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(source);
                if (bitmap != null && useCache) {
                    // The bitmap is cached even when a newer load has taken over the view.
                    cache.put(source, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a newer load for this view wins
                        if (!source.equals(pending.get(view))) {
                            return;
                        }
                        pending.remove(view);
                        if (bitmap == null) {
                            delegate.imageDownloadFailed(view);
                        } else {
                            show(view, source, bitmap, false, delegate);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String source) {
        // A leading "/" means a file path. Anything else is opened as a URL.
        try (InputStream in = source.startsWith("/") ? new FileInputStream(source)
                : new URL(source).openStream()) {
            // Data that does not decode gives null and is reported as a failure.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static void show(ImageView view, String source, Bitmap bitmap, boolean fastLoad, Delegate delegate) {
        view.setImageBitmap(bitmap);
        // The tag is set with the bitmap, so it always names the source shown.
        view.setTag(source);
        // fastLoad is true only for a cache hit, which is delivered at once on the caller's
        // thread.
        delegate.imageLoadComplete(view, fastLoad);
    }

    public interface Delegate {

        void imageDownloadFailed(ImageView imageView);

        void imageLoadComplete(ImageView imageView, boolean fastLoad);
    }
}
