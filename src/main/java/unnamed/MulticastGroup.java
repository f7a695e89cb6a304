/*
 * Describes a push-to-talk group, whose identity rests only on its id. equals and hashCode ignore
 * the name, type, speaker, alternate name and listener. Lists and sets therefore treat two groups
 * with the same id as one, which affects contains, indexOf and removal. fromInfos converts
 * MulticastInfo.GroupInfo entries one by one, in order. The speaker id starts as an empty string
 * and is replaced only by a non-empty value. The alternate name and listener are set only through
 * their setters.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a push-to-talk multicast group.
 */
public class MulticastGroup {
    private String id;
    private String groupName;
    private String alternateName;
    private String speakerId;
    private MulticastInfo.GroupInfo.GroupType type;
    private MulticastGroupListener listener;

    public MulticastGroup(String id, String groupName, MulticastInfo.GroupInfo.GroupType type) {
        this.id = id;
        this.groupName = groupName;
        // The speaker id starts empty rather than null, so getSpeakerId returns a string until
        // setSpeakerId is given null.
        speakerId = "";
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getSpeakerId() {
        return speakerId;
    }

    public void setSpeakerId(String speakerId) {
        this.speakerId = speakerId;
    }

    public String getAlternateName() {
        return alternateName;
    }

    public void setAlternateName(String alternateName) {
        this.alternateName = alternateName;
    }

    public MulticastInfo.GroupInfo.GroupType getType() {
        return type;
    }

    public MulticastGroupListener getListener() {
        return listener;
    }

    public void setListener(MulticastGroupListener listener) {
        this.listener = listener;
    }

   // Converts a GroupInfo list to a MulticastGroup list
    public static List<MulticastGroup> fromInfos(List<MulticastInfo.GroupInfo> groupInfos) {
        List<MulticastGroup> multicastGroups = new ArrayList<>();
        for (MulticastInfo.GroupInfo groupInfo : groupInfos) {
            MulticastGroup multicastGroup = new MulticastGroup(groupInfo.getId(), groupInfo.getGroupName(), groupInfo.getType());
            // A null or empty speaker id from the info keeps the default empty string.
            if (groupInfo.getSpeakerId() != null && groupInfo.getSpeakerId().length() > 0) {
                multicastGroup.setSpeakerId(groupInfo.getSpeakerId());
            }
            multicastGroups.add(multicastGroup);
        }
        return multicastGroups;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id feeds the hash: a null id gives 31, and otherwise it is 31 plus the id's hash.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class matching means a subclass instance never equals a MulticastGroup, even with
        // the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MulticastGroup other = (MulticastGroup) obj;
        // Two groups whose ids are both null are equal.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }

        return true;
    }

    public interface MulticastGroupListener {

        void onAdded(MulticastGroup multicastGroup);

        void onRemoved(MulticastGroup multicastGroup);

        void onSpeakerStarted(MulticastGroup multicastGroup);

        void onSpeakerStopped(MulticastGroup multicastGroup);

        void onChanged();

    }

}
