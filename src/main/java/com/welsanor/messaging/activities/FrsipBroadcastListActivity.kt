/*
 * Lets the user pick broadcast targets from a list fragment and then opens a chat screen in
 * broadcast mode. onCreate inflates the layout, sets up the toolbar with an up arrow and looks up
 * the list fragment. The options menu supplies the broadcast action. When that action is chosen,
 * the room IDs of the fragment's selected rooms are passed as a string array to the chat activity
 * the subclass supplies, and this screen finishes.
 */
package com.welsanor.messaging.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.welsanor.messaging.fragments.FrsipBroadcastListFragment
import unnamed.AppResources
import unnamed.Emptiness

abstract class FrsipBroadcastListActivity : AppCompatActivity() {
    private lateinit var broadcastListFragment: FrsipBroadcastListFragment

    /**
     * Subclasses choose which chat screen the broadcast action starts; it receives the
     * "broadcastGroups" and "isBroadcasting" extras.
     */
    abstract val chatActivityClass: Class<out FrsipChatWindowActivity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.AlertLayoutIds.activity_broadcast_list)

        val myToolbar = findViewById<View>(AppResources.AlertViewIds.toolbar) as Toolbar
        setSupportActionBar(myToolbar)
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The fragment is declared in the layout, so it is found by view ID after setContentView;
        // the cast throws if that ID holds another fragment type.
        broadcastListFragment = supportFragmentManager
            .findFragmentById(AppResources.AlertViewIds.fBroadcastList) as FrsipBroadcastListFragment
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            AppResources.AlertViewIds.action_broadcast -> {
                val broadcastGroups = ArrayList<String>()
                val selectedRooms = broadcastListFragment.selectedRooms
                if (Emptiness.isNotEmpty(selectedRooms)) {
                    broadcastGroups.addAll(selectedRooms.map { it.roomId })
                }
                // With nothing selected, the action does nothing and the screen stays open.
                if (broadcastGroups.size > 0) {
                    val intent = Intent(this, chatActivityClass)
                    intent.putExtra("broadcastGroups", broadcastGroups.toTypedArray())
                    intent.putExtra("isBroadcasting", true)
                    startActivity(intent)
                    finish()
                }
            }
        }
        // Every item, including the handled ones, still falls through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(AppResources.MenuIds.menu_broadcast_list, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
