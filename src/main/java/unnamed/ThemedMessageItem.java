/*
 * Supplies fixed drawable and color resources to the message list adapter and leaves the remaining
 * behavior abstract for subclasses. Every override returns a constant except the large-text
 * switch.
 */
package unnamed;

import android.content.Context;

import java.util.List;

/**
 * Message list adapter that supplies the themed backgrounds and colors.
 */

public abstract class ThemedMessageItem extends MessageListAdapter {

    public ThemedMessageItem(Context context,
                             List<Message2> data,
                             boolean chatroomActive,
                             SenderNameFormatter formatter,
                             ImageLoader2 loader,
                             MessageActionListener listener) {
        super(context, data, chatroomActive, formatter, loader, listener);
    }

    @Override
    protected int getPressEffectRes() { return R.drawable.dark_press_effect_with_conversation_bg; }

    @Override
    protected int getMyBubbleBackgroundRes() { return R.drawable.message_remote_bg; }

    @Override
    protected int getAttachmentBackgroundRes() { return R.drawable.audio_message_bg; }

    /**
     * Own messages use black text, and other senders' messages use white.
     */
    @Override
    protected int getMyTextColorRes() { return android.R.color.black; }

    @Override
    protected int getOtherTextColorRes() { return android.R.color.white; }

    @Override
    protected boolean isLargeTextEnabled() {
        // Tied to the same AppModule feature flag that the call history presenter passes to its
        // entry query.
        return AppModule.isFeatureFour();
    }

    /**
     * Returns 0 instead of a drawable id.
     */
    @Override
    protected int getRemoteIndicatorRes() { return 0; }
}
