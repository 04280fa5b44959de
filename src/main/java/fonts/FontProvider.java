/*
 * Public entry point for typeface requests, plus the value types the loader reads. fetchFonts
 * wraps the callback and handler in a CallbackWrapper and dispatches on isBlocking. Blocking calls
 * use the timed synchronous loader; others use the asynchronous loader with its default executor
 * and return null unless the typeface is cached. FontFamilyResult carries a provider status and a
 * FontEntry array, each entry with its own result code, which the loader folds into one status.
 */
package fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;

import logging.UriUtils;

public class FontProvider {
    public static Typeface fetchFonts(Context context, ColorParser request, int style, boolean isBlocking, int timeout, Handler handler, final FontRequestCallback callback) {
        CallbackWrapper wrapper = new CallbackWrapper(callback, handler);
        // style is used as the weight in both the cache key and the typeface build; timeout is
        // ignored on the non-blocking path.
        return isBlocking ? FontLoader.fetchTypefaceSync(context, request, wrapper, style, timeout) : FontLoader.fetchTypefaceAsync(context, request, style, null, wrapper);
    }

    public static class FontEntry {
        private final boolean italic;

        private final int resultCode;
        private final int ttcIndex;

        private final Uri uri;

        private final int weight;

        @Deprecated
        public FontEntry(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            // The stored URI is the normalized form, so getUri may differ from the argument.
            this.uri = UriUtils.normalize(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        static FontEntry create(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            return new FontEntry(uri, ttcIndex, weight, italic, resultCode);
        }

        public int getResultCode() {
            return this.resultCode;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public Uri getUri() {
            return this.uri;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }
    }

    public static class FontFamilyResult {
        private final FontEntry[] fonts;

        private final int statusCode;

        @Deprecated
        public FontFamilyResult(int statusCode, FontEntry[] entries) {
            this.statusCode = statusCode;
            this.fonts = entries;
        }

        static FontFamilyResult create(int statusCode, FontEntry[] entries) {
            return new FontFamilyResult(statusCode, entries);
        }

        public FontEntry[] getFonts() {
            return this.fonts;
        }

        public int getStatusCode() {
            return this.statusCode;
        }
    }

    public static class FontRequestCallback {
        public void onTypefaceRequestFailed(int reason) {
            throw null;
        }

        public void onTypefaceRetrieved(Typeface typeface) {
            throw null;
        }
    }
}
