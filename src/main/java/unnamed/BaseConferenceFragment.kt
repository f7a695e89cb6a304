/*
 * Shows a pull-to-refresh list of conferences, or an error layout, as the view half of a presenter
 * pair. The layout is inflated in onCreateView and its views are looked up in onActivityCreated,
 * where a pull gesture is wired to presenter.requestConferences. The presenter is registered in
 * onStart, started in onResume and unregistered in onStop. showConferences and showMessage switch
 * which of the list and the error layout is visible.
 */
package unnamed

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import unnamed.ConferenceContract.ConferencePresenter
import unnamed.ConferenceContract.ConferenceView

abstract class BaseConferenceFragment : Fragment(), ConferenceView {

    private lateinit var mLayoutError: LinearLayout
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mRecyclerView: RecyclerView
    private var adapter: ConferenceAdapter? = null
    private var presenter: ConferencePresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_conference, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view from onCreateView exists by now; the casts throw if an id is missing from the
        // layout.
        mLayoutError = view?.findViewById<View>(R.id.llError) as LinearLayout
        mSwipeRefreshLayout = view?.findViewById<View>(R.id.srlConference) as SwipeRefreshLayout
        mRecyclerView = view?.findViewById<View>(R.id.rvConference) as RecyclerView
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        // The same theme color is passed three times, so the refresh spinner shows one solid
        // color.
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(requireContext(), getThemeRes()),
                ContextCompat.getColor(requireContext(), getThemeRes()),
                ContextCompat.getColor(requireContext(), getThemeRes())
        )
        mSwipeRefreshLayout.setOnRefreshListener({ presenter?.requestConferences() })
    }

    private fun getThemeRes(): Int {
        return if (getThemeOverride() != 0) getThemeOverride() else R.color.defaultTheme
    }

    override fun setLoading(isLoading: Boolean) {
        // Calls arriving while the fragment has no view are dropped instead of touching views that
        // are not there.
        if (view != null) applyRefreshing(isLoading)
    }

    private fun applyRefreshing(refreshing: Boolean) {
        // Posting to the view's queue applies the change on the UI thread after pending work, so
        // the presenter may call this from any thread.
        mSwipeRefreshLayout.post({ mSwipeRefreshLayout.isRefreshing = refreshing })
    }

    override fun onStart() {
        super.onStart()
        presenter?.register()
    }

    override fun onResume() {
        super.onResume()
        presenter?.start()
    }

    override fun onStop() {
        super.onStop()
        presenter?.unregister()
    }

    abstract fun getThemeOverride(): Int

    /**
     * A new adapter replaces the previous one on each call, so the list is rebuilt from the given
     * conferences rather than merged.
     */
    override fun showConferences(conferences: List<Conference>) {
        adapter = ConferenceAdapter(requireContext(), conferences,
                object : ConferenceAdapter.OnConferenceClickListener {

                    override fun onConferenceSelected(number: String) {
                        // Row taps are forwarded by number; with no presenter they are ignored.
                        presenter?.selectNumber(number)
                    }
                })
        mRecyclerView.adapter = adapter
        mRecyclerView.visibility = View.VISIBLE
        mLayoutError.visibility = View.GONE
    }

    /**
     * Hides the list and shows the error layout; a later showConferences switches them back.
     */
    override fun showMessage(errorMsg: String) {
        mRecyclerView.visibility = View.GONE
        mLayoutError.visibility = View.VISIBLE
    }

    override fun setPresenter(presenter: ConferencePresenter?) {
        this.presenter = presenter
    }

    /** Ready while added to an activity with its view created. */
    override fun isReady(): Boolean {
        return isAdded && view != null
    }
}
