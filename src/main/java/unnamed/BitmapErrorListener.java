package unnamed;

class BitmapErrorListener implements ql.a {

    final ImageLoaderFactory factory;
    final String cacheKey;

    BitmapErrorListener(ImageLoaderFactory factory, final String cacheKey) {
        this.factory = factory;
        this.cacheKey = cacheKey;
    }

    @Override
    public void a(qq error) {
        Logger2.debug("Error(RequestBitmap): " + error.getMessage() + " " + error.toString() + " " + (error.a != null ? error.a.a : ""));

        factory.a(cacheKey, error);
    }
}
