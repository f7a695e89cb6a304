/*
 * Runs a paged search of corporate contacts for a picker view and reports the picked contact to a
 * listener. The constructor attaches the presenter to the view. A change in the search text clears
 * the results and loads the first page, and loadNextPage appends the following page. Each result
 * rebuilds the adapter over the accumulated list, and a generation counter drops responses from
 * superseded searches. Tapped positions are mapped back to contacts and passed on.
 */
package unnamed

import android.content.Context

import com.welsanor.contacts.picker.corporate.CorporateContact
import unnamed.ContactPickerFragment.ContactClickListener

internal class CorporateContactPresenter(
    val context: Context,
    val view: ContactPickerContract.ContactPickerView,
    private val listener: OnContactSelectedListener?
) : ContactPickerContract.Presenter, ContactClickListener {

    private val pageSize = 20
    /**
     * Zero-based page index. The request offset is page * pageSize, so page 2 asks for items 40 to
     * 59.
     */
    private var page = 0
    private var query = ""
    var hasMore = true
    var loading = false
    var contacts: List<CorporateContact> = emptyList()
    /**
     * Bumped on every new search. A callback captures the value when its request is made and
     * ignores its response if the value no longer matches.
     */
    private var searchGeneration = 0

    init {
        view.attachPresenter(this)
    }

    /**
     * Shows whatever contacts are already loaded without starting a request.
     */
    override fun reset() {
        val adapter = CorporateContactAdapter(
            context,
            contacts,
            this
        )
        view.showAdapter(adapter)
        view.showSearchBar()
    }

    override fun onSearchTextChanged(query: String?) {


        if (query == null) return

        // A pending next-page load will be dropped by the generation check, so its snackbar is
        // hidden here.
        if (loading) (view as CorporateContactPickerFragment).hideLoadingMoreSnackbar()
        (view as CorporateContactPickerFragment).showSearchingSnackbar()
        searchGeneration++
        contacts = emptyList()
        page = 0
        this.query = query
        loadContacts(false)
    }

    fun loadNextPage() {
        // Stops overlapping requests and requests after the last page has been reached.
        if (loading || !hasMore) return
        page++
        loadContacts(true)
    }

    fun loadContacts(loadMore: Boolean) {
        val presenter = this

        // The view must be a CorporateContactPickerFragment; the cast lets the snackbar calls
        // below compile.
        view as CorporateContactPickerFragment
        val generation = searchGeneration
        loading = true
        if (loadMore) {
            view.showLoadingMoreSnackbar()
        }

        CorporateContactSearch.searchCorporateContacts(
            query,
            page * pageSize,
            pageSize,
            context,
            object : CorporateContactSearch.CorporateSearchCallback {
                override fun onResults(searchResults: MutableList<CorporateContact>, hasMore: Boolean) {
                    if (generation != searchGeneration) return
                    loading = false
                    presenter.hasMore = hasMore
                    // Index of the first appended contact. With 20 shown and 20 more arriving, the
                    // list scrolls to 20; for a new search it is 0.
                    val firstNewIndex = contacts.size
                    presenter.contacts += searchResults

                    val adapter = CorporateContactAdapter(
                        context,
                        contacts,
                        presenter
                    )
                    view.showAdapter(adapter)
                    view.scrollToPosition(firstNewIndex)
                    if (loadMore) {
                        view.hideLoadingMoreSnackbar()
                        loading = false
                    } else {
                        view.hideSearchingSnackbar()
                    }
                }


                override fun onFailure() {
                    if (generation != searchGeneration) return
                    loading = false
                    if (loadMore) {
                        view.hideLoadingMoreSnackbar()
                        // Rolls back the increment made in loadNextPage, so the next call asks for
                        // the same page again.
                        page--
                    } else {
                        view.hideSearchingSnackbar()
                    }

                    view.showError("")
                }

            })
    }

    override fun onContactClicked(position: Int) {
        // Positions outside the list and a null listener are ignored.
        val contact = contacts.getOrNull(position) ?: return
        if (listener != null) {
            listener.onContactSelected(contact)
        }
    }

    interface OnContactSelectedListener {
        fun onContactSelected(contact: CorporateContact)
    }
}
