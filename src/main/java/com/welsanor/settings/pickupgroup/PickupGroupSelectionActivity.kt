/*
 * Hosts the pickup-group selection screen: a toolbar with up navigation, a search field with a
 * clear control, and a fragment slot. setupFragment creates the fragment and a
 * PickupGroupSelectionPresenter that is given both this activity and the fragment, then inserts
 * the fragment. Each text change forwards the query to the presenter and shows the clear control
 * only while there is text. Tapping the clear control searches with an empty query and empties the
 * field.
 */
package com.welsanor.settings.pickupgroup

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import unnamed.PickupGroupSelectionPresenter
import unnamed.ResourceIds

class PickupGroupSelectionActivity : AppCompatActivity() {
    /**
     * Assigned in setupFragment at the end of onCreate; the text watcher and the clear listener
     * both read it, so they must not fire before that point.
     */
    private lateinit var presenter: PickupGroupSelectionPresenter
    private lateinit var clearLayout: FrameLayout
    private lateinit var searchEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the keyboard hidden when the screen opens, even though it contains a search field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(ResourceIds.LayoutIds.activity_pickup_group_selection)

        setSupportActionBar(findViewById<View>(ResourceIds.ViewIds.toolbar) as Toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        clearLayout = findViewById<View>(ResourceIds.ViewIds.flClear) as FrameLayout
        searchEditText = findViewById<View>(ResourceIds.ViewIds.edtSearch) as EditText
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                presenter.search(s.toString())
                // INVISIBLE rather than GONE keeps the control's space, so the search field does
                // not shift as the control appears or disappears.
                if (s.isEmpty()) {
                    clearLayout.visibility = View.INVISIBLE
                } else {
                    clearLayout.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        clearLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The setText("") below also triggers onTextChanged, which searches with the empty
                // query a second time and hides the clear control.
                presenter.search("")
                searchEditText.setText("")
            }
        })
        setupFragment()
    }

    private fun setupFragment() {
        val fragment = FrsipPickupGroupSelectionFragment()

        presenter = PickupGroupSelectionPresenter(this, fragment)

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // replace removes any fragment already in container_body, so the fragment shown is the one
        // this presenter was given.
        fragmentTransaction.replace(ResourceIds.ViewIds.container_body, fragment)
        fragmentTransaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
