/*
 * Holds a named routing program made of a main and an alternate list of Step objects, and turns it
 * into JSON in several shapes. toMyStatusJson, toFullJson and toBasicJson each wrap their fields
 * in a "myStatus" object. The first two add a "routing" array built by buildRouting from
 * buildMainSteps and buildAltSteps, which renumber each step's index as they go. mainStepsJson and
 * altStepsJson instead return flat arrays in a different per-step format and leave indexes
 * untouched. compareTo orders programs by name, ignoring case.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Program implements Cloneable, Comparable    {
	
	private String code;
	private String name;
	private String description;
	/**
	 * Every constructor sets this to 1 except the one that takes inRevision.
	 */
	private int revision;
	
	private List<Step> mainSteps;
	private List<Step> altSteps;
	
	public Program ()    {
		code = "";
		name = "";
		description = "";
		revision = 1;

		mainSteps = new ArrayList<Step>();
		altSteps = new ArrayList<Step>();
	}
	
	public Program (String inName, String inDesc)    {
		code = "";
		name = inName;
		description = inDesc;
		revision = 1;

		mainSteps = new ArrayList<Step>();
		altSteps = new ArrayList<Step>();
	}
	
	public Program (String inCode, String inName, String inDesc)    {
		code = inCode;
		name = inName;
		description = inDesc;
		revision = 1;

		mainSteps = new ArrayList<Step>();
		altSteps = new ArrayList<Step>();
	}
	
	/**
	 * The step lists are stored as given rather than copied, so later changes the caller makes to
	 * those lists show up here. A null list fails with a NullPointerException at the first size()
	 * call in the JSON methods.
	 */
	public Program (String inCode, String inName, String inDesc, List<Step> inMainSteps, List<Step> inAltSteps)    {
		code = inCode;
		name = inName;
		description = inDesc;
		revision = 1;

		mainSteps = inMainSteps;
		altSteps = inAltSteps;
	}
	
	public Program (String inName, String inDesc, List<Step> inMainSteps, List<Step> inAltSteps)    {
		code = "";
		name = inName;
		description = inDesc;
		revision = 1;

		mainSteps = inMainSteps;
		altSteps = inAltSteps;
	}
	
	public Program (String inCode, String inName, String inDesc, int inRevision, List<Step> inMainSteps, List<Step> inAltSteps)    {
		code = inCode;
		name = inName;
		description = inDesc;
		revision = inRevision;

		mainSteps = inMainSteps;
		altSteps = inAltSteps;
	}
	  
	public String getCode()    {
		return code;
	}
	
	public String getName()    {
		return name;
	}
	
	public String getDescription()    {
		return description;
	}
	
	/**
	 * Any value other than 0 selects the alternate list, so 1, 2 and -5 all return getAltSteps().
	 */
	public List<Step> stepsFor(int inType)    {
		List<Step> returnList;
		
		//0 means main steps
		if (inType == 0)    {
			returnList = getMainSteps();
		}
		else    {
			returnList = getAltSteps();
		}

		return returnList;
	}
	
	public List<Step> getMainSteps()    {
		return mainSteps;
	}
	
	public List<Step> getAltSteps()    {
		return altSteps;
	}
	
	//Implement the Comparable interface, compareTo method to sort programs by name in the list
	public int compareTo (Object o)    {

		// Casting o throws ClassCastException for a non-Program, and a null name throws
		// NullPointerException. Example: "Apple" against "banana" compares "apple" with "banana"
		// and gives a negative result.
		String name1 = this.getName().toLowerCase();
		String name2 = ((Program)o).getName().toLowerCase();

		return name1.compareTo(name2);
	}
	
	
	/**
	 * Same as toFullJson but without the "id" field.
	 */
	public JSONObject toMyStatusJson() throws JSONException    {
		
		JSONObject returnJson = new JSONObject();
		JSONObject statusJson = new JSONObject();

		statusJson.put("name", getName());
		statusJson.put("description", getDescription());
		statusJson.put("routing", buildRouting());

		returnJson.put("myStatus", statusJson);

		return returnJson;
	}
	
	public JSONObject toFullJson() throws JSONException    {
		
		JSONObject returnJson = new JSONObject();
		JSONObject statusJson = new JSONObject();

		statusJson.put("id", getCode());
		statusJson.put("name", getName());
		statusJson.put("description", getDescription());
		statusJson.put("routing", buildRouting());

		returnJson.put("myStatus", statusJson);

		return returnJson;
	}
	
	/**
	 * Carries only id and name, with no description or routing.
	 */
	public JSONObject toBasicJson() throws JSONException    {
		
		JSONObject returnJson = new JSONObject();
		JSONObject statusJson = new JSONObject();

		statusJson.put("id", getCode());
		statusJson.put("name", getName());

		returnJson.put("myStatus", statusJson);

		return returnJson;
	}
	
	/**
	 * The main-steps entry always comes first. The alternate entry is added only when that list is
	 * non-empty, so the array has one or two elements.
	 */
	private JSONArray buildRouting() throws JSONException    {
		
		JSONArray returnArray = new JSONArray();

		returnArray.put(buildMainSteps(getMainSteps()));

		if (getAltSteps().size() > 0)    {
			returnArray.put(buildAltSteps(getAltSteps()));
		}

		return returnArray;
	}
	
	private JSONObject buildMainSteps(List<Step> inSteps) throws JSONException    {
		
		JSONObject returnJson = buildHeader();

		returnJson.put("type", 0); //0 for main steps

		Step aStep;

		JSONArray stepArray = new JSONArray();

		// An empty main list still yields one step: a DialStep built from fixed arguments. It is
		// serialized but not added to mainSteps.
		if (inSteps.size() == 0)    {
			aStep = new DialStep(1, 30, false, false, true, "");
			stepArray.put(((DialStep)aStep).toDetailedJson());
		}
		else    {
			for (int i = 0; i < inSteps.size(); i++)    {

				aStep = (Step) inSteps.get(i);

				//Update the order index 1-n, to keep the steps in their correct order
				aStep.setIndex(i+1);

				//Depending on type, cast and add to array accordingly
				if (aStep instanceof DialStep)    {
					stepArray.put(((DialStep)aStep).toDetailedJson());
				}
				else if (aStep instanceof VoicemailStep)    {
					stepArray.put(((VoicemailStep)aStep).toDetailedJson());
				}
				else    {
					stepArray.put(((HangupStep)aStep).toJson());
				}
			}
		}

		returnJson.put("step", stepArray);

		return returnJson;
	}
	
	/**
	 * Unlike buildMainSteps, this adds no placeholder, so an empty list would give an empty "step"
	 * array. buildRouting does not call it in that case.
	 */
	private JSONObject buildAltSteps(List<Step> inSteps) throws JSONException    {
		
		JSONObject returnJson = buildHeader();

		returnJson.put("type", 1); //1 for alternate steps

		Step aStep;

		JSONArray stepArray = new JSONArray();

		for (int i = 0; i < inSteps.size(); i++)    {

			aStep = (Step) inSteps.get(i);

			//Update the order index 1-n, to keep the steps in their correct order
			aStep.setIndex(i+1);

			//Depending on type, cast and add to array accordingly
			if (aStep instanceof DialStep)    {
				stepArray.put(((DialStep)aStep).toDetailedJson());
			}
			else if (aStep instanceof VoicemailStep)    {
				stepArray.put(((VoicemailStep)aStep).toDetailedJson());
			}
			else    {
				stepArray.put(((HangupStep)aStep).toJson());
			}
		}

		returnJson.put("step", stepArray);

		return returnJson;
	}
	
	/**
	 * Every routing entry starts with empty "name" and "desc" values. The caller then adds "type"
	 * and "step".
	 */
	private JSONObject buildHeader() throws JSONException    {
		JSONObject returnJson = new JSONObject();

		returnJson.put("name", "");
		returnJson.put("desc", "");

		return returnJson;
	}
	
	/**
	 * Dial steps use toStepJson and voicemail steps use toJson here, not the toDetailedJson forms
	 * used for routing, and indexes are not renumbered.
	 */
	public JSONArray mainStepsJson() throws JSONException    {
		
		JSONArray returnJsonArray = new JSONArray();

		List<Step> aStepList = getMainSteps();

		if (aStepList.size() == 0)    {
			// This placeholder passes its boolean arguments in a different order (false, true,
			// false) than the one in buildMainSteps (false, false, true).
			returnJsonArray.put(new DialStep(1, 30, false, true, false, "").toStepJson());
		}
		else    {
			for (int i = 0; i < aStepList.size(); i++)    {

				Step aStep = (Step)aStepList.get(i);

				if (aStep instanceof DialStep)    {
					returnJsonArray.put(((DialStep)aStep).toStepJson());
				}
				else if (aStep instanceof VoicemailStep)    {
					returnJsonArray.put(((VoicemailStep)aStep).toJson());
				}
				else    {
					returnJsonArray.put(((HangupStep)aStep).toJson());
				}
			}
		}

		return returnJsonArray;
	}
	
	/**
	 * An empty alternate list returns an empty array, with no placeholder step.
	 */
	public JSONArray altStepsJson() throws JSONException    {
		
		JSONArray returnJsonArray = new JSONArray();

		List<Step> aStepList = getAltSteps();

		for (int i = 0; i < aStepList.size(); i++)    {

			Step aStep = (Step)aStepList.get(i);

			if (aStep instanceof DialStep)    {
				returnJsonArray.put(((DialStep)aStep).toStepJson());
			}
			else if (aStep instanceof VoicemailStep)    {
				returnJsonArray.put(((VoicemailStep)aStep).toJson());
			}
			else    {
				returnJsonArray.put(((HangupStep)aStep).toJson());
			}
		}

		return returnJsonArray;
	}
	
	
}
