/*
 * Caches avatar bitmaps in two levels: a MemoryBitmapCache in front of PNG files in an "avatars"
 * folder under the app's files directory. buildCacheKey reduces an avatar URL to an id plus the
 * server address, and that key with ".png" appended names both the memory entry and the file.
 * getBitmap checks the invalidation map, then memory, then disk, and copies disk hits into memory;
 * putBitmap writes both levels. invalidate only makes the next lookup for that key miss once, and
 * leaves the stored data in place for a later putBitmap to overwrite.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AvatarCache implements ImageCache {

	
    private static final String TAG = "adk";
    
	/**
	 * Holds derived cache keys that should miss once; the stored value, the raw URL, is never
	 * read.
	 */
	private Map<String, String> invalidatedKeys = new ConcurrentHashMap<String, String>();

	private final File cacheDirectory;
	private MemoryBitmapCache memoryCache = new MemoryBitmapCache();


    private Context context;

    public AvatarCache(Context context) {
		this.context = context;
		cacheDirectory = getCacheDirectory(context);
	}
    
    public static File getCacheDirectory(Context context) {
        File appFilesDirectory = new File(context.getFilesDir(), "avatars");
        if (!appFilesDirectory.exists()) {
            appFilesDirectory.mkdir();

        }
        return appFilesDirectory;

    }

	@Override
	public int getMaxSize() {
		// Reports no size limit; size() counts files, so this limit is never reached.
		return Integer.MAX_VALUE;
	}

	@Override
	public Bitmap getBitmap(String key) {

        // An invalidated key misses once
        if (invalidatedKeys.containsKey(buildCacheKey(context, key))) {
            // Removing the mark means only this one lookup misses; the next one is served from
            // memory or disk again.
            invalidatedKeys.remove(buildCacheKey(context, key));
            return null;
        }


        Bitmap bmp = null;

        String elementKey = String.format("%s.png", buildCacheKey(context, key));
        bmp = memoryCache.get(elementKey);

        if (bmp != null) {
            Logger2.log("from cache");
            return bmp;
        }

        File file = new File(cacheDirectory, elementKey);

        if (file.exists()) {
            // Decoding returns null for an unreadable file, in which case nothing goes into memory
            // and null is returned.
            bmp = decodeBitmapFile(file.getAbsolutePath());
        }

        if (bmp != null) {

            memoryCache.put(elementKey, bmp);
        }
        return bmp;

	}

	// The key is the id between "<imUrl>/group/" or "<imUrl>/user/" and "/avatar", followed by ":" and the server address
	public static String buildCacheKey(Context context, String url) {

        // Worked example: for "<imUrl>/user/alice/avatar", the text between "<imUrl>/user/" and
        // "/avatar" is "alice", giving "alice:" plus the profile address. The URL must contain
        // "/avatar" after the id or substring throws; a URL matching neither prefix keeps the
        // empty key.
        String cacheKey = "";
        String imUrl=context.getString(AppResources.StringResources.imUrl);
        String groupAvatar=imUrl+"/group/";
        String userAvatar=imUrl+"/user/";

        if(url.contains(groupAvatar)) {
            cacheKey = url.substring(url.indexOf(groupAvatar)+groupAvatar.length(), url.indexOf("/avatar"))+":"+ProfileStore.getAddress(context);
        }else if(url.contains(userAvatar)){
            cacheKey = url.substring(url.indexOf(userAvatar)+userAvatar.length(), url.indexOf("/avatar"))+":"+ProfileStore.getAddress(context);
        }

        return cacheKey;

    }

    @Override
	public void putBitmap(String key, Bitmap value) {

        String elementKey = String.format("%s.png", buildCacheKey(context, key));
        memoryCache.put(elementKey, value);

        File file = new File(cacheDirectory, elementKey);
        // The memory entry is set before the file is written, so it is served even if saving
        // fails.
        saveBitmap(value, file.getAbsolutePath());

	}

	@Override
	public int size() {
		String[] children = cacheDirectory.list();
		// list() returns null when the folder is missing or unreadable, and that counts as zero.
		return children != null ? children.length : 0;
	}

	@Override
	public void clear() {
        memoryCache.clear();
        String[] files = cacheDirectory.list();
        for(int i=0;i<files.length;i++){
            File f=new File(cacheDirectory, files[i]);
            f.delete();


        }
	}

	@Override
	public void invalidate(String key) {
		invalidatedKeys.put(buildCacheKey(context, key), key);
	}

	public Bitmap decodeBitmapFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        Logger2.log("from file");
        return bm;
    }

    public static void saveBitmap(Bitmap bitmap, String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();

        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            if(out != null) {
                  out.close();
                }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
