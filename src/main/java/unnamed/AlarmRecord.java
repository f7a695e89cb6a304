package unnamed;

/**
 * One BMS alarm of the alarm history, as the server lists it (get/bms/alarm/view/list): its id,
 * time ("yyyy-MM-dd HH:mm:ss"), alert, category and operation codes, the alarm configuration id,
 * the description, and whether the user missed it.
 */
public class AlarmRecord {
    private final String id;
    private final String time;
    private final String alertCode;
    private final String category;
    private final String operationCode;
    private final String alarmConfigId;
    private final String description;
    private final boolean missed;

    public AlarmRecord(String id, String time, String alertCode, String category, String operationCode,
                       String alarmConfigId, String description, boolean missed) {
        this.id = id;
        this.time = time;
        this.alertCode = alertCode;
        this.category = category;
        this.operationCode = operationCode;
        this.alarmConfigId = alarmConfigId;
        this.description = description;
        this.missed = missed;
    }

    public String getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getAlertCode() {
        return alertCode;
    }

    public String getCategory() {
        return category;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public String getAlarmConfigId() {
        return alarmConfigId;
    }

    public String getDescription() {
        return description;
    }

    public boolean isMissed() {
        return missed;
    }
}
