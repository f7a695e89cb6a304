/*
 * Shows a contact's avatar, name and id and lets the user block or unblock that contact for IM,
 * calls or both, through one BlockRule held by the activity. onCreate reads the id from the
 * intent, fills the rule's from and to addresses, and draws the buttons from the stored block
 * entries. A click sets the rule's blockType and starts NeighbourAddTask or NeighbourRemoveTask
 * with the progress bar showing. Each outcome, success or failure, redraws the buttons from
 * storage, which also hides the bar.
 */
package com.welsanor.chat.conversation.details

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.welsanor.messaging.common.Messaging
import org.linphone.RootApplication
import unnamed.AppResources3
import unnamed.AvatarUtils
import unnamed.BlockRule
import unnamed.MessageInfoStore
import unnamed.NeighbourAddTask
import unnamed.NeighbourRemoveTask
import unnamed.SipAddressUtils

class RootConversationDetailsWithBlockageActivity : AppCompatActivity() {
    private lateinit var contactPicture: ImageView
    private lateinit var blockIM: Button
    private lateinit var blockCall: Button
    private lateinit var blockAll: Button
    private lateinit var nameView: TextView
    private lateinit var jidView: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * The contact id comes from the intent, and both the stored block lookups and the rule's
     * fromBareJid use it.
     */
    private var jid = ""
    /**
     * One rule is reused for every request and only blockType changes between clicks, so a request
     * sends whichever type the last clicked button set.
     */
    private val blockInfo = BlockRule()

    /**
     * Preparation of UI. Show the participant logo and name.
     * Show a group of buttons to block/unblock this contact.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources3.LayoutRes.activity_layout_conversation_details_with_blockage)
        setSupportActionBar(findViewById<View>(AppResources3.IdRes.toolbar) as Toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        val special = supportActionBar
        if (special != null) {
            special.setTitle("")
        }

        // This must be read before updateButtons, which looks up block entries by this id; the !!
        // throws if the intent carries no extras.
        jid = intent.extras!!.getString("com.welsanor.messaging.application.MessagingApplication.JID")

        // Get the button, progress bar views
        blockIM = findViewById<View>(AppResources3.IdRes.block_chat) as Button
        blockCall = findViewById<View>(AppResources3.IdRes.block_call) as Button
        blockAll = findViewById<View>(AppResources3.IdRes.block_all) as Button
        progressBar = findViewById<View>(AppResources3.IdRes.loading_view) as ProgressBar

        // The click listener properties are already set here, because property initializers run
        // when the activity is constructed, before onCreate.
        updateButtons()

        //Get the contact picture, name and their "ID"
        contactPicture = findViewById<View>(AppResources3.IdRes.contactPicture) as ImageView
        nameView = findViewById<View>(AppResources3.IdRes.name) as TextView
        jidView = findViewById<View>(AppResources3.IdRes.jid) as TextView

        nameView.text = (application as RootApplication).getFullName(jid)
        jidView.text = jid

        blockInfo.fromBareJid = jid
        // The rule's target is the domain part of the user's own bare JID, not the full address.
        blockInfo.toBareJid = SipAddressUtils.getDomain(Messaging.getInstance().getBareJid(this))
        // The reply message and remarks are left empty, and nothing on this screen edits them.
        blockInfo.autoReplyMessage = ""
        blockInfo.remarks = ""
    }

    /**
     * Load the user picture.
     */
    override fun onResume() {
        super.onResume()
        // Running this in onResume redraws the avatar each time the screen comes back to the
        // foreground.
        AvatarUtils.showAvatarWithSize(this, contactPicture, jid,
                AppResources3.DrawableRes.uchat_incomingcall_avatar, false)
    }

    /**
     * Return to parent activity.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Update the buttons in conversation view.
     */
    private fun updateButtons() {
        // Each flag is true when the store holds an entry for this id with exactly that block
        // type.
        val imBlock: Boolean = MessageInfoStore.findBlockEntry(this, jid, BlockRule.BlockType.IM) != null
        val callBlock: Boolean = MessageInfoStore.findBlockEntry(this, jid, BlockRule.BlockType.Call) != null

        val allBlock: Boolean = MessageInfoStore.findBlockEntry(this, jid, BlockRule.BlockType.All) != null

        //Set the button text
        blockIM.setText(AppResources3.StringRes.block_im)
        // Defaults are applied first on every call, so a redraw after a request replaces any
        // unblock labels, listeners or hidden buttons left from the previous state.
        blockCall.setText(AppResources3.StringRes.block_call)
        blockAll.setText(AppResources3.StringRes.block_all)

        //Set button click listeners to block the contact
        blockIM.setOnClickListener(blockIMClickListener)
        blockCall.setOnClickListener(blockCallClickListener)
        blockAll.setOnClickListener(blockAllClickListener)

        //Make buttons visible
        blockIM.visibility = View.VISIBLE
        blockCall.visibility = View.VISIBLE
        blockAll.visibility = View.VISIBLE

        //If the contacts has been blocked from IM or Call then display the unblock
        //button provided that there are no more blocking options

        if (imBlock) {
            // Example: IM blocked, Call and All not blocked gives an unblock IM button, a block
            // call button and a hidden block all button, because block all is offered only when
            // neither single block exists.
            blockIM.setOnClickListener(unblockIMClickListener)
            blockIM.setText(AppResources3.StringRes.unblock_im)
            blockAll.visibility = View.GONE
        }

        if (callBlock) {
            blockCall.text = getString(AppResources3.StringRes.unblock_call)
            blockCall.setOnClickListener(unblockCallClickListener)
            blockAll.visibility = View.GONE
        }

        // This branch runs last, so an All entry overrides the two branches above: only the All
        // button shows, now as unblock, even if an earlier branch hid it.
        if (allBlock) {
            //IM and Call button will always be gone when block all button has been clicked
            //therefore there are no need to set click listener for those
            blockIM.visibility = View.GONE
            blockCall.visibility = View.GONE
            blockAll.visibility = View.VISIBLE

            blockAll.setOnClickListener(unblockAllClickListener)
            blockAll.setText(AppResources3.StringRes.unblock_all)
        }

        // This hides the bar that blockContact and unblockContact show, and both outcomes of each
        // request reach this line through refreshButtons.
        progressBar.visibility = View.GONE
    }

    /**
     * Action for block IM button.
     */
    private val blockIMClickListener: View.OnClickListener =
            View.OnClickListener {
                // Inside these lambdas this is the activity, since a lambda has no receiver of its
                // own; the type is written to the shared rule before the request is started.
                getBlockInfo(this).blockType = BlockRule.BlockType.IM
                onBlockContactClick((this))
            }

    /**
     * Action for unblock IM button.
     */
    private val unblockIMClickListener: View.OnClickListener =
            View.OnClickListener {
                getBlockInfo(this).blockType = BlockRule.BlockType.IM
                onUnblockContactClick(this)
            }

    /**
     * Action for block call button.
     */
    private val blockCallClickListener: View.OnClickListener =
            View.OnClickListener {
                getBlockInfo(this).blockType = BlockRule.BlockType.Call
                onBlockContactClick(this)
            }

    /**
     * Action for unblock Call button.
     */
    private val unblockCallClickListener: View.OnClickListener =
            View.OnClickListener {
                getBlockInfo(this).blockType = BlockRule.BlockType.Call
                onUnblockContactClick(this)
            }

    /**
     * Action for block all button.
     */
    private val blockAllClickListener: View.OnClickListener =
            View.OnClickListener {
                getBlockInfo(this).blockType = BlockRule.BlockType.All
                onBlockContactClick(this)
            }

    /**
     * Action for unblock all button.
     */
    private val unblockAllClickListener: View.OnClickListener =
            View.OnClickListener {
                getBlockInfo(this).blockType = BlockRule.BlockType.All
                onUnblockContactClick(this)
            }

    /**
     * Create block request.
     */
    private fun blockContact() {
        progressBar.visibility = View.VISIBLE

        // Both callbacks redraw from storage, so after a failure the buttons still show the stored
        // state rather than the requested one.
        NeighbourAddTask.execute(this, blockInfo,
                object : NeighbourAddTask.NeighbourAddListener {
                    override fun onSuccess() {
                        refreshButtons(this@RootConversationDetailsWithBlockageActivity)
                    }

                    override fun onFailure() {
                        Toast.makeText(this@RootConversationDetailsWithBlockageActivity, getString(AppResources3.StringRes.block_failed_message), Toast.LENGTH_LONG)
                                .show()

                        refreshButtons(this@RootConversationDetailsWithBlockageActivity)
                    }
                })
    }

    /**
     * Create unblock request.
     */
    private fun unblockContact() {
        progressBar.visibility = View.VISIBLE

        // This mirrors blockContact, using the remove task and the unblock failure message
        // instead.
        NeighbourRemoveTask.execute(this, blockInfo,
                object : NeighbourRemoveTask.NeighbourRemoveListener {
                    override fun onSuccess() {
                        refreshButtons(this@RootConversationDetailsWithBlockageActivity)
                    }

                    override fun onFailure() {
                        Toast.makeText(this@RootConversationDetailsWithBlockageActivity, getString(AppResources3.StringRes.unblock_failed_message), Toast.LENGTH_LONG)
                                .show()

                        refreshButtons(this@RootConversationDetailsWithBlockageActivity)
                    }
                })
    }

    /**
     * Helpers used by the click listeners and request callbacks.
     */
    companion object {
        /**
         * These companion helpers only forward to the private members of the given activity, so
         * listeners and task callbacks reach them through an explicit instance.
         */
        fun refreshButtons(chat: RootConversationDetailsWithBlockageActivity) {
            chat.updateButtons()
        }

        fun getBlockInfo(chat: RootConversationDetailsWithBlockageActivity): BlockRule {
            return chat.blockInfo
        }

        /**
         * Start the block request.
         */
        fun onBlockContactClick(chat: RootConversationDetailsWithBlockageActivity) {
            chat.blockContact()
        }

        /**
         * Start the unblock request.
         */
        fun onUnblockContactClick(chat: RootConversationDetailsWithBlockageActivity) {
            chat.unblockContact()
        }
    }
}
