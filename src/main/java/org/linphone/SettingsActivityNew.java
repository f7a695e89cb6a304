/*
 * Shows the user's day schedule, built from data fetched over an encrypted XML-over-TCP exchange,
 * and lets the user open a status for editing or remove an override. fetchSchedule fills the
 * static scheduleItems and sets BaseItem.serverTime, and fetchStatusesAndTimeSlots fills
 * myStatuses, timeSlots and matchings. buildSchedule turns scheduleItems into non-overlapping
 * scheduleEntries, placing lower priority numbers first and fitting higher numbers into the gaps
 * that buildTimeGaps reports. populateSchedule then sorts and merges the entries, finds the slot
 * covering the server time, and binds ScheduleAdapter. All times are "HH:MM" strings compared by
 * the isTime helpers, and the static lists are shared with other screens such as StatusManagerNew.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.AppResources;
import unnamed.ActivityTarget;
import unnamed.BaseFragment2;
import unnamed.BaseItem;
import unnamed.VoicemailSettings;
import unnamed.ContactDetails;
import unnamed.PrefixCriteria;
import unnamed.HexCodec;
import unnamed.LabelledValue;
import unnamed.ListItem2;
import unnamed.Logger2;
import unnamed.ExtendedEntry;
import unnamed.SyncState;
import unnamed.Option;
import unnamed.ProfileStore;
import unnamed.ResultCallback;
import unnamed.Routing;
import unnamed.ScheduleLoader;
import unnamed.StatusProfile;
import unnamed.StatusRecord;
import unnamed.StatusStep;
import unnamed.SyncSettings;
import unnamed.SearchRule;
import unnamed.IntArrayMatcher;
import unnamed.XmlTagParser;
import unnamed.CaseInsensitiveMatcher;

public class SettingsActivityNew extends BaseFragment2 implements AdapterView.OnItemClickListener, ResultCallback{


	/**
	 * Describe the entry that covers BaseItem.serverTime; populateSchedule resets all four and
	 * then fills them from the first matching entry.
	 */
	public static String currentDescription = "" ;
	public static String currentStatus = "" ;
	public static String currentStartTime;
	public static String currentEndTime;
	/**
	 * Status profiles parsed from <myStatus> blocks; findMyStatus and indexOfMyStatus search them
	 * by id, ignoring case, so this list must be non-null before rows are rendered or tapped.
	 */
	public static ArrayList<StatusProfile> myStatuses;
	/**
	 * Raw items from fetchSchedule: BaseItem rows per time range plus ListItem2 overrides, which
	 * the priority helpers skip.
	 */
	public static ArrayList<BaseItem> scheduleItems ;
	/**
	 * Triples parsed from <matching> blocks: name holds the time slot id, value the status id and
	 * index the time slot priority.
	 */
	public static ArrayList<Option> matchings;
	/**
	 * Time slots from fetchStatusesAndTimeSlots; populateSchedule uses them to turn the current
	 * entry's time slot id into a display name.
	 */
	public static ArrayList<StatusRecord> timeSlots;
	/**
	 * Display rows for one day, with ContactDetails fields reused: firstName is the start "HH:MM",
	 * lastName the end, company the label text, email the time slot id or an override label, and
	 * phone the status id.
	 */
	public static ArrayList<ContactDetails> scheduleEntries ;

	Button overrideButton;
	ListView scheduleList;
	/**
	 * Cached in onCreateView so the adapter can tell override rows by comparing an entry's email
	 * against them.
	 */
	public String manualOverrideLabel;
	public String fixedOverrideLabel;
	View editScheduleButton;
	View manageTimeSlotsButton;
	View rootView;
	ArrayAdapter<ContactDetails> adapter;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean active;
	TextView currentSlotText ;
	private Typeface regularFont;
	private Typeface boldFont;
	public static Time currentTime;


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		active = false;
	}


	/**
	 * Any success value of 1 or more shows the error dialog and returns early, which leaves the
	 * buttons disabled by run(); 0 re-enables them and renders scheduleEntries, which must already
	 * be built by buildSchedule.
	 */
	public void populateSchedule(int success) {
		
		if(getActivity() == null)
        {
            return;
        }
		if(success >= 1)
		{
			showScheduleError(getActivity());
			return;
		}
		overrideButton.setEnabled(true);
		
		if(getActivity()!= null){
			overrideButton.setTextColor(getResources().getColorStateList(
					AppResources.DrawableRes.text_button));
		}
		

		editScheduleButton.setEnabled(true);
		manageTimeSlotsButton.setEnabled(true);
		

		if(scheduleEntries == null) 
			return;
		// Plain string order sorts correctly only because times are zero-padded "HH:MM", so
		// "08:00" sorts before "17:00".
		Collections.sort(scheduleEntries, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				return compareEntries(
						(ContactDetails) arg0, (ContactDetails) arg1);
			}

			int compareEntries( ContactDetails e1,
					ContactDetails e2) {
				return e1.firstName.compareTo(e2.firstName);
			}
		});
		
		//sort ended, now merge adjacent entries of the same status
		for(int i = 0; i < scheduleEntries.size(); i ++)
		{
			// Each following entry with the same status id (phone, compared ignoring case) is
			// folded into entry i as long as neither row is an override, and entry i takes the
			// later end. For example, 08:00-12:00 A followed by 12:00-17:00 A becomes 08:00-17:00
			// A. The end is taken even if the two rows have a gap between them, and the inner loop
			// stops at the first entry that differs.
			int k = i + 1;
			while(k<scheduleEntries.size())
			{
				if(scheduleEntries.get(i).phone.equalsIgnoreCase(scheduleEntries.get(k).phone) && !scheduleEntries.get(i).company.contains("Override") && !scheduleEntries.get(k).company.contains("Override"))
				{
					scheduleEntries.get(i).lastName = scheduleEntries.get(k).lastName;
					scheduleEntries.remove(k);
				}
				else
					break;
			}
		}

		if(scheduleEntries == null)
			return;
		
		// Cleared on every render so that a slot from an earlier load is not shown when no entry
		// now covers the server time.
		currentDescription = "";
		currentStatus = "";
		currentStartTime = "";
		currentEndTime = "";

		// A row matches when start <= serverTime < end. With a server time of 12:00, 08:00-12:00
		// does not match but 12:00-17:00 does. BaseItem.serverTime must parse as "H:M", or the
		// comparison throws.
		for(int i = 0; i < scheduleEntries.size(); i ++)
		{
			//is this current slot?
			if(isTimeAfterOrEqual(BaseItem.serverTime , scheduleEntries.get(i).firstName) && isTimeBefore(BaseItem.serverTime, scheduleEntries.get(i).lastName)){
				currentDescription = scheduleEntries.get(i).company;
				currentStatus = scheduleEntries.get(i).email;
				currentStartTime = scheduleEntries.get(i).firstName;
				currentEndTime = scheduleEntries.get(i).lastName;
				break;
			}
		}
		
		// For regular rows, email holds a time slot id, which is swapped for that slot's name when
		// one is found. Override rows keep their override label.
		if(currentStatus != null   && !currentStatus.equals(getString(AppResources.StringRes.fixed_override)) && !currentStatus.equals(getString(AppResources.StringRes.manual_override))){
			//get name
			for(int i = 0;i < timeSlots.size();i++){
				if(currentStatus.equals(timeSlots.get(i).id)){
					currentStatus = timeSlots.get(i).name;
					break;
				}
			}
		}
		// The header is set only when the status text has more than one character; otherwise it
		// keeps its previous text.
		if(currentStatus != null && currentStatus.length() > 1)
		{
			currentSlotText.setText( Html.fromHtml(ProfileStore.getUsername(getActivity()) + " - <b>(" +currentStatus+")</b>"));
		}

		// The time period line is visible only when a current slot was found, because both fields
		// are "" otherwise.
		if(currentStartTime.length() > 0 && currentEndTime.length() > 0)
		{
			((TextView)rootView.findViewById(AppResources.IdRes.what_timeperiod_now)).setText(Html.fromHtml("<b>"+currentStartTime+" - " + currentEndTime +"</b>"));			
			((TextView)rootView.findViewById(AppResources.IdRes.what_timeperiod_now)).setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView)rootView.findViewById(AppResources.IdRes.what_timeperiod_now)).setVisibility(View.GONE);
		}
		
		if(getActivity()== null){
			return;
		}


		// A new adapter is built on every render over the same static list, so later changes to
		// scheduleEntries show up only after the next notify or render.
		adapter = new ScheduleAdapter(
				getActivity(), 
				AppResources.LayoutRes.simple_list_item_1, 
				AppResources.IdRes.text1,
				scheduleEntries);

		scheduleList.setAdapter(adapter);
		scheduleList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View viewClicked,
			int position, long mylng) {
		// Uses the adapter field, not the shadowing parameter, because ItemClickListener passes
		// the ListView. The row's phone is the status id, and it selects the profile and index
		// that the status editor reads from StatusManagerNew's static fields.
		ContactDetails details = this.adapter.getItem(position);
		StatusManagerNew.currentStatus = findMyStatus(details.phone);
		StatusManagerNew.selectedIndex = indexOfMyStatus(details.phone);
		StatusManagerNew.isNewStatus = false;
		StatusManagerNew.isEditingExisting = true;
		// The editor opens only when the status id matches a loaded profile. A tap on a row with
		// an unknown status does nothing.
		if(StatusManagerNew.currentStatus != null)
			((RootMainActivity)getActivity()).showFragmentWithOptions(ActivityTarget.FRSIPSTATUSEDITOR, null, false);

	}

	public void loadSchedule()
	{
		// Passes this fragment as the callback, so run() and populateSchedule are the hooks the
		// loader can drive.
		ScheduleLoader.create(getActivity(), this).start();

	}

	/**
	 * When OK is pressed, code 0 pops the back stack once, or twice when the activity reports it
	 * is ready; code 1 finishes the activity; any other code, such as -1, only dismisses the
	 * dialog.
	 */
	public void showMessage(String message, final int code)
	{
		
		AlertDialog dialog;
		dialog= (new    AlertDialog.Builder(getActivity())).create();
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.setButton(getString(AppResources.StringRes.confirm_ok),   new    DialogInterface.OnClickListener()
		{
			@Override
			public    void    onClick(DialogInterface    dialog,    int    which) {
				dialog.dismiss();

				// The dialog cannot be cancelled, so this button is the only way to close it and
				// trigger the navigation.
				if(code == 0)
				{
					((RootMainActivity)getActivity()).getSupportFragmentManager().popBackStack();
					if(((RootMainActivity)getActivity()).isApplicationReady()){
						((RootMainActivity)getActivity()).getSupportFragmentManager().popBackStack();
					}
				}
				else if(code == 1)
				{
					getActivity().finish();
				}

			}
		});
		dialog.show();
	}

	@Override
	public void run() {
		// Disables the edit, manage and override buttons and greys the override text;
		// populateSchedule turns them back on after a successful load.
		currentTime = new Time();
		editScheduleButton.setEnabled(false);
		manageTimeSlotsButton.setEnabled(false);
		overrideButton.setEnabled(false);
		overrideButton.setTextColor(getResources().getColor(
				AppResources.ColorRes.text_button_disabled));
	}

	/**
	 * Linear search that ignores case and returns the first match, or null when no profile has
	 * that id.
	 */
	public StatusProfile findMyStatus(String id)
	{
		for(int i = 0; i < myStatuses.size(); i++)
		{
			if(myStatuses.get(i).id.equalsIgnoreCase(id))
				return myStatuses.get(i);
		}
		return null;
	}

	/**
	 * Same matching as findMyStatus but returns the position, or -1 when nothing matches; the two
	 * must stay in step because onItemClick stores both.
	 */
	public int indexOfMyStatus(String id)
	{
		for(int i = 0; i < myStatuses.size(); i++)
		{
			if(myStatuses.get(i).id.equalsIgnoreCase(id))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the first rule whose type equals the stage, ignoring case. If there is none and the
	 * stage is "1", it creates a type "1" rule and appends it to profile.rules, so later calls
	 * return that same object. Other stages return null, and so does a null profile with stage
	 * "0".
	 */
	static Routing findRouting(StatusProfile profile, String stage)
	{
		if(profile != null && profile.rules != null)
		{
			for(Routing routing : profile.rules)
			{
				if(routing != null && routing.type != null &&routing.type.equalsIgnoreCase(stage))
					return routing;
			}
		}
		if(stage != null && stage.equals("1")) //return if no other
		{

			Routing routing = new Routing();
			routing.type = "1";
			profile.rules.add(routing);
			return routing;

		}
		return null;
	}

	/**
	 * Returns -1 for a null or empty list. Because max starts at 1, a list whose regular items all
	 * have priority 0 still yields 1. Overrides are not counted.
	 */
	public static int maxPriority()
	{
		if(scheduleItems == null || scheduleItems.size() < 1)
			return -1;
		int max = 1;
		for(int i = 0; i < scheduleItems.size(); i++)
		{
			if(scheduleItems.get(i) instanceof ListItem2)
				continue;
			if(scheduleItems.get(i).priority > max)
				max = scheduleItems.get(i).priority;
		}
		return max;
	}
	/**
	 * Unlike maxPriority, this needs scheduleItems to be non-null. min starts from item 0 even
	 * when that item is an override, so an override's priority can lower the result.
	 */
	public static int minPriority()
	{
		if(scheduleItems.size() < 1)
			return -1;
		int min = scheduleItems.get(0).priority;
		for(int i = 0; i < scheduleItems.size(); i++)
		{
			if(scheduleItems.get(i) instanceof ListItem2)
				continue;		
			if(scheduleItems.get(i).priority < min)
				min = scheduleItems.get(i).priority;
		}
		return min;
	}

	/**
	 * Returns the first ListItem2 in list order, or null when the list is null or has no override.
	 */
	public static ListItem2 findOverride()
	{
		for(int i = 0; scheduleItems != null && i < scheduleItems.size(); i++)
		{
			if(scheduleItems.get(i) instanceof ListItem2)
				return (ListItem2)scheduleItems.get(i);
		}
		return null;
	}

	/**
	 * Keeps the items in their scheduleItems order, which decides which item of a priority group
	 * claims a gap first.
	 */
	public static ArrayList<BaseItem> getItemsByPriority(int priority)
	{
		ArrayList<BaseItem> items = new ArrayList<BaseItem>();
		for(int i = 0; i < scheduleItems.size(); i++)
		{
			if(scheduleItems.get(i) instanceof ListItem2)
				continue;
			if(scheduleItems.get(i).priority == priority)
				items.add(scheduleItems.get(i));
		}
		return items;
	}

	/**
	 * Replaces scheduleEntries with a day of non-overlapping rows. An override is placed first.
	 * Then priorities run from min to max, so lower numbers take time first and higher numbers
	 * only fill the gaps that remain. For example, with priority 1 at 09:00-17:00 and priority 2
	 * at 08:00-18:00, the priority 2 item ends up as 08:00-09:00 and 17:00-18:00.
	 */
	public static void buildSchedule(Context ctx)
	{
		int max = maxPriority();
		int min = minPriority();
		ListItem2 override = findOverride();
		scheduleEntries = new ArrayList<ContactDetails>();
		if(override != null)
		{
			// Forwarding and manual overrides cover 00:00-23:59 and return at once, so no regular
			// item appears beside them.
			if(override.expireOption == 2) // forwarding
			{
				ContactDetails p = new ContactDetails();
				p.lastName = "23:59";
				p.firstName = "00:00";
				String ref = ctx.getString( AppResources.StringRes.manual_override);
				p.company = String.format(ctx.getString(AppResources.StringRes.forward_all_calls_to_number), override.url);
				p.phone = override.statusId;
				p.email=ref;
				scheduleEntries.add(p);
				return;
			}
			else if(override.expireOption == 1) // manual
			{
				ContactDetails p = new ContactDetails();
				p.lastName = "23:59";
				p.firstName = "00:00";
				String ref = ctx.getString( AppResources.StringRes.manual_override);
				p.company = override.status+" (" + ref+")";
				p.phone = override.statusId;
				p.email=ref;
				scheduleEntries.add(p);
				return;
			}
			else
			{
				// Any other expire option gives a fixed override that keeps its own times, and
				// regular items are then fitted around it.
				ContactDetails p = new ContactDetails();
				p.firstName = override.startTime;
				p.lastName = override.endTime;
				String ref = ctx.getString( AppResources.StringRes.fixed_override);
				p.company = override.status+" (" + ref+")";
				p.phone = override.statusId;
				p.email=ref;
				scheduleEntries.add(p);
			}
		}


		// Walks every integer from min to max; numbers with no items just give empty lists. When
		// scheduleItems is empty, min and max are both -1.
		for(int i = min; i <= max; i++)
		{
			ArrayList<BaseItem> list;
			list = getItemsByPriority(i);

			for(int j = 0; j < list.size(); j++)
			{
				if(scheduleEntries.size() >= 1)
				{
					// Gaps are recomputed for each item because entries added for the previous
					// item change them. The call also re-sorts scheduleEntries by start.
					ArrayList<LabelledValue> times = buildTimeGaps();
					BaseItem t = list.get(j);
					boolean stop = false;
					for(int k = 0;  k < times.size(); k++)
					{
						// The item overlaps a gap when gapStart <= itemEnd and gapEnd > itemStart;
						// the item's end is inclusive against the gap's start.
						if(isTimeBeforeOrEqual(times.get(k).label,t.endTime) && isTimeAfter(times.get(k).value, t.startTime)  )
						{
							ContactDetails p = new ContactDetails();
							// The piece starts at the later of the gap start and the item start.
							p.firstName = isTimeAfter(times.get(k).label,t.startTime)? times.get(k). label:t.startTime;
							// If the item ends inside this gap, the piece ends at the item's end
							// and the search stops. Otherwise the piece ends at the gap's end and
							// the item's startTime moves there, so the rest is tried against later
							// gaps. This changes the BaseItem in scheduleItems itself.
							if(isTimeBeforeOrEqual(t.endTime,times.get(k).value))
							{
								p.lastName = t.endTime;									
								stop = true;
								if(j == (list.size() - 1))
									k = times.size();
							}
							else
							{
								p.lastName = times.get(k).value;
								t.startTime = times.get(k).value;
							}
							p.company = t.status;
							p.email = t.timeSlotId;
							p.phone = t.statusId;
							// The rank was worked out before this item's earlier pieces were
							// inserted. With 09:00-12:00 placed and an item of 08:00-14:00, the
							// pieces 08:00-09:00 at rank 0 and 12:00-14:00 at rank 1 land out of
							// order, and the sort in the next buildTimeGaps or in populateSchedule
							// puts them right.
							scheduleEntries.add(times.get(k).rank, p);									
							if(stop == true)
								break;

						}
					}
					if(j == (list.size() - 1))
						break;
				}
				else
				{
					// The very first item is placed whole as the base that later items are fitted
					// around.
					ContactDetails p = new ContactDetails();
					p.firstName = list.get(j).startTime;
					p.lastName = list.get(j).endTime;
					p.company = list.get(j).status;
					p.email = list.get(j).timeSlotId;
					p.phone = list.get(j).statusId;
					scheduleEntries.add(p);
				}
			}

		}				

	}

	/**
	 * Sorts scheduleEntries in place by start and returns the uncovered spans: label is the span's
	 * start, value its end, and rank the index where a filling row belongs. The list must not be
	 * empty. For example, 09:00-12:00 and 13:00-17:00 give 00:00-09:00 rank 0, 12:00-13:00 rank 1
	 * and 17:00-23:59 rank 2.
	 */
	public static ArrayList<LabelledValue> buildTimeGaps()	
	{
		ArrayList<LabelledValue> rv = new ArrayList<LabelledValue>();
		Collections.sort(scheduleEntries, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				return compareEntries(
						(ContactDetails) arg0, (ContactDetails) arg1);
			}

			int compareEntries( ContactDetails e1,
					ContactDetails e2) {
				return e1.firstName.compareTo(e2.firstName);
			}
		});


		// A leading gap exists only when the first row starts after 00:00.
		if(  isTimeAfter( scheduleEntries.get(0).firstName  ,  "00:00"   ))
		{
			LabelledValue item  = new LabelledValue();
			item.label = "00:00";
			item.value = scheduleEntries.get(0).firstName;
			item.rank = 0;
			rv.add(item);
		}

		for(int i = 0; i < scheduleEntries.size() - 1; i++)
		{

			// A gap is recorded only when the next start is strictly later than the current end.
			// Touching or overlapping rows give none.
			if(  isTimeAfter( scheduleEntries.get(i+1).firstName  ,  scheduleEntries.get(i).lastName   ))
			{

				LabelledValue item  = new LabelledValue();
				item.label = scheduleEntries.get(i).lastName;
				item.value = scheduleEntries.get(i+1).firstName;
				item.rank = i + 1;

				rv.add(item);
			}

		}

		// 23:59 is treated as the end of the day, so a last row ending at 23:59 leaves no trailing
		// gap.
		if( isTimeBefore( scheduleEntries.get(scheduleEntries.size() - 1).lastName  ,  "23:59"   ))
		{
			LabelledValue item  = new LabelledValue();
			item.label = scheduleEntries.get(scheduleEntries.size() - 1).lastName;
			item.value = "23:59";
			item.rank = scheduleEntries.size();
			rv.add(item);
		}

		return rv;
	}

	/**
	 * Splits on ':' and compares hour, then minute, returning true when basis is strictly later:
	 * ("09:30", "09:15") gives true. Any seconds part is ignored, and a value without a colon or
	 * with non-numeric parts throws.
	 */
	public static boolean isTimeAfter(String basisTime, String testTime)
	{
		String[] basisParts = basisTime.split(":");
		String[] testParts = testTime.split(":");
		int basisHr = Integer.parseInt(basisParts[0]);
		int basisMin = Integer.parseInt(basisParts[1]);
		int testHr = Integer.parseInt(testParts[0]);
		int testMin = Integer.parseInt(testParts[1]);
		return (basisHr > testHr || (basisHr == testHr && basisMin > testMin));
	}

	/**
	 * Same parsing as isTimeAfter, but equal times return true.
	 */
	public static boolean isTimeAfterOrEqual(String basisTime, String testTime)
	{
		String[] basisParts = basisTime.split(":");
		String[] testParts = testTime.split(":");
		int basisHr = Integer.parseInt(basisParts[0]);
		int basisMin = Integer.parseInt(basisParts[1]);
		int testHr = Integer.parseInt(testParts[0]);
		int testMin = Integer.parseInt(testParts[1]);
		return (basisHr > testHr || (basisHr == testHr && basisMin >= testMin));
	}

	/**
	 * True when basis is earlier than or equal to test. ("12:00", "12:00") gives true.
	 */
	public static boolean isTimeBeforeOrEqual(String basisTime, String testTime)
	{
		String[] basisParts = basisTime.split(":");
		String[] testParts = testTime.split(":");
		int basisHr = Integer.parseInt(basisParts[0]);
		int basisMin = Integer.parseInt(basisParts[1]);
		int testHr = Integer.parseInt(testParts[0]);
		int testMin = Integer.parseInt(testParts[1]);
		return (basisHr < testHr || (basisHr == testHr && basisMin <= testMin));
	}

	/**
	 * True only when basis is strictly earlier: ("12:00", "12:00") gives false.
	 */
	public static boolean isTimeBefore(String basisTime, String testTime)
	{
		String[] basisParts = basisTime.split(":");
		String[] testParts = testTime.split(":");
		int basisHr = Integer.parseInt(basisParts[0]);
		int basisMin = Integer.parseInt(basisParts[1]);
		int testHr = Integer.parseInt(testParts[0]);
		int testMin = Integer.parseInt(testParts[1]);
		return (basisHr < testHr || (basisHr == testHr && basisMin < testMin));
	}

	/**
	 * Parses "Y-M-D" strings and passes the year unchanged to the deprecated Date constructor,
	 * which adds 1900 to both dates alike, so the order still holds. Any parse or index failure
	 * returns false instead of throwing.
	 */
	public static boolean isDateAfter(String basisDate, String testDate)
	{
		try
		{
		String[] basisParts = basisDate.split("-");
		String[] testParts = testDate.split("-");
		int basisYr = Integer.parseInt(basisParts[0]);
		int basisMth = Integer.parseInt(basisParts[1]);
		int basisDay = Integer.parseInt(basisParts[2]);
		int testYr = Integer.parseInt(testParts[0]);
		int testMth = Integer.parseInt(testParts[1]);
		int testDay = Integer.parseInt(testParts[2]);
		Date basis = new Date(basisYr, basisMth-1, basisDay);
		Date test = new Date(testYr, testMth -1, testDay );
		
		return (basis.compareTo(test)>0);
        }
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Mirror of isDateAfter with the comparison reversed; malformed input also returns false.
	 */
	public static boolean isDateBefore(String basisDate, String testDate)
	{
		try
		{
		String[] basisParts = basisDate.split("-");
		String[] testParts = testDate.split("-");
		int basisYr = Integer.parseInt(basisParts[0]);
		int basisMth = Integer.parseInt(basisParts[1]);
		int basisDay = Integer.parseInt(basisParts[2]);
		int testYr = Integer.parseInt(testParts[0]);
		int testMth = Integer.parseInt(testParts[1]);
		int testDay = Integer.parseInt(testParts[2]);
		Date basis = new Date(basisYr, basisMth-1, basisDay);
		Date test = new Date(testYr, testMth -1, testDay );
		return (basis.compareTo(test)<0);
		}
		catch(Exception e)
		{
			return false;
		}
	}


	/**
	 * Renders one schedule row: the time range, the label in bold, a routing summary that can be
	 * shown or hidden, and a cancel icon on override rows.
	 */
	class ScheduleAdapter extends ArrayAdapter<ContactDetails> {

		public ScheduleAdapter(Context context, int resource,
				int textViewResourceId, List<ContactDetails> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Taps on the row's text views are sent to onItemClick with this row's position, just
			// as a tap on the list item would be.
			final ItemClickListener clickListener = new ItemClickListener(null , position, 0);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			View view; 

			// A recycled view keeps the listeners and visibility set on it before, which the code
			// below overwrites only in some branches.
			if (convertView != null)
			{

				view = convertView;
			}
			else
			{
				view = inflater.inflate(AppResources.LayoutRes.schedule_list_item, parent, false);
			}
			String detail = "";

			ImageView cancelIcon = (ImageView)view.findViewById(AppResources.IdRes.cancel);





			ContactDetails item = getItem(position);
			final TextView detailView = (TextView)view.findViewById(AppResources.IdRes.stepDetail);

			detailView.setOnClickListener(clickListener);
			// Uses the status's routing of type "0". Stage "0" never creates a rule, so routing is
			// null when the status or rule is missing, and then the detail line is hidden.
			Routing routing = findRouting(findMyStatus(item.phone), "0");


			// Adds one line per step: voicemail steps name their greeting, and ring steps list
			// their optional seconds and their targets.
			for(int i = 0; routing != null && i < routing.steps.size(); i++)
			{				
				StatusStep step = routing.steps.get(i);
				if(step.voicemailSettings.enabled.equalsIgnoreCase("yes"))
				{

					VoicemailSettings voicemail = step.voicemailSettings;
					detail += "\n" + getString(AppResources.StringRes.voice_mail)+ ", ";
					// "none" and "busy" each have their own text, and any other greeting value is
					// shown as unavailable.
					if(voicemail.greeting.equalsIgnoreCase("none"))
						detail += getString(AppResources.StringRes.no_greeting);
					else if(voicemail.greeting.equalsIgnoreCase("busy"))
						detail += getString(AppResources.StringRes.busy_greeting);
					else
						detail += getString(AppResources.StringRes.unavailable);

				}
				else
				{
					detail += "\n" + getString(AppResources.StringRes.ring);
					SyncSettings ring = step.ringSettings;
					if(ring.ringTime.length() > 0)
						detail += " (" + step.ringSettings.ringTime +" "+getString(AppResources.StringRes.secs)+")";
					detail += ", ";
					String residue = "";
					if(ring.deskphone.equalsIgnoreCase("yes"))
						residue += getString(AppResources.StringRes.desk_phone);
					if(step.ringSettings.mobile.equalsIgnoreCase("yes"))
						residue += (residue.length() > 4 ? ", " : "")  + getString(AppResources.StringRes.contact_view_mobile_number);
					if(step.ringSettings.otherNumbers.size() > 0)
					{
						int limit = step.ringSettings.otherNumbers.size();
						for(int k = 0; k < limit; k++)
							residue += (residue.length() > 4 ? ", " : "")  + ring.otherNumbers.get(k);
					}
					detail += residue;
				}
			}
			if(routing != null)
				detailView.setText(detail);
			else
				detailView.setVisibility(View.GONE);
			detailView.setTypeface(regularFont);
			final ImageView showDetailIcon = (ImageView)view.findViewById(AppResources.IdRes.showDetail);
			// The toggle is wired only when a routing exists. It flips the detail's visibility and
			// the icon's selected state together.
			if(routing != null)
				showDetailIcon.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(detailView.getVisibility() == View.VISIBLE)
						{
							detailView.setVisibility(View.GONE);
							arg0.setSelected(false);
						}
						else
						{
							detailView.setVisibility(View.VISIBLE);
							arg0.setSelected(true);
						}

					}
				});
			// The first row starts expanded when it has a routing.
			if(position == 0 && routing  != null)
			{
				detailView.setVisibility(View.VISIBLE);
				showDetailIcon.setSelected(true);
			}
			else
			{
				if(routing == null )
					detailView.setVisibility(View.GONE);
				showDetailIcon.setSelected(false);
			}
			
			// Regular rows hide the cancel icon while keeping its space. A row whose email is null
			// or equals an override label counts as an override: it shows the icon and disables
			// the override button, since an override is already in place.
			if(item != null && item.email != null && !item.email.equals(fixedOverrideLabel) && !item.email.equals(manualOverrideLabel))
			{
				cancelIcon.setVisibility(View.INVISIBLE);
			}
			else
			{
				overrideButton.setEnabled(false);
				overrideButton.setTextColor(getResources().getColor(
						AppResources.ColorRes.text_button_disabled));
				cancelIcon.setVisibility(View.VISIBLE);
				cancelIcon.setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View button) {
								// From API 11, executeOnExecutor with the thread pool lets the
								// task run alongside others instead of waiting in AsyncTask's
								// serial queue.
								if(Build.VERSION.SDK_INT >= 11)
								{
									new RemoveOverrideTask().executeOnExecutor(	AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null
										);
								}
								else
								{
									new RemoveOverrideTask().execute(new Void[0]);
								}
							}
						});
			}

			TextView text = (TextView)view.findViewById(AppResources.IdRes.time);

			text.setTypeface(regularFont);

			// An end of 23:59 is shown as 00:00, so 00:00-23:59 becomes "00:00 - 00:00" and is
			// replaced by the all-day text, while 18:00-23:59 reads "18:00 - 00:00".
			String replaceText = !item.lastName.equalsIgnoreCase("23:59")?item.lastName:"00:00";
			String finalText = item.firstName + " - " + replaceText;
			
			text.setText(finalText.equalsIgnoreCase("00:00 - 00:00") ? getString(AppResources.StringRes.all_day): finalText);
			text.setOnClickListener(clickListener);
			TextView textView = (TextView)view.findViewById(AppResources.IdRes.status);

			textView.setTypeface(boldFont);

			textView.setText(item.company);
			textView.setOnClickListener(clickListener);
			return view;
		}
	}


	/**
	 * Holds a row position and passes clicks to onItemClick with scheduleList. itemView is null as
	 * the adapter builds it, and onItemClick does not read it.
	 */
	class ItemClickListener implements View.OnClickListener {


		int position;
		View itemView;
		long itemId;

		public ItemClickListener(View i, int p, long id) {
			position = p;
			itemView = i;
			itemId = id;
		}

		@Override
		public void onClick(View arg0) {
			onItemClick(scheduleList,itemView, position, itemId);

		}


	}


	/**
	 * Encrypts a getMyStatusAndTimeSlot request, sends it, and parses the single-line reply into
	 * timeSlots, myStatuses and matchings. It returns 0 on success and 1 when the reply is not ok
	 * or when any Throwable occurs. The lists are replaced only after an ok result, so a failure
	 * part-way through leaves them partly filled.
	 */
	public static int fetchStatusesAndTimeSlots(String username, String password, String url)
	{
		Socket socket = null;
		DataOutputStream outToServer = null;
		DataInputStream inFromServer = null;
		try {


			String plainText="<?xml version=\"1.0\"?><request><auth><user>"+username+"</user><password>"+password+"</password></auth><action><name>getMyStatusAndTimeSlot</name></action></request>";

			// The key bytes are copied into a 16-byte array: longer input is cut off and shorter
			// input leaves the rest of the array at its default value.
			byte[] key = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
			byte[] keyBytes = new byte[16];
			//pad the key
			System.arraycopy(key, 0, keyBytes, 0, Math.min(key.length, keyBytes.length));
			byte[] input = plainText.getBytes("UTF-8");
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
			// The same cipher object and key bytes are re-initialised later to decrypt the reply.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] ivByte = new byte[16];
			IvParameterSpec ivSpec = new IvParameterSpec(ivByte);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			byte[] encryptedContent = cipher.doFinal(input);

			// The ciphertext travels as hex text inside the envelope tags.
			String sentence = "<request><encrypt>"+ HexCodec.toHex(encryptedContent)+"</encrypt></request>";

			//Create socket connection
			socket =new Socket();
			// Connects with a 15-second timeout to the fixed port parsed from the literal.
			socket.connect(new InetSocketAddress(url.trim(), Integer.parseInt("13134".trim())), 15000);

			socket.setReceiveBufferSize(8*1024);
			outToServer = new DataOutputStream(socket.getOutputStream());
			inFromServer = new DataInputStream(socket.getInputStream());
			// writeBytes sends only the low byte of each char, which is enough here because the
			// hex and tags are ASCII.
			outToServer.writeBytes(sentence);


			// The whole reply is expected on one line; a null line throws and the method returns
			// 1.
			String line = inFromServer.readLine();

			// Cuts off a fixed 10-character prefix and 11-character suffix, then takes the hex by
			// skipping the "<encrypt>" length at the front and 10 characters at the end.
			line = line.substring(10);
			line = line.substring(0, line.length() - 11);

			if(line.contains("<encrypt>"))
			{
				String sub = line.substring("<encrypt>".length(), line.length()-10);

				byte[] ivByte2 = new byte[16];
				IvParameterSpec ivSpec2 = new IvParameterSpec(ivByte2);
				SecretKeySpec skeySpec2 = new SecretKeySpec(keyBytes, "AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec2, ivSpec2);
				byte[] text2 = cipher.doFinal(HexCodec.fromHex(sub));
				// Decodes with the platform default charset, not the UTF-8 used for the request.
				plainText = new String(text2);
			}
			// If the reply had no encrypted part, plainText still holds the request, which never
			// contains the ok result, so the method returns 1.
			if(!plainText.contains("<result>ok</result>"))
				return 1;

			timeSlots = new ArrayList<StatusRecord>();
			myStatuses = new ArrayList<StatusProfile>();
			matchings = new ArrayList<Option>();

			// Each <timeSlot> block is cut from the front of the text, and its fields are read by
			// the first occurrence of each tag.
			while(plainText.contains("<timeSlot>"))
			{
				StatusRecord record = new StatusRecord();
				String slot = plainText.substring(plainText.indexOf("<timeSlot>") + "<timeSlot>".length(), plainText.indexOf("</timeSlot>"));
				plainText = plainText.substring(plainText.indexOf("</timeSlot>") + "</timeSlot>".length());
				if(slot.contains("<id>"))
					record.id = slot.substring(slot.indexOf("<id>") + "<id>".length(), slot.indexOf("</id>"));
				if(slot.contains("<name>"))
					record.name = Html.fromHtml(slot.substring(slot.indexOf("<name>") + "<name>".length(), slot.indexOf("</name>"))).toString();
				if(slot.contains("<description>"))
					record.description = Html.fromHtml(slot.substring(slot.indexOf("<description>") + "<description>".length(), slot.indexOf("</description>"))).toString();
				if(slot.contains("<owner>"))
					record.owner = slot.substring(slot.indexOf("<owner>") + "<owner>".length(), slot.indexOf("</owner>"));
				// The <owner_type> value is stored in record.timezone.
				if(slot.contains("<owner_type>"))
					record.timezone = slot.substring(slot.indexOf("<owner_type>") + "<owner_type>".length(), slot.indexOf("</owner_type>"));
				record.entries = new ArrayList<SearchRule>();
				// detailText starts at the "<detail>" tag itself. The period type is chosen by the
				// first match among daily, weekly, monthly, yearly and once, checked in that
				// order.
				while(slot.contains("<detail>"))
				{
					SearchRule detail = new SearchRule();
					String detailText = "";
					if(slot.contains("<detail>"))
					{
						detailText = slot.substring(slot.indexOf("<detail>"), slot.indexOf("</detail>"));
						slot = slot.substring(slot.indexOf("</detail>") + "</detail>".length());
					}
					if(detailText.contains("<owner>"))
						detail.owner = detailText.substring(detailText.indexOf("<owner>") + "<owner>".length(), detailText.indexOf("</owner>"));
					if(detailText.contains("<name>"))
						detail.name = Html.fromHtml(detailText.substring(detailText.indexOf("<name>") + "<name>".length(), detailText.indexOf("</name>"))).toString();
					if(detailText.contains("<description>"))
						detail.description = Html.fromHtml(detailText.substring(detailText.indexOf("<description>") + "<description>".length(), detailText.indexOf("</description>"))).toString();

					if(detailText.contains("<daily>"))
					{
						PrefixCriteria daily = new PrefixCriteria();
						if(detailText.contains("<time>"))
						{
							String time = detailText.substring(detailText.indexOf("<time>") + "<time>".length(), detailText.indexOf("</time>"));
							// The time is split at the first '-': "08:00-17:00" gives 08:00 and
							// 17:00.
							daily.startTime = time.substring(0, time.indexOf("-"));
							daily.endTime = time.substring(time.indexOf("-") + 1, time.length());
						}
						detail.period = daily;
					}
					else if(detailText.contains("<weekly>"))
					{
						IntArrayMatcher weekly = new IntArrayMatcher();
						String days = "";
						// <day> is preferred over <days>. Values are comma-separated, and any part
						// that does not parse stays 0 in the array.
						if(detailText.contains("<day>"))
							days = detailText.substring(detailText.indexOf("<day>") + "<day>".length(), detailText.indexOf("</day>"));
						else if(detailText.contains("<days>"))
							days = detailText.substring(detailText.indexOf("<days>") + "<days>".length(), detailText.indexOf("</days>"));
						String[] dayParts = days.split(",");
						weekly.days = new int[dayParts.length];
						for(int k = 0; k < dayParts.length; k++)
						{
							try
							{
								weekly.days[k] = Integer.parseInt(dayParts[k]);
							}
							catch(NumberFormatException nfe)
							{
							}
						}
						// The text is cut at the day closing tag so the <time> search starts after
						// the day list.
						if(detailText.contains("</day>"))
							detailText = detailText.substring(detailText.indexOf("</day>"));
						else if(detailText.contains("</days>"))
							detailText = detailText.substring(detailText.indexOf("</days>"));
						if(detailText.contains("<time>"))
						{
							String time = detailText.substring(detailText.indexOf("<time>") + "<time>".length(), detailText.indexOf("</time>"));
							weekly.startTime = time.substring(0, time.indexOf("-"));
							weekly.endTime = time.substring(time.indexOf("-") + 1, time.length());
						}
						detail.period = weekly;
					}
					else if(detailText.contains("<monthly>"))
					{
						ExtendedEntry monthly = new ExtendedEntry();
						// The <mode> value is stored in monthly.priority. Mode 1 reads <day> split
						// on '-', and other modes read <daysbyappearence> split on ':'.
						monthly.priority = Integer.parseInt(detailText.substring(detailText.indexOf("<mode>") + "<mode>".length(), detailText.indexOf("</mode>")));
						String rest = detailText.substring(detailText.indexOf("</mode>") + "</mode>".length());
						String openTag = monthly.priority == 1 ? "<day>" : "<daysbyappearence>";
						String closeTag = monthly.priority == 1 ? "</day>" : "</daysbyappearence>";
						String[] parts = rest.substring(rest.indexOf(openTag) + openTag.length(), rest.indexOf(closeTag)).split(monthly.priority == 1 ? "-" : ":");
						// A comma list in the first part is expanded and the second part is kept
						// last: "1,15-31" becomes 1, 15, 31. Parts after the second are dropped.
						if(parts[0].contains(","))
						{
							// expand the comma separated days, keeping the last part at the end
							String[] dayParts = parts[0].split(",");
							String last = new String(parts[1]);
							parts = new String[dayParts.length + 1];
							for(int k = 0; k < dayParts.length; k++)
								parts[k] = new String(dayParts[k]);
							parts[parts.length - 1] = new String(last);
						}
						monthly.days = new int[parts.length];
						for(int k = 0; k < parts.length; k++)
						{
							try
							{
								monthly.days[k] = Integer.parseInt(parts[k]);
							}
							catch(NumberFormatException nfe)
							{
							}
						}
						String[] times = rest.substring(rest.indexOf("<time>") + "<time>".length(), rest.indexOf("</time>")).split("-");
						monthly.startTime = times[0];
						monthly.endTime = times[1];
						detail.period = monthly;
					}
					else if(detailText.contains("<yearly>"))
					{
						CaseInsensitiveMatcher yearly = new CaseInsensitiveMatcher();
						yearly.startDate = "";
						yearly.endDate = "";
						// Pass 1 reads <month> and pass 2 reads <day>, so months "3-5" and days
						// "10-20" give startDate "3-10" and endDate "5-20".
						for(int k = 1; k < 3; k++)
						{
							String openTag = k == 2 ? "<day>" : "<month>";
							String closeTag = k == 2 ? "</day>" : "</month>";
							String[] parts = detailText.substring(detailText.indexOf(openTag) + openTag.length(), detailText.indexOf(closeTag)).split("-");
							yearly.startDate = yearly.startDate + parts[0] + (k == 1 ? "-" : "");
							yearly.endDate = yearly.endDate + parts[1] + (k == 1 ? "-" : "");
						}
						String[] times = detailText.substring(detailText.indexOf("<time>") + "<time>".length(), detailText.indexOf("</time>")).split("-");
						yearly.startTime = times[0];
						yearly.endTime = times[1];
						detail.period = yearly;
					}
					else if(detailText.contains("<once>"))
					{
						SyncState once = new SyncState();
						once.startDate = "";
						once.endDate = "";
						for(int k = 1; k < 3; k++)
						{
							String openTag = k == 1 ? "<once_start>" : "<once_end>";
							String closeTag = k == 1 ? "</once_start>" : "</once_end>";
							// Each of <once_start> and <once_end> holds "date time" separated by
							// one space.
							String[] parts = detailText.substring(detailText.indexOf(openTag) + openTag.length(), detailText.indexOf(closeTag)).split(" ");
							if(k == 1)
							{
								once.startDate = parts[0];
								once.startTime = parts[1];
							}
							else
							{
								once.endDate = parts[0];
								once.endTime = parts[1];
							}
						}
						detail.period = once;
					}
					record.entries.add(detail);
				}
				timeSlots.add(record);
			}

			while(plainText.contains("<myStatus>"))
			{
				String statusText = plainText.substring(plainText.indexOf("<myStatus>") + "<myStatus>".length(), plainText.indexOf("</myStatus>"));
				plainText = plainText.substring(plainText.indexOf("</myStatus>") + "</myStatus>".length());
				StatusProfile profile = new StatusProfile();
				// <id>, <name> and <type> are required and read in that order, each search
				// starting after the previous tag. The <type> value is stored in
				// profile.createdBy.
				profile.id = statusText.substring(statusText.indexOf("<id>") + "<id>".length(), statusText.indexOf("</id>"));
				String afterId = statusText.substring(statusText.indexOf("</id>") + "</id>".length());
				profile.name = Html.fromHtml(afterId.substring(afterId.indexOf("<name>") + "<name>".length(), afterId.indexOf("</name>"))).toString();
				String afterName = afterId.substring(afterId.indexOf("</name>") + "</name>".length());
				if(afterName.contains("<description>"))
					profile.description = Html.fromHtml(afterName.substring(afterName.indexOf("<description>") + "<description>".length(), afterName.indexOf("</description>"))).toString();
				else
					profile.description = "";
				String afterDescription = afterName.substring(afterName.indexOf("</description>") + "</description>".length());
				profile.createdBy = afterDescription.substring(afterDescription.indexOf("<type>") + "<type>".length(), afterDescription.indexOf("</type>"));
				String routingsText = afterDescription.substring(afterDescription.indexOf("</type>") + "</type>".length());
				profile.rules = new ArrayList<Routing>();
				while(routingsText.contains("<routing>"))
				{
					Routing routing = new Routing();
					// The literals used for the offsets are nine and ten characters long, the same
					// lengths as the routing opening and closing tags.
					String routingText = routingsText.substring(routingsText.indexOf("<routing>") + "<rotuing>".length(), routingsText.indexOf("</routing>"));
					routingsText = routingsText.substring(routingsText.indexOf("</routing>") + "</rotuing>".length());
					if(routingText.contains("<name>"))
					{
						routing.name = routingText.substring(routingText.indexOf("<name>") + "<name>".length(), routingText.indexOf("</name>"));
						routingText = routingText.substring(routingText.indexOf("</name>") + "</name>".length());
					}
					if(routingText.contains("<desc>"))
					{
						routing.description = routingText.substring(routingText.indexOf("<desc>") + "<desc>".length(), routingText.indexOf("</desc>"));
						routingText = routingText.substring(routingText.indexOf("</desc>") + "</desc>".length());
					}
					if(routingText.contains("<type>"))
					{
						routing.type = routingText.substring(routingText.indexOf("<type>") + "<type>".length(), routingText.indexOf("</type>"));
						routingText = routingText.substring(routingText.indexOf("</type>") + "</type>".length());
					}
					routing.steps = new ArrayList<StatusStep>();
					// Step fields are read in a fixed order and each read cuts the text past its
					// tag: index, ringTime, callScreening, mobile, any number of otherNum,
					// deskAndSoft, greeting. A tag that appears before one already read is missed.
					for(; routingText.contains("<step>"); routingText = routingText.substring(routingText.indexOf("</step>") + "</step>".length()))
					{
						String stepText = routingText.substring(routingText.indexOf("<step>"), routingText.indexOf("</step>") + "</step>".length());
						StatusStep step = new StatusStep();
						if(stepText.contains("<index>"))
						{
							step.index = stepText.substring(stepText.indexOf("<index>") + "<index>".length(), stepText.indexOf("</index>"));
							stepText = stepText.substring(stepText.indexOf("</index>") + "</index>".length());
						}
						if(stepText.contains("<ringTime>"))
						{
							step.ringSettings.ringTime = stepText.substring(stepText.indexOf("<ringTime>") + "<ringTime>".length(), stepText.indexOf("</ringTime>"));
							// The cut keeps the ringTime closing tag at the front, which the later
							// searches ignore.
							stepText = stepText.substring(stepText.indexOf("</ringTime>"));
						}
						if(stepText.contains("<callScreening>"))
						{
							step.ringSettings.callScreening = stepText.substring(stepText.indexOf("<callScreening>") + "<callScreening>".length(), stepText.indexOf("</callScreening>"));
							stepText = stepText.substring(stepText.indexOf("</callScreening>") + "</callScreening>".length());
						}
						if(stepText.contains("<mobile>"))
						{
							step.ringSettings.mobile = stepText.substring(stepText.indexOf("<mobile>") + "<mobile>".length(), stepText.indexOf("</mobile>"));
							stepText = stepText.substring(stepText.indexOf("</mobile>") + "</mobile>".length());
						}
						for(; stepText.contains("<otherNum>"); stepText = stepText.substring(stepText.indexOf("</otherNum>") + "</otherNum>".length()))
						{
							String number = new String(stepText.substring(stepText.indexOf("<otherNum>") + "<otherNum>".length(), stepText.indexOf("</otherNum>")));
							step.ringSettings.otherNumbers.add(number);
						}
						if(stepText.contains("<deskAndSoft>"))
						{
							step.ringSettings.deskphone = stepText.substring(stepText.indexOf("<deskAndSoft>") + "<deskAndSoft>".length(), stepText.indexOf("</deskAndSoft>"));
							stepText = stepText.substring(stepText.indexOf("</deskAndSoft>") + "</deskAndSoft>".length());
						}
						// The step is added before the greeting is read; it is the same object, so
						// the voicemail values set below still show in the list.
						routing.steps.add(step);
						// A step with a <greeting> counts as voicemail and any other step counts
						// as a ring step; the adapter relies on this split.
						if(stepText.contains("<greeting>"))
						{
							step.voicemailSettings.greeting = stepText.substring(stepText.indexOf("<greeting>") + "<greeting>".length(), stepText.indexOf("</greeting>"));
							step.voicemailSettings.enabled = "yes";
							stepText = stepText.substring(stepText.indexOf("</greeting>") + "</greeting>".length());
						}
						else
						{
							step.voicemailSettings.enabled = "no";
						}
					}
					profile.rules.add(routing);
				}
				// A profile with exactly one routing gets an empty type "1" routing appended.
				// Profiles with none or two or more are left as parsed.
				if(profile.rules.size() == 1)
				{
					Routing routing = new Routing();
					routing.type = "1";
					routing.steps = new ArrayList<StatusStep>();
					profile.rules.add(routing);
				}
				myStatuses.add(profile);
			}

			// A <timeSlotPriority> that does not parse throws, and the method returns 1 with
			// matchings only partly filled.
			while(plainText.contains("<matching>"))
			{
				String matchingText = plainText.substring(plainText.indexOf("<matching>") + "<matching>".length(), plainText.indexOf("</matching>"));
				plainText = plainText.substring(plainText.indexOf("</matching>") + "</matching>".length());
				Option matching = new Option();
				matching.name = matchingText.substring(matchingText.indexOf("<timeSlotId>") + "<timeSlotId>".length(), matchingText.indexOf("</timeSlotId>"));
				matching.value = matchingText.substring(matchingText.indexOf("<statusId>") + "<statusId>".length(), matchingText.indexOf("</statusId>"));
				matching.index = Integer.parseInt(matchingText.substring(matchingText.indexOf("<timeSlotPriority>") + "<timeSlotPriority>".length(), matchingText.indexOf("</timeSlotPriority>")));
				matchings.add(matching);
			}

			return 0;
		}
		catch (Throwable e ) {
			String trace = "";
			for(int c = 0; c < e.getStackTrace().length; c++)
				trace += e.getStackTrace()[c].toString()+"\n";


			return 1;
		}
		finally
		{
			// Closes run in order, and the first one that throws skips the rest.
			try{
				socket.close();
				inFromServer.close();
				outToServer.close();
			}
			catch(Throwable te)
			{

			}
		}
	}


	/**
	 * Same transport as fetchStatusesAndTimeSlots with the getMySchedule action. It fills
	 * scheduleItems and sets BaseItem.serverTime and serverDate, returning 0 only for an ok reply
	 * that parses without throwing.
	 */
	public static int fetchSchedule (String username, String password, String url)
	{
		int status = 1;
		Socket socket;
		socket = null;
		DataOutputStream outToServer = null;
		DataInputStream inFromServer = null;
		try {


			String sentence="<?xml version=\"1.0\"?><request><auth><user>"+username+"</user><password>"+password+"</password></auth><action><name>getMySchedule</name></action></request>";

			byte[] key = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
			byte[] keyBytes = new byte[16];
			//pad the key
				System.arraycopy(key, 0, keyBytes, 0, Math.min(key.length, keyBytes.length));
			byte[] input = sentence.getBytes("UTF-8");
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] ivByte = new byte[16];
			IvParameterSpec ivSpec = new IvParameterSpec(ivByte);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			byte[] encryptedContent = cipher.doFinal(input);

			sentence = "<request><encrypt>"+ HexCodec.toHex(encryptedContent)+"</encrypt></request>";

			//Create socket connection
			socket =new Socket();
			socket.connect(new InetSocketAddress(url.trim(), Integer.parseInt("13134".trim())), 15000);

			socket.setReceiveBufferSize(8*1024);			
			outToServer = new DataOutputStream(socket.getOutputStream());
			inFromServer = new DataInputStream(socket.getInputStream());
			outToServer.writeBytes(sentence);


			String line = inFromServer.readLine();

			String plainText = "";

			// Here the hex is taken between the encrypt tags wherever they sit on the line. A null
			// line or a line without them leaves plainText empty, so the method returns 1.
			if(line!= null&&line.contains("<encrypt>"))
			{
				String sub = line.substring(line.indexOf("<encrypt>") + "<encrypt>".length(), line.indexOf("</encrypt>"));

				byte[] ivByte2 = new byte[16];
				IvParameterSpec ivSpec2 = new IvParameterSpec(ivByte2);
				SecretKeySpec skeySpec2 = new SecretKeySpec(keyBytes, "AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec2, ivSpec2);
				byte[] text2 = cipher.doFinal(HexCodec.fromHex(sub));
				plainText = new String(text2);
			}
			Logger2.log("The plaintext is"+ plainText);
			if(plainText.contains("<result>ok</result>"))
			{
				// Replaced only on an ok reply, so a failed fetch keeps the previous items.
				scheduleItems = new ArrayList<BaseItem>();
				status = 0;

				if(plainText.contains("<schedule>"))
				{
					plainText = XmlTagParser.extractTagValue("schedule", plainText);
				}
				// A block starting with <item> is read as an item, and anything else as an
				// override, so the next block must open the remaining text for the item branch to
				// be chosen.
				while(plainText.contains("<item>")||plainText.contains("<override>"))
				{
					Logger2.log(plainText);
					//take the leading item or override and remove it from the text
					
					String tag = plainText.startsWith("<item>")?"item":"override";
					String closing = plainText.startsWith("<item>")?"</item>":"</override>";
					
					String article = XmlTagParser.extractTagValue(tag, plainText);
					plainText = plainText.substring(plainText.indexOf(closing) + closing.length());
					try{
						// serverTime is "date time" separated by a space; without a space, the
						// whole value becomes the time. Each block overwrites these values, so the
						// last block's values stay.
						String sdt = XmlTagParser.extractTagValue("serverTime", article);
						BaseItem.serverTime = sdt.split(" ")[1];
						BaseItem.serverDate = sdt.split(" ")[0];
					}
					catch(Exception e)
					{
						BaseItem.serverTime = XmlTagParser.extractTagValue("serverTime", article);
					}
					if(tag.equalsIgnoreCase("item"))
					{
						BaseItem s = new BaseItem();
						s.priority = Integer.parseInt(XmlTagParser.extractTagValue("priority", article));
						if(article.contains("<timeSlotId>"))
							s.timeSlotId = XmlTagParser.extractTagValue("timeSlotId", article);
						s.status = Html.fromHtml(XmlTagParser.extractTagValue("status", article)).toString();

						String timeStr = XmlTagParser.extractTagValue("time", article);
						// A double space separates dated ranges, whose dates contain '-'. Plain
						// ranges use '-': "08:00-17:00" gives 08:00 and 17:00.
						String[] parts = timeStr.split(timeStr.contains("  ")?"  ":"-");
						s.startTime = parts[0];
						s.endTime = parts[1];
						if(s.startTime.contains(" "))
						{
							String[] d = s.startTime.split(" ");
							
							// A start dated before the server date becomes 00:00; otherwise the
							// time part is cut to "HH:MM", so "08:30:00" becomes 08:30.
							if(isDateBefore(d[0], BaseItem.serverDate))
								s.startTime = "00:00";
							else if(d[1].length() <= 5)
								s.startTime = d[1];
							else
							{
								String [] colons = d[1].split(":");
								s.startTime = colons[0]+":"+colons[1];
								
							}
						}
						
						if(s.endTime.contains(" "))
						{
							String[] d = s.endTime.split(" ");
							
							// An end dated after the server date becomes 23:59, so multi-day items
							// cover the rest of today.
							if(isDateAfter(d[0], BaseItem.serverDate))
								s.endTime = "23:59";
							else if(d[1].length() <= 5)
								s.endTime = d[1];
							else
							{
								String [] colons = d[1].split(":");
								s.endTime = colons[0]+":"+colons[1];
								
							}
						}
						Logger2.log("s.startTime is "+s.startTime, "s.endTime is "+s.endTime);
						
						
						s.statusId = XmlTagParser.extractTagValue("statusId", article);

						// A start later than the end wraps past midnight and is split into two
						// items: 22:00-06:00 becomes 00:00-06:00 and 22:00-23:59. Items with an
						// empty time or with start equal to end are dropped.
						if(s.startTime.length() > 0 && s.endTime.length() > 0 && (! s.startTime.equals(s.endTime)) && isTimeAfter(s.startTime, s.endTime))
						{
							// slot runs past midnight: split it in two
							String originalET = s.endTime;
							s.endTime = "23:59";
							BaseItem before = new BaseItem();
							before.priority = s.priority;
							before.startTime = new String("00:00");
							before.endTime = new String (""+originalET);
							before.status = new String(""+s.status);
							before.statusId = new String(""+s.statusId);
							before.timeSlotId = new String(""+s.timeSlotId);
							scheduleItems.add(before);
							scheduleItems.add(s);
						}
						else if(s.startTime.length() > 0 && s.endTime.length() > 0 && !s.startTime.equals(s.endTime))
						{
							scheduleItems.add(s);
						}
					}

					else 
					{
						ListItem2 li = new ListItem2();						
						if(article.contains("<status>"))
							li.status = Html.fromHtml(article.substring(article.indexOf("<status>") + "<status>".length(), article.indexOf("</status>"))).toString();
						if(article.contains("<call_forward>"))
							li.url = XmlTagParser.extractTagValue("call_forward", article); 
						// Takes the text from <valid_from> to </valid_to>, which must split into
						// exactly two parts on the adjacent closing and opening tags; otherwise
						// the override is skipped.
						String timeStr = article.substring(article.indexOf("<valid_from>") + "<valid_from>".length(), article.indexOf("</valid_to>"));
						if(timeStr.length() > 0)
							if(timeStr.split("</valid_from><valid_to>").length == 2)
							{

								String[] parts = timeStr.split("</valid_from><valid_to>");
								String[] firstParts = parts[0].split(" ");
								String[] firstTimeParts = firstParts[1].split(":");
								String[] lastParts = parts[1].split(" ");
								String[] lastTimeParts = lastParts[1].split(":");
								li.title= firstParts[0];
								parts = li.title.split("-");
								// The reference day is today's local midnight, replaced by the
								// server date when one is known. Here the year has 1900
								// subtracted, so these are real calendar dates.
								Date currentDate = new Date();
								currentDate.setHours(0);currentDate.setMinutes(0);currentDate.setSeconds(0);currentDate.setTime(currentDate.getTime() / 1000 * 1000);

								
								if(BaseItem.serverDate.length() > 0){
									String[]dparts = BaseItem.serverDate.split("-");
									currentDate = new Date(Integer.parseInt(dparts[0]) - 1900, Integer.parseInt(dparts[1]) - 1,Integer.parseInt(dparts[2]));
								}

								// A start dated before the reference day becomes 00:00 and an end
								// dated after it becomes 23:59. An override running from the day
								// before at 10:00 to the day after at 09:00 therefore covers
								// 00:00-23:59.
								li.startTime = currentDate.compareTo(
										new Date(Integer.parseInt(parts[0]) - 1900, Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]))) > 0?
										"00:00":(firstTimeParts[0] + ":" + firstTimeParts[1]);

								li.subtitle = lastParts[0];
								parts = li.subtitle.split("-");
								li.endTime = currentDate.compareTo(
										new Date(Integer.parseInt(parts[0]) - 1900, Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]))) < 0?
										"23:59":(lastTimeParts[0] + ":" + lastTimeParts[1]);
								
								li.statusId = article.substring(article.indexOf("<number_status_id>") + "<number_status_id>".length(), article.indexOf("</number_status_id>"));
								// The absolute value is stored, so a negative expire option picks
								// the same branch in buildSchedule as its positive value.
								li.expireOption = Math.abs(Integer.parseInt(article.substring(article.indexOf("<expire_option>") + "<expire_option>".length(), article.indexOf("</expire_option>"))));
								if(li.startTime.length() > 0 && li.endTime.length() > 0){
									scheduleItems.add(li);
								}
							}
					}
				}
			}

		}
		catch (Throwable e ) {
			String trace = "";
			for(int c = 0; c < e.getStackTrace().length; c++)
				trace += e.getStackTrace()[c].toString()+"\n";
			

			return 1;
		}
		finally
		{
			try{
				socket.close();
				inFromServer.close();
				outToServer.close();
			}
			catch(Throwable te)
			{

			}
		}

		return status;
	}
	
	/**
	 * Does nothing for a null context. The dialog cannot be cancelled and OK only dismisses it.
	 */
	public static void showScheduleError(Context ctx)
	{
		if(ctx == null)
			return;
		AlertDialog dialog;
		dialog= (new    AlertDialog.Builder(ctx)).create();
		dialog.setCancelable(false);
		dialog.setMessage(ctx.getString(AppResources.StringRes.message_unable_to_get_schedule));
		dialog.setButton(ctx.getString(AppResources.StringRes.confirm_ok),   new    DialogInterface.OnClickListener()
		{
			@Override
			public    void    onClick(DialogInterface    dialog,    int    which) {
				dialog.dismiss();

			}
		});
		dialog.show();

		return;
	}
	
	/**
	 * Sends a setOverride request with empty data off the UI thread, keeps the outcome in
	 * resultCode, and shows the result dialog from onPostExecute.
	 */
	class RemoveOverrideTask  extends AsyncTask{

		int resultCode;

		@Override
		protected Object doInBackground(Object[] arg0) {
			//call api
			return removeOverride((Void[])arg0);
		}

		@Override
		public void onPostExecute(Object result) {
			//UI work here
			showResult((Void)result);
		}

		/**
		 * Runs on the background thread and reads the credentials and address through
		 * getActivity(), returning at once if the fragment is detached. The socket connects
		 * without an explicit timeout.
		 */
		protected Void removeOverride(Void... params){
			if(getActivity() == null)
				return null;
			Socket socket = null;
			DataOutputStream outToServer = null;
			DataInputStream inFromServer = null;
			try {



				String sentence="<request><auth><user>"+ProfileStore.getUsername(getActivity())+
						"</user><password>"+ProfileStore.getPassword(getActivity())+
						"</password></auth><action><name>setOverride</name><data></data></action></request>";

				byte[] key = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
				byte[] keyBytes = new byte[16];
				
				System.arraycopy(key, 0, keyBytes, 0, Math.min(key.length, keyBytes.length));

				byte[] input = sentence.getBytes("UTF-8");
				SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				byte[] ivByte = new byte[16];
				IvParameterSpec ivSpec = new IvParameterSpec(ivByte);
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
				byte[] encryptedContent = cipher.doFinal(input);

				sentence = "<request><encrypt>"+ HexCodec.toHex(encryptedContent)+"</encrypt></request>";

				//Create socket connection


				String url1 = ProfileStore.getAddress(getActivity());
				socket =new Socket(url1.trim(), Integer.parseInt("13134".trim()));

				outToServer = new DataOutputStream(socket.getOutputStream());
				inFromServer = new DataInputStream(socket.getInputStream());
				outToServer.writeBytes(sentence);


				String line = inFromServer.readLine();

				// Uses the same fixed trimming as fetchStatusesAndTimeSlots.
				line = line.substring(10);
				line = line.substring(0, line.length() - 11);
				String plainText = "";

				if(line.contains("<encrypt>"))
				{
					String sub = line.substring("<encrypt>".length(), line.length()-10);

					byte[] ivByte2 = new byte[16];
					IvParameterSpec ivSpec2 = new IvParameterSpec(ivByte2);
					SecretKeySpec skeySpec2 = new SecretKeySpec(keyBytes, "AES");
					cipher.init(Cipher.DECRYPT_MODE, skeySpec2, ivSpec2);
					byte[] text2 = cipher.doFinal(HexCodec.fromHex(sub));
					plainText = new String(text2);
				}
				// The first 21 characters are skipped before the ok check. A shorter plaintext,
				// such as the empty one left when there is no encrypted part, throws and is caught
				// as a failure.
				if(plainText.substring(21).contains("<result>ok</result>"))
				{

					resultCode = 0;

				}
				else
				{

					resultCode = 1;
				}				

			}
			catch (UnknownHostException e) {

				resultCode = 1;

			}
			catch (Exception e) {
				resultCode = 1;
			}
			finally
			{
				try{
					socket.close();
					inFromServer.close();
					outToServer.close();
				}
				catch(Throwable e)
				{

				}
			}

			return null;
		}

		@Override
		public void onPreExecute()
		{

		}

		/**
		 * On success, a ready app shows the settings and a dialog with code -1, which only
		 * dismisses; otherwise code 0 pops the back stack. A failure always uses code 0.
		 */
		public void showResult(Void result)
		{
			if(getActivity() == null)
				return;
			if(resultCode == 0){
				RootMainActivity root = ((RootMainActivity)getActivity());
				if(root != null && root.isApplicationReady()){
					((RootMainActivity)getActivity()).showSettings();
					showMessage(getString(AppResources.StringRes.message_override_remove_success), -1);

				}else{
					showMessage(getString(AppResources.StringRes.message_override_remove_success), 0);
				}

			}
			else
			{
				showMessage(getString(AppResources.StringRes.message_override_remove_not_success), 0);
			}

		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The schedule is fetched again on every resume, so returning from the editors shows fresh
		// data.
		loadSchedule();
		((RootMainActivity)getActivity()).selectSettingsTab();
		active = true;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the adapter can run, because getView compares each row's email against these
		// labels.
		manualOverrideLabel = getString( AppResources.StringRes.manual_override);
		fixedOverrideLabel = getString( AppResources.StringRes.fixed_override);

		rootView = inflater.inflate(
				AppResources.LayoutRes.activity_setting_activity_new, container, false);
		editScheduleButton = rootView.findViewById(AppResources.IdRes.editSchedule);

		regularFont = Typeface.createFromAsset(
				getResources().getAssets(),
				"arial.ttf" );
		boldFont = Typeface.createFromAsset(
				getResources().getAssets(),
				"arialbd.ttf" );

		currentSlotText = ((TextView)rootView.findViewById(AppResources.IdRes.which_timeslot_now));
		currentSlotText.setTypeface(regularFont);
		((TextView)rootView.findViewById(AppResources.IdRes.statusLabel)).setTypeface(regularFont);
		((TextView)rootView.findViewById(AppResources.IdRes.timeSlotHelpText)).setTypeface(regularFont);
		((TextView)rootView.findViewById(AppResources.IdRes.what_timeperiod_now)).setTypeface(regularFont);
		((Button)rootView.findViewById(AppResources.IdRes.override)).setTypeface(regularFont);
		if(editScheduleButton != null)
			editScheduleButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							((RootMainActivity)getActivity()).showFragmentWithOptions(ActivityTarget.FRSIPSTATUSMANAGERNEW, null, false);
						}
					});


		scheduleList = (ListView)rootView.findViewById(AppResources.IdRes.scheduleList);
		manageTimeSlotsButton = rootView.findViewById(AppResources.IdRes.manageTimeSlots);
		((TextView)rootView.findViewById(AppResources.IdRes.timeslotLabel)).setTypeface(regularFont);
		if(manageTimeSlotsButton != null)
			manageTimeSlotsButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							((RootMainActivity)getActivity()).showFragmentWithOptions(ActivityTarget.TIMESLOTOVERVIEW, null, false);
						}
					});
		overrideButton = (Button)rootView.findViewById(AppResources.IdRes.override);
		if(overrideButton != null)
			overrideButton.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View button) {
							((RootMainActivity)getActivity()).showFragmentWithOptions(ActivityTarget.ADDOVERRIDE, null, false);
						}
					});



		// The button bar is hidden when either the tablet flag or the small-screen flag is set.
		if(getResources().getBoolean(AppResources.BoolRes.isTablet)|| getResources().getBoolean(AppResources.BoolRes.isSmall))
		{
			rootView.findViewById(AppResources.IdRes.buttonLayout).setVisibility(View.GONE);
		}
		else{
			rootView.findViewById(AppResources.IdRes.buttonLayout).setVisibility(View.VISIBLE);
		}




		return rootView;

	}

	@Override
	public void onResult(Void result) {
		
	}
	
}
