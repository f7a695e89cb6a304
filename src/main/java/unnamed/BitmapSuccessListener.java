package unnamed;

import android.graphics.Bitmap;

class BitmapSuccessListener implements ql.b<Bitmap> {

    final ImageLoaderFactory factory;
    final String cacheKey;

    BitmapSuccessListener(ImageLoaderFactory factory, final String cacheKey) {
        this.factory = factory;
        this.cacheKey = cacheKey;
    }

    @Override
    public void a(Bitmap response) {

        Logger2.debug("Response(RequestBitmap): ok");

        factory.a(cacheKey, response);
    }
}
