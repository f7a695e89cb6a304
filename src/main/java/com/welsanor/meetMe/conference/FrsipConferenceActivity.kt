/*
 * Shows a list of conferences and opens the details screen for the one the user picks. onCreate
 * sets up the toolbar, then asks the subclass for the list fragment, wraps it in a
 * ConferenceListPresenter and places it in flContainer. When a number is picked, onNumberSelected
 * starts the subclass's details activity with that number as an extra. Subclasses supply both the
 * fragment and the details activity class.
 */
package com.welsanor.meetMe.conference

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity
import unnamed.BaseConferenceFragment
import unnamed.ConferenceContract
import unnamed.ConferenceListPresenter
import unnamed.R

abstract class FrsipConferenceActivity : AppCompatActivity(), ConferenceListPresenter.NumberSelectListener {

    /**
     * Set once in setUpPresenter and kept for the activity's lifetime.
     */
    private var presenter: ConferenceContract.ConferencePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conference)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setUpPresenter()
    }

    abstract fun createConferenceFragment(): BaseConferenceFragment

    abstract fun getDetailsActivityClass(): Class<out FrsipConferenceDetailsActivity>

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up is treated as Back, and the call still falls through to super, whose result is
        // returned.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setUpPresenter() {
        val conferenceFragment = createConferenceFragment()
        // The activity implements ConferenceListPresenter.NumberSelectListener, so it is passed in
        // here to receive picks through onNumberSelected.
        presenter = ConferenceListPresenter(this, conferenceFragment, this)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // replace leaves only this fragment in the container, even when onCreate runs again after
        // recreation.
        fragmentTransaction.replace(R.id.flContainer, conferenceFragment)
        fragmentTransaction.commit()
    }

    override fun onNumberSelected(conferenceNumber: String) {
        val detailsActivityIntent = Intent(this, getDetailsActivityClass())
        // The key comes from the details activity itself, so its onCreate reads the number back
        // under the same string.
        detailsActivityIntent.putExtra(FrsipConferenceDetailsActivity.getConferenceNumberKey(), conferenceNumber)
        this.startActivity(detailsActivityIntent)
    }
}
