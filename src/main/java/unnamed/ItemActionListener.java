package unnamed;

public interface ItemActionListener {
    /**
     * Receives a position on selection; onClear takes no arguments.
     */
    void onItemSelected(int position);

    void onClear();
}
