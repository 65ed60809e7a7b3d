/*
 * Loads the emoji font from a font provider (ActionRunnable kind 13). fetchFonts asks the provider
 * for the request's font; the result goes to callback, which is read and cleared under lock.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

public final class FontRequestEmojiConfig {
    public final Context context;
    public final FontRequest request;
    public final Object lock = new Object();
    public FontLoaderCallback callback;

    public FontRequestEmojiConfig(Context context, FontRequest request, FontLoaderCallback callback) {
        this.context = context.getApplicationContext();
        this.request = request;
        this.callback = callback;
    }

    /**
     * The provider's first font; throws when the provider fails or returns none.
     */
    public FontFetchResult fetchFonts() throws PackageManager.NameNotFoundException {
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return new FontFetchResult(fonts[0].getUri(), fonts[0].getResultCode());
    }

    public void clearCallback() {
        synchronized (lock) {
            callback = null;
        }
    }
}
