/*
 * Shows a user row in a settings list. On each bind it fills the title, summary and icon from an
 * AvatarCallback and wires a sign-out area to that callback. loadAvatar fetches the avatar for the
 * stored user name and, once the fetch completes, calls notifyChanged so the row is bound again.
 * The callback field is the only state. Without it the row keeps what the parent bind put there,
 * and the sign-out area does nothing.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.AppResources3;
import unnamed.AvatarUtils;
import android.support.v7.preference.PreferenceViewHolder;
import unnamed.ProfileStore;

public class AvatarPreference extends NormalPreference {

  /**
   * Supplies the texts, the sign-out permission and the sign-out action. It is read on every bind
   * and at click time, so it may be set or replaced after the row has been shown.
   */
  private AvatarCallback callback;

  public AvatarPreference(Context context, AttributeSet attrs,
      int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public AvatarPreference(Context context, AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public AvatarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AvatarPreference(Context context) {
    super(context);
  }

  public void setCallback(AvatarCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    final TextView tvName = (TextView) holder.findViewById(android.R.id.title);
    final TextView tvSummary = (TextView) holder.findViewById(android.R.id.summary);
    final ImageView ivAvatar = (ImageView) holder.findViewById(android.R.id.icon);
    FrameLayout flSignOut = (FrameLayout) holder.findViewById(
        AppResources3.IdRes.flSignOut);
    // The listener reads the field when clicked instead of capturing it, so a callback set after
    // this bind still receives the sign-out.
    flSignOut.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (callback != null) {
          callback.onSignOut();
        }
      }
    });
    if (callback != null) {
      tvName.setText(callback.getName());
      tvSummary.setText(callback.getSummary());
      // The avatar is looked up by the user name held in ProfileStore, not by the callback's name,
      // and the default avatar drawable is passed along.
      AvatarUtils.showAvatarWithSize(getContext(), ivAvatar,
          ProfileStore.getUsername(context),
          AppResources3.DrawableRes.user_avatar_default, false);
      // The area stays wired but is disabled while canSignOut returns false; the value is read
      // again on each bind.
      flSignOut.setEnabled(callback.canSignOut());
    }
  }

  /**
   * notifyChanged makes the preference list rebind this row, which reruns onBindViewHolder and
   * reads every callback value again.
   */
  public void notifyAvatarChanged() {
    notifyChanged();
  }

  /**
   * Fetches the avatar of the stored user name and calls
   * notifyAvatarChanged() when done.
   */
  public void loadAvatar() {
    AvatarUtils.fetchAvatar(context, ProfileStore.getUsername(context),
        new AvatarUtils.AvatarLoadListener() {
          @Override
          public void onComplete() {
            notifyAvatarChanged();
          }
        });
  }

  /**
   * Implemented by the screen that owns the row. The three getters are queried on each bind, and
   * onSignOut only on a click.
   */
  public interface AvatarCallback {
    String getName();
    String getSummary();
    boolean canSignOut();

    void onSignOut();
  }
}
