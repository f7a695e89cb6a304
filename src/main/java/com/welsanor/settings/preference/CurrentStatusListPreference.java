/*
 * List preference whose row title is drawn in the status colour; apart from that it binds and
 * stores its value like a plain ListPreference. It extends ListPreference directly rather than
 * NormalPreference, so the row keeps its default background.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.AppResources3;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceViewHolder;

public class CurrentStatusListPreference extends ListPreference {

  /**
   * Set by whichever constructor ran, so that the bind can resolve the colour resource.
   */
  private Context context;

  public CurrentStatusListPreference(Context context, AttributeSet attrs,
      int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
  }

  public CurrentStatusListPreference(Context context, AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
  }

  public CurrentStatusListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public CurrentStatusListPreference(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    TextView title = (TextView) holder.findViewById(android.R.id.title);
    // The colour is applied on every bind, because rows in the preference list are recycled
    // between entries.
    title.setTextColor(ContextCompat.getColor(context,
        AppResources3.ColorRes.status));
  }
}
