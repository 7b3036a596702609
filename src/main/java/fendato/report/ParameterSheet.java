package fendato.report;

import fendato.report.internal.ElementIterator;
import fendato.report.parameter.StagedParameterFlow;
import fendato.report.parameter.StagedParameterLevel;
import fendato.util.Tool;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * ParameterSheet defines an area for placing parameter elements on the
 * report. The parameter elements may be organized into staged parameter
 * flows, where each flow consists of a sequence of stage levels.
 */
public class ParameterSheet extends TabularSheet {
   /**
    * Property key to the stage level of the specified sheet.
    */
   public static final String STAGE_LEVEL = "__FENDATO_STAGE_LEVEL__";

   /**
    * Property key to the StageFlowLevel filed of the specified sheet.
    */
   public static final String STAGE_FLOW_LEVEL = "__FENDATO_STAGE_FLOW_LEVEL__";
   
   /**
    * Property key of the parameter sheet of the specified report.
    */
   public static final String PARAMETER_SHEET = "__FENDATO_PARAMETER_SHEET__";

   /**
    * Get all the staged parameter flows.
    * @return an array of staged parameter flows.
    */
   public StagedParameterFlow[] getStagedParameterFlows() {
      // An entry is null wherever a null flow was added, since the add methods accept null.
      StagedParameterFlow[] flows = new StagedParameterFlow[sflows.size()];
      
      for(int i = 0; i < flows.length; i++) {
         flows[i] = ((StagedFlowContainer) sflows.get(i)).getStagedFlow();
      }
                  
      return flows;
   }
   
   /**
    * Add a staged parameter flow to the tail.
    * @param flow the parameter flow to be added.
    */
   public void addStagedParameterFlow(StagedParameterFlow flow) {
      // New flows always start at level 0.
      sflows.add(new StagedFlowContainer(flow, 0));
   }
   
   /**
    * Add a staged parameter flow to a specified location.
    * @param index the specified location.
    * @param flow the parameter flow to be added.
    */
   public void addStagedParameterFlow(int index, StagedParameterFlow flow) {
      // An index equal to the size appends; any other out-of-range index is ignored silently.
      if(index >= 0 && index <= sflows.size()) {
         sflows.add(index, new StagedFlowContainer(flow, 0));
      }
   }
   
   /**
    * Get the count of staged flows.
    */
   public int getStagedFlowCount() {
      return sflows.size();
   }
   
   /**
    * Remove all staged parameter flow objects.
    */
   public void removeAllStagedFlows() {
      sflows.clear();
   }
   
   /**
    * Remove a staged flow at a specific index.
    * @param index the index at which to remove staged flow.
    */
   public void removeStagedFlow(int index) {
      // An out-of-range index is ignored.
      if(index >= 0 && index < sflows.size()) {
         sflows.remove(index);
      }
   }
   
   /**
    * Reset stage level to zero.
    */
   public void resetStageLevel() {
      // Unlike setStageLevel, this runs whether or not the sheet is on the server. Each flow is
      // reset before it is validated.
      for(int i = 0; i < sflows.size(); i++) {
         StagedFlowContainer container = (StagedFlowContainer) sflows.get(i);
         container.resetStagedLevel();
         
         if(container.getStagedFlow() != null)
            container.getStagedFlow().validate(this);
      }
   }
   
   /**
    * Set stage level.
    */
   public void setStageLevel(int index, int level) {
      // Off the server the call does nothing. An out-of-range index is ignored, and the level
      // itself is not range-checked.
      if(!isServer()) {
         return;
      }
      
      if(index >= 0 && index < sflows.size()) {
         ((StagedFlowContainer) sflows.get(index)).setStagedLevel(level);
      }
   }
   
   /**
    * Get stage level.
    */
   public int getStageLevel(int index) {
      // Returns -1 for an out-of-range index.
      return index >= 0 && index < sflows.size() ?
         ((StagedFlowContainer) sflows.get(index)).getStagedLevel() : -1;
   }
   
   /**
    * Get the current staged flow that the specified element is belong to.
    * @param fullFieldName the full name of the field.
    */
   public int getCurrentStagedFlow(String fullFieldName) {
      if(fullFieldName == null) {
         return -1;
      }
      
      // Returns the index of the first flow with any level containing the name.
      for(int index = 0; index < sflows.size(); index++) {
         StagedParameterFlow stagedFlow = ((StagedFlowContainer) sflows.get(index)).getStagedFlow();
         
         if(stagedFlow == null) {
            continue;
         }
         
         for(int levelIndex = 0; levelIndex < stagedFlow.getLevelCount(); levelIndex++) {
            if(stagedFlow.getLevel(levelIndex).containsElement(fullFieldName)) {
               return index;
            }
         }
      }
      
      return -1;
   }
   
   /**
    * Test if a staged flow has more stages.
    * @param index the specified staged flow.
    */
   public boolean hasMoreStages(int index) {
      if(!isServer()) {
         return false;
      }
      
      if(index >= 0 && index < sflows.size()) {
         StagedFlowContainer container = (StagedFlowContainer) sflows.get(index);
         StagedParameterFlow stagedFlow = container.getStagedFlow();		
         
         // A null or empty flow never has more stages.
         if(stagedFlow == null || stagedFlow.isEmpty()) {
            return false;
         }
		 
		 Enumeration enumeration = ElementIterator.elements(this, false, 9);

         while(enumeration.hasMoreElements()) {
            ReportElement rpt = (ReportElement) enumeration.nextElement();
            String fullFieldName = null;
            
            if(rpt instanceof FieldElement) {
               FieldElement field = (FieldElement) rpt;
               fullFieldName = field.getForm() + "." + field.getName();
            }
            else {
               continue;
            }

            int flowIndex = 0;

            for(; flowIndex < sflows.size(); flowIndex++) {
               StagedParameterFlow stagedFlow2 = ((StagedFlowContainer) sflows.get(flowIndex)).getStagedFlow();

               if(stagedFlow2 != null && stagedFlow2.containsElement(fullFieldName)) {
                  break;
               }
            }
         }			

         // With 3 levels, levels 0 and 1 have more stages and level 2 does not.
         if(container.getStagedLevel() < stagedFlow.getLevelCount() - 1) {
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * Switch the specified staged flow to the next stage.
    * @param index the specified staged index.
    * @return an enumeration of ReportElement objects on the next stage.
    */
   public Enumeration nextStage(int index) {
      // This check must stay ahead of hasMoreStages. That method returns false off the server, so
      // reaching it would always throw here.
      if(!isServer()) {
         return Tool.emptyEnumeration();
      }
      
      if(!hasMoreStages(index)) {
         throw new RuntimeException("No available stage!");
      }
      
      StagedFlowContainer container = (StagedFlowContainer) sflows.get(index);
      
      // The level advances before the elements are read, so moving from level 0 returns the
      // elements of level 1.
      container.setStagedLevel(container.getStagedLevel() + 1);
      
      return container.getElements();
   }
   
   /**
    * Get the stage level the specified parameter field belongs to.
    * @param fullFieldName the full name of the field.
    * @return the stage level of the field, return -1 if the field is not
    * in any staged flow.
    */
   public int getStageLevel(String fullFieldName) {
      // Returns the level index within the field's flow, not the flow index. The first flow
      // containing the name wins.
      if(!isServer()) {
         return -1;
      }
      
      for(int index = 0; index < sflows.size(); index++) {
         StagedParameterFlow stagedFlow = ((StagedFlowContainer) sflows.get(index)).getStagedFlow();
         
         if(stagedFlow == null) {
            continue;
         }
         
         for(int levelIndex = 0; levelIndex < stagedFlow.getLevelCount(); levelIndex++) {
            if(stagedFlow.getLevel(levelIndex).containsElement(fullFieldName)) {
               return levelIndex;
            }
         }
      }
      
      return -1;
   }
   
   /**
    * Set the execution set associated with this sheet. The execution set
    * contains the full names of the fields which will be executed on the
    * next run. It is used by isPendingExecution().
    * @param executionSet the set of full field names.
    */	
   public void setExecutionSet(Set executionSet) {
      // The set is kept by reference, so later changes to it show in isPendingExecution; null
      // turns off execution-set filtering.
      this.executionSet = executionSet;
   }

   /** Check if the specified parameter element should be execute on the next run.
     * Only fields enabled on the current stage and contained in the execution
     * set are 'pending execution'. This set is set by the setExecutionSet method.
     * <p>
     * If the parameter sheet does not have staged flows or execution set, this always
     * return true.
    *
    * @param rep the parameter element to test.
    * @return true if the parameter should be execute. This will return false
    * if the field will not receive a value on the next run.
    */
   public boolean isPendingExecution(ReportElement rep) {
      // Elements that are neither fields nor parameters are always pending.
      if(!(rep instanceof FieldElement || rep instanceof ParameterElement)) {
         return true;
      }

      // The stage check comes first, so a field disabled on the current stage is never pending
      // even if it is in the execution set.
      if(!isEnabledOnStage(rep)) {
         return false;
      }

      // A null set leaves every enabled field pending; an empty set leaves none pending.
      if(executionSet != null) {
         String fullFieldName = getFullFieldName(rep);

         return executionSet.contains(fullFieldName);
      }

      return true;
   }

   /**
    * Check if an element is enabled on the current stage.
    * @param rep the specified element.
    * @return true on the stage, false otherwise.
    */
   public boolean isEnabledOnStage(ReportElement rep) {
      // Off the server, or with no flows, every element is enabled.
      if(!isServer() || sflows.size() <= 0) {
         return true;
      }
      
      String fullFieldName = getFullFieldName(rep);
      
      if(fullFieldName == null) {
         return true;
      }
      
      // A field found in no flow stays enabled. When several flows contain the name, the first one
      // wins.
      if(getCurrentStagedFlow(fullFieldName) >= 0) {
         int currentStagedFlow = getCurrentStagedFlow(fullFieldName);
         StagedFlowContainer container = (StagedFlowContainer) sflows.get(currentStagedFlow);
         
         if(container.getStagedFlow() != null) {
            return container.getStagedFlow().isElementEnabled(fullFieldName, container.getStagedLevel());
         }
      }
      
      return true;
   }
   
   /**
    * Whether the parameter sheet is embedded.
    */
   public boolean isEmbedded() {
      return embedded;
   }
   
   /**
    * Set whether the parameter sheet is embedded.
    */
   public void setEmbedded(boolean embedded) {
      this.embedded = embedded;
   }
   
   /**
    * This checks if the staged parameter is valid.
    * 
    * @return true if the staged parameter is valid
    */
   public boolean isValid() {
      // Valid when every stage level holds a submit element, or when the only uncovered levels are
      // final levels holding a field and some submit sits outside all flows. Otherwise a required
      // field fails when any earlier level of its flow lacks a submit. Example: with levels L0,
      // L1, L2, a button only in L0 and a required field in L2, L1 is uncovered and before L2, so
      // this returns false.
      Set allStageLevels = getAllStageLevels();
      Map map = new HashMap();
      Set set = new HashSet();
      boolean hasSubmit = false;
      Enumeration enumeration = ElementIterator.elements(this, false, 9);

      while(enumeration.hasMoreElements()) {
         ReportElement rpt = (ReportElement) enumeration.nextElement();
         String fullFieldName = getFullFieldName(rpt);

         if(fullFieldName == null) {
            continue;
         }
         
         StagedParameterFlow stagedFlow = getStagedFlow(fullFieldName);
         
         if(stagedFlow == null) {
            // A submit element outside every flow.
            if(!hasSubmit && isSubmit(rpt)) {
               hasSubmit = true;
            }
            
            continue;
         }
         
         StagedParameterLevel stagedLevel = getStagedLevel(fullFieldName);
         
         if(isSubmit(rpt)) {
            allStageLevels.remove(stagedLevel);
         }
         
         // Levels are compared by reference, so a field counts as final only when it sits in the
         // flow's last level object.
         if(stagedLevel == stagedFlow.getLevel(stagedFlow.getLevelCount() - 1)) {
            set.add(stagedLevel);
         }
         
         // The first level has no earlier level to check, and optional fields never make a level
         // depend on earlier ones.
         if(stagedLevel != stagedFlow.getLevel(0) && !isOptional(rpt)) {
            map.put(stagedLevel, stagedFlow);
         }
      }
      
      // A submit outside every flow also covers final levels that hold a field.
      if(hasSubmit) {
         for(Object level : set) {
            allStageLevels.remove(level);
         }
      }

      if(allStageLevels.size() == 0) {
         return true;
      }
      
      // Some level still lacks a submit and nothing outside the flows can submit.
      if(!hasSubmit) {
         return false;
      }
      
      if(map.size() == 0) {
         return true;
      }
      
      for(StagedParameterLevel level : (Set<StagedParameterLevel>) map.keySet()) {
         StagedParameterFlow flow = (StagedParameterFlow) map.get(level);
         
         for(int levelIndex = 0; levelIndex < flow.getLevelCount(); levelIndex++) {
            if(flow.getLevel(levelIndex) == level) {
              break;
            }
            
            // An earlier level of the same flow with no submit element makes the required field
            // invalid.
            if(allStageLevels.contains(flow.getLevel(levelIndex))) {
               return false;
            }
         }
      }

      return true;
   }
   
   /**
    * Get all stage levels of all the flows.
    * 
    * @return all stage levels of all flows
    */
   private Set getAllStageLevels() {
      // Returns a fresh set on every call because isValid removes entries from it.
      Set set = new HashSet();
      StagedParameterFlow[] stagedParameterFlows = getStagedParameterFlows();
      
      for(int index = 0; index < stagedParameterFlows.length; index++) {
         StagedParameterFlow flow = stagedParameterFlows[index];
         
         for(int levelIndex = 0; flow != null && levelIndex < flow.getLevelCount(); levelIndex++) {
            set.add(flow.getLevel(levelIndex));
         }
      }

      return set;
   }
   
   /**
    * Get the staged flow the field belongs to.
    * 
    * @param fullFieldName the full name of the field
    * @return the staged flow the field belongs to
    */
   private StagedParameterFlow getStagedFlow(String fullFieldName) {
      StagedParameterFlow[] stagedParameterFlows = getStagedParameterFlows();
      
      for(int index = 0; index < stagedParameterFlows.length; index++) {
         for(int levelIndex = 0; stagedParameterFlows[index] != null && levelIndex < stagedParameterFlows[index].getLevelCount(); levelIndex++) {
            if(stagedParameterFlows[index].getLevel(levelIndex).containsElement(fullFieldName)) {
               return stagedParameterFlows[index];
            }
         }
      }
     
      return null;
   }
   
   /**
    * Get the stage level the field belongs.
    * 
    * @param fullFieldName the full name of the field
    * @return the stage level the field belongs
    */
   private StagedParameterLevel getStagedLevel(String fullFieldName) {
     // Callers must pass a name already found in a flow; getStagedFlow returns null otherwise.
     StagedParameterFlow stagedFlow = getStagedFlow(fullFieldName);
     
     for(int levelIndex = 0; levelIndex < stagedFlow.getLevelCount(); levelIndex++) {
        StagedParameterLevel level = stagedFlow.getLevel(levelIndex);
        
        if(level.containsElement(fullFieldName)) {
           return level;
        }
     }
     
     return null;
   }
   
   /**
    * Get the full name of a element.
    * 
    * @param rpt the specified element
    * @return the full name of the element
    */
   private String getFullFieldName(ReportElement rpt) {
      // Null for every element type except fields and parameters; callers treat null as "not a
      // parameter".
      String fullFieldName = null;
      
      if(rpt instanceof FieldElement) {
         FieldElement field = (FieldElement) rpt;
         fullFieldName = field.getForm() + "." + field.getName();
      }
      else if(rpt instanceof ParameterElement) {
         ParameterElement field = (ParameterElement) rpt;
         fullFieldName = field.getForm() + "." + field.getName();
      }
      
      return fullFieldName;
   }
   
   /**
    * Check whether or not a element is submit.
    * 
    * @param rpt the specified element
    * @return true if the element can submit the report, otherwise false
    */
   private boolean isSubmit(ReportElement rpt) {
      // Buttons always submit; fields and parameters submit only when they submit on change.
      if(rpt instanceof ButtonElement ||
         rpt instanceof ImageButtonElement) {
         return true;
      }

      if(rpt instanceof FieldElement && ((FieldElement) rpt).isSubmitOnChange()) {
         return true;
      }

      if(rpt instanceof ParameterElement && ((ParameterElement) rpt).isSubmitOnChange()) {
         return true;
      }

      return false;
   }
   
   /**
    * Check if a form field is optional.
    * 
    * @param rpt the specified form field
    * @return true if optional, otherwise false
    */
   private boolean isOptional(ReportElement rpt) {
      if(rpt instanceof ChoiceElement) {
         return ((ChoiceElement) rpt).isOptional();
      }
      else if(rpt instanceof DateComboElement) {
         return ((DateComboElement) rpt).isOptional();
      }
      else if(rpt instanceof ListElement) {
         return ((ListElement) rpt).isOptional();
      }
      else if(rpt instanceof ParameterElement) {
         return ((ParameterElement) rpt).isOptional();
      }
      else if(rpt instanceof TextAreaElement) {
         return ((TextAreaElement) rpt).isOptional();
      }
      else if(rpt instanceof TextFieldElement) {
         return ((TextFieldElement) rpt).isOptional();
      }
      
      // Elements of any other type count as optional, so they never make a level depend on earlier
      // ones.
      return true;
   }
   
   /**
    * Check if this is running on the server.
    *
    * @return true if on the server
    */
   private boolean isServer() {
	   // Only a value equal to "true", ignoring case, counts; a missing property gives false.
	   String isServer = getProperty("__FENDATO_IS_SERVER__");
	   
      return "true".equalsIgnoreCase(isServer);
   }
   
   /**
    * A container of staged flow, which represent for a staged parameter
    * flow's status.
    */
   private class StagedFlowContainer {
      /**
       * Pairs a flow with its current stage level, which starts at 0.
       */
      public StagedFlowContainer(StagedParameterFlow sflow, int slevel) {
         this.sflow = sflow;
         this.slevel = slevel;
      }
      
      public int getStagedLevel() {
         return slevel;
      }
      
      public void setStagedLevel(int slevel) {
         this.slevel = slevel;
      }
      
      public void resetStagedLevel() {
         slevel = 0;
      }
      
      public StagedParameterFlow getStagedFlow() {
         return sflow;
      }
      
      public void setStagedFlow(StagedParameterFlow sflow) {
         this.sflow = sflow;
      }
      
      public Enumeration getElements() {
         // A level at or past the level count yields an empty enumeration.
         return slevel < sflow.getLevelCount() ? sflow.getLevel(slevel).getElements()
            : Tool.emptyEnumeration();
      }
      
      private int slevel = 0; // stage level
      private StagedParameterFlow sflow = null; // staged parameter flow
   }
   
   /**
    * Deep clone this instance.
    * 
    * @return the deep cloned object
    */
   @Override
   public Object clone() {
      ParameterSheet sheet = (ParameterSheet) super.clone();
      
      // Gives the clone its own flow list, so adding or removing flows on one sheet does not
      // change the other.
      sheet.sflows = (Vector) Tool.deepCloneCollection(sflows);
      
      return sheet;
   }
   
   private Vector sflows = new Vector(); // staged parameter flows
   private boolean embedded = false;
   private Set executionSet;
}
