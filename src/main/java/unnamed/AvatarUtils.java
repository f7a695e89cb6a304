package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welsanor.messaging.common.Messaging;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Avatars of users and group chats, loaded by the app's Picasso (MessagingApplication sets it up
 * with the OkHttp client and AvatarCache) from the IM API: GET …/user/&lt;username&gt;/avatar and
 * GET …/group/&lt;unique_id&gt;/avatar. A fetch drops the cached copy first, so a changed avatar
 * (the server's "Avatar" command, an upload) shows on the next bind.
 */
public final class AvatarUtils {

    /** The pixel size asked of the server when a caller gives none. */
    private static final int DEFAULT_SIZE = 200;

    private AvatarUtils() {
    }

    /** Told when a fetched avatar is in the cache (or could not be loaded). */
    public interface AvatarLoadListener {
        void onComplete();
    }

    /**
     * The avatar address of a group (room not null) or of a user or group id.
     */
    public static String getAvatarUrl(Context context, String id, int size, ChatRoom room) {
        return buildUrl(context, id, size, room != null);
    }

    /** The cached file of an avatar address, or null while none is stored. */
    public static File getCachedAvatarFile(Context context, String avatarUrl) {
        if (avatarUrl == null) {
            return null;
        }
        String key = AvatarCache.buildCacheKey(context, avatarUrl);
        if (key.isEmpty()) {
            return null;
        }
        File file = new File(AvatarCache.getCacheDirectory(context), key + ".png");
        return file.exists() ? file : null;
    }

    /** Shows the avatar, with the default user or group picture until (or unless) it loads. */
    public static void showAvatar(Context context, ImageView view, String id, boolean isGroup) {
        showAvatarWithSize(context, view, id, isGroup ? AppResources.DrawableRes.messaging_icon_04
                : AppResources.DrawableRes.messaging_icon_05, isGroup);
    }

    /** Shows the avatar, with placeholderRes until (or unless) it loads. */
    public static void showAvatarWithSize(Context context, ImageView view, String id, int placeholderRes,
                                          boolean isGroup) {
        if (view == null) {
            return;
        }
        if (id == null || id.isEmpty()) {
            view.setImageResource(placeholderRes);
            return;
        }
        RequestCreator request = Picasso.with(context).load(buildUrl(context, id, DEFAULT_SIZE, isGroup));
        if (placeholderRes != 0) {
            request.placeholder(placeholderRes).error(placeholderRes);
        }
        request.into(view);
    }

    /**
     * Loads the avatar of a user or group (a known group chat id counts as a group) anew into the
     * cache, then tells the listener, which may be null.
     */
    public static void fetchAvatar(Context context, String id, final AvatarLoadListener listener) {
        if (id == null || id.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }
        boolean isGroup = Messaging.getInstance().getGroupChat(context, id) != null;
        String url = buildUrl(context, id, DEFAULT_SIZE, isGroup);
        Picasso picasso = Picasso.with(context);
        picasso.invalidate(url);
        picasso.load(url).fetch(new Callback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onComplete();
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    private static String buildUrl(Context context, String id, int size, boolean isGroup) {
        Map<String, String> path = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("size", String.valueOf(size > 0 ? size : DEFAULT_SIZE));
        if (isGroup) {
            path.put("unique_id", id);
            return ImApiRequest.getUrl(context, ImApiRequest.ImApiRequestType.GroupAvatarRequest, params, path);
        }
        path.put("username", id);
        return ImApiRequest.getUrl(context, ImApiRequest.ImApiRequestType.UserAvatarRequest, params, path);
    }
}
