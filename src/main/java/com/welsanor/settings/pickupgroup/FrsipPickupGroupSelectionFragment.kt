/*
 * Shows pickup neighbours in a pull-to-refresh list below up to three header buttons, and acts as
 * the view side of an ItemListContract pair whose presenter is injected through setPresenter. The
 * presenter drives the screen: setLoading toggles the spinner, showTitle resets the header to one
 * visible button, showSubtitle and showError reveal the second and third buttons, hideEmptyState
 * hides them all, and showItems installs a new adapter over a copy of the list. User actions flow
 * back to the presenter: pulling down calls onRefresh, tapping a row reports the neighbour, and
 * tapping a header button reports its index. The presenter is told to unsubscribe when the
 * fragment is destroyed.
 */
package com.welsanor.settings.pickupgroup

import android.app.Activity
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import unnamed.BaseFragment2
import android.support.v4.content.ContextCompat
import unnamed.DividerDecoration
import unnamed.ItemListContract
import unnamed.PickupNeighbour
import unnamed.PickupNeighbourAdapter
import unnamed.ResourceIds

class FrsipPickupGroupSelectionFragment : BaseFragment2(), ItemListContract.ItemListView, PickupNeighbourAdapter.Listener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Indexed 0 to 2; the index is what ButtonClickListener passes to onPositionSelected, so this
     * order must stay btnOne, btnTwo, btnThree.
     */
    private lateinit var selectedButtons: Array<Button>
    private lateinit var firstRowLayout: LinearLayout
    private lateinit var secondRowLayout: LinearLayout
    /**
     * Nullable because it is set from outside through setPresenter; every use goes through ?., so
     * calls made before it is set are silently dropped.
     */
    private var presenter: ItemListContract.ItemListPresenter? = null
    private var neighbourAdapter: PickupNeighbourAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(ResourceIds.LayoutIds.fragment_pick_up_group_selection, container, false)
    }

    override fun getParentActivity(): Activity? {
        return activity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        swipeRefreshLayout = view?.findViewById<View>(ResourceIds.ViewIds.srlGroups) as SwipeRefreshLayout
        selectedButtons = arrayOf(view?.findViewById<View>(ResourceIds.ViewIds.btnOne) as Button, view?.findViewById<View>(ResourceIds.ViewIds.btnTwo) as Button, view?.findViewById<View>(ResourceIds.ViewIds.btnThree) as Button)
        firstRowLayout = view?.findViewById<View>(ResourceIds.ViewIds.llGroupsRowOne) as LinearLayout
        secondRowLayout = view?.findViewById<View>(ResourceIds.ViewIds.llGroupsRowTwo) as LinearLayout
        recyclerView = view?.findViewById<View>(ResourceIds.ViewIds.rvGroups) as RecyclerView

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(DividerDecoration(activity, LinearLayoutManager.VERTICAL))

        val color = ResourceIds.ColorIds.defaultTheme
        // The same theme colour is passed three times, so the refresh spinner shows a single
        // colour.
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(requireContext(), color), ContextCompat.getColor(requireContext(), color), ContextCompat.getColor(requireContext(), color))
        swipeRefreshLayout.setOnRefreshListener { presenter?.onRefresh() }

        for ((index, button) in selectedButtons.withIndex()) {
            button.setOnClickListener(ButtonClickListener(index, this@FrsipPickupGroupSelectionFragment))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.unsubscribe()
    }

    override fun setLoading(isLoading: Boolean) {
        swipeRefreshLayout.isRefreshing = isLoading
    }
    
    /**
     * Resets the header: only the first row and the first button, which carries the title, stay
     * visible.
     */
    override fun showTitle(title: String) {
        firstRowLayout.visibility = View.VISIBLE
        secondRowLayout.visibility = View.GONE
        selectedButtons[0].text = title
        selectedButtons[0].visibility = View.VISIBLE
        selectedButtons[1].visibility = View.GONE
        selectedButtons[2].visibility = View.GONE
        neighbourAdapter?.refresh()
    }

    override fun showSubtitle(title: String) {
        selectedButtons[1].text = title
        selectedButtons[1].visibility = View.VISIBLE
        neighbourAdapter?.refresh()
    }

    override fun showError(error: String) {
        // Makes the second row visible as well as the third button, so the error text shows even
        // after showTitle has hidden that row.
        secondRowLayout.visibility = View.VISIBLE
        selectedButtons[2].text = error
        selectedButtons[2].visibility = View.VISIBLE
        neighbourAdapter?.refresh()
    }

    override fun hideEmptyState() {
        firstRowLayout.visibility = View.GONE
        secondRowLayout.visibility = View.GONE
        for (button in selectedButtons) {
            button.visibility = View.GONE
        }
        neighbourAdapter?.refresh()
    }

    override fun showItems(items: MutableList<PickupNeighbour>) {
        swipeRefreshLayout.isRefreshing = false

        // Copies the incoming list so the adapter does not share the caller's list.
        val list = ArrayList<PickupNeighbour>(items)
        // A new adapter is built on every call instead of updating the old one, so any row state
        // held by the previous adapter is discarded.
        neighbourAdapter = PickupNeighbourAdapter(list, requireContext(), this)
        recyclerView.adapter = neighbourAdapter
        neighbourAdapter?.refresh()
    }

    override fun showEmptyState() {
        // Only stops the spinner; the current adapter and its rows are left unchanged.
        swipeRefreshLayout.isRefreshing = false
    }

    override fun onItemSelected(item: PickupNeighbour) {
        presenter?.onItemSelected(item)
    }

    override fun setPresenter(presenter: ItemListContract.ItemListPresenter?) {
        this.presenter = presenter
    }

    /**
     * Helper class used for awareness of which button is clicked.
     */
    private class ButtonClickListener(private val index: Int, private val fragment: FrsipPickupGroupSelectionFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            // Reads the fragment's presenter at click time, so a presenter set after the listeners
            // were attached is still reached.
            fragment.presenter?.onPositionSelected(index)
        }
    }
}
