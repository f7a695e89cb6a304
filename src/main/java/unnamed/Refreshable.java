package unnamed;

/**
 * This interface is implemented for any class that support refreshing views.
 */
public interface Refreshable {

    /**
     *  The method is called when a view needs to be refresh
     */
    void refresh();

}
