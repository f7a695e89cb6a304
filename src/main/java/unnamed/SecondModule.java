package unnamed;

import android.content.Context;

import java.io.File;

/**
 * The avatar module: makes the avatar cache folder ("avatars" under the app's files folder) that
 * the OkHttp disk cache and AvatarCache share, before MessagingApplication builds Picasso on it.
 */
public final class SecondModule implements ModuleInitializer.Module {

    private File avatarDirectory;

    @Override
    public void onInstall(Context appContext) {
        avatarDirectory = AvatarCache.getCacheDirectory(appContext);
    }

    public File getAvatarDirectory() {
        return avatarDirectory;
    }
}
