/*
 * Tells the shared application base which classes and settings this app uses: MainActivity, the
 * background and messaging services, and on Android O and later their job service counterparts,
 * with null below that. It also builds a library string from the API level, names the app by a
 * package name and installs its two modules. Features are set by fixed flags: messaging, video and
 * contacts sync on; conference, presence, file transfer and call recording off.
 */
package com.welsanor.inteam.application;

import android.app.Activity;
import android.os.Build;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.chat.services.RootMessagingService;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.messaging.MessagingJobService;
import com.welsanor.inteam.messaging.MessagingService;
import com.welsanor.inteam.provider.InteamFileProvider;
import com.welsanor.inteam.services.InteamJobService;
import com.welsanor.inteam.services.InteamService;

import org.linphone.RootApplication;
import org.linphone.RootJobService;
import org.linphone.RootService;

import unnamed.FirstModule;
import unnamed.ModuleInitializer;
import unnamed.SecondModule;

public class InteamApplication extends RootApplication {


    @Override
    public Class<? extends Activity> migrateSharedPreferences() {
        return MainActivity.class;
    }

    @Override
    public String initLibraries() {

        // Either branch below replaces this empty starting value.
        String cores ="";
        // On API 21 (Lollipop) and up the result is inTeam/DVC-2.11.0; on API 19 it is just
        // inTeam.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
            cores ="inTeam/DVC-2.11.0";
        }
        else{
            cores = "inTeam";
        }
        return cores;
    }

    @Override
    public String getAppName() {
        // Yields the package name of InteamFileProvider, com.welsanor.inteam.provider, so moving
        // that class to another package changes this value.
        return InteamFileProvider.class.getPackage().getName();
    }

    @Override
    public Class<? extends RootService> getRootServiceClass() {
        return InteamService.class;
    }

    @Override
    public Class<? extends RootJobService> getRootJobServiceClass() {
        // API 26 (O) and up gets InteamJobService; older devices get null, where no job service
        // class is named.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return InteamJobService.class;
        } else
            return null;
    }

    @Override
    public Class<? extends RootMessagingService> getRootMessagingServiceClass() {
        return MessagingService.class;
    }

    @Override
    public Class<? extends RootMessagingJobService> getRootMessagingJobServiceClass() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return MessagingJobService.class;
        } else
            return null;
    }

    @Override
    public void initModules() {
        // Both modules are handed to ModuleInitializer in one call, together with this
        // application.
        ModuleInitializer.install(this, new FirstModule(), new SecondModule());
    }

    @Override
    public boolean isMessagingEnabled() {
        return true;
    }

    @Override
    public boolean isConferenceEnabled() {
        return false;
    }

    @Override
    public boolean isVideoEnabled() {
        return true;
    }

    @Override
    public boolean isPresenceEnabled() {
        return false;
    }

    @Override
    public boolean isFileTransferEnabled() {
        return false;
    }

    @Override
    public boolean isCallRecordingEnabled() {
        return false;
    }

    @Override
    public boolean isContactsSyncEnabled() {
        return true;
    }
}
