package unnamed;

public abstract class BaseCountFragment extends BaseFragment2 {
    /**
     * Subclasses supply the layout resource; this class declares nothing else.
     */
    protected abstract int getLayoutRes();
}
