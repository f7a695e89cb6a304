/*
 * Drives a push-to-talk screen: a list of multicast groups taken from PushToTalkService, a
 * press-and-hold microphone button, and overlays for loading, load failure, socket disconnection
 * and ongoing calls. onActivityCreated wires the views, touch and click handlers, local receivers
 * for microphone state, group updates and socket state, a system receiver for Bluetooth headset
 * changes and a phone call-state listener, and onDestroy undoes each of these registrations.
 * onResume loads groups when the web socket is connected, and onPause returns to the loading
 * overlay and stops an acquired talk session. Per-group voice states are stored in PttPrefs,
 * recomputed from the service's talk queue, and redrawn on visible rows only.
 */
package com.welsanor.pushtotalk.fragments;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.pushtotalk.services.PushToTalkService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.linphone.BluetoothManager;
import org.linphone.RootApplication;
import org.linphone.RootMainActivity;
import org.linphone.core.LinphoneCall;

import unnamed.AppResources3;
import unnamed.AppUtils;
import unnamed.BaseFragment2;
import unnamed.BroadcastHelper;
import android.support.v4.content.ContextCompat;
import unnamed.LinphoneListeners;
import unnamed.LinphoneManager;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.Logger2;
import unnamed.MulticastAdapter;
import unnamed.MulticastGroup;
import unnamed.OverlayPermission;
import unnamed.PttPrefs;
import unnamed.StatusListener;

/**
 * Serves as the service's group listener and as a Linphone call-state listener. The group
 * callbacks redraw single rows, so each one finds its row view by offsetting the group's index
 * from the list's first visible position.
 */
public class TalkFragment extends BaseFragment2 implements MulticastGroup.MulticastGroupListener, View.OnClickListener,
        LinphoneListeners.CallStateListener {
    private static final String TAG = "TalkFragment";
    /**
     * Snapshot of the service's group map values, taken in populateGroupList. List positions, the
     * checked item position and indexes into this list all follow the same order. It stays null
     * until the first load, which is why updateMicStates and setMicrophoneState check it.
     */
    private List<MulticastGroup> groups;
    private SocketStateReceiver socketStateReceiver;
    private MicStateReceiver micStateReceiver;
    private GroupUpdateReceiver groupUpdateReceiver;
    private ImageView micButton;
    private TextView recordingStatus;
    private FrameLayout listViewDisabler;
    private ListView groupList;
    private FrameLayout loadingAddresses;
    private ProgressBar loadingProgress;
    private TextView loadingFailed;
    private TextView noGroup;
    private FloatingActionButton bluetoothButton;
    private FrameLayout callingView;
    private BluetoothConnectionStateReceiver bluetoothReceiver = new BluetoothConnectionStateReceiver();

    /**
     * Bound to the looper of the thread that constructs the fragment. It carries only
     * refreshRunnable.
     */
    private final Handler handler = new Handler();
    private final RefreshRunnable refreshRunnable = new RefreshRunnable();
    private TelephonyManager telephonyManager;
    private PhoneCallStateListener callStateListener;
    private FrameLayout disconnectedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources3.LayoutRes.fragment_talk, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        micStateReceiver = new MicStateReceiver();
        groupUpdateReceiver = new GroupUpdateReceiver();
        socketStateReceiver = new SocketStateReceiver();
        // While this activity is in front, the hardware volume keys adjust the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        micButton = (ImageView) getView().findViewById(AppResources3.IdRes.ibMic);
        recordingStatus = (TextView) getView().findViewById(AppResources3.IdRes.tvRecordingStatus);
        // Press-and-hold handling: a down event starts a talk session on the currently selected
        // transport settings, and an up event stops it. Returning true consumes every event,
        // including the ones ignored while the state is 2, so the view never sees a click or
        // long-click.
        micButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 2: someone else is speaking, the microphone is disabled
                if (getPushToTalkService().getMicrophoneState2() != 2) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            getPushToTalkService().startTalkSession(getRootApplication().getTransportSettings());
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            getPushToTalkService().stopTalkSession(getRootApplication().getTransportSettings());
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                return true;
            }
        });

        listViewDisabler = (FrameLayout) getView().findViewById(AppResources3.IdRes.flListViewDisabler);
        groupList = (ListView) getView().findViewById(AppResources3.IdRes.lvGroup);
        groupList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Selecting a group clears its unread count, refreshes the activity's missed badge, makes
        // the group the current transport target, highlights its row and resets the microphone to
        // idle (0).
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                PttPrefs.setUnreadCount(getActivity(), groups.get(position).getId(), 0);
                ((RootMainActivity) getActivity()).updatePttMissedBadge();
                // The service's group map is keyed by group id. The entry stored here is what
                // populateGroupList later finds with indexOf to restore the checked row.
                getRootApplication().setTransportSettings(getPushToTalkService().getGroups().get(groups.get(position).getId()));
                selectGroup(position);
                getPushToTalkService().setMicrophoneState(0);
            }
        });
        loadingAddresses = (FrameLayout) getView().findViewById(AppResources3.IdRes.flLoadingAddresses);
        loadingProgress = (ProgressBar) getView().findViewById(AppResources3.IdRes.pbLoadingAddresses);
        loadingFailed = (TextView) getView().findViewById(AppResources3.IdRes.tvLoadingFailed);
        noGroup = (TextView) getView().findViewById(AppResources3.IdRes.tvNoGroup);
        callingView = (FrameLayout) getView().findViewById(AppResources3.IdRes.flCalling);
        disconnectedView = (FrameLayout) getView().findViewById(AppResources3.IdRes.flDisconnected);
        bluetoothButton = (FloatingActionButton) getView().findViewById(AppResources3.IdRes.fabBluetooth);
        // The button is made visible here only if a headset is already connected. After that, its
        // visibility follows bluetoothReceiver.
        if (BluetoothManager.getInstance(getActivity()).isHeadsetConnected()) {
            bluetoothButton.setVisibility(View.VISIBLE);
        }
        updateBluetoothIcon(BluetoothManager.getInstance(getActivity()).isAudioConnected());
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is not changed here. It follows the ACTION_AUDIO_STATE_CHANGED
                // broadcast that bluetoothReceiver handles.
                BluetoothManager.getInstance(getActivity()).toggleAudio();
            }
        });
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new PhoneCallStateListener();
        // Call-state changes from the phone feed updateCallingVisibility through
        // PhoneCallStateListener. onDestroy stops them with LISTEN_NONE.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // These three receivers use the app-local broadcast manager, so they must be unregistered
        // through the same manager, as onDestroy does.
        IntentFilter intentFilterMicState = new IntentFilter();
        intentFilterMicState.addAction("MicrophoneStateBroadcast");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(micStateReceiver, intentFilterMicState);

        IntentFilter intentFilterGroupUpdate = new IntentFilter();
        intentFilterGroupUpdate.addAction("GroupUpdateBroadcast");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupUpdateReceiver, intentFilterGroupUpdate);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(socketStateReceiver, new IntentFilter("com.welsanor.ptt.socket.state.changed.broadcast"));

        // Bluetooth headset actions are system broadcasts, so this receiver is registered on the
        // activity rather than on the local manager.
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    /**
     * Shows the disconnected overlay whenever the socket is reported down. It then redraws the
     * microphone label and the per-group voice states from the service's current values.
     */
    class SocketStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as disconnected, so the overlay is shown.
            boolean connected = intent.getBooleanExtra("com.welsanor.ptt.socket.state.is.connected.key", false);
            disconnectedView.setVisibility(connected ? View.GONE : View.VISIBLE);
            if (getPushToTalkService() != null) {
                setMicrophoneState(getPushToTalkService().getMicrophoneState2());
            }
            updateMicStates();
        }
    }

    /**
     * Keeps the Bluetooth button and its icon in step with the headset. Connection changes toggle
     * the button's visibility, and audio changes switch the icon.
     */
    public class BluetoothConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                // Intermediate states such as connecting or disconnecting match neither branch and
                // leave the button as it was.
                if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    bluetoothButton.setVisibility(View.GONE);
                } else if (state == BluetoothHeadset.STATE_CONNECTED) {
                    bluetoothButton.setVisibility(View.VISIBLE);
                }
            } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                updateBluetoothIcon(state == BluetoothHeadset.STATE_AUDIO_CONNECTED);
            }
        }
    }

    /**
     * Picks the enabled or disabled Bluetooth icon and tints it. Audio connected gets the login_bg
     * colour, and audio disconnected gets login_bg_pressed.
     */
    private void updateBluetoothIcon(boolean isConnected) {
        if (isConnected) {
            bluetoothButton.setImageResource(AppResources3.DrawableRes.ic_bluetooth);
            AppUtils.tintDrawable(bluetoothButton.getDrawable(), ContextCompat.getColor(getActivity(), AppResources3.ColorRes.login_bg));
        } else {
            bluetoothButton.setImageResource(AppResources3.DrawableRes.ic_bluetooth_disabled);
            AppUtils.tintDrawable(bluetoothButton.getDrawable(), ContextCompat.getColor(getActivity(),AppResources3.ColorRes.login_bg_pressed));
        }
    }

    /**
     * Rebuilds the adapter from a fresh snapshot of the service's groups and re-checks the row
     * whose group equals the current transport settings.
     */
    private void populateGroupList() {
        groups = new ArrayList<>(getPushToTalkService().getGroups().values());
        // indexOf relies on MulticastGroup.equals and gives -1 when there is no match. In that
        // case no selectGroup is posted.
        final int selected = groups.indexOf(getRootApplication().getTransportSettings());
        final MulticastAdapter adapter = new MulticastAdapter(getActivity(), getPushToTalkService(), AppResources3.LayoutRes.multicast_listview_child_layout, groups, selected, this);
        groupList.setAdapter(adapter);
        groupList.setItemChecked(selected, true);
        if (selected >= 0) {
            // Posted rather than called directly, because selectGroup reads visible child views,
            // and those exist only after the new adapter has been laid out.
            groupList.post(new Runnable() {
                @Override
                public void run() {
                    selectGroup(selected);
                }
            });
        }
    }

    /**
     * Each group update first resets to the loading overlay. On success it reloads the list, and
     * otherwise it shows the tap-to-retry failure view.
     */
    class GroupUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLoading();
            // parseBoolean gives true only for the text "true" in any case. A missing extra (null)
            // or any other value is treated as failure.
            boolean result = Boolean.parseBoolean(intent.getStringExtra("GroupUpdateBroadcastResult"));
            if (result) {
                loadGroups();
            } else {
                showLoadingFailed();
            }
        }
    }

    /**
     * Registers this fragment as group listener when groups exist, rebuilds the list, and restarts
     * the 30000 ms refresh cycle.
     */
    private void loadGroups() {
        if (getPushToTalkService().getGroups().size() > 0) {
            getPushToTalkService().addGroupListener(this);
            noGroup.setVisibility(View.GONE);
            loadingAddresses.setVisibility(View.GONE);
        } else {
            noGroup.setVisibility(View.VISIBLE);
            loadingAddresses.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.GONE);
        }
        populateGroupList();
        // Each load replaces any pending refresh with one new one, so reloads do not stack
        // repeating timers.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 30000);
    }

    /**
     * Puts up the loading overlay with its spinner and cancels the refresh cycle. onPause also
     * uses it to park the screen until the next load.
     */
    private void showLoading() {

        if (getPushToTalkService().getGroups().size() > 0) {
            // Pairs with loadGroups, which passes this fragment back to addGroupListener once
            // groups are reloaded.
            getPushToTalkService().addGroupListener(null);
        }
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        loadingAddresses.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        loadingFailed.setVisibility(View.GONE);
        noGroup.setVisibility(View.GONE);
    }

    /**
     * Shows the failure text over the loading overlay and makes the whole overlay tappable. The
     * tap lands in onClick, which requests a reconnect.
     */
    private void showLoadingFailed() {
        loadingProgress.setVisibility(View.GONE);
        noGroup.setVisibility(View.GONE);
        loadingFailed.setVisibility(View.VISIBLE);
        loadingAddresses.setVisibility(View.VISIBLE);
        // The listener is removed again in onClick, so a tap after the retry has started does
        // nothing.
        loadingAddresses.setOnClickListener(this);
    }


    /**
     * Highlights the row at position if it is on screen, records the position in the adapter for
     * rows bound later, and refreshes that row's unread badge, last-voice date and every row's
     * voice indicator.
     */
    private void selectGroup(int position) {
        resetGroupHighlights();
        int start = groupList.getFirstVisiblePosition();
        int end = groupList.getLastVisiblePosition();
        if (position >= start && position <= end) {
            // The list keeps child views only for visible rows, so the child index is position
            // minus the first visible position. For example, with first visible 5 and position 7,
            // the child index is 2.
            View child = groupList.getChildAt(position - start);
            child.setBackgroundResource(AppResources3.DrawableRes.multicast_child_background_pressed);
            (child.findViewById(AppResources3.IdRes.ivMic)).setVisibility(View.VISIBLE);
        }
        ((MulticastAdapter) groupList.getAdapter()).setSelectedPosition(position);
        // Despite their names, these two calls redraw the row's unread count and its last-voice
        // date. Here they are used for a refresh, not because the group was removed or added.
        onRemoved(groups.get(position));
        onAdded(groups.get(position));
        updateMicStates();

    }

    /**
     * Recomputes each group's stored voice state (0 not receiving, 1 waiting, 2 receiving) from
     * the service's talk queue of group ids, then redraws the indicators. Its head is the group
     * the states treat as current.
     */
    private void updateMicStates() {
        if (groups == null || getPushToTalkService() == null) {
            return;
        }
        BlockingQueue talkQueue = getPushToTalkService().getTalkQueue();
        if (getPushToTalkService().getGroups().size() == 0 || talkQueue == null) {
            return;
        }
        //scenario: no one is talking. clear all.
        if (talkQueue.isEmpty()) {
            for (MulticastGroup g : groups) {
                PttPrefs.setVoiceState(getActivity(), g.getId(), 0);
            }
            onChanged();
            return;
        }
        // Worked example: with queue [A, B] and no talk acquired, A becomes 2, B becomes 1 and an
        // unqueued C becomes 0. If talk is acquired, the head A gets 1 instead, so a group is
        // never shown receiving while the service reports talk acquired.
        for (MulticastGroup g : groups) {
            String id = g.getId();
            int state = PttPrefs.getVoiceState(getActivity(), id);
            switch (state) {
                case 0: //not receiving
                    if (talkQueue.contains(id)) {
                        // A queued group that is not at the head goes to waiting (1). A group
                        // missing from the queue keeps 0.
                        if (talkQueue.peek().equals(id)) {
                            if (getPushToTalkService().isTalkAcquired()) {
                                state = 1;
                                break;
                            } else {
                                state = 2;
                                break;
                            }
                        } else {
                            state = 1;
                            break;
                        }
                    }
                    break;
                case 1: //waiting to receive
                    if (talkQueue.peek().equals(id)) {
                        if (getPushToTalkService().isTalkAcquired()) {
                            state = 1;
                            break;
                        } else {
                            state = 2;
                            break;
                        }
                    } else {
                        if (talkQueue.contains(id)) {
                            break;
                        } else {
                            state = 0;
                            break;
                        }
                    }
                // A receiving group stays at 2 only while it remains at the head. Otherwise it
                // drops to waiting if it is still queued, or to 0 if it is not.
                case 2: //receiving
                    if (talkQueue.peek().equals(id)) {
                        break;
                    } else {
                        if (talkQueue.contains(id)) {
                            state = 1;
                            break;
                        } else {
                            state = 0;
                            break;
                        }
                    }
                default:
            }
            // The state is written back for every group, even when it is unchanged. Stored values
            // outside 0 to 2 pass through untouched.
            PttPrefs.setVoiceState(getActivity(), id, state);
        }
        onChanged();
    }

    /**
     * Clears the highlight and hides the microphone icon on every child currently attached to the
     * list. Rows bound later rely on the adapter's selected position instead.
     */
    private void resetGroupHighlights() {
        for (int i = 0; i < groupList.getChildCount(); i++) {
            View child = groupList.getChildAt(i);
            child.setBackgroundResource(AppResources3.DrawableRes.multicast_child_background);
            (child.findViewById(AppResources3.IdRes.ivMic)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns null once the fragment is detached from its activity, because getRootApplication
     * needs getActivity.
     */
    private PushToTalkService getPushToTalkService() {
        if (getRootApplication() == null) {
            return null;
        }
        return getRootApplication().getPushToTalkService();
    }

    private RootApplication getRootApplication() {
        return (getActivity() != null) ? (RootApplication) getActivity().getApplication() : null;
    }


    /**
     * When the overlay-permission check with code 3 fails, the request is handed to the activity's
     * PTT fragment. The recorder starts only when that fragment reports onDone. A failure is
     * ignored.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!OverlayPermission.hasPermission(getContext(), 3)) {
            ((RootMainActivity) getActivity()).getPttFragment().onStatusChanged(3, new StatusListener.StatusCallback() {
                @Override
                public void onDone() {
                    getPushToTalkService().startRecorder();
                }

                @Override
                public void onFail() {

                }
            });
        }
    }

    /**
     * Marks the talk tab and refreshes the badge, then either loads groups (socket connected) or
     * shows the retry view. It redraws the microphone, voice and calling state, and starts
     * Linphone call callbacks, which onPause stops.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((RootMainActivity) getActivity()).selectTalkTab();
        ((RootMainActivity) getActivity()).updatePttMissedBadge();
        if (getPushToTalkService().getWebSocket() != null && getPushToTalkService().getWebSocket().isConnected()) {
            loadGroups();
        } else {
            showLoadingFailed();
        }
        if (getPushToTalkService() != null) {
            setMicrophoneState(getPushToTalkService().getMicrophoneState2());
        }
        updateMicStates();
        updateCallingVisibility();
        LinphoneManager.addListener(this);
    }

    /**
     * Hides the calling overlay only when there is no Linphone call (engine not running, no core,
     * or zero calls) and the phone is idle. Any ongoing call on either side shows it.
     */
    private void updateCallingVisibility() {
        boolean visible = !LinphoneManager.isRunning()
                || LinphoneManager.getCore() == null
                || (BroadcastHelper.getCalls(LinphoneManager.getCore()).size() == 0);
        if (visible && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            callingView.setVisibility(View.GONE);
        } else {
            callingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns to the loading state, which cancels the refresh cycle, and ends a talk session the
     * service still holds, so pausing the screen does not leave the microphone open.
     */
    @Override
    public void onPause() {
        super.onPause();
        showLoading();
        if (getPushToTalkService() != null && getPushToTalkService().isTalkAcquired()) {
            getPushToTalkService().stopTalkSession(getRootApplication().getTransportSettings());
        }

        LinphoneManager.removeListener(this);
    }

    /**
     * Mirrors each registration made in onActivityCreated and cancels any pending refresh.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(micStateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(socketStateReceiver);
        getActivity().unregisterReceiver(bluetoothReceiver);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        handler.removeCallbacks(refreshRunnable);

    }

    /**
     * Only reachable from the failure overlay, which showLoadingFailed makes clickable. It
     * switches back to the spinner and asks the service to reconnect with argument 0. The result
     * returns through GroupUpdateReceiver.
     */
    @Override
    public void onClick(View v) {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingFailed.setVisibility(View.GONE);
        loadingAddresses.setOnClickListener(null);
        getPushToTalkService().scheduleReconnect(0);
    }

    /**
     * Redraws the voice indicator of every visible row from the stored state. It is posted to the
     * UI thread because the service may call it from another thread, and it is skipped once the
     * fragment is no longer added.
     */
    @Override
    public void onChanged() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Locks on the activity object, so any other code synchronizing on it cannot
                // interleave with this redraw.
                synchronized (getActivity()) {
                    for (int position = 0; position < groups.size(); position++) {
                        int start = groupList.getFirstVisiblePosition();
                        int end = groupList.getLastVisiblePosition();
                        if (position >= start && position <= end) {
                            View child = groupList.getChildAt(position - start);
                            ImageView micImageView = (ImageView) child.findViewById(AppResources3.IdRes.tvVoiceStatus);
                            TextView groupNameTextView = (TextView) child.findViewById(AppResources3.IdRes.tvGroupName);
                            TextView speakingTextView = (TextView) child.findViewById(AppResources3.IdRes.tvSpeaking);
                            MulticastAdapter.updateIndicator(getActivity(),
                                    getPushToTalkService(),
                                    micImageView,
                                    groupNameTextView,
                                    speakingTextView,
                                    groups.get(position).getId());
                        }
                    }
                }
            }
        });
    }

    /**
     * Redraws one visible row's last-voice date. The text is black when the group has no unread
     * messages and the missed-calls colour otherwise. Rows off screen are left to the adapter.
     */
    @Override
    public void onAdded(final MulticastGroup group) {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int start = groupList.getFirstVisiblePosition();
                int end = groupList.getLastVisiblePosition();
                // indexOf returns -1 for a group not in the current snapshot. That can never fall
                // inside the visible range, so such groups are skipped.
                int position = groups.indexOf(group);
                if (position >= start && position <= end) {
                    View child = groupList.getChildAt(position - start);
                    TextView lastVoiceReceivedDate = (TextView) child.findViewById(AppResources3.IdRes.tvlastVoiceReceivedDate);
                    lastVoiceReceivedDate.setText(PttPrefs.getLastVoiceReceivedDate(getActivity(), group.getId()));
                    if (PttPrefs.getUnreadCount(getActivity(), group.getId()) == 0) {
                        lastVoiceReceivedDate.setTextColor(getResources().getColor(android.R.color.black));
                    } else {
                        lastVoiceReceivedDate.setTextColor(getResources().getColor(AppResources3.ColorRes.missed_calls_background));
                    }
                }
            }
        });
    }

    /**
     * Redraws one visible row's unread badge. It is hidden at zero and otherwise shows the count
     * as text.
     */
    @Override
    public void onRemoved(final MulticastGroup group) {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int start = groupList.getFirstVisiblePosition();
                int end = groupList.getLastVisiblePosition();
                int position = groups.indexOf(group);
                if (position >= start && position <= end) {
                    View child = groupList.getChildAt(position - start);
                    TextView unreadCount = (TextView) child.findViewById(AppResources3.IdRes.tvUnreadCount);
                    if (PttPrefs.getUnreadCount(getActivity(), group.getId()) == 0) {
                        unreadCount.setVisibility(View.GONE);
                    } else {
                        unreadCount.setText(PttPrefs.getUnreadCount(getActivity(), group.getId())
                                + "");
                        unreadCount.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * When the group that starts speaking is the checked one, the microphone switches to state 2
     * (someone else speaking), which blocks the press-and-hold button. The state check avoids
     * repeating an unchanged state.
     */
    @Override
    public void onSpeakerStarted(MulticastGroup group) {
        if (groupList != null && groupList.getCheckedItemPosition() == ListView.INVALID_POSITION) {
            return;
        }
        MulticastGroup multicastGroup = groups.get(groupList.getCheckedItemPosition());
        if (multicastGroup.getId().equals(group.getId()) && getPushToTalkService().getMicrophoneState2() != 2) {
            getPushToTalkService().setMicrophoneState(2);
        }
    }

    /**
     * Only the checked group's speaker stopping returns the microphone to idle. Other groups'
     * events are ignored.
     */
    @Override
    public void onSpeakerStopped(MulticastGroup group) {
        if (groupList != null && groupList.getCheckedItemPosition() == ListView.INVALID_POSITION) {
            return;
        }
        MulticastGroup multicastGroup = groups.get(groupList.getCheckedItemPosition());
        if (multicastGroup.getId().equals(group.getId())) {
            getPushToTalkService().setMicrophoneState(0);
        }
    }

    /**
     * Applies microphone states pushed by the service, but only while the fragment is visible.
     * onResume reads the current state directly to catch up.
     */
    class MicStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals("MicrophoneStateBroadcast"))
                return;
            if (!isVisible()) return;

            String micState = intent.getStringExtra("micState");
            // The state arrives as a string extra. A missing or non-numeric value makes
            // Integer.parseInt throw.
            setMicrophoneState(Integer.parseInt(micState));
        }
    }

    /**
     * Updates the status text, microphone image and list blocker for the checked group, then
     * redraws that row. It returns early without a loaded list, service, groups or checked row.
     */
    public void setMicrophoneState(int micState) {
        Logger2.debug("setMicrophoneState:" + micState);
        PushToTalkService service = getPushToTalkService();
        if (groups == null || service == null || groupList == null || getPushToTalkService().getGroups().size() == 0
                || groupList.getCheckedItemPosition() == ListView.INVALID_POSITION)
            return;
        String groupName = service.getGroupName(groups.get(groupList.getCheckedItemPosition()).getId());
        // Names longer than 22 characters keep their first 23 and get "..." appended. For example,
        // a 30-character name becomes 23 characters plus the ellipsis.
        if (groupName != null && groupName.length() > 22) {
            groupName = groupName.substring(0, 23) + "...";
        }
        String idle = getString(AppResources3.StringRes.ptt_idle);
        String speaking = getString(AppResources3.StringRes.ptt_speaking, groupName);
        String talking = getString(AppResources3.StringRes.ptt_you_are_talking);
        String preparing = getString(AppResources3.StringRes.ptt_preparing_to_talk);

        switch (micState) {
            case 0: // idle

                recordingStatus.setText(idle);
                micButton.setImageResource(AppResources3.DrawableRes.microphone_normal_image);
                listViewDisabler.setVisibility(View.GONE);
                break;
            case 1: // this user is talking
                recordingStatus.setText(talking);
                micButton.setImageResource(AppResources3.DrawableRes.microphone_pressed_image);
                // The blocker covers the list while this user talks or prepares, so the group
                // cannot be switched mid-session.
                listViewDisabler.setVisibility(View.VISIBLE);
                break;
            case 2: // another user is speaking
                recordingStatus.setText(speaking);
                micButton.setImageResource(AppResources3.DrawableRes.microphone_disabled_image);
                listViewDisabler.setVisibility(View.GONE);
                break;
            case 3: // preparing to talk
                recordingStatus.setText(preparing);
                listViewDisabler.setVisibility(View.VISIBLE);
                break;
            // Shows the same speaking text as state 2 but keeps the current microphone image.
            case 4:
                recordingStatus.setText(speaking);
                listViewDisabler.setVisibility(View.GONE);
                break;
            case 5: // network error
                recordingStatus.setText(idle);
                listViewDisabler.setVisibility(View.GONE);
                Toast.makeText(getActivity(), AppResources3.StringRes.network_error, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        // Every accepted state, including unknown ones that hit default, ends by redrawing the
        // indicators and the checked row's badge and date.
        onChanged();
        onRemoved(groups.get(groupList.getCheckedItemPosition()));
        onAdded(groups.get(groupList.getCheckedItemPosition()));
    }

    /**
     * Rebinds the list every 30000 ms and reschedules itself. Only removeCallbacks in showLoading,
     * loadGroups or onDestroy stops it.
     */
    class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            ListView listView = groupList;
            if (listView != null && listView.getAdapter() != null) {
                ((MulticastAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
            handler.postDelayed(this, 30000);
        }
    }

    /**
     * Reacts to phone call changes only while the fragment is visible. onResume calls
     * updateCallingVisibility itself, so anything missed in between is picked up there.
     */
    class PhoneCallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (!isVisible()) return; //we do not change ui if fragment not active.

            updateCallingVisibility();
        }
    }

    /**
     * Linphone call changes arrive only between onResume and onPause, and each one reevaluates the
     * calling overlay.
     */
    @Override
    public void onCallStateChanged2(LinphoneCall call, LinphoneCall.State state, String message) {
        updateCallingVisibility();
    }
}
