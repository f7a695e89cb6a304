/*
 * Lets the user pick a contact, either to start a one-to-one chat or, when the launching intent
 * carries a non-empty "invitingTo" room id, to add to that group chat. onCreate reads the intent,
 * fills the connection and the ids of members already in the room, then shows either two tabs of
 * contact fragments (local and remote) or a single local fragment. A contact is added through
 * inviteContact: it queues a group-member-add request with the server API, and only after a
 * successful reply does sendGroupInvite send the XMPP invites, store the updated room and close
 * the screen. Subclasses supply the contact source, the chat window class and the header and tab
 * colors.
 */
package com.welsanor.messaging.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.ChatMessageStore;
import unnamed.ChatRoom;
import unnamed.ContactEntry;
import unnamed.DomainManager;
import unnamed.Emptiness;
import unnamed.GroupExtension;
import unnamed.ImApiRequest;
import unnamed.Logger2;
import unnamed.NewLocalChatFragment;
import unnamed.NewRemoteChatFragment;
import unnamed.Participant;
import unnamed.SessionManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * This activity shows the list of contacts to start a one-to-one chat with, or
 * to add to a group chat when an invite target is passed in the intent.
 */
public abstract class FrsipStartOneToOneChatActivity extends AppCompatActivity{

    /**
     * Room id read from the "invitingTo" extra in onCreate; a non-empty value switches the screen
     * into add-participants mode for inviteContact and hides the tabs.
     */
    public String inviteTarget;
    /**
     * Set in onCreate and used by sendGroupInvite, so invites can only be sent after onCreate has
     * run.
     */
    public XMPPConnection connection;

    private RelativeLayout headerLayout;
    private ViewPager contactsPager;
    private ChatPagerAdapter pagerAdapter;
    private TextView headingView;
    /**
     * Jabber ids of members already in the invite target room, exposed through getParticipantIds;
     * it is empty when no room is being invited to or the room has no members.
     */
    private ArrayList<String> participantIds;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and phones to portrait, following the sensor between the
        // two portrait orientations.
        boolean tablet = ((MessagingApplication) getApplication()).isTablet();
        if (tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Set layout
        setContentView(AppResources.layout.activity_start_one_to_one_chat);

        headerLayout = (RelativeLayout) findViewById(AppResources.id.headerLayout);
        int resourceId = getHeaderBackground();
        // A subclass returns 0 to ask for the default dark action bar color. The resulting id is
        // also handed to ContextCompat.getColor for the tab strip, so in the tabbed case it must
        // name a color resource.
        if (resourceId == 0) {
            resourceId = AppResources.color.action_bar_holo_dark_theme;
        } else {
            resourceId = getHeaderBackground();
        }
        headerLayout.setBackgroundResource(resourceId);

        headingView = (TextView) findViewById(AppResources.id.windowHeading);
        findViewById(AppResources.id.ibBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        inviteTarget = getIntent().getStringExtra("invitingTo");

        connection = Messaging.getConnection(this);

        Map<String, Participant> existingMembers = new HashMap<String, Participant>();
        // Only the invite case looks the room up; a missing room or one with no members leaves the
        // map empty.
        if (Emptiness.isNotEmpty(inviteTarget)) {
            ChatRoom room = Messaging.getInstance().getGroupChat(this, inviteTarget);
            headingView.setText(AppResources.string.add_participants);
            if (room != null && Emptiness.isNotEmpty(room.members)) {
                existingMembers = new HashMap<>();
                for (int i = 0; i < room.members.size(); i++) {
                    Participant participant = room.members.get(i);
                    // Members are keyed by jabber id, so two members with the same id collapse
                    // into the one put last.
                    existingMembers.put(participant.vCard.getJabberId(), participant);
                }
            }
        }

        participantIds = new ArrayList<>(existingMembers.keySet());

        // Tabs appear only when domains are configured and no room is being invited to; adding
        // participants always uses the single local contact list.
        if (DomainManager.Companion.hasDomains(this) && !Emptiness.isNotEmpty(inviteTarget)) {
            // Set up a view pager and show a list of contacts from when there
            // are domains configured
            contactsPager = (ViewPager) findViewById(AppResources.id.vpContacts);
            pagerAdapter = new ChatPagerAdapter(getSupportFragmentManager());
            contactsPager.setAdapter(pagerAdapter);

            TabLayout tabLayout = (TabLayout) findViewById(AppResources.id.tlContacts);
            tabLayout.setBackgroundColor(ContextCompat.getColor(this, resourceId));
            tabLayout.setTabTextColors(
                    ContextCompat.getColor(this, getTabTextColor()),
                    ContextCompat.getColor(this, getTabSelectedTextColor())
            );
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, getTabIndicatorColor()));
            tabLayout.setupWithViewPager(contactsPager);

        } else {
            // Show the regular contact list fragment without any tabs
            View fragmentContainer = findViewById(AppResources.id.flFragmentContainer);
            fragmentContainer.setVisibility(View.VISIBLE);

            NewLocalChatFragment fragment = new NewLocalChatFragment();
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(AppResources.id.flFragmentContainer, fragment);
            ft.commit();
        }
    }

    public ArrayList<String> getParticipantIds() {
        return participantIds;
    }

    /**
     * Returns false when not in invite mode and does nothing. Otherwise it returns true straight
     * away, even when the room or its chat is missing and nothing is sent, because the server call
     * only runs later and asynchronously.
     */
    public boolean inviteContact(final ContactEntry contact) {

        if (Emptiness.isNotEmpty(inviteTarget)) {
            ChatRoom room = Messaging.getInstance().getGroupChat(this, inviteTarget);
            if (room != null && room.chat != null) {
                final SessionManager serverConfig = Messaging.getInstance().getServerConfig();
                final Participant participant = Messaging.toMember(this, contact);
                final String roomId = room.roomId;
                final ChatRoom room2 = room;
                // The room id goes out as "unique_id" and the contact's display name as "username"
                // in a second map; the constructor below receives data2 before data.
                HashMap<String, String> data = new HashMap<>();
                data.put("unique_id", roomId);
                HashMap<String, String> data2 = new HashMap<>();
                data2.put("username", contact.getDisplayName());

                ImApiRequest.ImApiRequestType type = ImApiRequest.ImApiRequestType.GroupMemberAdd;
                ImApiRequest request = new ImApiRequest(serverConfig,
                        type,
                        data2,
                        data,
                        new ImApiRequest.ImApiResponseLogger(type) {
                            @Override
                            public void onResponse(JSONObject response) {
                                super.onResponse(response);
                                Logger2.log("Response: " + response.toString());

                                try {
                                    // Invites go out only when the reply's "success" flag is true.
                                    // A missing flag throws JSONException, and a lost connection
                                    // throws NotConnectedException. Both are only printed, so the
                                    // room is neither updated nor stored and the screen stays
                                    // open.
                                    if (response.getBoolean("success")) {
                                        sendGroupInvite(roomId, contact, participant, room2);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new ImApiRequest.ImApiRequestErrorHandler(this, type) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);

                        NetworkResponse e = error.networkResponse;
                    }
                });
                // Queues the request; the callbacks above run when the response arrives.
                serverConfig.addRequest(request);
            }
            return true;

        } else {
            return false;
        }
    }

    /**
     * Sends two packets. The first, to the room JID, lists the invited user; the second goes to
     * the user directly, but only when they are not already a member. The room is then stored and
     * the screen closed. It runs inside the server response callback, and a send failure skips the
     * store and finish steps.
     */
    private void sendGroupInvite(String roomId, ContactEntry contact, Participant participant, ChatRoom room) throws SmackException.NotConnectedException {
        String groupId = Messaging.buildRoomJid(FrsipStartOneToOneChatActivity.this,
                roomId);
        Message m = new Message(groupId, Message.Type.groupchat);
        // Each packet gets a fresh id so that the direct invite further down can point back to
        // this room message.
        m.setPacketID(Messaging.getInstance().generateId(this));

        java.util.ArrayList<String> participants = new java.util.ArrayList<String>();
        // The invited user's JID is built from the contact's display name, which is used as the
        // user name here and in the server request.
        String invitedParticipant = Messaging.buildJid(FrsipStartOneToOneChatActivity
                        .this,
                contact.getDisplayName());
        participants.add(invitedParticipant);

        m.addExtension(new GroupExtension(GroupExtension.GroupAction.INVITE, participants));
        connection.sendPacket(m);

        boolean invite = true;
        for (Participant member : room.members) {
            // Membership is checked by matching each member's jabber id against the display name;
            // a single match suppresses the direct invite.
            if (member.getVCard().getJabberId().equals(contact.getDisplayName())) {
                invite = false;
            }
        }
        if (invite) {
            // The participant is added to the in-memory room before the store update below
            // persists it.
            room.members.add(participant);
            String participantId = Messaging.buildJid(FrsipStartOneToOneChatActivity.this,
                    participant.vCard.getJabberId());
            Message m2 = new Message(participantId, Message.Type.normal);
            m2.setPacketID(Messaging.getInstance().generateId(this));
            // Carries the room JID and the id of the room message, linking the direct invite to
            // the group announcement sent above.
            m2.addExtension(new GroupExtension(GroupExtension.GroupAction.INVITE, groupId, m.getPacketID()));

            connection.sendPacket(m2);
        }

        ChatMessageStore.getInstance(this).updateRoom(room);
        finish();
    }

    /**
     * Load the list of contacts to display in the contact list, filtered by
     * the given filter.
     */
    public abstract ArrayList<ContactEntry> loadContacts(String filter);

    /**
     *
     * @return the chat window activity class
     */
    public abstract Class<? extends FrsipChatWindowActivity> getChatWindowClass();

    /**
     * Get the header background for this activity.
     */
    public abstract int getHeaderBackground();

    /**
     * Color resource id for unselected tab labels, resolved with ContextCompat.getColor.
     */
    protected abstract int getTabTextColor();

    /**
     * Color resource id for the selected tab label.
     */
    protected abstract int getTabSelectedTextColor();

    /**
     * Color resource id for the line under the selected tab.
     */
    protected abstract int getTabIndicatorColor();

    /**
     * Backs the two contact tabs: position 0 is the local contact list and position 1 the remote
     * one.
     */
    class ChatPagerAdapter extends FragmentPagerAdapter {

        ChatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Any position other than 1 yields the local fragment; getCount keeps positions to 0
            // and 1.
            Fragment fragment = new NewLocalChatFragment();

            if (position == 1) {
                fragment = new NewRemoteChatFragment();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from a string array indexed by position, so the array needs at least two
            // entries.
            String[] tabLabels = getResources().getStringArray(AppResources.array.new_one_to_one_chat_selection);
            return tabLabels[position];
        }
    }
}
