package unnamed;

/**
 * A conversation row: a one-to-one chat (ListItem) or a group chat (ChatRoom), as opposed to the
 * summary rows of the conversation list. Readers tell the two kinds apart with instanceof.
 */
public interface ChatConversation extends ChatEntry {
}
