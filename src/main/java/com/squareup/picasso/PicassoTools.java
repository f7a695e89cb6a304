package com.squareup.picasso;

/**
 * Lives in Picasso's package to reach its memory cache, which Picasso 2.5 keeps package-private:
 * the app clears the avatar cache once after an update.
 */
public final class PicassoTools {

    private PicassoTools() {
    }

    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
