package com.welsanor.blockage

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import org.linphone.RootApplication
import unnamed.AppResources3
import unnamed.BaseFragment2
import unnamed.BlockListAdapter
import unnamed.BlockRule
import unnamed.MessageInfoStore
import unnamed.NeighbourRemoveTask

/**
 * Lists the stored block rules. Tapping a row asks whether to unblock that rule.
 */
class BlockListFragment : BaseFragment2(), AdapterView.OnItemClickListener {
    private lateinit var blockListView: ListView
    private var blockList: ArrayList<BlockRule> = ArrayList()
    private lateinit var blockListAdapter: BlockListAdapter
    private var cache: HashMap<*, *>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(AppResources3.LayoutRes.fragment_block_list, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast throws if the fragment has no view yet or the layout lacks the chatsList id.
        blockListView = view?.findViewById<ListView>(AppResources3.IdRes.chatsList) as ListView
        blockListView.onItemClickListener = this

        loadBlockList()
    }

    /**
     * Start Unblock rule.
     * @param parent AdapterView in which the user clicked.
     * @param view View, within the AdapterView, that was clicked.
     * @param position Position of the view in the adapter.
     * @param id Row ID of the item in the adapter.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position with no rule gets no dialog.
        val blockItem = blockListAdapter.getBlockRule(position)
        if (blockItem != null) {
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setPositiveButton(AppResources3.StringRes.unblock_button_title,
                    UnblockClickListener(blockItem))
            // An empty listener is enough for Cancel, because the dialog dismisses itself.
            alertDialog.setNegativeButton(AppResources3.StringRes.cancel) { _, _ -> }
            alertDialog.create().show()
        }
    }

    /**
     * Load the block list and show all block rules set before.
     */
    private fun loadBlockList() {
        // Replaces both the list and the adapter. This runs again after every successful unblock,
        // so the list always matches the store.
        blockList = MessageInfoStore.loadBlockList(activity)
        blockListAdapter = BlockListAdapter(activity, blockList, this)
        blockListView.adapter = blockListAdapter
    }

    /**
     * Get the name of contact.
     * @param jid Id of contact.
     * @return Name of contact.
     */
    fun getDisplayName(jid: String): String =
            (activity?.application as RootApplication).getFullName(jid)

    /**
     * Clear cache before leaving the fragement.
     */
    fun clearCache() {
        if (cache != null) {
            cache?.clear()
        }
    }

    /**
     * Clear the cache when the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        //clear on destroy
        clearCache()
    }

    /**
     * Update block list UI after unblocked a call or an IM block.
     */
    companion object {
        fun refreshBlockList(view: BlockListFragment) {
            view.loadBlockList()
        }
    }

    /**
     * Action class for unblock button.
     */
    inner class UnblockClickListener(blockItem: BlockRule) : DialogInterface.OnClickListener {
        private var blockItem = blockItem

        override fun onClick(dialog: DialogInterface, which: Int) {
            // requireContext throws if the fragment has been detached by the time Unblock is
            // pressed.
            NeighbourRemoveTask.execute(requireContext(), blockItem,
                    object : NeighbourRemoveTask.NeighbourRemoveListener {
                        override fun onSuccess() {
                            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                            val editor = prefs.edit()

                            // A rule from "*" blocks everyone. Removing it also turns the matching
                            // preference off, so the settings agree with the block list. Rule
                            // types other than IM and Call change no preference.
                            if (getBlockItem().fromBareJid == "*") {
                                if (getBlockItem().blockType == BlockRule.BlockType.IM) {
                                    editor.putBoolean(requireContext()
                                            .getString(AppResources3.StringRes.pref_block_incoming_message), false)
                                } else if (getBlockItem().blockType == BlockRule.BlockType.Call) {
                                    editor.putBoolean(requireContext()
                                            .getString(AppResources3.StringRes.pref_block_voice_and_video), false)
                                }

                                editor.apply()
                            }

                            // The list is reloaded only on success. On failure it stays as it was
                            // and a toast is shown.
                            refreshBlockList(this@BlockListFragment)
                        }

                        override fun onFailure() {
                            Toast.makeText(activity, getString(AppResources3.StringRes.unblock_failed_message), Toast.LENGTH_LONG)
                                    .show()
                        }
                    })
        }

        fun getBlockItem(): BlockRule {
            return blockItem
        }
    }
}
