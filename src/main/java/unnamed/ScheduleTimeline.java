/*
 * Requests the schedule for a time window and turns the JSON reply into Session objects.
 * loadSchedule queues the request, and ScheduleResponseCallback later calls the static read
 * helpers, which delegate to the private parsers on the given instance. The current mode is one
 * static field shared by every caller: it is set by setCurrentMode or by parseTimeline and read
 * after parsing. The static accessors other than the read helpers ignore their instance argument.
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScheduleTimeline {
   /**
    * These mode codes reach the listener through onTimelineLoaded; currentMode starts as
    * MODE_NORMAL.
    */
   private static final int MODE_NORMAL = 99;
   private static final int MODE_SIMPLE = -1;
   private static final int MODE_OVERRIDE = 0;
   private static final int MODE_CALL_FORWARD = 2;

   public static final ScheduleTimeline INSTANCE;
   /**
    * Holds the mode from the most recently parsed reply, whichever request it belonged to.
    */
   private static int currentMode;

   static {
      INSTANCE = new ScheduleTimeline();
      currentMode = MODE_NORMAL;
   }

   private ScheduleTimeline() {
   }

   // Accessors used by the response callback.
   public static final int getCurrentMode(ScheduleTimeline instance) {
      return currentMode;
   }

   /**
    * The read helpers let the callback call parsers that declare JSONException without its own
    * throws clause, rethrowing the exception unchanged.
    */
   public static final Session readSimpleTimeline(ScheduleTimeline instance, JSONArray timelineArray) {
      try {
         return instance.parseSimpleTimeline(timelineArray);
      } catch (Throwable throwable) {
         throw sneakyThrow(throwable);
      }
   }

   public static final Session readCallForward(ScheduleTimeline instance, JSONObject jsonObject) {
      try {
         return instance.parseCallForward(jsonObject);
      } catch (Throwable throwable) {
         throw sneakyThrow(throwable);
      }
   }

   public static final void setCurrentMode(ScheduleTimeline instance, int mode) {
      currentMode = mode;
   }

   public static final int getCallForwardMode(ScheduleTimeline instance) {
      return MODE_CALL_FORWARD;
   }

   public static final ArrayList<Session> readTimeline(ScheduleTimeline instance, JSONObject jsonObject) {
      try {
         return instance.parseTimeline(jsonObject);
      } catch (Throwable throwable) {
         throw sneakyThrow(throwable);
      }
   }

   public static final int getSimpleMode(ScheduleTimeline instance) {
      return MODE_SIMPLE;
   }
   
   /**
    * start and end are sent as decimal strings under "todaystart" and "todayend", "ignoreoverride"
    * is always "0", and the second parameter map is null.
    */
   public final void loadSchedule(long start, long end, Context context, final ScheduleListener listener) {
      Intrinsics.checkParameterIsNotNull(context, "context");

      SessionManager frsipRequestQueue = SessionManager.getInstance(context);

      final ExtensionRequest.ApiEndpoint endpoint = ExtensionRequest.ApiEndpoint.GetSchedule;

      Object companion = ExtensionRequest.companion;

      Intrinsics.checkExpressionValueIsNotNull(frsipRequestQueue, "frsipRequestQueue");
      ExtensionRequest request = new ExtensionRequest(frsipRequestQueue, endpoint, MapsKt.mapOf(
              TuplesKt.to("ignoreoverride", "0"),
              TuplesKt.to("todaystart", String.valueOf(start)),
              TuplesKt.to("todayend", String.valueOf(end))), null, new ScheduleResponseCallback(listener, endpoint, endpoint),
              new ScheduleErrorCallback(listener, context, frsipRequestQueue, endpoint, context, frsipRequestQueue, endpoint));
      frsipRequestQueue.addRequest(request);
   }

   private final Session parseCallForward(JSONObject jsonObject) throws JSONException {
      // A call-forward session holds only the override id and the forwarding target, both required
      // keys.
      return new Session(jsonObject.getString("overrideId"), jsonObject.getString("call_forward_to"));
   }

   private final Session parseSimpleTimeline(JSONArray timelineArray) throws JSONException {
      // Only the first timeline entry is read; an empty array makes getJSONObject(0) throw
      // JSONException.
      JSONObject timelineJsonObj = timelineArray.getJSONObject(0).getJSONObject("status");
      return new Session(new Program(timelineJsonObj.getString("id"), timelineJsonObj.getString("status_name"), timelineJsonObj.getString("status_desc")));
   }

   private final ArrayList<Session> parseTimeline(JSONObject jsonObject) throws JSONException {
      ArrayList<Session> sessionList = new ArrayList<>();
      JSONArray timelineArray = jsonObject.getJSONArray("timeline");
      boolean isOverride = false;
      // Override applies only when both keys exist and overridePeriod.override is true; the
      // top-level "override" value itself is never read.
      if (jsonObject.has("override") && jsonObject.has("overridePeriod")) {
         if (jsonObject.getJSONObject("overridePeriod").getBoolean("override")) {
            isOverride = true;
         }
      }

      long overrideStart = 0L;
      long overrideEnd = 0L;

      if (isOverride) {
         currentMode = MODE_OVERRIDE;
         String periodBoundary = jsonObject.getJSONObject("overridePeriod").getString("start");
         Intrinsics.checkExpressionValueIsNotNull(periodBoundary, "jsonObject\n             \u2026riod\").getString(\"start\")");
         // Boundaries arrive as seconds in strings and are compared in milliseconds, so "90"
         // becomes 90000; a non-numeric string throws NumberFormatException.
         overrideStart = TimeUnit.SECONDS.toMillis(Long.parseLong(periodBoundary));
         periodBoundary = jsonObject.getJSONObject("overridePeriod").getString("end");
         Intrinsics.checkExpressionValueIsNotNull(periodBoundary, "jsonObject\n             \u2026Period\").getString(\"end\")");
         overrideEnd = TimeUnit.SECONDS.toMillis(Long.parseLong(periodBoundary));
      } else {
         currentMode = MODE_NORMAL;
      }

      boolean overridePeriod = false;

      for(int i = 0; i < timelineArray.length(); ++i) {
         JSONObject timelineJsonObj = timelineArray.getJSONObject(i);
         long start = TimeUnit.SECONDS.toMillis(Long.parseLong(timelineJsonObj.getString("start")));
         long end = TimeUnit.SECONDS.toMillis(Long.parseLong(timelineJsonObj.getString("end")));
         JSONObject statusObj = timelineJsonObj.getJSONObject("status");
         JSONArray activeTimeSlots = timelineJsonObj.getJSONArray("activeTimeSlots");
         // An entry whose window matches the override period exactly and whose status has an id
         // becomes the override session, with the fixed OVERRIDE_ID slot and the reply's top-level
         // overrideId.
         if (isOverride && overrideStart == start && overrideEnd == end && statusObj.has("id")) {
            String overrideId = jsonObject.getString("overrideId");
            Program overrideProgram = new Program(statusObj.getString("id"), statusObj.getString("status_name"), statusObj.getString("status_desc"));
            TimeSlot overrideSlot = new TimeSlot("OVERRIDE_ID", "** Override **");
            sessionList.add(new Session(overrideId, overrideProgram, overrideSlot, start, end));
            overridePeriod = true;
         } else {
            // Because && binds tighter than ||, an entry is kept when its status has an id and it
            // has active slots, or when status_name is "Disconnect". For example, a status without
            // an id, named "Disconnect", with no slots gives a Session with a default Program and
            // a default TimeSlot.
            if (statusObj.has("id") && activeTimeSlots.length() != 0 || statusObj.getString("status_name").equals("Disconnect")) {
               Program program;

               // Both id and status_desc are needed for a filled Program; otherwise a default one
               // is used.
               if (statusObj.has("id") && statusObj.has("status_desc"))
                  program = new Program(statusObj.getString("id"), statusObj.getString("status_name"), statusObj.getString("status_desc"));
               else
                  program = new Program();

               TimeSlot timeSlot;

               // Only the first active slot is used when there are several.
               if (activeTimeSlots != null && activeTimeSlots.length() != 0) {
                  JSONObject timeSlotJObject = activeTimeSlots.getJSONObject(0);
                  timeSlot = new TimeSlot(timeSlotJObject.getString("id"), timeSlotJObject.getString("slot_name"));
               }
               else
                  timeSlot = new TimeSlot();

               sessionList.add(new Session(program, timeSlot, start, end));
            }
         }
      }

      // When override is on but no entry matched its window, a placeholder override session with
      // start and end 0 is appended after all the others.
      if (isOverride && !overridePeriod) {
         String overrideId = jsonObject.getString("overrideId");
         sessionList.add(new Session(overrideId, new Program(), new TimeSlot("OVERRIDE_ID", "** Override **"), 0, 0));
      }

      return sessionList;
   }

   // Rethrows checked exceptions such as JSONException without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * mode is one of the MODE constants above; the flag in onError is true only for an HTTP 403
    * reply.
    */
   public interface ScheduleListener {
       void onTimelineLoaded(ArrayList<Session> sessions, int mode);

       void onError(boolean isDeviceNotActiveError, String message);
   }
}
