/*
 * Binds a list of conference participants to RecyclerView rows. Each row shows the name with the
 * caller number, the join time, a talk or listen label and an admin badge, plus either a selection
 * checkbox or the mute and listen-only indicators. Subclasses supply a theme color resource
 * through themeRes, and zero falls back to a default color. The optional listener drives row
 * behaviour: its isSelectionMode answer decides at bind time which controls are visible and
 * whether taps are forwarded. The adapter holds the caller's ArrayList itself, so onItemDismiss
 * removes entries from that same list.
 */
package unnamed

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat

abstract class ParticipantAdapter(
    private val mContext: Context,
    private val mParticipants: ArrayList<ConferenceParticipant>,
    private val listener: ParticipantAdapter.ParticipantListener?
) : RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder>(), ItemMoveListener {

  private val inflater: LayoutInflater = LayoutInflater.from(mContext)

  /**
   * Color resource id used for the type label, the admin and talk-only icons; 0 means use
   * R.color.defaultTheme, see getThemeColorRes.
   */
  abstract val themeRes: Int

  /**
   * Looks up every row view once when the holder is created, so binding only reuses the
   * references; a layout missing any of these ids makes the cast throw here.
   */
  inner class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(R.id.tvTitle) as TextView
    val subtitleView: TextView = itemView.findViewById(R.id.tvPrimarySubtitle) as TextView
    val typeView: TextView = itemView.findViewById(R.id.tvType) as TextView
    val separatorView: TextView = itemView.findViewById(R.id.tvSeparator) as TextView
    val adminIcon: ImageView = itemView.findViewById(R.id.ivAdmin) as ImageView
    val talkOnlyIcon: ImageView = itemView.findViewById(R.id.ivTalkOnly) as ImageView
    val selectCheckBox: CheckBox = itemView.findViewById(R.id.cbSelect) as CheckBox
    val mutedIcon: ImageView = itemView.findViewById(R.id.ivMuted) as ImageView
    val listenOnlyIcon: ImageView = itemView.findViewById(R.id.ivListenOnly) as ImageView
    val listenOnlyFrame: FrameLayout = itemView.findViewById(R.id.flListenOnly) as FrameLayout
    val mutedFrame: FrameLayout = itemView.findViewById(R.id.flMuted) as FrameLayout

    init {
      itemView.setOnClickListener {
        // Plain taps only matter in selection mode; outside it, or with no listener, the click is
        // ignored.
        if (listener != null && listener.isSelectionMode()) {
          // adapterPosition is read at click time rather than captured at bind, so it follows
          // moves and removals; it can be RecyclerView.NO_POSITION (-1) while the item is being
          // removed, and that value is passed on as is.
          listener.onParticipantClick(adapterPosition)
        }
      }

      itemView.setOnLongClickListener {
        listener?.onParticipantLongClick(adapterPosition)
        // Returning false reports the long press as not consumed, so the view's default long-click
        // handling still runs.
        return@setOnLongClickListener false
      }

      // Mute taps are forwarded whatever the mode, but they can only arrive while mutedFrame is
      // visible.
      mutedFrame.setOnClickListener {
        listener?.onMuteClick(adapterPosition)
      }

      // ViewCompat makes this a no-op on platforms without elevation support.
      ViewCompat.setElevation(itemView, 2f)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantAdapter.ParticipantViewHolder {
    val view = inflater.inflate(R.layout.adapter_participants, parent, false)
    return ParticipantViewHolder(view)
  }

  override fun onBindViewHolder(holder: ParticipantAdapter.ParticipantViewHolder, position: Int) {
    val participant = mParticipants[position]

    // For example, name "Ann" and number "1001" give "Ann <1001>"; an empty name puts the no_name
    // string, in angle brackets, before the number.
    val title = getDisplayName(participant) + " <" + participant.callerIdNumber + ">"
    holder.titleView.text = title

    val subtitle = mContext.getString(R.string.meetme_joined_at, AppUtils.formatDateTime(participant.joinTime))
    holder.subtitleView.text = subtitle

    holder.typeView.text = getRoleLabel(participant.joinOption)
    // The separator is shown exactly when getRoleLabel returns a non-empty label, that is, for
    // Talk or Listen.
    holder.separatorView.visibility = getRoleVisibility(participant.joinOption)

    holder.adminIcon.visibility = getAdminVisibility(participant.joinRole)
    // The talk-only icon is hidden on every bind, though it is still tinted below.
    holder.talkOnlyIcon.visibility = View.GONE
    holder.selectCheckBox.isChecked = isParticipantSelected(position)
    holder.selectCheckBox.visibility = getSelectionVisibility()
    val nonSelectionVisibility = getNonSelectionVisibility()
    holder.mutedFrame.visibility = nonSelectionVisibility
    holder.mutedIcon.visibility = nonSelectionVisibility
    holder.listenOnlyFrame.visibility = nonSelectionVisibility
    holder.listenOnlyIcon.visibility = nonSelectionVisibility
    // Must run after the four assignments above because it overwrites both frames; in selection
    // mode this makes one frame visible again while the icon inside it stays GONE.
    updateRoleVisibility(holder, participant.joinOption)

    holder.typeView.setTextColor(ContextCompat.getColor(mContext, getThemeColorRes()))

    AppUtils.tintDrawable(holder.adminIcon.drawable, ContextCompat.getColor(mContext, getThemeColorRes()))
    AppUtils.tintDrawable(holder.talkOnlyIcon.drawable, ContextCompat.getColor(mContext, getThemeColorRes()))
    // Muted participants get the opaque gray, unmuted ones the transparent gray.
    AppUtils.tintDrawable(holder.mutedIcon.drawable, getMutedColor(participant.muted))
    AppUtils.tintDrawable(holder.listenOnlyIcon.drawable, ContextCompat.getColor(mContext, R.color.red))
  }

  /**
   * Removes from the shared list first, then notifies only that row so RecyclerView animates it;
   * an out-of-range position throws before any notification.
   */
  override fun onItemDismiss(position: Int) {
    mParticipants.removeAt(position)
    notifyItemRemoved(position)
  }

  override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
    // Reordering is refused: false reports that no move happened, and the list is left unchanged.
    return false
  }

  override fun getItemCount(): Int {
    return mParticipants.size
  }

  /**
   * Row callbacks; every position passed is the holder's adapter position at the moment of the
   * event.
   */
  interface ParticipantListener {
    fun onParticipantClick(position: Int)
    fun onParticipantLongClick(position: Int)
    fun isSelectionMode(): Boolean
    fun isParticipantChecked(position: Int): Boolean
    fun onMuteClick(position: Int)
  }

  private fun getThemeColorRes(): Int {
    return if (themeRes != 0) themeRes else R.color.defaultTheme
  }

  /**
   * Listen participants get the listen-only frame in place of the mute frame; Talk and any other
   * option get the mute frame.
   */
  private fun updateRoleVisibility(holder: ParticipantViewHolder, joinRole: ConferenceParticipant.ParticipantJoinOption) {
    if (joinRole == ConferenceParticipant.ParticipantJoinOption.Listen) {
      holder.mutedFrame.visibility = View.GONE
      holder.listenOnlyFrame.visibility = View.VISIBLE
    } else {
      holder.mutedFrame.visibility = View.VISIBLE
      holder.listenOnlyFrame.visibility = View.GONE
    }
  }

  private fun isParticipantSelected(position: Int): Boolean {
    // With no listener nothing counts as checked.
    return listener?.isParticipantChecked(position) ?: false
  }

  private fun getSelectionVisibility(): Int {
    // The complement of getNonSelectionVisibility: the checkbox is shown only when a listener
    // exists and reports selection mode.
    return if (listener == null || !listener.isSelectionMode()) View.GONE else View.VISIBLE
  }

  private fun getNonSelectionVisibility(): Int {
    // In selection mode the mute and listen-only controls are hidden; with no listener they are
    // always shown.
    return if (listener != null && listener.isSelectionMode()) View.GONE else View.VISIBLE
  }

  private fun getMutedColor(muted: Boolean): Int {
    return if (muted) ContextCompat.getColor(mContext, R.color.custom_gray) else ContextCompat.getColor(mContext, R.color.custom_gray_transparent)
  }

  private fun getDisplayName(participant: ConferenceParticipant): String {
    return if (participant.callerIdName.isEmpty()) "<" + mContext.getString(R.string.no_name) + ">" else participant.callerIdName
  }

  private fun getAdminVisibility(joinRole: ConferenceParticipant.ParticipantRole): Int {
    return if (joinRole == ConferenceParticipant.ParticipantRole.Admin) View.VISIBLE else View.GONE
  }

  private fun getRoleLabel(joinOption: ConferenceParticipant.ParticipantJoinOption): String {
    // Options other than Talk and Listen get an empty label, and getRoleVisibility hides the
    // separator for them.
    return when (joinOption) {
      ConferenceParticipant.ParticipantJoinOption.Talk -> mContext.getString(R.string.user_talk)
      ConferenceParticipant.ParticipantJoinOption.Listen -> mContext.getString(R.string.user_listen)
      else -> ""
    }
  }

  private fun getRoleVisibility(joinOption: ConferenceParticipant.ParticipantJoinOption): Int {
    return if (joinOption == ConferenceParticipant.ParticipantJoinOption.Talk || joinOption == ConferenceParticipant.ParticipantJoinOption.Listen) View.VISIBLE else View.GONE
  }

  companion object {
    private val TAG = "aca"
  }
}
