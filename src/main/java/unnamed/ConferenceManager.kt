/*
 * Keeps an in-memory cache of conferences keyed by number and pushes changes to registered
 * listeners, while control actions (kick, mute, lock, invite, password) go to request helpers with
 * no result callback. The cache is filled only by loadConferences; participants come from
 * loadParticipants or from socket messages handled by the inner MeetmeEventHandler, which only
 * updates conferences already cached. setEventDispatcherManager must be called for socket updates
 * to arrive, and each socket start sends a list request whose reply is matched by a pending uuid.
 * Each change ends in notifyConferenceChanged for participant listeners and
 * notifyConferenceListChanged, which hands list listeners a freshly sorted copy.
 */
package unnamed

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import unnamed.ConferenceListeners.ConferenceEventListener
import unnamed.ConferenceListeners.ConferenceListenerBase
import unnamed.ConferenceListeners.ConferenceStateListener
import unnamed.ConferenceListeners.ParticipantListListener
import unnamed.ConferenceListeners.ParticipantListener

/**
 * The constructor is private, so instances come only through the companion object, which is built
 * from the constructor reference and takes a Context.
 */
class ConferenceManager private constructor(private val context: Context) : ConferenceListeners {
    companion object : SingleArgLazy<ConferenceManager, Context>(::ConferenceManager)

    /**
     * Null until setEventDispatcherManager runs; until then requestConferenceList sends nothing.
     */
    private var eventDispatcher: WebSocketManager? = null
    /**
     * Keyed by conference number. Socket handlers look conferences up here and ignore events for
     * numbers that are absent, so a conference must be loaded by loadConferences before its live
     * updates take effect.
     */
    private val cachedConferences = HashMap<String, Conference>()
    /**
     * Plain list, so a listener added twice is notified twice; it is iterated under the manager's
     * lock in the notify methods.
     */
    private val listeners = ArrayList<ConferenceListenerBase>()
    private var userId: String =
        ProfileStore.getAddress(context)
    private val tag: String = ConferenceManager::class.java.simpleName

    /**
     * Each call registers another MeetmeEventHandler on the given manager and replaces the stored
     * dispatcher; list requests go out through the most recently set one.
     */
    fun setEventDispatcherManager(eventDispatcherManager: WebSocketManager) {
        eventDispatcherManager.addListener(MeetmeEventHandler())
        eventDispatcher = eventDispatcherManager
    }

    /**
     * Also drops every listener, so screens must call addListener again afterwards;
     * eventDispatcher and the handler registered on it stay in place.
     */
    override fun clear() {
        cachedConferences.clear()
        listeners.clear()
    }

    /**
     * Makes the cache match the fetched list: cache {101, 102} and a fetch of [102, 103] gives
     * {102, 103}. Fetched objects replace cached ones, so participants set earlier on the old
     * objects are gone until loaded again.
     */
    override fun loadConferences(listener: ConferenceEventListener?) {
        ConferenceListFetcher.instance.fetchConferenceList(
            context,
            0,
            100,
            object : ConferenceListFetcher.ConferenceListCallback {
                override fun onListLoaded(conferenceList: ArrayList<Conference>) {
                    val newList = ArrayList<Conference>()
                    for (conference in conferenceList) {
                        cachedConferences[conference.number] = conference
                        newList.add(conference)
                    }
                    // Numbers are collected first and removed afterwards because removing from
                    // cachedConferences while iterating its keys would throw
                    // ConcurrentModificationException; contains compares with equals against the
                    // fetched objects.
                    val removeList = ArrayList<String>()
                    for (conferenceNumber in cachedConferences.keys) {
                        if (!newList.contains(
                                cachedConferences[conferenceNumber]
                            )
                        ) {
                            removeList.add(conferenceNumber)
                        }
                    }
                    for (conferenceNumber in removeList) {
                        cachedConferences.remove(conferenceNumber)
                    }
                    notifyConferenceListChanged()
                }

                // On failure the cache is left as it was, but list listeners still get a refresh
                // with the current contents.
                override fun onError(errorMsg: String) {
                    notifyConferenceListChanged()
                }
            })
    }

    override fun loadParticipants(
        conferenceNumber: String,
        listener: ConferenceStateListener?
    ) {

        //load participants for individual conference.
        //update conference status.
        ConferenceParticipants.instance.fetchParticipants(
            context, conferenceNumber,
            object : ConferenceParticipants.ParticipantsCallback {

                override fun onSuccess(participantsList: ArrayList<ConferenceParticipant>) {
                    // A reply that arrives after the conference left the cache, for example after
                    // clear or a reload, is dropped.
                    val conference = cachedConferences.get(conferenceNumber) ?: return
                    conference.setParticipants(
                        participantsList
                    )
                    notifyConferenceChanged(conference)
                }

                // Errors reach no listener.
                override fun onError(errorMsg: String) {

                }
            })
    }

    /**
     * Returns null for numbers not in the cache; it never fetches.
     */
    override fun getConference(conference: String): Conference? = cachedConferences[conference]

    /**
     * Sends one kick request per participant by identifier; an empty vararg sends nothing, and no
     * result is reported.
     */
    override fun kickParticipants(
        conferenceNumber: String,
        vararg participants: ConferenceParticipant
    ) {
        for (participant in participants) {
            ParticipantKicker.instance.kickParticipant(
                context, conferenceNumber,
                participant.identifier, null
            )
        }
    }

    // kick all
    override fun endConference(conferenceNumber: String) {
        ParticipantKicker.instance.kickAll(context, conferenceNumber, null)
    }

    override fun startConference(conferenceNumber: String) {
        ParticipantKicker.instance.kickUsers(context, conferenceNumber, null)
    }

    /**
     * Sends one request per participant with the same mute flag. Distinct from setParticipantsMute
     * below, which takes no participant list and goes through muteUsers.
     */
    override fun setParticipantsMuted(
        conferenceNumber: String, mute: Boolean,
        vararg participants: ConferenceParticipant
    ) {
        for (p in participants) {
            ParticipantMuter.instance.muteParticipant(
                context, conferenceNumber, p.identifier,
                mute, null
            )
        }
    }

    /**
     * Conference-wide variant via muteAll; no result is reported, and cached mute flags change
     * only when MeetmeMute events arrive.
     */
    override fun setConferenceMute(conferenceNumber: String, mute: Boolean) {
        ParticipantMuter.instance.muteAll(context, conferenceNumber, mute, null)
    }

    override fun setParticipantsMute(conferenceNumber: String, mute: Boolean) {
        ParticipantMuter.instance.muteUsers(context, conferenceNumber, mute, null)
    }

    /**
     * Casts both arguments to Conference, so sorting anything else throws ClassCastException.
     * Numbers are compared as strings, so "100" sorts before "20".
     */
    class ConferenceComparator<T> : java.util.Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as Conference).number, (o2 as Conference).number)
        }
    }

    /**
     * Builds a new list on each call, so every list listener receives its own copy and changing it
     * does not touch the cache.
     */
    private fun getConferencesSorted(): ArrayList<Conference> {

        // sorted by conference number
        return ArrayList(
            cachedConferences.map { it.value }
                .sortedWith(ConferenceComparator())
        )
    }

    /**
     * The invite is built from the participant's number, role, join option and mute flag; the
     * cache is not changed here, so a new participant reaches it through a MeetmeJoin event or a
     * reload.
     */
    override fun addParticipant(conferenceNumber: String, participant: ConferenceParticipant) {
        InviteParticipantAction.inviteParticipant(context, conferenceNumber, participant, null)
    }

    /**
     * Requests the opposite of the cached locked flag and does nothing for an uncached number. The
     * flag is not changed here, so toggling twice before the MeetmeLock event arrives sends the
     * same request twice.
     */
    override fun toggleConferenceLock(conferenceNumber: String) {
        val conference = cachedConferences.get(conferenceNumber)
        if (conference != null) {
            ConferenceLocker.instance.lockConference(
                context, conferenceNumber,
                !conference.locked, null
            )
        }
    }

    /**
     * Only sends a password change for this number, passing each password twice; nothing is added
     * to the cache, so the conference shows up after the next loadConferences.
     */
    override fun createConference(
        conferenceNumber: String, adminPassword: String,
        userPassword: String
    ) {
        ConferencePasswordUpdater.instance.changePassword(
            context, conferenceNumber,
            userPassword, userPassword, adminPassword, adminPassword, null
        )
    }

    /**
     * Only listeners that implement ParticipantListener receive this.
     */
    @Synchronized
    private fun notifyConferenceChanged(conference: Conference) {
        for (al in listeners) {
            if (al is ParticipantListener) {
                val deliveredListener = al as ParticipantListener
                deliveredListener?.onParticipantLoaded(conference)
            }
        }
    }

    /**
     * A listener implementing both ParticipantListListener and ParticipantListener gets this call
     * and notifyConferenceChanged calls as well.
     */
    @Synchronized
    private fun notifyConferenceListChanged() {
        for (al in listeners) {
            if (al is ParticipantListListener) {
                val deliveredListener = al as ParticipantListListener
                deliveredListener.onParticipantsLoaded(getConferencesSorted())
            }
        }
    }

    /**
     * Duplicates are kept.
     */
    override fun addListener(listener: ConferenceListenerBase) {
        listeners.add(listener)
    }

    /**
     * ArrayList.remove drops only the first matching occurrence per call.
     */
    override fun removeListener(listener: ConferenceListenerBase) {
        listeners.remove(listener)
    }

    /**
     * Inner class so it can read and update the manager's cache and listeners directly; callbacks
     * not overridden here are inherited from NoOpCommandListener.
     */
    inner class MeetmeEventHandler : NoOpCommandListener() {

        /**
         * Uuid of the most recent list request. A new request overwrites it, so a reply to an
         * older request no longer matches and falls through to the Event checks.
         */
        private var pendingUuid: String? = null

        /**
         * pendingUuid is set even when no dispatcher is present, in which case nothing is sent.
         */
        private fun requestConferenceList() {
            val msg = JSONObject()
            pendingUuid = UUID.randomUUID().toString()
            msg.put("uuid", pendingUuid)
            msg.put("cmd", "getMeetme");

            eventDispatcher?.send(msg.toString())
            Log.d(tag, "getMeetMeSent sent")
        }

        /**
         * Each start of the socket asks for a full snapshot, which then replaces participant lists
         * in handleConferenceList.
         */
        override fun onStart(manager: WebSocketManager) {
            requestConferenceList()
        }

        /**
         * JSONObject throws JSONException on text that is not a JSON object, and nothing here
         * catches it. A matching reply must also carry success true, and its data.m object is then
         * required or getJSONObject throws. Other messages are routed by their Event field;
         * unknown ones are only logged.
         */
        override fun onMessage(manager: WebSocketManager, message: String) {
            val event = JSONObject(message)
            if (event.has("uuid") && event.getString("uuid") == pendingUuid
                && event.has("success") && event.getBoolean("success")
            ) {
                val m = event.getJSONObject("data").getJSONObject("m")
                handleConferenceList(m)
            } else if (event.has("Event") && event.getString("Event") == "MeetmeJoin") {
                handleParticipantJoined(event)
            } else if (event.has("Event") && event.getString("Event") == "MeetmeLock") {
                handleLockStatus(event)
            } else if (event.has("Event") && event.getString("Event") == "MeetmeMute") {
                handleMuteStatus(event)
            } else if (event.has("Event") && event.getString("Event") == "MeetmeLeave") {
                handleParticipantLeft(event)
            } else {
                Log.d("", "")
            }
        }

        /**
         * m maps each conference number to an object whose "-" entry carries the lock state and
         * whose other entries are participants. Numbers not in the cache are still parsed, so a
         * malformed entry throws even for them, but nothing is stored.
         */
        private fun handleConferenceList(m: JSONObject) {

            Logger2.log("getMeetMe received")
            for (confId in m.keys()) {

                val `object` = m.getJSONObject(confId)
                var conference: Conference? = cachedConferences.get(confId)
                // The reply lists everybody in the room now, so it replaces the participants.
                conference?.participants?.clear()
                for (key in `object`.keys()) {
                    when (key) {
                        "-" -> {
                            // Conference-wide entry: lock "on" means locked, any other value
                            // unlocked.
                            val item = `object`.getJSONObject(key)
                            if (conference != null) {
                                conference.setLocked(item.getString("lock") == "on")
                            }
                        }
                        else -> {
                            val item = `object`.getJSONObject(key)
                            val name = item.getString("usernum")
                            val displayName = item.getString("calleridname")
                            val number = item.getString("calleridnum")
                            // jointime is in seconds and stored in milliseconds, so "90" becomes
                            // 90000; a non-numeric value throws NumberFormatException.
                            val join = TimeUnit.SECONDS.toMillis(
                                item.getString("jointime").toLong()
                            )
                            val mute = item.getString("muted") == "Yes"
                            // talk and listen both "Yes" gives ListenAndTalk, talk alone gives
                            // Talk, and every other case, including neither, gives Listen.
                            val option: ConferenceParticipant.ParticipantJoinOption =
                                if (item.getString("talk") == "Yes" && item.getString("listen") == "Yes") {
                                    ConferenceParticipant.ParticipantJoinOption.ListenAndTalk

                                } else if (item.getString("talk") == "Yes") {
                                    ConferenceParticipant.ParticipantJoinOption.Talk
                                } else {
                                    ConferenceParticipant.ParticipantJoinOption.Listen
                                }


                            val role: ConferenceParticipant.ParticipantRole =
                                if (item.getString("isadmin") == "Yes") {
                                    ConferenceParticipant.ParticipantRole.Admin
                                } else {
                                    ConferenceParticipant.ParticipantRole.User
                                }

                            val participant = ConferenceParticipant(
                                null, name,
                                null, displayName, number, join, mute, role, option
                            )
                            conference?.addParticipant(participant)
                        }
                    }
                }

                // The count is recomputed from the rebuilt participants, so it matches the
                // snapshot.
                if (conference != null) {
                    conference.setParticipantCount(conference.participants.size)
                    notifyConferenceChanged(conference)
                }
            }
            Logger2.log("conference list updated. refreshing list")
            // Runs once after all conferences, while notifyConferenceChanged ran once per cached
            // conference.
            notifyConferenceListChanged()
        }

        /**
         * Join events use capitalized keys (Meetme, Usernum, CallerIDname, JoinTime, Mute, Talk,
         * Listen, Admin) unlike the list reply, with the same seconds-to-milliseconds and join
         * option rules. The list refresh at the end runs even when the conference is not cached.
         */
        private fun handleParticipantJoined(`object`: JSONObject) {
            Logger2.log("add participant received")
            val confId = `object`.getString("Meetme")
            val conference = cachedConferences.get(confId)
            if (conference != null) {
                val name = `object`.getString("Usernum")
                val displayName = `object`.getString("CallerIDname")
                val number = `object`.getString("CallerIDnum")
                val join = TimeUnit.SECONDS.toMillis(`object`.getString("JoinTime").toLong())
                val mute = `object`.getString("Mute") == "Yes"
                val option: ConferenceParticipant.ParticipantJoinOption =
                    if (`object`.getString("Talk") == "Yes" && `object`.getString("Listen") == "Yes") {
                        ConferenceParticipant.ParticipantJoinOption.ListenAndTalk

                    } else if (`object`.getString("Talk") == "Yes") {
                        ConferenceParticipant.ParticipantJoinOption.Talk
                    } else {
                        ConferenceParticipant.ParticipantJoinOption.Listen
                    }


                val role: ConferenceParticipant.ParticipantRole =
                    if (`object`.getString("Admin") == "Yes") {
                        ConferenceParticipant.ParticipantRole.Admin
                    } else {
                        ConferenceParticipant.ParticipantRole.User
                    }
                val participant = ConferenceParticipant(
                    null, name,
                    null, displayName, number, join, mute, role, option
                )

                conference.addParticipant(participant)
                conference.setParticipantCount(conference.participants.size)
                Logger2.log("participant added to conference " + conference.number)
                notifyConferenceChanged(conference)

                //notify that a participant was added.
                Logger2.log("conference updated. refreshing list")
            }
            notifyConferenceListChanged()

            //adds participant to a conference.
        }

        /**
         * Status "on" locks and any other value unlocks; this is where the flag read by
         * toggleConferenceLock is updated.
         */
        private fun handleLockStatus(`object`: JSONObject) {
            Logger2.log("lock conference received")
            val confId = `object`.getString("Meetme")
            val conference = cachedConferences.get(confId)
            if (conference != null) {
                conference.setLocked(`object`.getString("Status") == "on")
                Logger2.log("conference lock status changed " + conference.number)
                notifyConferenceChanged(conference)

                //notify that conference was locked or unlocked.
                Logger2.log("conference updated. refreshing list")
            }
            notifyConferenceListChanged()
        }

        /**
         * Here muted means Status "on", not "Yes" as in join events. An unknown Usernum changes
         * nothing, yet listeners are still notified.
         */
        private fun handleMuteStatus(`object`: JSONObject) {
            Logger2.log("mute participant received")
            val confId = `object`.getString("Meetme")
            val conference = cachedConferences.get(confId)
            if (conference != null) {
                val participant = conference.participants.get(`object`.getString("Usernum"))
                if (participant != null) {
                    participant.setMuted(`object`.getString("Status") == "on")
                }
                Logger2.log("participant mute status changed " + conference.number + " and participant " + conference.participants.get(
                    `object`.getString("Usernum")
                )?.muted)
                notifyConferenceChanged(conference)

                //notify that mute status was changed.
                Logger2.log("conference updated. refreshing list")
            }
            notifyConferenceListChanged()
        }

        /**
         * Removes by the Usernum string and recomputes the count; an unknown Usernum leaves the
         * size unchanged but still notifies.
         */
        private fun handleParticipantLeft(`object`: JSONObject) {
            Logger2.log("leave participant received")
            val confId = `object`.getString("Meetme")
            val conference = cachedConferences.get(confId)
            if (conference != null) {
                Logger2.log("participant deletion current size " + conference.participants.size)
                conference.participants.remove(`object`.getString("Usernum"))
                conference.setParticipantCount(conference.participants.size)
                Logger2.log("participant deleted size " + conference.participants.size)
                notifyConferenceChanged(conference)

                //notify that a conference participant was removed.
                Logger2.log("conference updated. refreshing list")
            }
            notifyConferenceListChanged()
        }
    }
}
