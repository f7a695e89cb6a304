/*
 * Base preference for the settings screens. It keeps the Context given to its constructor in a
 * protected field for subclasses, and on every bind gives the row the settings list selector as
 * its background.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import unnamed.ResourceIds;
import android.support.v7.preference.PreferenceViewHolder;

public class NormalPreference extends Preference {

  /**
   * Set by each constructor; subclasses use it to resolve colours and user data during bind.
   */
  protected Context context;

  public NormalPreference(Context context, AttributeSet attrs,
      int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
  }

  public NormalPreference(Context context, AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
  }

  public NormalPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public NormalPreference(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // Set after the parent bind, so the selector replaces whatever background the recycled row
    // view had.
    holder.itemView.setBackgroundResource(ResourceIds.DrawableRes.settings_list_selector);
  }
}
