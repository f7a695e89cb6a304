/*
 * Lets the user pick a contact from a tabbed pager, then pick one of that contact's numbers in a
 * dialog, and returns both as the activity result. The pager starts with one page. After layout, a
 * posted call asks the added SpecialPermissionFragment for status 5, and its callback rebuilds the
 * adapter with two pages on success or one page on failure. Each page is a ContactPickerFragment
 * whose presenter gets this activity as its ContactResultCallback, so a chosen contact comes back
 * through onContactChosen. The dialog callbacks store the chosen number in the selectedIndex and
 * selectedNumber fields, and the positive button reads it from there.
 */
package com.welsanor.contacts.picker

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast

import com.welsanor.call.transfer.TransferCallActivity

import android.support.v7.app.AlertDialog
import unnamed.AppResources
import unnamed.BaseFragment2
import unnamed.ContactPickerContract
import unnamed.ContactPickerFragment
import unnamed.ContactListPresenter
import unnamed.CursorContactPresenter
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import unnamed.SpecialPermissionFragment
import unnamed.StatusListener
import unnamed.AppUtils

/**
 * An activity that helps a user to pick a contact.
 * Has up to 2 tabs showing frsip and phone contacts.
 */
class ContactPickerActivity : AppCompatActivity(), ContactPickerContract.Presenter.ContactResultCallback {

    private var viewPager: ViewPager? = null
    private var loadingLayout: FrameLayout? = null
    private var pagerAdapter: ContactsPagerAdapter? = null

    /**
     * Shared with the dialog callbacks in onContactChosen: the single-choice listener writes these
     * and the positive button reads selectedNumber.
     */
    private var selectedIndex = 0
    private var pickerFragment: SpecialPermissionFragment? = null
    private var selectedNumber = ""

    private val tag = TransferCallActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.setStatusBarColor(this, AppResources.ColorRes.colorPrimaryDark)
        setContentView(AppResources.LayoutRes.activity_contact_picker)

        // The fragment is added before the pager is set up so that the later posted status call
        // has a pickerFragment to act on.
        initPickerFragment()

        val toolbar = findViewById(AppResources.IdRes.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(getString(AppResources.StringRes.select_a_contact))

        loadingLayout = findViewById(AppResources.IdRes.flLoading) as FrameLayout
        viewPager = findViewById(AppResources.IdRes.vpTransfer) as ViewPager
        viewPager?.offscreenPageLimit = 1

        // Only the first page exists until the posted status check decides whether a second page
        // is shown.
        pagerAdapter = ContactsPagerAdapter(supportFragmentManager, 1)
        viewPager?.adapter = pagerAdapter
        val tabLayout = findViewById(AppResources.IdRes.tlTransferType) as TabLayout
        tabLayout.setupWithViewPager(viewPager)

        // Posting defers the status call to a later main-thread message, after the add transaction
        // queued by commit() in initPickerFragment. If pickerFragment is null, the safe call skips
        // it and the pager keeps one page.
        Handler().post {
            pickerFragment?.onStatusChanged(5, object: StatusListener.StatusCallback {
                override fun onDone() {
                    // On success the adapter is replaced rather than updated, because pageCount is
                    // fixed per adapter instance. The tabs are then relinked to the new adapter.
                    viewPager?.offscreenPageLimit = 2
                    pagerAdapter = ContactsPagerAdapter(supportFragmentManager, 2)
                    viewPager?.adapter = pagerAdapter
                    tabLayout.setupWithViewPager(viewPager)
                }

                // On failure the one-page setup is rebuilt the same way, which keeps the pager and
                // tabs consistent with a fresh adapter.
                override fun onFail() {
                    viewPager?.offscreenPageLimit = 1
                    pagerAdapter = ContactsPagerAdapter(supportFragmentManager, 1)
                    viewPager?.adapter = pagerAdapter
                    tabLayout.setupWithViewPager(viewPager)
                }
            })
        }
    }

    /**
     * Adds the fragment without a container view, under SpecialPermissionFragment.getTag();
     * commit() runs the add later on the main thread, not at once.
     */
    private fun initPickerFragment() {
        pickerFragment = SpecialPermissionFragment.newInstance()
        supportFragmentManager.beginTransaction()
                .add(pickerFragment!!, SpecialPermissionFragment.getTag())
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        // The up button triggers back navigation, and the superclass result is still returned for
        // every item.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by a page presenter. The keys of numbers are treated as numbers and the values as
     * labels; hasDuplicateNumber is not read here.
     */
    override fun onContactChosen(name: String, numbers: Map<String, String>, hasDuplicateNumber: Boolean) {
        // A contact with no numbers shows a long toast and leaves the picker open.
        if (numbers.isEmpty()) {
            Toast.makeText(
                    this,
                    getString(AppResources.StringRes.please_choose_a_valid_contact),
                    Toast.LENGTH_LONG
            ).show()
            return
        }

        val numberNames = arrayOfNulls<CharSequence>(numbers.size)

        var index = 0
        for ((key, value) in numbers) {
            // number and label pairs
            numberNames[index] = "$key${if (value.isEmpty()) "" else " ($value)"}"
            index++
        }

        // Default to the first number
        val numbersList = ArrayList<String>(numbers.keys)
        // Both fields are reset on each call, because they keep the choice from any earlier
        // dialog.
        selectedIndex = 0
        selectedNumber = numbersList[0]

        // show dialog and ask to choose
        val builder = AlertDialog.Builder(this)
                .setTitle(name)
                .setSingleChoiceItems(numberNames, 0, { dialog, which ->
                    selectedIndex = which
                    // which indexes numbersList directly, because numberNames and numbersList were
                    // built by iterating the same map in the same order.
                    selectedNumber = numbersList[selectedIndex]
                })
                .setPositiveButton(getString(AppResources.StringRes.select), { _, _ ->
                    val intent = Intent()
                    // The caller gets the contact name and the chosen number under the companion's
                    // extra keys. The result code passed is requestCode, not RESULT_OK.
                    intent.putExtra(ContactPickerActivity.extraContactName, name)
                    intent.putExtra(ContactPickerActivity.extraContactNumber, selectedNumber)
                    setResult(ContactPickerActivity.requestCode, intent)
                    finish()
                })

        builder.show()
    }

    /**
     * Pager adapter with a fixed page count. Position 0 is one tab and every other position is the
     * second tab.
     */
    inner class ContactsPagerAdapter internal constructor(fragmentManager: FragmentManager, private val pageCount: Int) : FragmentPagerAdapter(fragmentManager) {

        override fun getItem(i: Int): BaseFragment2 {
            return createFragment(i)
        }

        private fun createFragment(i: Int): BaseFragment2 {
            val fragment = ContactPickerFragment()
            when (i) {
                // The presenter is built with the new fragment and this activity as callback, and
                // the adapter does not keep a reference to it.
                0 -> ContactListPresenter(applicationContext, fragment, this@ContactPickerActivity)
                else -> CursorContactPresenter(applicationContext, fragment, this@ContactPickerActivity)
            }

            return fragment
        }

        /**
         * Set once by the constructor: 1 or 2 in the calls in onCreate.
         */
        override fun getCount(): Int {
            return pageCount
        }

        override fun getPageTitle(i: Int): CharSequence {
            return getTitleForPosition(i)
        }

        private fun getTitleForPosition(i: Int): String {
            return when (i) {
                // Titles follow the same position split as createFragment, so each tab label
                // matches its presenter.
                0 -> this@ContactPickerActivity.getString(AppResources.StringRes.frsip_contacts)
                else -> this@ContactPickerActivity.getString(AppResources.StringRes.phone_contacts)
            }
        }
    }

    /**
     * Extra keys read by callers from the result intent. requestCode (5) is also used as the
     * result code in onContactChosen.
     */
    companion object {
        val extraContactName = "com.welsanor.contacts.picker.ContactPickerActivity.CONTACT_NAME"
        val extraContactNumber = "com.welsanor.contacts.picker.ContactPickerActivity.CONTACT_NUMBER"
        val requestCode = 5
    }
}
