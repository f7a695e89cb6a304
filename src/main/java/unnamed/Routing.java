package unnamed;

import java.util.ArrayList;

/**
 * Routing entry with its ordered status steps.
 */
public class Routing {

    public String type;
    public String name;
    public String description;
    public ArrayList<StatusStep> steps;

    /**
     * Deep copy: type, name and description must be non-null. Null steps are dropped, so the copy
     * can be shorter, and a null list becomes empty.
     */
    public Routing(Routing other) {
        this.type = new String(other.type);
        this.name = new String(other.name);
        this.description = new String(other.description);
        this.steps = new ArrayList<StatusStep>();

        if (other.steps != null) {
            for (int i = 0; i < other.steps.size(); i++) {
                if (other.steps.get(i) != null)
                    this.steps.add(new StatusStep(other.steps.get(i)));
            }
        }
    }

    public Routing() {
        this.type = "";
        this.name = "";
        this.description = "";

        this.steps = new ArrayList<StatusStep>();
    }

}
