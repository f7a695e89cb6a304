/*
 * Preference row drawn like NormalPreference, with the selector background, but with its title in
 * the timeslot colour.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.AppResources3;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceViewHolder;

public class TimeSlotPreference extends NormalPreference {
  public TimeSlotPreference(Context context, AttributeSet attrs,
      int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public TimeSlotPreference(Context context, AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public TimeSlotPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TimeSlotPreference(Context context) {
    super(context);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    TextView title = (TextView) holder.findViewById(android.R.id.title);
    // Applied after the parent bind on every bind, since rows in the preference list are recycled
    // between entries.
    title.setTextColor(ContextCompat.getColor(context,
        AppResources3.ColorRes.timeslot));
  }
}
