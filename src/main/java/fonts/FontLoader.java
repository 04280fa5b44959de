/*
 * Resolves a typeface for a request and weight, caching results under a query-plus-weight key.
 * Both fetch paths check the cache first. The synchronous path loads on the calling thread when
 * the timeout is -1 and otherwise waits on the shared executor. The asynchronous path queues
 * callbacks per key, so concurrent requests for one key share a single load, and every path
 * reports a LoadResult through the callback wrapper.
 */
package fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import graphics.TypefaceFactory;
import logging.ResultCallback;

class FontLoader {
    /**
     * This shared pool runs timed synchronous loads and any asynchronous load when the caller
     * passes no executor.
     */
    private static final ExecutorService executor = ExecutorUtils.newExecutor("fonts-androidx", 10, 10000);

    /**
     * Keyed by createCacheKey; written only after a typeface is built successfully in
     * loadTypeface.
     */
    static final androidx.collection.e_2<String, Typeface> typefaceCache = new androidx.collection.e_2<>(16);
    /**
     * Guards pendingRequests; the typeface cache is read without it.
     */
    static final Object lock = new Object();
    /**
     * Holds the callbacks waiting on an in-flight asynchronous load; a key is present only while
     * its load runs.
     */
    static final androidx.collection.g_2<String, ArrayList<ResultCallback<LoadResult>>> pendingRequests = new androidx.collection.g_2<>();

    /**
     * Example: query Q with weight 700 gives Q-700.
     */
    private static String createCacheKey(ColorParser request, int weight) {
        return request.getQuery() + "-" + weight;
    }

    // Maps the provider's family result to a load status code (0 means success).
    @SuppressLint("WrongConstant")
    private static int resultCodeFor(FontProvider.FontFamilyResult result) {
        // Status 0 with no fonts gives 1, otherwise the first non-zero entry code decides, with
        // negative codes becoming -3. Provider status 1 gives -2, and any other non-zero status
        // gives -3.
        if (result.getStatusCode() == 0) {
            FontProvider.FontEntry[] fonts = result.getFonts();
            if (fonts == null || fonts.length == 0) {
                return 1;
            }
            for (FontProvider.FontEntry e : fonts) {
                int resultCode = e.getResultCode();
                if (resultCode != 0) {
                    return resultCode < 0 ? -3 : resultCode;
                }
            }
            return 0;
        }
        return result.getStatusCode() != 1 ? -3 : -2;
    }

    /**
     * A missing provider package yields -1, a non-zero mapped code is returned as is, and a null
     * built typeface yields -3.
     */
    static LoadResult loadTypeface(String cacheKey, Context ctx, ColorParser request, int weight) {
        Typeface cachedTypeface = FontLoader.typefaceCache.get(cacheKey);
        if (cachedTypeface != null) {
            return new LoadResult(cachedTypeface);
        }
        FontProvider.FontFamilyResult fontFamily;
        try {
            fontFamily = FontQuery.query(ctx, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            return new LoadResult(-1);
        }
        int resultCode = resultCodeFor(fontFamily);
        if (resultCode != 0) {
            return new LoadResult(resultCode);
        }
        Typeface typeface = TypefaceFactory.createFromFonts(ctx, null, fontFamily.getFonts(), weight);
        if (typeface != null) {
            FontLoader.typefaceCache.put(cacheKey, typeface);
            return new LoadResult(typeface);
        }
        return new LoadResult(-3);
    }

    static Typeface fetchTypefaceAsync(Context ctx, ColorParser request, int weight, Executor executor, CallbackWrapper callback) {
        final String cacheKey = createCacheKey(request, weight);
        Typeface cachedTypeface = FontLoader.typefaceCache.get(cacheKey);
        if (cachedTypeface != null) {
            callback.onResult(new LoadResult(cachedTypeface));
            return cachedTypeface;
        }
        ResultCallback<LoadResult> reply = new ResultCallback<LoadResult>() {
            @Override
            public void onResult(LoadResult result) {
                callback.onResult(result);
            }
        };
        synchronized (lock) {
            ArrayList<ResultCallback<LoadResult>> pendingReplies = pendingRequests.get(cacheKey);
            // A load for this key is already running, so this callback joins its list and is
            // answered when that load finishes.
            if (pendingReplies != null) {
                pendingReplies.add(reply);
                return null;
            }
            ArrayList<ResultCallback<LoadResult>> replies = new ArrayList<>();
            replies.add(reply);
            pendingRequests.put(cacheKey, replies);
        }
        Callable<LoadResult> fetcher = new Callable<LoadResult>() {
            @Override
            public LoadResult call() {
                return FontLoader.loadTypeface(cacheKey, ctx, request, weight);
            }
        };
        if (executor == null) {
            executor = FontLoader.executor;
        }
        // The completion handler removes the key under the lock before notifying, so a later
        // request either hits the cache or starts a new load.
        ExecutorUtils.execute(executor, fetcher, new ResultCallback<LoadResult>() {
            @Override
            public void onResult(LoadResult result) {
                ArrayList<ResultCallback<LoadResult>> replies;
                synchronized (lock) {
                    replies = pendingRequests.get(cacheKey);
                    if (replies == null) {
                        return;
                    }
                    pendingRequests.remove(cacheKey);
                }
                // Waiting callbacks are notified outside the lock.
                for (int i = 0; i < replies.size(); i++) {
                    replies.get(i).onResult(result);
                }
            }
        });
        // After a cache miss the typeface arrives only through the callback.
        return null;
    }

    static Typeface fetchTypefaceSync(Context ctx, ColorParser request, CallbackWrapper callback, int weight, int timeoutRetriever) {
        final String cacheKey = createCacheKey(request, weight);
        Typeface cachedTypeface = FontLoader.typefaceCache.get(cacheKey);
        if (cachedTypeface != null) {
            callback.onResult(new LoadResult(cachedTypeface));
            return cachedTypeface;
        }
        // With -1 there is no timeout, and the load runs on the calling thread.
        if (timeoutRetriever == -1) {
            LoadResult result = loadTypeface(cacheKey, ctx, request, weight);
            callback.onResult(result);
            return result.typeface;
        }
        Callable<LoadResult> fetcher = new Callable<LoadResult>() {
            @Override
            public LoadResult call() {
                return FontLoader.loadTypeface(cacheKey, ctx, request, weight);
            }
        };
        try {
            // Identical concurrent requests are not merged on this path, because pendingRequests
            // is never consulted.
            LoadResult result = ExecutorUtils.await(executor, fetcher, timeoutRetriever);
            callback.onResult(result);
            return result.typeface;
        } catch (InterruptedException e2) {
            // An interruption is reported as -3.
            callback.onResult(new LoadResult(-3));
            return null;
        }
    }

    /**
     * Either a typeface with status 0, or a null typeface with a non-zero status.
     */
    static final class LoadResult {
        final Typeface typeface;
        final int statusCode;

        LoadResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return this.statusCode == 0;
        }

        @SuppressLint("WrongConstant")
        LoadResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = 0;
        }
    }
}
