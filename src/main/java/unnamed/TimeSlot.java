/*
 * Describes a named time slot: a key, description, owner settings, a list of TimePeriod rules, an
 * optional matching Program and a sort order. toTimeSlotJson, toKeyedJson and toKeyJson wrap a
 * "timeSlot" object that holds, respectively, the full fields without id, the full fields with id,
 * or the id alone. The rule list is serialized through buildDetailRules, and a per-rule detail
 * array comes from buildDetailNames. compareTo orders by sortOrder and falls back to a
 * case-insensitive name comparison when both sides are Integer.MAX_VALUE.
 */
package unnamed;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlot implements Comparable    {
	
	private String key;
	private String name;
	private String description;
	private String ownerType;
	private boolean owned;
	private List<TimePeriod> rules;
	private Program matchingProgram;
	private int sortOrder;
	
	
	/**
	 * The no-arg and two-arg constructors leave description, ownerType, rules and matchingProgram
	 * null, owned false and sortOrder 0. Their 0 sorts ahead of slots built with
	 * Integer.MAX_VALUE.
	 */
	public TimeSlot ()    {
		key = "";		
		name = "";
	}
	
	public TimeSlot (String inKey, String inName)    {
		key = inKey;		
		name = inName;
	}
	
	/**
	 * The rules list and matching Program are shared with the source slot, not duplicated.
	 */
	public TimeSlot (TimeSlot timeSlot)    {
		key = timeSlot.getKey();		
		name = timeSlot.getName();
		description = timeSlot.getDescription();
		ownerType = timeSlot.getOwnerType();
		owned = timeSlot.isOwned();
		rules = timeSlot.getRules();
		matchingProgram = timeSlot.getMatchingProgram();
		sortOrder = timeSlot.getSortOrder();
	}
	
	/**
	 * name stays null here, so any later call that needs getName() on this slot, such as a name
	 * comparison, throws NullPointerException.
	 */
	public TimeSlot (String inKey)    {
		key = inKey;		
	}
	
	/**
	 * New slots start with owner type "2", not owned, and sortOrder Integer.MAX_VALUE, so they are
	 * ordered by name among themselves.
	 */
	public TimeSlot (String inName, String inDescription, List<TimePeriod> inRuleList, Program inProgram)    {
		key = "";
		name = inName;
		description = inDescription;
		ownerType = "2";
		owned = false;
		rules = inRuleList;
		matchingProgram = inProgram;
		sortOrder = Integer.MAX_VALUE;
	}
	
	public TimeSlot (String inKey, String inName, String inDescription, List<TimePeriod> inRuleList, Program inProgram)    {
		key = inKey;
		name = inName;
		description = inDescription;
		ownerType = "2";
		owned = false;
		rules = inRuleList;
		matchingProgram = inProgram;
		sortOrder = Integer.MAX_VALUE;
	}
	
	public TimeSlot(String inKey, String inName, String inDescription, String inOwnerType, boolean inOwned, List<TimePeriod> inRuleList)    {
		key = inKey;		
		name = inName;
		description = inDescription;		
		ownerType = inOwnerType;
		owned = inOwned;
		rules = inRuleList;
		matchingProgram = null;
		sortOrder = Integer.MAX_VALUE;
	}
	
	/**
	 * Only key, name, sortOrder and matching program carry over. description, ownerType, rules and
	 * owned keep the no-arg defaults, so the copy's JSON falls back to the default daily rule.
	 */
	public static TimeSlot copyOf(TimeSlot inSlot)    {
		TimeSlot returnSlot = new TimeSlot();
		returnSlot.setKey(inSlot.getKey());
		returnSlot.setName(inSlot.getName());		
		returnSlot.setSortOrder(inSlot.getSortOrder());
		returnSlot.setMatchingProgram(inSlot.getMatchingProgram());
		return returnSlot;
	}
	
	/**
	 * Both key and name must match these exact strings, case included. A slot with only the right
	 * key is not an override.
	 */
	public boolean isOverride()    {

		return (getKey().equals("OVERRIDE_ID") && getName().equals("** Override **"));
	}
	
	public String getKey()    {
		return key;
	}

	public void setKey(String key)    {
		this.key = key;
	}

	public String getName()    {
		return name;
	}

	public void setName(String inName)    {
		this.name = inName;
	}
	
	public String getDescription()    {
		return description;
	}
	
	public String getOwnerType()    {
		return ownerType;
	}
	
	public boolean isOwned()    {
		return owned;
	}
	
	public List<TimePeriod> getRules()    {
		return rules;
	}
	
	public Program getMatchingProgram()    {
		return matchingProgram;
	}

	public void setMatchingProgram(Program matchingProgram)    {
		this.matchingProgram = matchingProgram;
	}

	public int getSortOrder()    {
		return sortOrder;
	}

	public void setSortOrder(int inSortOrder)    {
		sortOrder = inSortOrder;
	}

	public JSONObject toTimeSlotJson() throws JSONException     {

		JSONObject returnJson = new JSONObject();
		JSONObject subJson = new JSONObject();

		subJson.put("name", getName());
		subJson.put("description", getDescription());
		// owner_type comes from the owned flag, not from the ownerType field: true gives "0" and
		// false gives "2".
		subJson.put("owner_type", isOwned() ? "0" : "2");
		
		// matching_statusId is written only when a program is attached. It holds that program's
		// code.
		if (getMatchingProgram() != null)    {
			subJson.put("matching_statusId", getMatchingProgram().getCode());
		}

		subJson.put("detail", buildDetailRules());

		returnJson.put("timeSlot", subJson);
		return returnJson;
	}
	
	public JSONObject toKeyedJson() throws JSONException     {

		JSONObject returnJson = new JSONObject();
		JSONObject subJson = new JSONObject();

		subJson.put("id", getKey());
		subJson.put("name", getName());
		subJson.put("description", getDescription());
		subJson.put("owner_type", isOwned() ? "0" : "2");

		if (getMatchingProgram() != null)    {
			subJson.put("matching_statusId", getMatchingProgram().getCode());
		}

		subJson.put("detail", buildDetailRules());

		returnJson.put("timeSlot", subJson);
		return returnJson;
	}
	
	public JSONObject toKeyJson() throws JSONException     {

		JSONObject returnJson = new JSONObject();
		JSONObject subJson = new JSONObject();

		subJson.put("id", getKey());
		returnJson.put("timeSlot", subJson);
		return returnJson;
	}
	
	private JSONArray buildDetailRules() throws JSONException    {
		JSONArray returnArray = new JSONArray();

		// A null or empty rule list still yields one rule: a DailyPeriod built from fixed
		// arguments. It is serialized but not stored in rules.
		if (getRules() == null || getRules().size() == 0)    {
			DailyPeriod basicRule = new DailyPeriod("Time Period", "", 0, 0, 23, 59);
			returnArray.put(basicRule.toDailyJson());
		}
		else    {
			// The first instanceof test that matches picks the serializer. A rule of any other
			// TimePeriod type adds nothing to the array.
			for (TimePeriod aRule : getRules())    {
				if (aRule instanceof DailyPeriod)    {
					returnArray.put(((DailyPeriod)aRule).toDailyJson());
				}
				else if (aRule instanceof MonthlyAppearancePeriod)    {
					returnArray.put(((MonthlyAppearancePeriod)aRule).toMonthlyJson());
				}
				else if (aRule instanceof WeeklyPeriod)    {
					returnArray.put(((WeeklyPeriod)aRule).toWeeklyJson());
				}
				else if (aRule instanceof YearlyPeriod)    {
					returnArray.put(((YearlyPeriod)aRule).toYearlyJson());
				}
				else if (aRule instanceof MonthlyDatePeriod)    {
					returnArray.put(((MonthlyDatePeriod)aRule).toMonthlyJson());
				}
				else if (aRule instanceof OnceTimePeriod)    {
					returnArray.put(((OnceTimePeriod)aRule).toOnceJson());
				}
			}
		}

		return returnArray;
	}
	
	/**
	 * Same dispatch as buildDetailRules, but each rule type uses its own detail method, and the
	 * default rule uses toDetailJson2.
	 */
	public JSONArray buildDetailNames() throws JSONException    {
		JSONArray returnArray = new JSONArray();

		if (this.getRules() == null || this.getRules().size() == 0)    {
			DailyPeriod basicRule = new DailyPeriod("Time Period", "", 0, 0, 23, 59);
			returnArray.put(basicRule.toDetailJson2());
		}
		else    {
			for (TimePeriod aRule : this.getRules())    {
				if (aRule instanceof DailyPeriod)    {
					returnArray.put(((DailyPeriod)aRule).toDetailJson2());
				}
				else if (aRule instanceof MonthlyAppearancePeriod)    {
					returnArray.put(((MonthlyAppearancePeriod)aRule).toDetailJson4());
				}
				else if (aRule instanceof WeeklyPeriod)    {
					returnArray.put(((WeeklyPeriod)aRule).toDetailJson3());
				}
				else if (aRule instanceof YearlyPeriod)    {
					returnArray.put(((YearlyPeriod)aRule).toYearlyDetailJson());
				}
				else if (aRule instanceof MonthlyDatePeriod)    {
					returnArray.put(((MonthlyDatePeriod)aRule).toDetailJson5());
				}
				else if (aRule instanceof OnceTimePeriod)    {
					returnArray.put(((OnceTimePeriod)aRule).toDetailJson6());
				}
			}
		}

		return returnArray;
	}


	public int compareTo(Object o)    {
		TimeSlot ts2 = (TimeSlot)o;

		int returnInt = 0;

		// Name order applies only when both sides are Integer.MAX_VALUE. Otherwise the sort orders
		// are subtracted. Example: 3 against 7 gives -4, and 5 against Integer.MAX_VALUE gives a
		// negative value, so the explicitly ordered slot comes first.
		if (getSortOrder() == Integer.MAX_VALUE && ts2.getSortOrder() == Integer.MAX_VALUE)    {
			String str1 = getName();
			String str2 = ts2.getName();
			str1 = str1.toLowerCase();
			str2 = str2.toLowerCase();
			returnInt = str1.compareTo(str2);
		}
		else    {
			returnInt = getSortOrder() - ts2.getSortOrder();
		}

		return returnInt;
	}
	
	
}
