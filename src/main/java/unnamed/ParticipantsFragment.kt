/*
 * Hosts the participant list in a swipe-to-refresh RecyclerView and acts as the view for a
 * presenter, forwarding lifecycle callbacks and row events to it. The presenter arrives through
 * setPresenter and may be null, in which case each forward is skipped. Subclasses provide the
 * concrete adapter and a theme color. Each showParticipants call builds a fresh adapter and
 * item-touch helper around the given list while keeping the scroll position, and showError swaps
 * the list for an error layout whose taps go to the presenter.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.support.v4.content.ContextCompat
import android.support.v7.widget.helper.ItemTouchHelper

abstract class ParticipantsFragment : BaseFragment2(), ParticipantsContract.View2 {
  /**
   * Null until setPresenter is called.
   */
  private var presenter: ParticipantsContract.Presenter? = null
  private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
  private lateinit var mRecyclerView: RecyclerView
  private lateinit var mLayoutError: LinearLayout
  private lateinit var mTextInviteSomeone: TextView
  /**
   * Replaced on every showParticipants; null before the first call, so the refresh methods do
   * nothing until then.
   */
  private var adapter: ParticipantAdapter? = null
  /**
   * Kept so the previous helper can be detached before a new one is attached.
   */
  private var itemTouchHelper: ItemTouchHelper? = null

  abstract val themeRes: Int

  abstract fun createAdapter(context: Context, participants: ArrayList<ConferenceParticipant>, listener: ParticipantAdapter.ParticipantListener): ParticipantAdapter

  /**
   * Throws if the fragment is not attached, because getActivity() then returns null.
   */
  override fun getHostActivity() = getActivity() as Activity

  override fun setPresenter(presenter: ParticipantsContract.Presenter) {
    this.presenter = presenter
  }

  override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_participants, group, false)
  }

  /**
   * The lateinit views are set only here, so presenter calls to showParticipants or showError must
   * come after this step.
   */
  override fun onActivityCreated(bundle: Bundle?) {
    super.onActivityCreated(bundle)
    mLayoutError = getView()?.findViewById(R.id.llError) as LinearLayout
    mTextInviteSomeone = getView()?.findViewById(R.id.tvInviteSomeone) as TextView
    mTextInviteSomeone.setTextColor(ContextCompat.getColor(requireContext(), getThemeColorRes()))
    mSwipeRefreshLayout = getView()?.findViewById(R.id.srlParticipants) as SwipeRefreshLayout
    mRecyclerView = getView()?.findViewById(R.id.rvParticipants) as RecyclerView
    mRecyclerView.layoutManager = LinearLayoutManager(getActivity())
    mLayoutError.setOnClickListener { presenter?.onErrorLayoutClick() }

    val context = getContext()
    if (context != null) {
      // The same color is passed three times, so the refresh spinner shows a single color instead
      // of cycling.
      mSwipeRefreshLayout.setColorSchemeColors(
          ContextCompat.getColor(context, getThemeColorRes()),
          ContextCompat.getColor(context, getThemeColorRes()),
          ContextCompat.getColor(context, getThemeColorRes())
      )
    }

    mSwipeRefreshLayout.setOnRefreshListener {
      presenter?.refresh()
    }
  }

  private fun getThemeColorRes(): Int {
    return if (themeRes != 0) themeRes else R.color.defaultTheme
  }

  override fun setRefreshing2(b: Boolean) {
    // Skips the update when the fragment has no view, for example after it has been destroyed.
    if (getView() == null) return
    postRefreshing(b)
  }

  private fun postRefreshing(b: Boolean) {
    // Posting defers the change to the view's message queue, so it applies even if called before
    // the layout is ready.
    mSwipeRefreshLayout.post { mSwipeRefreshLayout.isRefreshing = b }
  }

  /**
   * Forwards start, resume and stop to the presenter; onPause is not forwarded.
   */
  override fun onStart() {
    super.onStart()
    presenter?.start()
  }

  override fun onResume() {
    super.onResume()
    presenter?.resume()
  }

  override fun onStop() {
    super.onStop()
    presenter?.stop()
  }

  override fun showParticipants(participants: ArrayList<ConferenceParticipant>) {
    // Keep the scroll position when the adapter is replaced
    val parcelable = mRecyclerView.layoutManager?.onSaveInstanceState()
    // Throws if the fragment is not attached to a context.
    val context = requireContext()
    adapter = createAdapter(context, participants, object : ParticipantAdapter.ParticipantListener {
      override fun onParticipantClick(position: Int) {
        presenter?.onParticipantClick(position)
      }

      override fun onParticipantLongClick(position: Int) {
        val presenter = presenter
        // The whole list is rebound only when the presenter reports that the long press changed
        // something.
        if (presenter != null && presenter.onParticipantLongClick(getActivity() as AppCompatActivity, position)) {
          refreshParticipants()
        }
      }

      override fun isSelectionMode(): Boolean {
        return presenter?.isSelectionMode() ?: false
      }

      override fun isParticipantChecked(position: Int): Boolean {
        return presenter?.isParticipantChecked(position) ?: false
      }

      override fun onMuteClick(position: Int) {
        presenter?.onMuteClick(position)
      }
    })

    mRecyclerView.adapter = adapter
    // Restoring after setAdapter reapplies the scroll position saved from the previous adapter.
    mRecyclerView.layoutManager?.onRestoreInstanceState(parcelable)

    // Long-press drag and swipe are both disabled, so this helper starts no gestures of its own.
    val callback = object : SwipeDragCallback(adapter) {
      override fun isLongPressDragEnabled() = false
      override fun isItemViewSwipeEnabled() = false
    }

    // The old helper is detached so two helpers never handle the same RecyclerView; on the first
    // call it is null and this is skipped.
    itemTouchHelper?.attachToRecyclerView(null)
    itemTouchHelper = ItemTouchHelper(callback)
    itemTouchHelper?.attachToRecyclerView(mRecyclerView)
    mRecyclerView.visibility = View.VISIBLE
    mLayoutError.visibility = View.GONE
  }

  override fun refreshParticipantAt(position: Int) {
    // Rebinds only the row at position.
    adapter?.notifyItemChanged(position)
  }

  override fun refreshParticipants() {
    adapter?.notifyDataSetChanged()
  }

  override fun showError(errorMsg: String) {
    // Reverses the last two steps of showParticipants: the list is hidden and the error layout
    // shown.
    mRecyclerView.visibility = View.GONE
    mLayoutError.visibility = View.VISIBLE
  }
}
