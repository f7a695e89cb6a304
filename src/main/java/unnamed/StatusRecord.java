/*
 * Holds a named status record with owner, timezone and an ordered list of SearchRule entries. The
 * copy constructor copies every field and each entry, and matches compares two records field by
 * field.
 */
package unnamed;

import java.util.ArrayList;

public class StatusRecord
{
	public String id;
	public String name;
	public String description;
	public String owner;
	public String timezone;
	public ArrayList<SearchRule> entries;

	@Override
	public String toString() { return name; }

	public StatusRecord(StatusRecord victim)
	{
		id = new String(victim.id);
		name = new String(victim.name);
		description = new String(victim.description);
		owner = new String(victim.owner);
		timezone = new String(victim.timezone);
		entries = new ArrayList<SearchRule>();
		for (int i=0; i < victim.entries.size() ; i++)
		{
			SearchRule ref = new SearchRule(victim.entries.get(i));
			entries.add(ref);
		}
	}

	/**
	 * Compares id, name and description with compareTo, then the entry count, then each entry in
	 * order through SearchRule.matches; owner and timezone are not compared.
	 */
	public boolean matches(StatusRecord victim)
	{
		if (victim == null)
			return false;

		if (id.compareTo(victim.id) != 0)
			return false;

		if (name.compareTo(victim.name) != 0)
			return false;

		if (description.compareTo(victim.description) != 0)
			return false;

		if (entries.size() != victim.entries.size())
			return false;

		for (int i=0; i < victim.entries.size(); i++)
		{
			SearchRule rule1 = entries.get(i);
			// The other record's entry is compared through a fresh copy of it.
			SearchRule rule2 = new SearchRule(victim.entries.get(i));
			if (!rule1.matches(rule2))
				return false;
		}

		return true;
	}

	public StatusRecord()
	{
	    id = new String();
	    name = new String();
	    description = new String();
	    owner = new String();
	    timezone = new String();
	    entries = new ArrayList<SearchRule>();
    }
}
