package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.messaging.single.CreateConversationActivity;
import com.welsanor.inteam.start.LoginFlow;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.ContactDatabase;

/** The ways into a chat that several messaging tests take: the chat tab's "New chat" picker. */
final class ChatPaths {
    private ChatPaths() {
    }

    /** A contact the user saved, with an IM user. */
    static void saveContact(Application app, String first, String last, String imUser) {
        ContactDatabase contact = new ContactDatabase(app);
        contact.setFirstName(first);
        contact.setLastName(last);
        contact.imUser = imUser;
        contact.insert();
    }

    /** Signs {@code user} in, opens the chat tab's "New chat" and returns the contact picker it starts. */
    static CreateConversationActivity openNewChat(Application app, String user) throws Exception {
        return openNewChat(LoginFlow.signIn(app, user));
    }

    /** Opens the chat tab's "New chat" on the main screen and returns the contact picker it starts. */
    static CreateConversationActivity openNewChat(MainActivity main) throws Exception {
        main.findViewById(R.id.menu_chat_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonTwo).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateConversationActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CreateConversationActivity.class, started).setup().get();
    }

    /** The result list of the picker's fragment of that type. */
    static ListView listOf(CreateConversationActivity picker, Class<? extends Fragment> type) {
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView().findViewById(R.id.lvSearch);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps a row of the picker's list and returns the chat window intent it starts. */
    static Intent pick(CreateConversationActivity picker, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        return chat;
    }

    /**
     * Lays the chat window out at the screen's size, as the phone draws it, and returns its
     * message list's drawn row whose view {@code id} shows {@code text}.
     */
    static View shownRow(ConversationActivity chat, int id, String text) {
        DisplayMetrics screen = chat.getResources().getDisplayMetrics();
        RecyclerView list = chat.findViewById(R.id.listMessages);
        View window = chat.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, screen.widthPixels, screen.heightPixels);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(id);
            if (shown.isShown() && text.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no drawn row shows " + text + " among " + list.getChildCount());
    }
}
