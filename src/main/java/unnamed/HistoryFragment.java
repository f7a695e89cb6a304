/*
 * Shows the call history for the current owner as a list, switchable by a spinner between all
 * calls and missed calls only. Entries come from CallLogManager into the shared entries list, and
 * refreshList swaps the empty-state texts and installs a new HistoryAdapter that reads rows from
 * that list. In edit mode a tap deletes that entry, and a confirmed delete-all removes every log
 * for the owner. Outside edit mode a tap places a call through CallMaker, while a long press or
 * the detail icon opens the detail view and highlights the row in grey. Subclasses supply
 * background, icon, divider and text colour resources, and a zero return picks a built-in default.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.linphone.RootMainActivity;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import android.support.v4.content.ContextCompat;

/**
 * Base fragment for the history tab. onCreateView must run before the other callbacks, because
 * they use the views it looks up.
 */
public abstract class HistoryFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	private FrameLayout editContainer;
	private TextView okButton;
	/**
	 * Static, so every instance of this fragment shares it. It is set on long press, and on resume
	 * when an entry is picked automatically.
	 */
	public static CallLogEntry selectedEntry;
	/**
	 * getView compares this by reference with each row's item, so it only matches when it is the
	 * same object held in entries.
	 */
	private CallLogEntry highlightedEntry;
	private LinearLayout editModeLayout;
	private TextView deleteAllButton;
	private RelativeLayout menuLayout;
	private LayoutInflater inflater;
	/**
	 * Chooses the loader, which empty-state text appears, and whether the adapter decodes the
	 * incoming and outgoing icons.
	 */
	private boolean showMissedOnly;
	private ListView historyList;
	private TextView noCallHistoryText, noMissedCallHistoryText;
	/**
	 * Null until the spinner reports a selection or onResume loads it; refreshList dereferences
	 * it, so it must be assigned before any refresh.
	 */
	private List<CallLogEntry> entries;
	/**
	 * Read by getView to show the delete icon instead of the detail icon, and by onItemClick to
	 * delete instead of call.
	 */
	private boolean editMode;
	private Spinner historyTypeSpinner;

	@Override
	public void clearSelection()
	{
		super.clearSelection();

		if (historyList.getAdapter() != null)
		{
			if (historyList.getAdapter().getCount() > 0)
			{
				for (int i = 0; i < historyList.getAdapter().getCount(); i++)
				{
				}
			}
		}

		// Clearing this means the next getView pass paints no row grey.
		highlightedEntry = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View view = inflater.inflate(AppResources.LayoutRes.history_simple, container, false);
		noCallHistoryText = (TextView) view.findViewById(AppResources.IdRes.noCallHistory);
		noMissedCallHistoryText = (TextView) view.findViewById(AppResources.IdRes.noMissedCallHistory);
		historyTypeSpinner = (Spinner) view.findViewById(AppResources.IdRes.spinHistoryTypes);
		// Spinner position 0 is all calls and position 1 is missed calls, matching the switch in
		// the listener below.
		ArrayAdapter adapter = new ArrayAdapter(getActivity(), AppResources.LayoutRes.spinner_title, getResources().getStringArray(AppResources.ArrayRes.history_types));
		adapter.setDropDownViewResource(AppResources.LayoutRes.spinner_dropdown_item);
		historyTypeSpinner.setAdapter(adapter);
		historyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Any other position leaves the mode and entries unchanged, but the list is still
				// refreshed.
				switch (position)
				{
					case 0:
					{
						HistoryFragment.this.showMissedOnly = false;
						HistoryFragment.this.entries = HistoryFragment.this.loadAllEntries();
						break;
					}

					case 1:
					{
						HistoryFragment.this.showMissedOnly = true;
						HistoryFragment.this.entries = HistoryFragment.this.loadMissedEntries();
						break;
					}
				}

				HistoryFragment.this.refreshList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		historyList = (ListView) view.findViewById(AppResources.IdRes.historyList);
		historyList.setOnItemClickListener(this);
		historyList.setOnItemLongClickListener(this);
		registerForContextMenu(historyList);
		deleteAllButton = (TextView) view.findViewById(AppResources.IdRes.deleteAll);
		deleteAllButton.setOnClickListener(this);
		deleteAllButton.setVisibility(View.GONE);
		editModeLayout = (LinearLayout) view.findViewById(AppResources.IdRes.llEditMode);
		editModeLayout.setVisibility(View.GONE);
		showMissedOnly = false;
		editContainer = (FrameLayout) view.findViewById(AppResources.IdRes.edit);
		editContainer.setOnClickListener(this);
		okButton = (TextView) view.findViewById(AppResources.IdRes.ok);
		okButton.setOnClickListener(this);
		menuLayout = (RelativeLayout) view.findViewById(AppResources.IdRes.rlMenu);
		// The value is used as a drawable resource id; zero means the subclass gave none, so the
		// platform black colour resource is used instead.
		int backgroundColor = this.getBackgroundColor() == 0 ? android.R.color.black : this.getBackgroundColor();
		menuLayout.setBackground(ContextCompat.getDrawable(getActivity(), backgroundColor));
		return view;
	}

	/**
	 * Needs entries to be non-null. Each call builds a new adapter, which decodes the icon bitmaps
	 * and reads the row cap again.
	 */
	private void refreshList()
	{
		if (entries.isEmpty())
		{
			if (showMissedOnly)
			{
				noCallHistoryText.setVisibility(View.GONE);
				noMissedCallHistoryText.setVisibility(View.VISIBLE);
			}
			else
			{
				noMissedCallHistoryText.setVisibility(View.GONE);
				noCallHistoryText.setVisibility(View.VISIBLE);
			}
			historyList.setVisibility(View.GONE);
		}
		else
		{
			noCallHistoryText.setVisibility(View.GONE);
			noMissedCallHistoryText.setVisibility(View.GONE);
			historyList.setVisibility(View.VISIBLE);
		}

		historyList.setAdapter(new HistoryAdapter(getActivity()));
	}

	@Override
	public void onResume()
	{
		// The setPttTabsVisible(true) call made here is undone by setPttTabsVisible(false) in onPause.
		super.onResume();
		((RootMainActivity) getActivity()).setCurrentTab(ActivityTarget.HISTORY);
		((RootMainActivity) getActivity()).setPttTabsVisible(true);

		// Reloads from storage in the current mode, so logs added or removed while the fragment
		// was paused are shown.
		if (showMissedOnly)
		{
			entries = loadMissedEntries();
		}
		else
		{
			entries = loadAllEntries();
		}

		if (((RootMainActivity) getActivity()).isApplicationReady())
		{
			// On resume the first entry is picked only when isApplicationReady() is true, the list is non-empty and
			// either the selected or the highlighted entry is unset.
			if (entries != null && entries.size() > 0 && (selectedEntry == null || highlightedEntry == null))
			{
				selectedEntry = entries.get(0);
				highlightedEntry = selectedEntry;
			}
		}

		refreshList();

		// Clears the grey highlight from any row views currently attached to the list.
		for (int i = 0; i < historyList.getChildCount(); i++)
		{
			historyList.getChildAt(i).setBackgroundResource(AppResources.DrawableRes.list_selector);
		}

		((RootMainActivity) getActivity()).selectHistoryTab();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		((RootMainActivity) getActivity()).setPttTabsVisible(false);
	}

	/**
	 * ok leaves edit mode and edit enters it; each toggles the pair of buttons, the delete-all
	 * button and the edit layout together.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		if (id == AppResources.IdRes.ok)
		{
			editContainer.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);
			hideDeleteAllButton();
			editMode = false;
			editModeLayout.setVisibility(View.GONE);
		}
		else if (id == AppResources.IdRes.edit)
		{
			editContainer.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
			showDeleteAllButton();
			editMode = true;
			editModeLayout.setVisibility(View.VISIBLE);
		}
		else if (id == AppResources.IdRes.deleteAll)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(AppResources.StringRes.clear_all_history);
			builder.setMessage(AppResources.StringRes.about_to_delete_all_phone_call_history);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNegativeButton(getString(AppResources.StringRes.cancel_add), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(AppResources.StringRes.continue_text, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					CallLogManager.Companion companion = CallLogManager.Companion;
					// Deletes by owner, using the same getOwner and feature-flag arguments the
					// loaders use, so it clears exactly what this list can show.
					companion.deleteCallLogsForOwner(getActivity(), CallLogEntry.getOwner(getActivity(), AppModule.isFeatureFour()));
					// The list is set to empty in memory rather than reloaded, and refreshList
					// then shows the matching empty-state text.
					entries = new ArrayList();
					refreshList();
				}
			});
			builder.show();
		}

		((HistoryAdapter) historyList.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * loadAllEntries and loadMissedEntries differ only in the final flag, which is true for missed
	 * calls only.
	 */
	private ArrayList<CallLogEntry> loadAllEntries()
	{
		CallLogManager.Companion companion = CallLogManager.Companion;
		return companion.loadCallLogs(getActivity(), CallLogEntry.getOwner(getActivity(), AppModule.isFeatureFour()), getHistoryListSize(), false);
	}

	private ArrayList<CallLogEntry> loadMissedEntries()
	{
		CallLogManager.Companion companion = CallLogManager.Companion;
		return companion.loadCallLogs(getActivity(), CallLogEntry.getOwner(getActivity(), AppModule.isFeatureFour()), getHistoryListSize(), true);
	}

	/**
	 * Returns 0 when the preference is unset. The adapter reads the same key with a default of 200
	 * to cap the rows it shows.
	 */
	private int getHistoryListSize()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		return prefs.getInt(getString(AppResources.StringRes.pref_default_history_list_size), 0);
	}

	/**
	 * position indexes entries directly; this matches the rows because the adapter's getItem reads
	 * the same list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		if (editMode)
		{
			CallLogEntry entry = entries.get(position);
			CallLogManager.Companion companion = CallLogManager.Companion;
			// Deletes by the entry's id, then reloads in the current mode rather than removing the
			// item from the list in memory.
			companion.deleteCallLog(getActivity(), entry.getId());

			if (showMissedOnly)
			{
				entries = loadMissedEntries();
			}
			else
			{
				entries = loadAllEntries();
			}

			refreshList();
		}
		else
		{
			try
			{
				// The remote party is the caller for incoming calls and the callee for outgoing
				// ones, with that side's display name attached.
				CallLogEntry entry = entries.get(position);
				LinphoneAddress address;
				if (entry.isIncoming())
				{
					address = LinphoneCoreFactory.instance().createLinphoneAddress(entry.getFromAddress());
					address.setDisplayName(entry.getFromDisplayName());
				}
				else
				{
					address = LinphoneCoreFactory.instance().createLinphoneAddress(entry.getToAddress());
					address.setDisplayName(entry.getToDisplayName());
				}

				// By default only the user part is dialled; the full address is used only when the
				// AppModule.isFeatureFour check is off and the domain differs from the value
				// ProfileStore.getAddress returns.
				String sipUri = address.getUserName();

				if (!AppModule.isFeatureFour())
				{
					String domain = address.getDomain();

					// For example, with a profile address of one domain and an entry from another
					// domain, the full address from BroadcastHelper is dialled instead of the user
					// name alone.
					if (!domain.equals(ProfileStore.getAddress(getActivity())))
					{
						sipUri = BroadcastHelper.getFullAddress(address);
					}
				}

				(new CallMaker(getActivity(), sipUri, ProfileStore.getAddress(getContext()), address.getDisplayName(), new CallMaker.CallMakerListener()
				{
					// With isFeatureFour the user is offered an audio call and a video call, in
					// that order; otherwise the array is empty.
					@Override
					public String[] getCallTypes(CallMaker task)
					{
						if (AppModule.isFeatureFour())
						{
							return new String[]{getContext().getString(AppResources.StringRes.audio_call), getContext().getString(AppResources.StringRes.video_call)};
						}
						else
							return new String[]{};
					}

					// Returns the number as given; the type argument is not used.
					@Override
					public String formatAddress(String zone, int type)
					{
						return zone;
					}

					@Override
					public boolean isVideoCall(int index)
					{
						// Index 1 is video because getCallTypes lists audio first and video
						// second; keep both in the same order.
						return index == 1;
					}

					// hasAccounts and hasLocalAccount both follow the isFeatureFour flag.
					@Override
					public boolean hasAccounts()
					{
						return AppModule.isFeatureFour();
					}

					@Override
					public boolean hasLocalAccount()
					{
						return AppModule.isFeatureFour();
					}

					@Override
					public void onCallFailed(CallMaker.CallFailureReason reason)
					{
					}
				}, getContext(), view)).prepareCall();
			}
			catch (LinphoneCoreException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drawable or colour resource id for the menu background; zero selects black.
	 */
	protected abstract int getBackgroundColor();

	/**
	 * Returns early when the button is missing or not visible, so repeated calls do nothing. With
	 * animations on, GONE is applied only when the slide-out ends, and the listener is then
	 * removed from the animation.
	 */
	private void hideDeleteAllButton()
	{
		if (deleteAllButton == null || deleteAllButton.getVisibility() != View.VISIBLE)
			return;

		if (((RootMainActivity) getActivity()).areAnimationsDisabled())
		{
			deleteAllButton.setVisibility(View.GONE);
		}
		else
		{
			Animation anim = AnimationUtils.loadAnimation(getActivity(), AppResources.AnimRes.slide_out_right_to_left);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					deleteAllButton.setVisibility(View.GONE);
					animation.setAnimationListener(null);
				}
			});
			deleteAllButton.startAnimation(anim);
		}
	}

	/**
	 * Mirror of hideDeleteAllButton: returns early if already visible, and with animations on it
	 * becomes VISIBLE only when the slide-in ends.
	 */
	private void showDeleteAllButton()
	{
		if (deleteAllButton == null || deleteAllButton.getVisibility() == View.VISIBLE)
			return;

		if (((RootMainActivity) getActivity()).areAnimationsDisabled())
		{
			deleteAllButton.setVisibility(View.VISIBLE);
		}
		else
		{
			Animation anim = AnimationUtils.loadAnimation(getActivity(), AppResources.AnimRes.slide_in_left_to_right);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					deleteAllButton.setVisibility(View.VISIBLE);
					animation.setAnimationListener(null);
				}
			});
			deleteAllButton.startAnimation(anim);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View listItem, final int position, long arg3)
	{
		// Also stores the entry in the static selectedEntry that onResume checks.
		CallLogEntry entry = entries.get(position);
		selectedEntry = entry;
		LinphoneAddress address = null;
		try
		{
			if (entry.isIncoming())
			{
				address = LinphoneCoreFactory.instance().createLinphoneAddress(entry.getFromAddress());
			}
			else
			{
				address = LinphoneCoreFactory.instance().createLinphoneAddress(entry.getToAddress());
			}
		}
		catch (LinphoneCoreException e)
		{
			// On a parse failure address stays null and is still passed to showCallHistoryDetail.
			e.printStackTrace();
		}

		((RootMainActivity) HistoryFragment.this.getActivity()).showCallHistoryDetail(address, entry);

		for (int i = 0; i < historyList.getChildCount(); i++)
		{
			historyList.getChildAt(i).setBackgroundResource(AppResources.DrawableRes.list_selector);
		}

		// This grey marks the highlighted row; getView and the detail icon's listener use the same
		// value, so all three must stay in step.
		listItem.setBackgroundColor(Color.rgb(147, 147, 147));
		highlightedEntry = (CallLogEntry) historyList.getAdapter().getItem(position);
		// Returning true consumes the long press.
		return true;
	}

	/**
	 * This getter and the four below return resource ids, and zero means use the adapter's
	 * default.
	 */
	protected abstract int getMissedIconRes();

	protected abstract int getOutgoingIconRes();

	protected abstract int getIncomingIconRes();

	protected abstract int getDetailIconRes();

	protected abstract int getDividerBackgroundRes();

	protected abstract int getTextColorRes();

	/**
	 * Reads the outer entries list on each call rather than holding its own copy. The icon bitmaps
	 * are decoded once, when the adapter is constructed.
	 */
	class HistoryAdapter extends BaseAdapter
	{
		private final Bitmap missedIcon;
		private Bitmap outgoingIcon;
		private Bitmap incomingIcon;
		private Context context;
		private final int maxEntries;
		private final SharedPreferences prefs;

		HistoryAdapter(Context context)
		{
			this.context = context;
			int missedRes = HistoryFragment.this.getMissedIconRes() == 0 ? AppResources.DrawableRes.call_status_missed : HistoryFragment.this.getMissedIconRes();
			missedIcon = BitmapFactory.decodeResource(getResources(), missedRes);

			// In missed-only mode only missedIcon is decoded, and outgoingIcon and incomingIcon
			// stay null.
			if (!showMissedOnly)
			{
				int outgoingRes = HistoryFragment.this.getOutgoingIconRes() == 0 ? AppResources.DrawableRes.call_status_outgoing : HistoryFragment.this.getOutgoingIconRes();
				outgoingIcon = BitmapFactory.decodeResource(getResources(), outgoingRes);
				int incomingRes = HistoryFragment.this.getIncomingIconRes() == 0 ? AppResources.DrawableRes.call_status_incoming : HistoryFragment.this.getIncomingIconRes();
				incomingIcon = BitmapFactory.decodeResource(getResources(), incomingRes);
			}
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Caps the rows shown; a default of 200 applies when the preference is unset.
			maxEntries = prefs.getInt(context.getString(AppResources.StringRes.pref_default_history_list_size), 200);
		}

		@Override
		public int getCount()
		{
			// For example, 250 entries with a cap of 200 give 200 rows, 50 entries give 50, and a
			// null list gives 0.
			return entries != null && entries.size() > maxEntries ? maxEntries : entries == null ? 0 : entries.size();
		}

		@Override
		public Object getItem(int position)
		{
			return entries.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Gives the Today or Yesterday string, or else a medium-length date in the default locale.
		 */
		@SuppressLint("SimpleDateFormat")
		private String formatDate(Calendar call)
		{
			if (isToday(call))
			{
				return getString(AppResources.StringRes.today);
			}
			else if (isYesterday(call))
			{
				return getString(AppResources.StringRes.yesterday);
			}
			else
			{
				return DateFormat.getDateInstance(DateFormat.MEDIUM).format(call.getTime());
			}
		}

		/**
		 * Compares era, year and day of year, so two timestamps match only on the same calendar
		 * day in the default time zone. A null on either side gives false.
		 */
		private boolean isSameDay(Calendar one, Calendar two)
		{
			if (one == null || two == null)
				return false;

			if (one.get(Calendar.ERA) == two.get(Calendar.ERA) && one.get(Calendar.YEAR) == two.get(Calendar.YEAR) && one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR))
				return true;
			else
				return false;
		}

		private boolean isToday(Calendar date)
		{
			return isSameDay(date, Calendar.getInstance());
		}

		/**
		 * Adding −1 to the day rolls over month and year boundaries: 1 January becomes 31 December
		 * of the year before, so the day-of-year check still works.
		 */
		private boolean isYesterday(Calendar date)
		{
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			return isSameDay(date, yesterday);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Recycled rows keep their previous state, which is why every visibility, icon and
			// background below is set again on each call.
			if (convertView == null)
			{
				convertView = inflater.inflate(AppResources.LayoutRes.history_cell_simple, parent, false);
			}

			final CallLogEntry entry = entries.get(position);
			long timestamp = entry.getTimestamp();
			final TextView sipUriText = (TextView) convertView.findViewById(AppResources.IdRes.sipUri);
			sipUriText.setSelected(true);
			((TextView) convertView.findViewById(AppResources.IdRes.tvNumber)).setText(entry.getNumber());
			final TextView timeText = (TextView) convertView.findViewById(AppResources.IdRes.sipUriTime);
			final ImageView detailIcon = (ImageView) convertView.findViewById(AppResources.IdRes.detail);
			int detailIconRes = HistoryFragment.this.getDetailIconRes() == 0 ? AppResources.DrawableRes.list_detail_default : HistoryFragment.this.getDetailIconRes();
			ImageView delete = (ImageView) convertView.findViewById(AppResources.IdRes.delete);
			detailIcon.setImageResource(detailIconRes);
			ImageView callDirectionIcon = (ImageView) convertView.findViewById(AppResources.IdRes.icon);
			TextView lineSeparator = (TextView) convertView.findViewById(AppResources.IdRes.lineSeparator);
			int dividerRes = HistoryFragment.this.getDividerBackgroundRes() == 0 ? AppResources.DrawableRes.contact_list_divider_background : HistoryFragment.this.getDividerBackgroundRes();
			int colorResId = HistoryFragment.this.getTextColorRes() == 0 ? android.R.color.white : HistoryFragment.this.getTextColorRes();
			lineSeparator.setBackground(ContextCompat.getDrawable(context, dividerRes));
			lineSeparator.setTextColor(ContextCompat.getColor(context, colorResId));
			Calendar call = Calendar.getInstance();
			call.setTimeInMillis(timestamp);
			timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(call.getTime()));
			lineSeparator.setText(formatDate(call));

			// The date separator is only shown on the first entry of each day
			if (position > 0)
			{
				// Compares with the entry just above; two calls on the same day, such as at 09:00
				// and at 18:00, hide the separator on the second row.
				CallLogEntry previousCall = entries.get(position - 1);
				long previousTimestamp = previousCall.getTimestamp();
				Calendar previousCallDate = Calendar.getInstance();
				previousCallDate.setTimeInMillis(previousTimestamp);

				if (isSameDay(previousCallDate, call))
				{
					lineSeparator.setVisibility(View.GONE);
				}
				else
				{
					lineSeparator.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				lineSeparator.setVisibility(View.VISIBLE);
			}

			String address = null;
			String name = null;

			// Only incoming calls can show the missed icon; every outgoing entry gets
			// outgoingIcon.
			if (entry.isIncoming())
			{
				address = entry.getFromAddress();
				name = entry.getFromDisplayName();
				if (entry.isMissed())
				{
					callDirectionIcon.setImageBitmap(missedIcon);
				}
				else
				{
					callDirectionIcon.setImageBitmap(incomingIcon);
				}
			}
			else
			{
				address = entry.getToAddress();
				name = entry.getToDisplayName();
				callDirectionIcon.setImageBitmap(outgoingIcon);
			}

			LinphoneAddress addr = null;

			try
			{
				addr = LinphoneCoreFactory.instance().createLinphoneAddress(address);
			}
			catch (LinphoneCoreException e)
			{
				e.printStackTrace();
			}

			// When the entry has no display name, resolveContactName is given the parsed address
			// and the name is then read back from addr. If parsing failed, the name stays as
			// stored.
			if (addr != null && (name == null || name.isEmpty()))
			{
				BroadcastHelper.resolveContactName(getActivity(), addr, convertView.getContext().getContentResolver());
				name = addr.getDisplayName();
			}

			sipUriText.setText(name);
			// The row is tagged with the raw address string of the remote party.
			convertView.setTag(address);

			// In edit mode the detail icon is hidden, and its click listener is set only in the
			// other branch.
			if (editMode)
			{
				delete.setVisibility(View.VISIBLE);
				detailIcon.setVisibility(View.GONE);
			}
			else
			{
				delete.setVisibility(View.GONE);
				detailIcon.setVisibility(View.VISIBLE);
				// Final copies so the click listener can capture the parsed address and this row's
				// view.
				final LinphoneAddress finalAddr = addr;
				final View clickView = convertView;
				detailIcon.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						((org.linphone.RootMainActivity) HistoryFragment.this.getActivity()).showCallHistoryDetail(finalAddr, entry);

						for (int i = 0; i < historyList.getChildCount(); i++)
						{
							historyList.getChildAt(i).setBackgroundResource(AppResources.DrawableRes.list_selector);
						}

						// Uses the position captured when the row was bound to pick the entry that
						// becomes highlighted.
						highlightedEntry = (CallLogEntry) historyList.getAdapter().getItem(position);
						clickView.setBackgroundColor(Color.rgb(147, 147, 147));
					}
				});
			}

			// A reference comparison, so the row stays grey only while highlightedEntry is the
			// exact object held in entries.
			if (getItem(position) == highlightedEntry)
			{
				convertView.setBackgroundColor(Color.rgb(147, 147, 147));
			}
			else
			{
				convertView.setBackgroundResource(AppResources.DrawableRes.list_selector);
			}

			return convertView;
		}
	}
	;
}
