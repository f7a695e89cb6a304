/*
 * Shows the stored broadcast rooms and lets the user toggle each one in or out of a selection that
 * the hosting activity reads through selectedRooms. onActivityCreated wires up the list view,
 * clears the selection and loads the list. Each tap flips one room's membership, matched by
 * roomId, and then redraws the rows through the adapter, which is given this fragment.
 */
package com.welsanor.messaging.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import unnamed.AppResources
import unnamed.BaseFragment2
import unnamed.BroadcastListAdapter
import unnamed.ChatRoom
import unnamed.Emptiness
import unnamed.MessageInfoStore

class FrsipBroadcastListFragment : BaseFragment2(),
    AdapterView.OnItemClickListener {

    private lateinit var listView: ListView
    private var adapter: BroadcastListAdapter? = null
    private var broadcastList: ArrayList<ChatRoom> = ArrayList()
    /**
     * Readable from outside but only replaced here; rooms are kept in tap order, with at most one
     * entry per roomId, because onItemClick removes a match instead of adding a second copy.
     */
    var selectedRooms : ArrayList<ChatRoom> = ArrayList()
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(AppResources.AlertLayoutIds.fragment_broadcast_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        listView = view?.findViewById<View>(AppResources.AlertViewIds.chatsList) as ListView
        listView.onItemClickListener = this
        // Reset on every onActivityCreated, so a recreated fragment starts with no rooms selected.
        selectedRooms = ArrayList()
        refreshBroadcastList()
    }

    private fun refreshBroadcastList() {
        broadcastList = MessageInfoStore.loadBroadcastList(activity)
        // The adapter is built whenever the list view does not hold it yet; otherwise it is just notified.
        if (adapter == null || listView.adapter !== adapter) {
            adapter = BroadcastListAdapter(activity, broadcastList, this)
            listView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Toggles the tapped room: if a room with the same roomId is already selected it is removed,
     * otherwise it is added. For example, tapping row 2 twice leaves the selection as it was.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        val broadcastGroup = adapter?.getBroadcast(i)
        if (broadcastGroup != null) {
            val index = findSelectedIndex(broadcastGroup)
            if (index >= 0) {
                selectedRooms.removeAt(index)
            } else {
                selectedRooms.add(broadcastGroup)
            }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Compares by roomId rather than object identity, so a reloaded ChatRoom for the same room
     * still counts as selected; a null item or an empty selection gives false.
     */
    fun isRoomSelected(item: ChatRoom?): Boolean {
        if (Emptiness.isNotEmpty(selectedRooms) && item != null) {
            return selectedRooms.any { it.roomId == item.roomId }
        }
        return false
    }

    /**
     * Returns the position of the first selected room that shares item's roomId, or -1 when there
     * is none, the selection is empty or item is null.
     */
    private fun findSelectedIndex(item: ChatRoom?): Int {
        if (Emptiness.isNotEmpty(selectedRooms) && item != null) {
            for (i in selectedRooms.indices) {
                if (selectedRooms[i].roomId == item.roomId) {
                    return i
                }
            }
        }
        return -1
    }
}
