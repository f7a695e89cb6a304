package unnamed;

public abstract class BaseCountFragment extends ex {
    /**
     * Subclasses supply the count; this class declares nothing else.
     */
    protected abstract int getCount();
}
