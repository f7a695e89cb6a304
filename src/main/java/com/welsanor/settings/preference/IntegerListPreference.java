/*
 * List preference that keeps its chosen value in SharedPreferences as an int, while the list
 * itself still works with strings. Writes parse the entry value, and reads turn the stored int
 * back into text.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

import unnamed.NumericStrings;

// Persists the selected list value as an integer instead of a string.
public class IntegerListPreference extends ListPreference {
  @Override
  protected String getPersistedString(String value) {
    // The default is used only if its text is numeric, otherwise 0. For example, a default of "5"
    // with nothing stored gives "5", and a default of "x" gives "0".
    return String.valueOf(getPersistedInt(NumericStrings.isNumeric(value) ?
        Integer.parseInt(value) : 0));
  }

  @Override
  protected boolean persistString(String value) {
    // Entry values must be integer strings; text such as "abc" makes Integer.valueOf throw
    // NumberFormatException. The entry "15" is stored as the int 15.
    return persistInt(Integer.valueOf(value).intValue());
  }

  public IntegerListPreference(Context context, AttributeSet attrs,
      int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public IntegerListPreference(Context context, AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public IntegerListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public IntegerListPreference(Context context) {
    super(context);
  }
}
