/*
 * Adds a corporate-directory layer to ContactPickerFragment: a contact-type spinner, a coloured
 * menu bar, a search box and paging as the list scrolls. onCreateView binds the lateinit views,
 * onViewCreated builds the two progress snackbars, and onActivityCreated adds the scroll listener,
 * so these callbacks must run in that order before anything uses those fields. Search text reaches
 * the presenter only when the keyboard's search action fires. Paging casts the presenter to
 * CorporateContactPresenter. The show/hide snackbar methods and scrollToPosition let callers show
 * progress and move the list.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

abstract class CorporateContactPickerFragment : ContactPickerFragment() {

    // Number of remaining items at which the next page is requested
    val loadMoreThreshold = 5

    /**
     * Subclasses return a colour resource id; returning 0 makes initRelativeLayoutMenu fall back
     * to R.color.login_bg.
     */
    abstract fun getBackgroundColor(): Int
    lateinit var mRelativeLayoutMenu: RelativeLayout
    lateinit var mSpinnerContactTypes: Spinner
    lateinit var mEditTextSearch: EditText

    lateinit var snackbarSearching: Snackbar
    lateinit var snackbarLoadingMore: Snackbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_contact_picker_temp, container, false)
        view?.let {
            initContactTypeSpinner(view)
            initRelativeLayoutMenu(view)
            initSearchBox(view)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both snackbars are indefinite and have a ProgressBar added to their layout, so each
        // stays up until its hide method dismisses it; calling show or hide before this runs
        // throws on the uninitialised lateinit.
        snackbarSearching = Snackbar.make(view, R.string.searching, Snackbar.LENGTH_INDEFINITE)
        val snackbarLayout = snackbarSearching.view
        (snackbarLayout as Snackbar.SnackbarLayout).addView(ProgressBar(activity))

        snackbarLoadingMore = Snackbar.make(view, R.string.loading_more, Snackbar.LENGTH_INDEFINITE)
        val snackbarLayout2 = snackbarLoadingMore.view
        (snackbarLayout2 as Snackbar.SnackbarLayout).addView(ProgressBar(activity))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Detaches searchWatcher from the search box, so typing no longer reaches it and searches
        // are sent only from the editor action set in initSearchBox.
        mEditTextSearch.removeTextChangedListener(searchWatcher)
        val linearLayoutManager = contactsList.layoutManager as LinearLayoutManager
        contactsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(view, dx, dy)
                // With 40 items and the last visible at position 35, 40 <= 35 + 5 holds and the
                // next page is requested; the check runs on every scroll callback while it stays
                // true.
                if (linearLayoutManager.itemCount <= linearLayoutManager.findLastVisibleItemPosition() + loadMoreThreshold) {
                    (presenter as CorporateContactPresenter).loadNextPage()
                }
            }
        })
    }

    fun initContactTypeSpinner(view: View) {
        mSpinnerContactTypes = view.findViewById<View>(R.id.spinContactTypes) as Spinner
        val dataAdapter: ArrayAdapter<*> = ArrayAdapter<Any>(requireContext(), R.layout.spinner_title, requireContext().resources.getStringArray(R.array.contact_types_with_corporate))
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        mSpinnerContactTypes.setAdapter(dataAdapter)
        // Index 2 is preselected without animation, and the listener ignores it, so only picking 0
        // or 1 reacts.
        mSpinnerContactTypes.setSelection(2, false)

        mSpinnerContactTypes.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                if(pos==0 || pos==1){
                    // Index 0 sets the corporate flag and index 1 clears it, then the screen is
                    // closed with a back press.
                    CallState.isCorporate = pos==0
                    activity?.onBackPressed()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })
    }

    fun initRelativeLayoutMenu(view: View) {
        mRelativeLayoutMenu = view.findViewById<View>(R.id.rlMenu) as RelativeLayout
        // A non-zero value from getBackgroundColor is used as given, as a colour resource id
        // resolved through ContextCompat.
        val color: Int = if (getBackgroundColor() == 0) R.color.login_bg else getBackgroundColor()
        mRelativeLayoutMenu.setBackgroundColor(ContextCompat.getColor(requireContext(), color))
    }

    fun initSearchBox(view: View) {
        mEditTextSearch = view.findViewById<View>(R.id.edtSearch) as EditText
        mEditTextSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {

            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning true consumes the search action; any other action returns false and
                // gets default handling.
                if (actionId==EditorInfo.IME_ACTION_SEARCH) {

                    presenter.onSearchTextChanged(v!!.text.toString())
                    // Focus moves to the menu bar so the search box gives it up, then the keyboard
                    // is hidden using the root view's window token.
                    mRelativeLayoutMenu.setFocusable(true)
                    mRelativeLayoutMenu.requestFocus()
                    val imm: InputMethodManager  = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0)

                    return true
                }
                return false
            }
        })
    }

    fun showSearchingSnackbar() {
        snackbarSearching.show()
    }

    fun hideSearchingSnackbar() {
        snackbarSearching.dismiss()
    }

    fun showLoadingMoreSnackbar() {
        snackbarLoadingMore.show()
    }

    fun hideLoadingMoreSnackbar() {
        snackbarLoadingMore.dismiss()
    }

    fun scrollToPosition(position: Int) {
        // A list with no layout manager makes this a no-op.
        contactsList.layoutManager?.scrollToPosition(position)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
