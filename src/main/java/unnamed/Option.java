/*
 * Mutable description of a selectable option; the no-argument constructor gives empty strings,
 * index -1, and an option that is enabled but neither selected nor hidden.
 */
package unnamed;

public class Option {
    public String name;
    public String value;
    public int index = -1;
    public boolean selected = false;
    public boolean enabled = true;
    public boolean hidden = false;
    
    public Option(Option that){
        // Throws NullPointerException if that.name is null; the other fields are assigned straight
        // from that.
        this.name = new String(that.name);
        this.value = that.value;
        this.index = that.index;
        this.selected = that.selected;
        this.enabled = that.enabled;
        this.hidden = that.hidden;
    }
    
    public Option() {
        this.name = "";
        this.value = "";
        this.enabled = true;
        this.index = -1;
        this.selected = false;
        this.hidden = false;
    }
}
