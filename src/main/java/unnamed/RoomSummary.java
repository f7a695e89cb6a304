/*
 * A ProgressHolder carrying a room's name, id and member list.
 */
package unnamed;

import java.util.ArrayList;

public class RoomSummary extends ProgressHolder {
    public String roomName;
    public String roomId;
    public ArrayList<Participant> members;
}
