/*
 * Shows the details of one corporate contact that is passed in through the fragment arguments.
 * newInstance stores the contact as a Parcelable, onCreate reads it back, and onViewCreated fills
 * the name header and then calls populateDetails. That method shows or hides the company,
 * department and job title labels. It also builds label/value rows for the non-empty fields and
 * renders them through an inline ArrayAdapter. Number and e-mail rows get an action button, and
 * onClick forwards a tap on any row to that row's button.
 */
package unnamed

import android.support.v4.content.ContextCompat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.welsanor.contacts.picker.corporate.CorporateContact

import org.linphone.RootMainActivity

internal class CorporateContactDetailFragment : BaseFragment2(), View.OnClickListener {
    internal lateinit var listView: ListView
    /**
     * Read in onViewCreated, so the fragment must be built with newInstance. Without a "contact"
     * argument it stays unset, and the first read throws.
     */
    lateinit var contact: CorporateContact


    companion object {
        fun newInstance(contact: CorporateContact): CorporateContactDetailFragment {
            val fragment = CorporateContactDetailFragment()
            val bundle = Bundle()
            // The key "contact" must match the one read back in onCreate.
            bundle.putParcelable("contact", contact)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null)
            contact = args.getParcelable<CorporateContact>("contact")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_corporate_contact_detail, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val c = requireContext()

        val contactName = view.findViewById<TextView>(R.id.ContactNameLabel)
        contactName.text = contact.getDisplayName(c)

        // listView must be assigned before populateDetails runs, because that method sets its
        // adapter.
        listView = view.findViewById(R.id.frSIPContactDetails)
        populateDetails(view)
        val rlMenu = view.findViewById<RelativeLayout>(R.id.rlMenu)
        rlMenu.setBackgroundColor(ContextCompat.getColor(c, R.color.login_bg))
    }


    private fun populateDetails(view: View) {
        // Each pair holds a string resource id for the label and the field's value. Rows appear in
        // the order of the checks below, and an empty field gets no row.
        val details = ArrayList<Pair<Int, String>>()

        if (contact.firstNamePronunciation.isNotEmpty()) {
            details.add(
                Pair(
                    R.string.contact_view_first_name_pronunciation,
                    contact.firstNamePronunciation
                )
            )
        }
        if (contact.lastNamePronunciation.isNotEmpty()) {
            details.add(
                Pair(
                    R.string.contact_view_last_name_pronunciation,
                    contact.lastNamePronunciation
                )
            )
        }
        if (contact.otherName.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_other_name, contact.otherName))
        }
        if (contact.nameTitle.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_name_title, contact.nameTitle))
        }
        if (contact.phoneNumber.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_phone_number, contact.phoneNumber))
        }
        if (contact.mobileNumber.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_mobile_number, contact.mobileNumber))
        }

        if (contact.otherNumber.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_other_number, contact.otherNumber))
        }

        if (contact.smsNumber.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_sms_number, contact.smsNumber))
        }

        if (contact.fax.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_fax, contact.fax))
        }
        if (contact.email.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_email, contact.email))
        }
        if (contact.location.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_location, contact.location))
        }

        // Company, department and job title go to fixed labels above the list rather than into
        // rows. An empty value hides its label with GONE, so the label takes no space.
        val tvCorporateName = view.findViewById<TextView>(R.id.ContactCompany)
        if (contact.company.isEmpty()) tvCorporateName.visibility = View.GONE
        else tvCorporateName.text = contact.company

        val ContactDepartment = view.findViewById<TextView>(R.id.ContactDepartment)
        if (contact.department.isEmpty()) ContactDepartment.visibility = View.GONE
        else ContactDepartment.text = contact.department

        val ContactJobTitle = view.findViewById<TextView>(R.id.ContactJobTitle)
        if (contact.jobTitle.isEmpty()) ContactJobTitle.visibility = View.GONE
        else ContactJobTitle.text = contact.jobTitle


        // The base adapter is given the row layout with R.id.details as its text view, but getView
        // below fills every part of the row itself.
        val adapter = object : ArrayAdapter<Pair<Int, String>>
            (activity, R.layout.contact_detail_list_item, R.id.details, details) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled convertView keeps whatever icon, visibility and listeners its
                // previous row had, so every branch below resets the dial button.
                val view: View = convertView
                    ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.contact_detail_list_item, null)

                val pair = getItem(position)
                // label text and value of the row
                val detail = arrayOf(getString(pair.first), pair.second)


                // number rows get a dial button, e-mail rows a mail button, other rows none
                when {
                    // Matches on the resolved label text rather than on the resource id in
                    // pair.first. The fax row is not in this set, so it falls to the last branch
                    // and gets no button.
                    detail[0] == getString(R.string.contact_view_phone_number) || detail[0] == getString(
                        R.string.contact_view_work_number
                    ) || detail[0] == getString(R.string.contact_view_mobile_number) || detail[0] == getString(R.string.contact_view_other_number) || detail[0] == getString(
                        R.string.contact_view_sms_number
                    ) -> {
                        val tvDail = view.findViewById<ImageView>(R.id.dial)
                        tvDail.visibility = View.VISIBLE
                        tvDail.setOnClickListener(object : View.OnClickListener {
                            // The host activity must be a RootMainActivity. The number is passed
                            // as stored, before the display formatting applied further down.
                            override fun onClick(view: View) {
                                (activity as RootMainActivity).openDialerWithNumber(
                                    detail[1], contact.getDisplayName(context), null
                                )
                            }
                        })
                        tvDail.setImageResource(R.drawable.call_answer)
                    }
                    detail[0] == getString(R.string.contact_view_email) -> {
                        val tvDail = view.findViewById<ImageView>(R.id.dial)
                        tvDail.visibility = View.VISIBLE
                        tvDail.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // The raw value is appended to "mailto:" without escaping and
                                // opened with ACTION_VIEW.
                                if (detail[1].isNotEmpty()) startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("mailto:" + detail[1])
                                    )
                                )
                            }
                        })
                        tvDail.setImageResource(R.drawable.email)
                    }
                    else -> {
                        // Clearing the icon and listener and using INVISIBLE rather than GONE
                        // keeps the button's space in the row while leaving nothing to click.
                        view.findViewById<ImageView>(R.id.dial).setImageDrawable(null)
                        view.setOnClickListener(null)

                        view.findViewById<View>(R.id.dial).setOnClickListener(null)
                        view.findViewById<View>(R.id.dial).visibility = View.INVISIBLE
                    }
                }


                // Set after the when block, so it replaces the null listener cleared in the last
                // branch. Every row sends taps to this fragment's onClick.
                view.setOnClickListener(this@CorporateContactDetailFragment)

                if (detail.isNotEmpty()) {
                    val tvType = view.findViewById<TextView>(R.id.detailType)
                    val tvDetails = view.findViewById<TextView>(R.id.details)
                    // The send-message frame is always hidden in these rows, and its listener is
                    // cleared in case the row was recycled.
                    val tvSend = view.findViewById<FrameLayout>(R.id.textSendMessage)

                    tvType.visibility = View.VISIBLE
                    tvDetails.visibility = View.VISIBLE
                    tvSend.visibility = View.GONE
                    tvSend.setOnClickListener(null)

                    tvType.text = detail[0]
                    // number rows: strip spaces, format as a phone number, then show dashes as spaces; other rows show the value as is
                    tvDetails.text = if (pair.first in listOf(R.string.contact_view_phone_number, R.string.contact_view_work_number, R.string.contact_view_mobile_number, R.string.contact_view_other_number, R.string.contact_view_sms_number, R.string.contact_view_fax))
                        // Example: "555 123 4567" loses its spaces to "5551234567". If
                        // formatNumber returns "555-123-4567", the dashes become spaces again. The
                        // result depends on the formatting rules PhoneNumberUtils applies.
                        Html.fromHtml(PhoneNumberUtils.formatNumber(detail[1].replace(" ".toRegex(), "")).replace("-".toRegex(), " "))
                    else detail[1]
                } else view.findViewById<TextView>(R.id.details).text = pair.second

                return view
            }
        }

        // A new adapter is built on each populateDetails call, replacing any earlier one.
        listView.adapter = adapter
    }

    override fun onClick(view: View) {
        // A row tap does what the row's button does: dial a number, mail an address; other rows
        // have no button listener, so nothing happens.
        view.findViewById<View>(R.id.dial)?.performClick()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
