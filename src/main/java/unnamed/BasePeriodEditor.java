/*
 * Abstract subclass of TimePeriodEditorFragment that adds no members of its own.
 */
package unnamed;

public abstract class BasePeriodEditor extends TimePeriodEditorFragment {

}
