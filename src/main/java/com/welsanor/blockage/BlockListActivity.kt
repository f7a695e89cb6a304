/*
 * Hosts the block list screen: inflates its layout, sets the layout's toolbar as the action bar
 * with an up arrow, and turns a tap on that arrow into a back press.
 */
package com.welsanor.blockage

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import unnamed.AppResources2
import unnamed.AppResources3

class BlockListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources3.LayoutRes.activity_block_list)
        setSupportActionBar(findViewById<View>(AppResources3.IdRes.toolbar) as Toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home item still falls through to the superclass, and its result is what gets
        // returned.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }
}
