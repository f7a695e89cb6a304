package unnamed;

/**
 * A list that deletes its items on a swipe: the swiped item is removed once the user confirms it.
 */
public interface SwipeListener {
    void showDeleteConfirmation();
}
