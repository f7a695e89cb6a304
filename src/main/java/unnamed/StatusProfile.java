/*
 * Holds a named status profile with its id, description, creator and an ordered list of Routing
 * rules. The copy constructor builds a separate profile with new strings and a Routing copy of
 * each rule.
 */
package unnamed;

import java.util.ArrayList;

public class StatusProfile
{
	public String id;
	public String name;
	public String description;
	public String createdBy;
	public ArrayList<Routing> rules;

	/**
	 * A new profile is created by "user" and has two routings, states "0" and "1", each with an
	 * empty step list.
	 */
	public StatusProfile()
	{
		id = "";
		name = "";
		description = "";
		createdBy = "user";
		rules = new ArrayList<Routing>();

		Routing status = new Routing();
		status.type = "0";
		status.steps = new ArrayList<StatusStep>();
		rules.add(status);

		status = new Routing();
		status.type = "1";
		status.steps = new ArrayList<StatusStep>();
		rules.add(status);
	}

	@Override
	public String toString() { return name; }

	/**
	 * Each rule is copied through Routing's copy constructor in the same order, and a null field
	 * in the source throws NullPointerException.
	 */
	public StatusProfile(StatusProfile victim)
	{
		id = new String(victim.id);
		name = new String(victim.name);
		description = new String(victim.description);
		createdBy = new String(victim.createdBy);
		rules = new ArrayList<Routing>();
		for (int i=0; i < victim.rules.size() ; i++)
		{
			Routing ref = new Routing(victim.rules.get(i));
			rules.add(ref);
		}
	}
}
