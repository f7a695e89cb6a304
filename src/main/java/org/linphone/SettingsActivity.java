package org.linphone;

import android.content.Context;

import java.util.ArrayList;

import unnamed.ProfileStore;
import unnamed.Routing;
import unnamed.StatusProfile;
import unnamed.StatusRoutingRule;
import unnamed.StatusStep;

/**
 * The "My status" screen of the legacy settings menu (ActivityTarget.MYSTATUS): today's schedule
 * as SettingsActivityNew shows it. It also keeps the user's statuses in the older form that the
 * legacy status and step screens (StatusManager, StepsActivity, StepDetailActivity) edit: one
 * StatusRoutingRule per status, with the steps of its first routing, marked active ("yes") when it
 * is the status in effect.
 */
public class SettingsActivity extends SettingsActivityNew {

    /** The user's statuses; the status list adapters are backed by this same list. */
    public static ArrayList<StatusRoutingRule> statusList = new ArrayList<StatusRoutingRule>();

    /** The name of the status in effect, "" when none is known. */
    public static String currentStatusName = "";

    /**
     * Reloads the statuses from the numbering-plan server with the stored account, then rebuilds
     * statusList from them. Runs the network request on the calling thread, so it is called from
     * background tasks. Returns 0 on success, as fetchStatusesAndTimeSlots does; on failure the
     * list is left as it was.
     */
    public static int fetchStatusFromServer(Context context) {
        int result = fetchStatusesAndTimeSlots(ProfileStore.getUsername(context),
                ProfileStore.getPassword(context), ProfileStore.getAddress(context));
        if (result != 0) {
            return result;
        }
        String current = currentStatus == null ? "" : currentStatus;
        ArrayList<StatusRoutingRule> rules = new ArrayList<StatusRoutingRule>();
        if (myStatuses != null) {
            for (StatusProfile profile : myStatuses) {
                rules.add(toRule(profile, current));
            }
        }
        synchronized (statusList) {
            statusList.clear();
            statusList.addAll(rules);
        }
        if (current.length() > 0) {
            currentStatusName = current;
        }
        return 0;
    }

    /** The older form of a status: its name, the steps of its first routing, and whether it is active. */
    static StatusRoutingRule toRule(StatusProfile profile, String currentName) {
        StatusRoutingRule rule = new StatusRoutingRule();
        rule.name = profile.name == null ? "" : profile.name;
        rule.ringEnabled = rule.name.equals(currentName) ? "yes" : "no";
        if (profile.rules != null && !profile.rules.isEmpty()) {
            Routing first = profile.rules.get(0);
            if (first.steps != null) {
                for (StatusStep step : first.steps) {
                    rule.steps.add(new StatusStep(step));
                }
            }
        }
        return rule;
    }
}
