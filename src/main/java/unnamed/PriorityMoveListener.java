/*
 * Callback that moves the list item at id1 toward position id2.
 */
package unnamed;

public interface PriorityMoveListener {
    public void moveItem(int id1, int id2);
}
