package unnamed;

/**
 * The today's-schedule list page (a StatusFragment2): the app's subclass supplies the period
 * adapter and the accent colour.
 */
public abstract class BaseStepItemView extends StatusFragment2 {

}
