/*
 * Renders each StatusStep of one routing as a row with a bold step heading and a sentence built
 * from its voicemail or ring settings. Tapping the description looks up the routing by statusId
 * through StatusEditorNew. It stores the chosen step and an editable copy in static fields of
 * StepsActivity and StatusManager, then opens StepDetailActivity. The delete icon removes the step
 * from the shared list, renumbers the rest from 1, enables the summary view and redraws.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.linphone.StatusEditorNew;
import org.linphone.StatusManager;
import org.linphone.StatusManagerNew;
import org.linphone.StepDetailActivity;
import org.linphone.StepsActivity;

public class StepsAdapter2 extends ArrayAdapter<StatusStep>
{
    Context context;
    /**
     * The same list that backs the ArrayAdapter, so removing from it changes the rows once
     * notifyDataSetChanged runs.
     */
    ArrayList<StatusStep> steps;
    TextView summaryView;
    String statusId;

    public StepsAdapter2(Context context, ArrayList<StatusStep> values, String newId,TextView summaryText) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, values);
        this.context = context;
        statusId = newId;
        steps = values;
        summaryView = summaryText;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // assign the view we are converting to a local variable
        View v = convertView;
        // first check to see if the view is null. if so, we have to inflate it.
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.steps_list_item, null);
        }
        // The typeface is loaded from assets again on every getView call.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "arial_narrow.ttf");
        final StatusStep i = getItem(position);

        if (i != null)
        {
            TextView statusname = (TextView) v.findViewById(R.id.statusname);
            if (statusname != null)
            {
                // step_num_heading is filled with the step's index text, and the result is wrapped
                // in bold with a trailing colon.
                String step_num_message = String.format(getContext().getString(R.string.step_num_heading),i.toString());
                statusname.setText(Html.fromHtml("<b>"+step_num_message + "</b>:"));

                statusname.setTypeface(tf);
            }

            TextView description = (TextView) v.findViewById(R.id.description);

            // add onclick listener to element.
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Reads the steps of the routing found by statusId, not this adapter's list;
                    // position is the one captured when the row was bound.
                    Routing status = StatusEditorNew.getRouting(statusId);
                    StatusManager.selectedStepList = status.steps;
                    StepsActivity.selectedStep = status.steps.get(position);
                    // The copy constructor makes editingStep separate, so changes to it leave
                    // selectedStep as it is.
                    StepsActivity.editingStep = new StatusStep(StepsActivity.selectedStep);
                    StatusManager.isNewStatus = StatusManagerNew.isNewStatus;
                    context.startActivity(new Intent(context, StepDetailActivity.class));
                }
            });

            ImageView deleteButton= (ImageView) v.findViewById(R.id.deleteStep);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: indexes "1", "2", "3" with position 0 deleted leave two steps,
                    // renumbered "1" and "2"; notifyDataSetChanged rebinds the rows so the
                    // captured positions are updated.
                    steps.remove(position);
                    StatusManagerNew.isEditingExisting = false;
                    summaryView.setEnabled(true);
                    for(int i = 0; i<steps.size(); i++)
                    {
                        steps.get(i).index = ("" + (i + 1));
                    }
                    notifyDataSetChanged();
                }
            });


            description.setTypeface(tf);
            if (description != null) {
                String detailedText = new String("");

                // Example: greeting "busy" gives "Go to Voicemail with Busy greeting.", and
                // greeting "None" or a greeting of at most one character gives "Go to Voicemail
                // without greeting.".
                if (i.voicemailSettings.enabled.equalsIgnoreCase("yes"))
                {
                    detailedText += "Go to Voicemail";
                    detailedText += " with";

                    if(i.voicemailSettings.greeting.length() > 1 && !i.voicemailSettings.greeting.equals("None"))
                    {
                        Character firstChar = new Character(i.voicemailSettings.greeting.charAt(0));
                        String changedForCaps = "" + firstChar;
                        changedForCaps = changedForCaps.toUpperCase();
                        changedForCaps += i.voicemailSettings.greeting.substring(1, i.voicemailSettings.greeting.length());
                        detailedText += (" " + changedForCaps + " greeting");
                    }
                    else
                        detailedText += "out greeting";

                    detailedText += ".";
                }
                else
                {
                    detailedText += "Ring";

                    if(i.ringSettings.deskphone.equalsIgnoreCase( "yes" ))
                        detailedText += " Deskphone";
                    if(i.ringSettings.mobile.equalsIgnoreCase( "yes" ))
                    {
                        // A length over 4 means something follows "Ring", so the comma goes only
                        // between parts: with deskphone and mobile set, the text is "Ring
                        // Deskphone, Mobile Number".
                        detailedText +=     detailedText.length() > 4?     ",": "";
                        detailedText += " Mobile Number";
                    }

                    if( i.ringSettings.otherNumbers.size() > 0 )
                    {
                        detailedText += detailedText.length() > 4?     ",": "";
                        detailedText += " Other number(s): ";
                        // One number gives "A" and two give "A and B". With three, j=0 adds "A, ",
                        // j=1 adds "B" with no separator because it is second to last, and j=2
                        // adds " and C", giving "A, B and C".
                        int size = i.ringSettings.otherNumbers.size();
                        for( int j=0; j<size; ++j)
                        {
                            if( size == 1)
                            {   detailedText += i.ringSettings.otherNumbers.get(0);
                                break;
                            }
                            if( size == 2)
                            {   detailedText += i.ringSettings.otherNumbers.get(0) + " and " + i.ringSettings.otherNumbers.get(1);
                                break;
                            }
                            if( j != size-1)
                            {
                                detailedText += i.ringSettings.otherNumbers.get(j) + ((j == size-2)?  "": ", ");
                            }
                            else
                                detailedText += " and " + i.ringSettings.otherNumbers.get(j);
                        }
                    }
                    // " with call screening" comes after the numbers and before the ring time.
                    if( i.ringSettings.callScreening.equalsIgnoreCase( "yes" ) )
                        detailedText += " with call screening";
                    // A non-empty ringTime is appended as a count of seconds.
                    if(i.ringSettings.ringTime.length()>0)
                        detailedText += " for " + i.ringSettings.ringTime + " seconds.";
                }
                description.setText(detailedText);
            }
        }
        return v;
    }
}
