/*
 * Fills in the app-specific parts of the root conversation screen: the adapter that renders
 * messages, the classes opened for group and single conversation details, the file provider
 * package and three color resources. The root activity calls these methods and uses the classes
 * and ids they return. This class keeps no state of its own.
 */
package com.welsanor.inteam.messaging;

import android.app.Activity;
import android.content.Context;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.activities.RootGroupConversationDetailsActivity;
import com.welsanor.inteam.messaging.group.GroupConversationDetailsActivity;
import com.welsanor.inteam.messaging.single.ConversationDetailsActivity;
import com.welsanor.inteam.provider.InteamFileProvider;

import java.util.List;

import unnamed.ImageLoader2;
import unnamed.LocalMessageAdapter;
import unnamed.Message2;
import unnamed.MessageListAdapter;

/**
 * conversation activity class
 */

public class ConversationActivity extends RootConversationActivity {

    @Override
    public MessageListAdapter createMessageAdapter(Context context, List<Message2> messages, boolean isGroupChat,
                                   MessageListAdapter.SenderNameFormatter senderNameFormatter,
                                   ImageLoader2 imageLoader,
                                   MessageListAdapter.MessageActionListener actionListener) {
        // Passes every argument through unchanged to LocalMessageAdapter, so the group-chat flag,
        // name formatter, image loader and action listener work as the root activity set them up.
        return new LocalMessageAdapter(context, messages, isGroupChat, senderNameFormatter, imageLoader,
                actionListener);
    }

    /**
     * Returns the group conversation details screen class; ensurePermissionFragment below returns
     * the single-conversation details class.
     */
    @Override
    public Class<? extends RootGroupConversationDetailsActivity> updateSendLayoutVisibility() {
        return GroupConversationDetailsActivity.class;
    }

    @Override
    public Class<? extends Activity> ensurePermissionFragment() {
        return ConversationDetailsActivity.class;
    }

    @Override
    public String getFileProviderPackage() {
        // Taken from the class rather than written as a literal, so moving InteamFileProvider to
        // another package changes this value too. Here it yields com.welsanor.inteam.provider.
        return InteamFileProvider.class.getPackage().getName();
    }

    @Override
    public int getThemeColor() {
        return com.welsanor.inc.inteam.R.color.colorPrimary;
    }

    /**
     * Header and theme share the light primary color; only the status bar uses the dark variant.
     */
    @Override
    public int getHeaderColor() {
        return com.welsanor.inc.inteam.R.color.colorPrimary;
    }

    @Override
    public int getStatusBarColor() {
        return com.welsanor.inc.inteam.R.color.colorPrimaryDark;
    }
}
