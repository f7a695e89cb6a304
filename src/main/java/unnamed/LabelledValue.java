/*
 * Plain mutable holder pairing a value with a label and rank.
 */
package unnamed;

public class LabelledValue {
    public String label; 
    public String value;
    public int rank;
}
