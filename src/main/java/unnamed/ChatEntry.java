package unnamed;

/**
 * A row of the conversation list and of the message search results: either a conversation
 * (ChatConversation: a one-to-one ListItem or a group ChatRoom) or a summary row such as the
 * public and private group headers (ProgressHolder payloads). Readers tell them apart with
 * instanceof.
 */
public interface ChatEntry {
}
