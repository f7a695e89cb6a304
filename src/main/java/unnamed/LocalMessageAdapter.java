/*
 * Message list item that supplies only resources: the message_local_bg drawable for other users'
 * bubbles and chatBubbleColor as the local-indicator tint. Everything else goes to
 * ThemedMessageItem unchanged.
 */
package unnamed;

import android.content.Context;

import com.welsanor.inc.inteam.R;

import java.util.List;

public final class LocalMessageAdapter extends ThemedMessageItem {
  @Override
  protected int getOtherBubbleBackgroundRes() {
    return R.drawable.message_local_bg;
  }

  @Override
  protected int getLocalIndicatorTintRes() {
    return R.color.chatBubbleColor;
  }

  public LocalMessageAdapter(Context context, List<? extends Message2> messageItems, boolean isGroupChat, MessageListAdapter.SenderNameFormatter fullNameLister, ImageLoader2 imageLoader, MessageListAdapter.MessageActionListener itemClickListener) {
    super(context, (List)messageItems, isGroupChat, fullNameLister, imageLoader, itemClickListener);
  }
}
