/*
 * Binds search result entries, each a list item or a chat room, to rows with a title, a preview
 * line, a date, an optional server name and an avatar. The list is split at splitIndex: rows
 * before it highlight the query in the title, and rows from it onward highlight it in the preview.
 * Every row created gets the caller's click listener. One row layout serves all entries, and
 * binding branches on each entry's runtime type.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.app.Application;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.linphone.RootApplication;

/**
 * Search results recycler view adapter
 */

public class SearchResultsAdapter extends RecyclerView.Adapter {

    private Context context;
    private String query;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    /**
     * Starts empty; the constructor replaces it with the given list, held by reference.
     */
    private List<ChatEntry> results = Collections.emptyList();
    private Application application;
    private int splitIndex;

    public SearchResultsAdapter(Application application, List<ChatEntry> results, String query,
                                int splitIndex, View.OnClickListener clickListener) {
        // The application serves as the context for inflation, strings and colors, and is also
        // kept for the full-name lookup through RootApplication.
        this.context = application;
        this.application = application;
        this.query = query;
        inflater = LayoutInflater.from(context);
        this.results = results;
        this.clickListener = clickListener;
        this.splitIndex = splitIndex;
    }

    public ChatEntry getResult(int position) {
        return results.get(position);
    }

    /**
     * The second argument is the view type, not a position, and is ignored because every row uses
     * the same layout.
     */
    public ResultViewHolder createResultHolder(ViewGroup parent, int position) {
        View view = inflater.inflate(R.layout.search_result_row, parent, false);
        return new ResultViewHolder(view);
    }

    public void bindResult(ResultViewHolder holder, int position) {
        // Each entry is cast to ChatConversation and then treated as a ListItem or a ChatRoom, so
        // any other entry type fails here.
        ChatConversation result = (ChatConversation) results.get(position);
        String title;
        if (result instanceof ListItem)
            title = ((ListItem) result).getTitle();
        else
            title = ((ChatRoom) result).roomName;

        // Titles are highlighted only for rows before splitIndex.
        holder.titleView.setText(highlightIfNeeded(true, position, title));
        bindBody(holder, result, position);
        loadAvatar(holder.avatarView, result);
        bindServerName(holder, result);
    }

    private void bindServerName(ResultViewHolder holder, ChatConversation result) {
        // Without configured domains the server line is hidden. With them, it shows the recipient
        // of the entry's last message when that is non-empty.
        if (DomainManager.companion.hasDomains(context)) {
            String server;
            if (result instanceof ChatRoom) {
                ChatRoom room = (ChatRoom) result;
                if (room.lastMessage == null)
                    server = "";
                else
                    server = room.lastMessage.recipient;
            } else
                server = ((ListItem) result).message == null ? "" : ((ListItem) result).message.recipient;

            if (server != null && !server.isEmpty()) {
                holder.serverNameView.setText(context.getString(ChatR.string.on_server, server));
                holder.serverNameView.setVisibility(View.VISIBLE);
            } else
                holder.serverNameView.setVisibility(View.GONE);
        } else {
            holder.serverNameView.setVisibility(View.GONE);
        }
    }

    private void bindBody(ResultViewHolder holder, ChatConversation result, int position) {
        // For both entry kinds, a missing message hides the preview and the date. Otherwise an
        // attachment shows a fixed placeholder, and text is shown with query highlighting.
        if (result instanceof ListItem) {
            ListItem listItem = (ListItem) result;
            if (listItem.message != null) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);

                if (listItem.message.mediaInfo != null) {
                    holder.subtitleView.setText("[attachment]");

                    // Date and clock time come from the same timestamp, joined by a space.
                    String timeText = TextFormat.formatDate(listItem.message.getTimestamp()) +
                            " " + TextFormat.formatClockTime(listItem.message.getTimestamp());
                    holder.dateView.setText(timeText);
                } else if (Emptiness.isNotEmpty(listItem.message.contentType)) {
                    CharSequence subtitle = highlightIfNeeded(false,
                            position, listItem.message.contentType);
                    holder.subtitleView.setText(subtitle);

                    String timeText = TextFormat.formatDate(listItem.message.getTimestamp()) +
                            " " + TextFormat.formatClockTime(listItem.message.getTimestamp());
                    holder.dateView.setText(timeText);
                } else {
                    holder.subtitleView.setText("");
                    holder.dateView.setText("");
                }
            } else {
                // Text is cleared as well as hidden because RecyclerView reuses holders between
                // rows.
                holder.subtitleView.setVisibility(View.GONE);
                holder.subtitleView.setText("");
                holder.dateView.setVisibility(View.GONE);
                holder.dateView.setText("");
            }
        } else {
            ChatRoom room = (ChatRoom) result;
            if (room.lastMessage != null) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);

                if (room.lastMessage.mediaInfo != null) {
                    holder.subtitleView.setText("[attachment]");
                } else {
                    String sender;
                    if (room.lastMessage.isOutgoing)
                        sender = ((RootApplication) application).getFullName(room.lastMessage.body);
                    else
                        sender = context.getString(ChatR.string.me);

                    // An encrypted message shows the encryption's preview text instead of sender
                    // and content, with no highlighting.
                    if (room.lastMessage.encryption != null) {
                        holder.subtitleView.setText(room.lastMessage.encryption.getPreviewText());
                    } else {
                        // A null content type still yields the sender followed by " : " and an
                        // empty string.
                        String subtitle = sender + " : " +
                                (room.lastMessage.contentType != null ? room.lastMessage.contentType : "");
                        CharSequence highlighted = highlightIfNeeded(false, position, subtitle);
                        holder.subtitleView.setText(highlighted);
                    }
                }

                // For rooms the date is set for attachments and text alike.
                String timeText = TextFormat.formatDate(room.lastMessage.getTimestamp()) +
                        " " + TextFormat.formatClockTime(room.lastMessage.getTimestamp());
                holder.dateView.setText(timeText);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
                holder.subtitleView.setText("");
                holder.dateView.setVisibility(View.GONE);
                holder.dateView.setText("");
            }
        }
    }

    private void loadAvatar(ImageView avatarView, ChatConversation result) {
        // List items use their id with the plain avatar call; rooms use their room id with a
        // messaging drawable and the sized variant.
        if (result instanceof ListItem)
            AvatarUtils.showAvatar(context, avatarView, ((ListItem) result).id, false);
        else
            AvatarUtils.showAvatarWithSize(context, avatarView, ((ChatRoom) result).roomId,
                    ChatR.drawable.messaging_icon_04, true);
    }

    private CharSequence highlightIfNeeded(boolean title, int position, String text) {
        // Highlighting needs a non-empty query and the matching side of the split. With splitIndex
        // 2, row 1 highlights its title and row 3 its preview, while row 1's preview and row 3's
        // title stay plain.
        boolean hasQuery = query != null && query.length() > 0;
        if (hasQuery && ((title && position < splitIndex) ||
                (!title && position >= splitIndex))) {
            return highlightMatch(context, query, text);
        }
        return text;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindResult((ResultViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createResultHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Highlight matches.
     */
    public static CharSequence highlightMatch(Context context, String query, String textToMatchAgainst) {
        // Matching is case-sensitive and only the first occurrence is colored. Example: query "lo"
        // in "hello world" starts at 3, so characters 3 up to 5 get the color span; no match
        // returns the text unchanged.
        int fromIndex = textToMatchAgainst.indexOf(query);
        if (fromIndex < 0) {
            return textToMatchAgainst;
        }

        Spannable span = new SpannableString(textToMatchAgainst);
        // The Math.min calls clamp both span ends to the text length.
        int start = Math.min(fromIndex, textToMatchAgainst.length());
        int end = Math.min(fromIndex + query.length(), textToMatchAgainst.length());
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.search_indicator_color)),
                start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return span;
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView dateView;
        TextView serverNameView;
        ImageView avatarView;

        public ResultViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.tvTitle);
            subtitleView = (TextView) view.findViewById(R.id.tvSubtitle);
            dateView = (TextView) view.findViewById(R.id.tvDate);
            serverNameView = (TextView) view.findViewById(R.id.tvServerName);
            avatarView = (ImageView) view.findViewById(R.id.ivAvatar);

            // Every result row shares the caller's listener, which must work out the clicked entry
            // from the row view itself.
            view.setOnClickListener(clickListener);
        }
    }
}
