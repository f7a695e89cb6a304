package unnamed;

public interface ItemActionListener {
    /**
     * Receives the extra count to add to the badge; resetBadge takes no arguments.
     */
    void updateBadgeCount(int badgeCount);

    void resetBadge();
}
