/*
 * Adapts a fixed list of Conference items to a RecyclerView, one adapter_conference row per item.
 * Each view holder caches its three text views and a click listener when created. bindHolder fills
 * in the number, the participant-limit text and the bracketed status for the row's position. Taps
 * report the tapped row's number to the optional OnConferenceClickListener.
 */
package unnamed

import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

internal class ConferenceAdapter(private val mContext: Context, private val mConference: List<Conference>, private val listener: OnConferenceClickListener?) : RecyclerView.Adapter<ConferenceAdapter.ConferenceViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getItemCount(): Int {
        return mConference.size
    }

    override fun onBindViewHolder(holder: ConferenceViewHolder, position: Int) {
        bindHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConferenceViewHolder {
        return inflateHolder(parent, viewType)
    }

    private fun inflateHolder(parent: ViewGroup, viewType: Int): ConferenceViewHolder {
        val view = inflater.inflate(R.layout.adapter_conference, parent, false)
        return ConferenceViewHolder(view)
    }

    private fun bindHolder(holder: ConferenceViewHolder, position: Int) {
        val conference = mConference[position]
        holder.titleView.text = conference.number
        // Example: maxParticipants 0 shows the unlimited string, while 10 formats
        // meetme_max_participants with "10".
        holder.subtitleView.text = if (conference.maxParticipants.toString() == "0")
            mContext.getString(R.string.meetme_unlimited_participants)
        else
            mContext.getString(R.string.meetme_max_participants, conference.maxParticipants.toString())
        // The status is shown as its string form in square brackets, e.g. a status printing as x
        // becomes "[x]".
        holder.statusView.text = "[" + conference.status.toString() + "]"
    }

    interface OnConferenceClickListener {

        fun onConferenceSelected(number: String)

    }

    internal inner class ConferenceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleView: TextView
        val subtitleView: TextView
        val statusView: TextView

        init {
            titleView = itemView.findViewById<View>(R.id.tvTitle) as TextView
            subtitleView = itemView.findViewById<View>(R.id.tvPrimarySubtitle) as TextView
            statusView = itemView.findViewById<View>(R.id.tvStatus) as TextView
            // The listener is attached once per holder and reads adapterPosition at tap time, so a
            // recycled holder reports the row it currently shows; with a null listener taps do
            // nothing.
            itemView.setOnClickListener { listener?.let { it.onConferenceSelected(mConference[adapterPosition].number) } }
            // Applied once at creation; ViewCompat skips elevation on platform versions that lack
            // it.
            ViewCompat.setElevation(itemView, 2f)
        }
    }

    companion object {
        private val TAG = "abt"
    }
}
