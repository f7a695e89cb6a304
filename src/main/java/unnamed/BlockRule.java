package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the block list: messages (IM), calls (Call) or both (All) from fromBareJid ("*" for
 * every sender) to toBareJid are blocked, with an optional auto-reply message and remarks.
 * fromBareJid and blockType together identify a rule.
 */
public class BlockRule {

    public enum BlockType {
        All,
        IM,
        Call
    }

    public BlockType blockType = BlockType.All;
    public String fromBareJid = "";
    public String toBareJid = "";
    public String autoReplyMessage = "";
    public String remarks = "";

    public BlockRule() {
    }

    public BlockRule(BlockType blockType, String fromBareJid, String toBareJid, String autoReplyMessage, String remarks) {
        this.blockType = blockType;
        this.fromBareJid = fromBareJid;
        this.toBareJid = toBareJid;
        this.autoReplyMessage = autoReplyMessage;
        this.remarks = remarks;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    public void setBlockType(BlockType blockType) {
        this.blockType = blockType;
    }

    public String getFromBareJid() {
        return fromBareJid;
    }

    public void setFromBareJid(String fromBareJid) {
        this.fromBareJid = fromBareJid;
    }

    public String getToBareJid() {
        return toBareJid;
    }

    public void setToBareJid(String toBareJid) {
        this.toBareJid = toBareJid;
    }

    /** Takes every field of the other rule. */
    public void copyFrom(BlockRule other) {
        this.blockType = other.blockType;
        this.fromBareJid = other.fromBareJid;
        this.toBareJid = other.toBareJid;
        this.autoReplyMessage = other.autoReplyMessage;
        this.remarks = other.remarks;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("block_type", blockType.name());
            json.put("from", fromBareJid);
            json.put("to", toBareJid);
            json.put("auto_reply_message", autoReplyMessage);
            json.put("remarks", remarks);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number
            Logger2.error("BlockRule.toJson: " + e);
        }
        return json;
    }

    /** An unknown block type reads as All; missing texts read as "". */
    public static BlockRule fromJson(JSONObject json) throws JSONException {
        BlockType type;
        try {
            type = BlockType.valueOf(json.optString("block_type", BlockType.All.name()));
        } catch (IllegalArgumentException e) {
            type = BlockType.All;
        }
        return new BlockRule(type,
                json.getString("from"),
                json.optString("to", ""),
                json.optString("auto_reply_message", ""),
                json.optString("remarks", ""));
    }

    @Override
    public String toString() {
        return "BlockRule(" + blockType + ", from=" + fromBareJid + ", to=" + toBareJid + ")";
    }
}
