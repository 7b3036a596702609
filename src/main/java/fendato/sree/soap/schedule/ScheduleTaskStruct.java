package fendato.sree.soap.schedule;

import java.io.Serializable;

/**
 * Serializable bean for one scheduled task, the type that getScheduledTask, setScheduleTask and
 * updateScheduledTask exchange. Setters store arrays as given, without copying.
 */
public class ScheduleTaskStruct implements Serializable {
    
    /**
     * Getter for property completionConditions.
     * @return Value of property completionConditions.
     */
    public CompletionConditionStruct[] getCompletionConditions() {
        return completionConditions;
    }
    
    /**
     * Setter for property completionConditions.
     * @param completionConditions New value of property completionConditions.
     */
    public void setCompletionConditions(CompletionConditionStruct[] completionConditions) {
        this.completionConditions = completionConditions;
    }
    
    /**
     * Getter for property enabled.
     * @return Value of property enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Setter for property enabled.
     * @param enabled New value of property enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Getter for property name.
     * @return Value of property name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Setter for property name.
     * @param name New value of property name.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Getter for property owner.
     * @return Value of property owner.
     */
    public String getOwner() {
        return owner;
    }
    
    /**
     * Setter for property owner.
     * @param owner New value of property owner.
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }
    
    /**
     * Getter for property timeConditions.
     * @return Value of property timeConditions.
     */
    public TimeConditionStruct[] getTimeConditions() {
        return timeConditions;
    }
    
    /**
     * Setter for property timeConditions.
     * @param timeConditions New value of property timeConditions.
     */
    public void setTimeConditions(TimeConditionStruct[] timeConditions) {
        this.timeConditions = timeConditions;
    }
    
    /**
     * Getter for property archiveActions.
     * @return Value of property archiveActions.
     */
    public ArchiveActionStruct[] getArchiveActions() {
        return archiveActions;
    }
    
    /**
     * Setter for property archiveActions.
     * @param archiveActions New value of property archiveActions.
     */
    public void setArchiveActions(ArchiveActionStruct[] archiveActions) {
        this.archiveActions = archiveActions;
    }
    
    /**
     * Getter for property repletActions.
     * @return Value of property repletActions.
     */
    public RepletActionStruct[] getRepletActions() {
        return repletActions;
    }
    
    /**
     * Setter for property repletActions.
     * @param repletActions New value of property repletActions.
     */
    public void setRepletActions(RepletActionStruct[] repletActions) {
        this.repletActions = repletActions;
    }
    
    /**
     * Enabled starts false, so a new task stays disabled until setEnabled(true). All four arrays
     * start as null, not empty, so check them before looping.
     */
    private boolean enabled;
    private String name;
    private String owner;
    private ArchiveActionStruct[] archiveActions;
    private RepletActionStruct[] repletActions;
    private CompletionConditionStruct[] completionConditions;
    private TimeConditionStruct[] timeConditions;
}
