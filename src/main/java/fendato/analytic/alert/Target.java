package fendato.analytic.alert;

import fendato.report.TableLens;
import fendato.report.composition.execution.AssetQuery;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.composition.execution.AssetTableLens;
import fendato.report.filter.AverageFormula;
import fendato.report.filter.ColumnMapFilter;
import fendato.report.filter.ConditionFilter;
import fendato.report.filter.ConditionGroup;
import fendato.report.filter.CorrelationFormula;
import fendato.report.filter.CountFormula;
import fendato.report.filter.CovarianceFormula;
import fendato.report.filter.DistinctCountFormula;
import fendato.report.filter.Formula;
import fendato.report.filter.MaxFormula;
import fendato.report.filter.MinFormula;
import fendato.report.filter.PopulationStandardDeviationFormula;
import fendato.report.filter.PopulationVarianceFormula;
import fendato.report.filter.SortFilter;
import fendato.report.filter.SortOrder;
import fendato.report.filter.SortedTable;
import fendato.report.filter.StandardDeviationFormula;
import fendato.report.filter.SumFormula;
import fendato.report.filter.SummaryFilter;
import fendato.report.filter.VarianceFormula;
import fendato.report.filter.WeightedAverageFormula;
import fendato.report.internal.DataSerializer;
import fendato.report.internal.Util;
import fendato.report.lens.AbstractTableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.lens.UnionTableLens;
import fendato.sree.SreeLog;
import fendato.sree.schedule.ScheduleAction;
import fendato.sree.schedule.ScheduleCondition;
import fendato.sree.schedule.ScheduleTask;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.VariableTable;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SortRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XSessionService;
import fendato.uql.util.XUtil;
import fendato.util.AbstractIndexedStorage;
import fendato.util.IndexedStorage;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;
import fendato.util.audit.QueryRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.Principal;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

import javax.vecmath.GMatrix;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A target specifies the trigger conditions for a scheduled task or an
 * event.
 *
 */
public class Target extends ScheduleTask implements XMLSerializable {
   // Indicates the target conditions are specified as general conditions
   public static final int GENERAL_CONDITION = 1;

   // Indicates the target conditions are specified as trend conditions
   public static final int TREND_CONDITION = 2;

   // Indicates the target conditions are specified as a script
   public static final int SCRIPT_CONDITION = 3;

   /**
    * Constructor. Default target name is "".
    */
   public Target() {
      this("");
   }

   /**
    * Constructor.
    *
    * @param name the specified name.
    */
   public Target(String name) {
      super(name);

      this.subscribers = new HashSet();
      this.targetActions = new ArrayList();
      this.actionWrapper = new TargetActionWrapper();

      // Registered through super.addAction because this class's addAction ignores every call. The
      // wrapper is the only schedule action; it runs the target actions itself.
      super.addAction(actionWrapper);
   }

   /**
    * Adds a scheduler condition to the target.
    * @param condition the specified scheduler condition.
    */
   public void addCondition(ScheduleCondition condition) {
      // Only TargetTrigger is accepted; writeXML and parseXML rely on every condition being one.
      if(!(condition instanceof TargetTrigger)) {
         throw new IllegalArgumentException("Targets can only use " +
            "TargetTrigger objects as conditions");
      }

      super.addCondition(condition);
   }

   /**
    * Sets a scheduler condition to the target.
    * @param index the index of the specified scheduler condition.
    * @param condition the specified scheduler condition.
    */
   public void setCondition(int index, ScheduleCondition condition) {
      if(!(condition instanceof TargetTrigger)) {
         throw new IllegalArgumentException("Targets can only use " +
            "TargetTrigger objects as conditions");
      }

      super.setCondition(index, condition);
   }

   /**
    * Removes all of the target conditions.
    */
   public void removeAllConditions() {
      // Index 0 is removed repeatedly, so later conditions shifting down never get skipped.
      while(getConditionCount() > 0) {
         removeCondition(0);
      }
   }

   /**
    * {@inheritDoc}
    * This method will do nothing since the only ScheduleActions are added by
    * the target.
    */
   public void addAction(ScheduleAction action) {
   }

   /**
    * Gets the number of schedule actions.
    *
    * @return the number of schedule actions.
    */
   public int getActionCount() {
      // Always one: the wrapper at index 0. Any other index throws.
      return 1;
   }

   /**
    * Gets the schedule action at the specified position of the index.
    *
    * @param index an integer specifying the position of the schedule action.
    *
    * @return the specified schedule action.
    */
   public ScheduleAction getAction(int index) {
      if(index == 0) {
         return actionWrapper;
      }
      else {
         throw new IndexOutOfBoundsException(Integer.toString(index));
      }
   }

   /**
    * {@inheritDoc}
    * This method will do nothing hence actions can not be set.
    */
   public void setAction(int index, ScheduleAction action) {
   }

   /**
    * {@inheritDoc}
    * This method will do nothing hence actions can not be removed.
    */
   public void removeAction(int index) {
   }

   /**
    * Gets the description of the target.
    *
    * @return the description of the target.
    */
   public String getDescription() {
      return description;
   }

   /**
    * Sets the description of the target.
    *
    * @param description the description of the target.
    */
   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * Get the metric bound to the target.
    *
    * @return the metric bound to the target.
    */
   public Metric getMetric() {
      return metric;
   }

   /**
    * Set the metric bound to the target.
    *
    * @param metric the specified metric.
    */
   public void setMetric(Metric metric) {
      this.metric = metric;
   }

   /**
    * Update the condition list with the specified metric.
    *
    * @param metric the specified metric.
    */
   public void updateMetric(Metric metric) {
      setMetric(metric);

      if(conditionType != GENERAL_CONDITION ||  generalConditions == null) {
         return;
      }

      // Only condition items are rebound, and the junction entries between them stay in place.
      // Items on a date, time or timeInstant attribute move to the new date series, all others to
      // the new measure. Each keeps its condition. metric must not be null here.
      for(int i = 0; i < generalConditions.getSize(); i++) {
         if(generalConditions.isConditionItem(i)) {
            DataRef attribute = generalConditions.getAttribute(i);

            if(attribute.getDataType().equals("date") ||
               attribute.getDataType().equals("time") ||
               attribute.getDataType().equals("timeInstant")) {
               generalConditions.setConditionItem(i, metric.getDateSeries(),
                  generalConditions.getXCondition(i));
            }
            else {
               generalConditions.setConditionItem(i, metric.getMeasure(),
                  generalConditions.getXCondition(i));
            }
         }
      }
   }

   /**
    * Gets the type of conditions bound to the target.
    *
    * @return the type of conditions bound to the target.
    */
   public int getConditionType() {
      return conditionType;
   }

   /**
    * Sets the type of conditions bound to the target.
    *
    * @param type the type of conditions bound to the target.
    */
   public void setConditionType(int type) {
      this.conditionType = type;

      // Keeps exactly one of generalConditions, trend and script non-null, reusing an existing
      // value of the chosen kind. A value outside the three constants is stored but changes none
      // of the fields.
      switch(type) {
      case GENERAL_CONDITION:
         if(generalConditions == null) {
            generalConditions = new ConditionList();
         }

         // Make sure other conditions are null
         this.trend = null;
         this.script = null;
         break;

      case TREND_CONDITION:
         if(trend == null) {
            trend = new TargetTrend();
         }

         // Make sure other conditions are null
         this.generalConditions = null;
         this.script = null;
         break;

      case SCRIPT_CONDITION:
         if(script == null) {
            // A new script target defaults to a script that always returns true.
            script = "return true;";
         }

         // Make sure other conditions are null
         this.generalConditions = null;
         this.trend = null;
         break;
      }
   }

   /**
    * Gets the general conditions bound to the target.
    *
    * @return the general conditions bound to the target.
    */
   public ConditionList getGeneralConditions() {
      return generalConditions;
   }

   /**
    * Sets the general conditions bound to the target.
    *
    * @param generalConditions the specified general conditions.
    */
   public void setGeneralConditions(ConditionList generalConditions) {
      // The matching type must be set first; parseXML does so before calling this.
      if(getConditionType() != GENERAL_CONDITION) {
         throw new IllegalStateException("The condition type does not match");
      }

      this.generalConditions = generalConditions;
   }

   /**
    * Gets the trend bound to the target.
    *
    * @return the trend bound to the target.
    */
   public TargetTrend getTrend() {
      return this.trend;
   }

   /**
    * Sets the trend bound to the target.
    *
    * @param trend the specified trend.
    */
   public void setTrend(TargetTrend trend) {
      if(getConditionType() != TREND_CONDITION) {
         throw new IllegalStateException("The condition type does not match");
      }

      this.trend = trend;
   }

   /**
    * Gets the script set to the target.
    *
    * @return the script set to the target.
    */
   public String getScript() {
      return this.script;
   }

   /**
    * Sets the script bound to the target.
    *
    * @param script the specified script.
    */
   public void setScript(String script) {
      if(getConditionType() != SCRIPT_CONDITION) {
         throw new IllegalStateException("The condition type does not match");
      }

      this.script = script;
   }

   /**
    * Gets the number of subscribers which may receive the target action.
    *
    * @return the number of subscribers.
    */
   public int getSubscriberCount() {
      return subscribers.size();
   }

   /**
    * Gets the subscribers.
    *
    * @return the subscribers.
    */
   public Enumeration getSubscribers() {
      // Backed by a HashSet, so the order is unspecified and each name is held once.
      return Collections.enumeration(subscribers);
   }

   /**
    * Adds a new subscriber to the target.
    *
    * @param subscriber the name of the added subscriber.
    */
   public void addSubscriber(String subscriber) {
      subscribers.add(subscriber);
   }

   /**
    * Removes a subscriber from the target.
    *
    * @param subscriber the name of the removed subscriber.
    */
   public void removeSubscriber(String subscriber) {
      subscribers.remove(subscriber);
   }

   /**
    * Removes all of the subscribers from the target.
    */
   public void removeAllSubscribers() {
      subscribers.clear();
   }

   /**
    * Gets an enumeration of target actions associated with the target.
    *
    * @return an enumeration of target actions.
    */
   public Enumeration getTargetActions() {
      return Collections.enumeration(targetActions);
   }

   /**
    * Gets the target action at the specified position of the index.
    *
    * @param index an integer specifying the position of the target action.
    *
    * @return the specified target action.
    */
   public TargetAction getTargetAction(int index) {
      return (TargetAction) targetActions.get(index);
   }

   /**
    * Gets the number of target actions associated with the target.
    *
    * @return the number of target actions.
    */
   public int getTargetActionCount() {
      return targetActions.size();
   }

   /**
    * Adds a new target action.
    *
    * @param targetAction the target action to be added.
    */
   public void addTargetAction(TargetAction targetAction) {
      targetActions.add(targetAction);
   }

   /**
    * Sets a new target action at the specified index.
    *
    * @param index an integer specifying the position of the target action.
    * @param targetAction the target action to be added.
    */
   public void setTargetAction(int index, TargetAction targetAction) {
      targetActions.set(index, targetAction);
   }

   /**
    * Removes a target action.
    *
    * @param targetAction the target action to be removed.
    */
   public void removeTargetAction(TargetAction targetAction) {
      targetActions.remove(targetAction);
   }

   /**
    * Removes a target action from the target.
    *
    * @param index the index of the target action to be removed from the target.
    */
   public void removeTargetAction(int index) {
      targetActions.remove(index);
   }

   /**
    * Removes all of the target actions from the target.
    */
   public void removeAllTargetActions() {
      targetActions.clear();
   }

   /**
    * Gets the metric data when the metric is executed.
    *
    * @return a table lens containing the metric data.
    */
   public TableLens getMetricData() throws Exception {
      TableLens metricData = null;
      // Each getter loads its own copy from storage, so two getters called in turn can reflect
      // different runs.
      TargetData targetData = getTargetData();

      if(targetData != null) {
         metricData = targetData.metricData;
      }

      return metricData;
   }

   /**
    * Gets the target value for the previously executed target.
    *
    * @return the target value.
    */
   public TargetValue getTargetValue() throws Exception {
      TargetValue targetValue = null;
      TargetData targetData = getTargetData();

      if(targetData != null) {
         targetValue = targetData.targetValue;
      }

      return targetValue;
   }

   /**
    * Gets the time period representing the start period for a trend
    * calculation. This only applies if this is a trend-based target
    * which executed successfully, otherwise <code>null</code> will be
    * returned.
    */
   public TimePeriod getStartPeriod() throws Exception {
      TimePeriod startPeriod = null;
      TargetData targetData = getTargetData();

      if(targetData != null) {
         startPeriod = targetData.startPeriod;
      }

      return startPeriod;
   }

   /**
    * Gets the time period representing the end period for a trend
    * calculation. This only applies if this is a trend-based target
    * which executed successfully, otherwise <code>null</code> will be
    * returned.
    */
   public TimePeriod getEndPeriod() throws Exception {
      TimePeriod endPeriod = null;
      TargetData targetData = getTargetData();

      if(targetData != null) {
         endPeriod = targetData.endPeriod;
      }

      return endPeriod;
   }

   /**
    * Gets the time period representing the current time period. This only
    * applies if the target executed successfully, otherwise <code>null</code>
    * will be returned.
    */
   public TimePeriod getCurrentPeriod() throws Exception {
      TimePeriod currentPeriod = null;
      TargetData targetData = getTargetData();

      if(targetData != null) {
         currentPeriod = targetData.currentPeriod;
      }

      return currentPeriod;
   }

   /**
    * Gets the measure format.
    *
    * @return the specified decimal format.
    */
   public DecimalFormat getMeasureFormat() {
      return this.measureFormat;
   }

   /**
    * Sets the measure format.
    *
    * @param measureFormat the specified decimal format.
    */
   public void setMeasureFormat(DecimalFormat measureFormat) {
      this.measureFormat = measureFormat;
   }

   /**
    * Gets the date series format.
    *
    * @return the specified simple date format.
    */
   public SimpleDateFormat getDateSeriesFormat() {
      return this.dateSeriesFormat;
   }

   /**
    * Sets the date series format.
    *
    * @param dateSeriesFormat the specified simple date format.
    */
   public void setDateSeriesFormat(SimpleDateFormat dateSeriesFormat) {
      this.dateSeriesFormat = dateSeriesFormat;
   }

   /**
    * Loads target data from a persistence data storage.
    */
   private synchronized TargetData getTargetData() throws Exception {
      // Synchronized on the target, the same monitor the action wrapper holds during a run.
      return loadTargetData();
   }

   /**
    * Loads target data from a persistence data storage. This is done on each
    * invocation.
    */
   private TargetData loadTargetData() throws Exception {
      ScorecardManager scorecardManager =
         ScorecardManager.getScorecardManager();
      // The storage path comes from the scorecard manager's target data path plus target-data.dat.
      // Entries are keyed by target name.
      IndexedStorage storage = AbstractIndexedStorage.getIndexedStorage(
         getStorageSettings(scorecardManager.
            getTargetDataPath(this) + "/target-data.dat"));

      try {
         return (TargetData) storage.getSerializable(getName());
      }
      catch(IOException e) {
         // Read failures are logged and yield null, which every getter passes on as null.
         SreeLog.print(e, SreeLog.DEBUG);
      }
      catch(ClassNotFoundException e) {
         SreeLog.print(e, SreeLog.DEBUG);
      }
      finally {
         storage.close();
      }

      return null;
   }

   /**
    * Saves target data to a persistence data storage.
    */
   private void saveTargetData(TargetData targetData) throws Exception {
      // A null result is not stored, and any previously saved data stays.
      if(targetData == null) {
         return;
      }

      ScorecardManager scorecardManager =
         ScorecardManager.getScorecardManager();
      IndexedStorage storage = AbstractIndexedStorage.getIndexedStorage(
         getStorageSettings(scorecardManager.
            getTargetDataPath(this) + "/target-data.dat"));

      // targetData.name is always set to getName() when created, so this key matches the one
      // loadTargetData reads.
      storage.putSerializable(targetData.name, targetData);
      storage.close();
   }

   /**
    * Executes the metric associated with the target.
    *
    * @param user the user that owns the metric data
    *
    * @return the target data holding the results of the metric execution.
    */
   private TargetData executeMetric(Principal user) throws Exception {
      if(metric == null || !metric.isValid()) {
         throw new IllegalStateException("Failed to evaluate target \"" +
            getName() + "\": the metric is invalid.");
      }

      TargetData targetData = new TargetData();
      TableLens metricData = null;
      targetData.name = getName();

      // Calculate the current period
      targetData.currentPeriod = calculateCurrentPeriod();

      AssetRepository repository = metric.getAssetRepository();

      // The early return and the missing worksheet come before any audit record is written.
      if(repository == null) {
         return null;
      }

      Worksheet worksheet = metric.getWorksheet(repository);

      if(worksheet == null) {
         throw new IllegalStateException("Failed to evaluate target \"" +
            getName() + "\": the worksheet of the metric is not found.");
      }

      AuditDAO auditDAO = null;
      QueryRecord rec = null;
      // With no user given, the context principal is used. Without any principal, no audit record
      // is written.
      XPrincipal prin = (user == null) ? (XPrincipal) KeyRing.getContextPrincipal() : (XPrincipal) user;

      if(prin  != null) {
         auditDAO = AuditDAOManager.getAuditDAO();
         String sessionID = prin.getSessionID();
         String execType = "start";
         Date timeStart0 = new Date(System.currentTimeMillis());

         // One record is inserted now as "start". The exec type then becomes "finish", so the
         // insert in the finally block writes a second record carrying the outcome.
         rec = new QueryRecord(null, sessionID, null, null, execType, timeStart0, "success", null);
         AssetEntry entry = AssetEntry.createAssetEntry(metric.getAsset());

         String wsName = entry.getDescription();
         String query_session_id = XSessionService.createSessionID("ws_", wsName);

         rec.setExecSessionID(query_session_id);
         rec.setObjectName(wsName);
         rec.setObjectType("worksheet");
         rec.executeInsert(auditDAO);
         rec.setExecType("finish");
      }

      try {
         // Clone the worksheet so that it can be modified to add in the
         // trend conditions
         Worksheet clonedWorksheet = (Worksheet) worksheet.clone();
         TableAssembly assembly =
            (TableAssembly) clonedWorksheet.getPrimaryAssembly();

         // Update the pre-condition list with the target conditions
         applyTrendConditions(assembly);

         // Sort the worksheet on the date series
         applySorting(assembly);

         // Now check if we need to prorate the metric values
         boolean doProrating = false;

         // Prorating applies only while the current period is still running. That needs a
         // prorating method, a date series, a period end (a non-zero grouping, see
         // calculateCurrentPeriod), and the current time before that end. A monthly metric
         // evaluated mid-month is such a case.
         if(metric.getProratingMethod() != Metric.PRORATE_NONE &&
            metric.getDateSeries() != null &&
            targetData.currentPeriod.getEndDate() != null &&
            System.currentTimeMillis() < targetData.currentPeriod.
            getEndDate().getTime()) {
            doProrating = true;

            // Add range conditions for the specific date range
            DataRef dateSeries = metric.getDateSeries();

            if(dateSeries instanceof GroupRef) {
               dateSeries = ((GroupRef) dateSeries).getDataRef();
            }

            // Add the conditions to the filter
            ConditionList conditionList =
               assembly.getPreConditionList().getConditionList();

            if(conditionList.getSize() > 0) {
               conditionList.append(new JunctionOperator(JunctionOperator.AND, 0));
            }

            // This run and the second run below bound the raw date column at the same date, the
            // current period start, but with different operation and equality settings. Their
            // results are unioned afterwards.
            Condition condition = new Condition(dateSeries.getDataType());
            condition.setOperation(Condition.LESS_THAN);
            condition.setEqual(false);
            condition.addValue(targetData.currentPeriod.getStartDate());

            ConditionItem conditionItem =
               new ConditionItem(dateSeries, condition, 0);

            conditionList.append(conditionItem);
         }

         // Execute the analytic calculation
         metricData = executeAssembly(clonedWorksheet, assembly, user);

         if(doProrating) {
            // Clone the original worksheet so that it can be modified to
            // retrieve the values in the current period
            Worksheet originalWorksheet = (Worksheet)
               metric.getWorksheet(repository).clone();
            assembly =
               (TableAssembly) originalWorksheet.getPrimaryAssembly();

            // Update the pre-condition list with the target conditions
            applyTrendConditions(assembly);

            // Sort the worksheet on the date series
            applySorting(assembly);

            // Add range conditions for the specific date range
            DataRef dateSeries = metric.getDateSeries();

            if(dateSeries instanceof GroupRef) {
               dateSeries = ((GroupRef) dateSeries).getDataRef();
            }

            // Add the conditions to the filter
            ConditionList conditionList =
               assembly.getPreConditionList().getConditionList();

            if(conditionList.getSize() > 0) {
               conditionList.append(new JunctionOperator(JunctionOperator.AND, 0));
            }

            Condition condition = new Condition(dateSeries.getDataType());
            condition.setOperation(Condition.GREATER_THAN);
            condition.setEqual(true);
            condition.addValue(targetData.currentPeriod.getStartDate());

            ConditionItem conditionItem =
               new ConditionItem(dateSeries, condition, 0);

            conditionList.append(conditionItem);

            // Extend the series to the end of the current period, either with
            // a prorated value or, for the polynomial method, with a fitted
            // trend line. Regroup the date series and pick the calendar step
            // used for the added rows.
            int calendarField = 0;
            int calendarInterval = 1;
            AggregateInfo aggregateInfo = assembly.getAggregateInfo();
            GroupRef grouping =
               aggregateInfo.getGroup(metric.getDateSeries());

            // The grouping is switched to another date group, and the calendar step for the added
            // rows is chosen. A date group not listed keeps calendarField 0 and calendarInterval
            // 1. The cast requires the aggregate info to hold a GroupRef for the metric's date
            // series.
            switch(grouping.getDateGroup()) {
            case 1:
            case 517:
            case 518:
            case 519:
               grouping.setDateGroup(8);
               calendarField = Calendar.HOUR_OF_DAY;
               break;
            case 2:
               grouping.setDateGroup(1);
               calendarField = Calendar.DATE;
               break;
            case 3:
               grouping.setDateGroup(2);
               calendarField = Calendar.DATE;
               calendarInterval = 7;
               break;
            case 4:
               grouping.setDateGroup(3);
               calendarField = Calendar.MONTH;
               break;
            case 5:
               grouping.setDateGroup(3);
               calendarField = Calendar.MONTH;
               break;
            case 6:
               grouping.setDateGroup(10);
               calendarField = Calendar.MILLISECOND;
               break;
            case 7:
               grouping.setDateGroup(6);
               calendarField = Calendar.SECOND;
               break;
            case 8:
            case 521:
               grouping.setDateGroup(7);
               calendarField = Calendar.MINUTE;
               break;
            case 9:
               grouping.setDateGroup(8);
               calendarField = Calendar.HOUR_OF_DAY;
               break;
            case 10:
               // This case clears all groups and aggregates instead of changing the date group.
               aggregateInfo.clear();
               calendarField = Calendar.MILLISECOND;
               break;
            case 513:
               grouping.setDateGroup(514);
               calendarField = Calendar.MONTH;
               break;
            case 514:
               grouping.setDateGroup(515);
               calendarField = Calendar.DATE;
               calendarInterval = 7;
               break;
            case 515:
               grouping.setDateGroup(517);
               calendarField = Calendar.DATE;
               break;
            case 516:
               grouping.setDateGroup(518);
               calendarField = Calendar.DATE;
               break;
            case 520:
               grouping.setDateGroup(521);
               calendarField = Calendar.HOUR_OF_DAY;
               break;
            }

            TableLens tempTable =
               executeAssembly(originalWorksheet, assembly, user);
            // The executed table is filtered again with the same start bound, this time on the
            // date column of tempTable.
            ConditionList conditions = new ConditionList();
            Condition filterCondition = new Condition(dateSeries.getDataType());
            filterCondition.setOperation(Condition.GREATER_THAN);
            filterCondition.setEqual(true);
            filterCondition.addValue(targetData.currentPeriod.getStartDate());

            ConditionItem filterItem =
               new ConditionItem(dateSeries, filterCondition, 0);

            conditions.append(filterItem);

            ConditionGroup group = new ConditionGroup(Util.findColumn(
               tempTable, dateSeries), conditions);
            TableLens filter = new ConditionFilter(tempTable, group);

            // This branch needs at least one data row. Otherwise metricData keeps only the first
            // run's rows.
            if(filter.moreRows(filter.getHeaderRowCount())) {
               // Find the column index
               int dateSeriesIdx = Util.findColumn(filter,
                  metric.getDateSeries());
               int measureIdx = Util.findColumn(filter, metric.getMeasure());

               // Calculate the prorating value
               double value = 0d;
               int prorateType = metric.getProratingMethod();

               if(prorateType == Metric.PRORATE_REGRESSION) {
                  double[] coefficients = null;
                  // Two coefficients fit a straight line: column 0 of x is all ones (Math.pow(0,
                  // 0) is 1) and column 1 is the row position g.
                  int degree = 2;

                  filter.moreRows(Integer.MAX_VALUE);

                  int headerRows = filter.getHeaderRowCount();
                  int rows = filter.getRowCount() - headerRows;
                  // filter holds only the rows kept by the start bound, so lastDate is the latest
                  // date there. The added rows begin one step after it.
                  java.util.Date lastDate = (java.util.Date) filter.getObject(filter.getRowCount() - 1, dateSeriesIdx);
                  java.util.Date endDate = targetData.currentPeriod.getEndDate();

                  // With fewer points than the degree no trend line can be
                  // fitted, so fill the gap with the last value.
                  if(rows < degree) {
                     // Here there is exactly one data row, since the row check above found at
                     // least one. Its value is repeated up to the period end.
                     filter = fillRows(
                        filter, dateSeriesIdx, measureIdx,
                        filter.getObject(filter.getRowCount() - 1, measureIdx), lastDate,
                        endDate, calendarField, calendarInterval);
                  }
                  else {
                     // Setup the least squares matrices
                     GMatrix x = new GMatrix(rows, degree);
                     GMatrix b = new GMatrix(rows, 1);

                     for(int d = 0; d < degree; d++) {
                        for(int g = 0; g < rows; g++) {
                           // Rows are placed by their position, not by their date, so the fit
                           // treats the rows as evenly spaced.
                           x.setElement(g, d, Math.pow(g, d));
                        }
                     }

                     for(int g = 0; g < rows; g++) {
                        double dv = Tool.doubleValue((Number) filter.getObject(
                           headerRows + g, measureIdx), 0D);

                        b.setElement(g, 0, dv);
                     }

                     // Calculate the least squares based on the matrix
                     // equation (x^T x)^-1 x^T b = coefficients
                     GMatrix temp = new GMatrix(degree, degree);
                     GMatrix temp2 = new GMatrix(degree, 1);
                     temp.mulTransposeLeft(x, x);
                     temp2.mulTransposeLeft(x, b);
                     // For values 10, 12 and 14 at g = 0, 1 and 2, x^T x is [[3,3],[3,5]] and x^T
                     // b is [36,40], giving coefficients 10 and 2. With at least two rows, x^T x
                     // can be inverted.
                     temp.invert();

                     GMatrix mCoefficients = new GMatrix(degree, 1);

                     mCoefficients.mul(temp, temp2);
                     coefficients = new double[degree];

                     for(int d = 0; d < degree; d++) {
                        coefficients[d] = mCoefficients.getElement(d, 0);
                     }

                     // Add the rows using the trend line
                     ArrayList toAdd = new ArrayList();
                     Calendar calendar = Calendar.getInstance();
                     calendar.setTime(lastDate);
                     calendar.add(calendarField, calendarInterval);

                     // Extrapolation continues at index rows. With the example above, the first
                     // added row gets 10 + 2 * 3 = 16 and the next gets 18.
                     double index = rows;
                     Object[] rowObject = null;

                     while(calendar.getTime().getTime() <=
                           endDate.getTime()) {
                        double rowVal = 0d;

                        // Calculate the row value based on the trend line
                        for(int d = 0; d < coefficients.length; d++) {
                           rowVal += coefficients[d] * Math.pow(index, d);
                        }

                        rowObject = new Object[] {
                           calendar.getTime(), getValueObject(rowVal)
                        };
                        toAdd.add(rowObject);

                        calendar.add(calendarField, calendarInterval);
                        index++;
                     }

                     // Header rows are copied from filter, and only the date and measure cells of
                     // the added rows are set.
                     DefaultTableLens extra = new DefaultTableLens(
                        headerRows + toAdd.size(), filter.getColCount());
                     extra.setHeaderRowCount(filter.getHeaderRowCount());
                     extra.setHeaderColCount(filter.getHeaderColCount());

                     for(int j = 0; j < headerRows; j++) {
                        for(int i = 0; i < filter.getColCount(); i++) {
                           extra.setObject(j, i, filter.getObject(j, i));
                        }
                     }

                     int addRow = headerRows;

                     for(int j = 0; j < toAdd.size(); j++) {
                        rowObject = (Object[]) toAdd.get(j);
                        extra.setObject(addRow, dateSeriesIdx, rowObject[0]);
                        extra.setObject(addRow, measureIdx, rowObject[1]);
                        addRow++;
                     }

                     filter = new UnionTableLens(filter, extra);
                  }
               }
               else {
                  // Method 2 takes the minimum, 3 the maximum, 4 the first row and 5 the last row.
                  // Any other non-zero method takes the mean of the filtered rows. The result
                  // fills every remaining step up to the period end.
                  if(prorateType == Metric.PRORATE_MINIMUM) {
                     double min = Double.POSITIVE_INFINITY;

                     for(int r = filter.getHeaderRowCount();
                         filter.moreRows(r); r++) {
                        min = Math.min(min, ((Number)
                           filter.getObject(r, measureIdx)).doubleValue());
                     }

                     value = min;
                  }
                  else if(prorateType == Metric.PRORATE_MAXIMUM) {
                     double max = Double.NEGATIVE_INFINITY;

                     for(int r = filter.getHeaderRowCount();
                         filter.moreRows(r); r++) {
                        max = Math.max(max, ((Number)
                           filter.getObject(r, measureIdx)).doubleValue());
                     }

                     value = max;
                  }
                  else if(prorateType == Metric.PRORATE_FIRST) {
                     // Every row is loaded first so getRowCount is final before the last row is
                     // read.
                     filter.moreRows(Integer.MAX_VALUE);
                     value = ((Number) filter.getObject(
                        filter.getHeaderRowCount(), measureIdx)).doubleValue();
                  }
                  else if(prorateType == Metric.PRORATE_LAST) {
                     filter.moreRows(Integer.MAX_VALUE);
                     value = ((Number) filter.getObject(
                        filter.getRowCount() - 1, measureIdx)).doubleValue();
                  }
                  else {
                     double sum = 0d;
                     int count = 0;

                     for(int r = filter.getHeaderRowCount();
                         filter.moreRows(r); r++) {
                        sum += ((Number)
                           filter.getObject(r, measureIdx)).doubleValue();
                        count++;
                     }

                     // count is at least 1 because the row check above found a data row. For
                     // example, 4, 6 and 8 give 6.
                     value = sum / count;
                  }

                  // fillRows starts one step after the last date and stops at the period end
                  // inclusive. Its rows are placed before the existing ones, and the sort below
                  // restores date order.
                  filter = fillRows(filter, dateSeriesIdx, measureIdx,
                     getValueObject(value), (java.util.Date) filter.getObject(
                        filter.getRowCount() - 1, dateSeriesIdx),
                     targetData.currentPeriod.getEndDate(), calendarField,
                     calendarInterval);
               }

               // Sort the filled rows on the date series
               SortFilter sortFilter = new SortFilter(filter,
                  new int[] { dateSeriesIdx }, true);
               // The comparer uses the metric's date grouping, and the summary below reuses this
               // same order for its groups.
               SortOrder sortOrder = new SortOrder(1);
               sortOrder.setInterval(1.0, getMetric().getDateGrouping());
               sortFilter.setComparer(dateSeriesIdx, sortOrder);

               // Handle aggregation formulas
               Formula formula = null;
               // The summary reuses the aggregate the assembly applies to the measure, so the
               // regrouped rows are recombined the same way. An aggregate not listed here leaves
               // formula null. Formulas with a secondary column look that column up in sortFilter.
               AggregateFormula aggregateFormula = aggregateInfo.getAggregate(
                  metric.getMeasure()).getFormula();

               if(AggregateFormula.AVG.equals(aggregateFormula)) {
                  formula = new AverageFormula();
               }
               else if(AggregateFormula.COUNT_ALL.equals(aggregateFormula)) {
                  formula = new CountFormula();
               }
               else if(AggregateFormula.COUNT_DISTINCT.equals(aggregateFormula)) {
                  formula = new DistinctCountFormula();
               }
               else if(AggregateFormula.MAX.equals(aggregateFormula)) {
                  formula = new MaxFormula();
               }
               else if(AggregateFormula.MIN.equals(aggregateFormula)) {
                  formula = new MinFormula();
               }
               else if(AggregateFormula.SUM.equals(aggregateFormula)) {
                  formula = new SumFormula();
               }
               else if(AggregateFormula.CORRELATION.equals(aggregateFormula)) {
                  formula = new CorrelationFormula(
                     Util.findColumn(sortFilter,
                        aggregateInfo.getAggregate(metric.getMeasure()).
                        getSecondaryColumn()));
               }
               else if(AggregateFormula.COVARIANCE.equals(aggregateFormula)) {
                  formula = new CovarianceFormula(
                     Util.findColumn(sortFilter,
                        aggregateInfo.getAggregate(metric.getMeasure()).
                        getSecondaryColumn()));
               }
               else if(AggregateFormula.VARIANCE.equals(aggregateFormula)) {
                  formula = new VarianceFormula();
               }
               else if(AggregateFormula.STANDARD_DEVIATION.equals(aggregateFormula)) {
                  formula = new StandardDeviationFormula();
               }
               else if(AggregateFormula.POPULATION_VARIANCE.equals(aggregateFormula)) {
                  formula = new PopulationVarianceFormula();
               }
               else if(AggregateFormula.POPULATION_STANDARD_DEVIATION.equals(aggregateFormula)) {
                  formula = new PopulationStandardDeviationFormula();
               }
               else if(AggregateFormula.WEIGHTED_AVG.equals(aggregateFormula)) {
                  formula = new WeightedAverageFormula(
                     Util.findColumn(sortFilter,
                        aggregateInfo.getAggregate(metric.getMeasure()).
                        getSecondaryColumn()));
               }

               // Apply summary calculation to the data
               AbstractTableLens originalData = new SummaryFilter(
                  (SortedTable) sortFilter, new int[] { dateSeriesIdx },
                  new int[] { measureIdx }, formula, null);
               ((SummaryFilter) originalData).setGroupOrder(dateSeriesIdx,
                  sortOrder);

               // SummaryFilter puts the group column before the summary column. When the measure
               // came first in the source, the two are swapped back so the union lines up with
               // metricData.
               if(measureIdx < dateSeriesIdx) {
                  originalData = new ColumnMapFilter(originalData,
                     new int[] { 1, 0 });
               }

               // Union the generated rows with the original data set
               metricData = new UnionTableLens(metricData, originalData);
            }
         }

         // Store the metric data in the target data
         targetData.metricData = metricData;

         if(rec != null) {
            rec.setExecTimestamp(new Date(System.currentTimeMillis()));
            rec.setExecStatus("success");
         }
      }
      catch(Exception e) {
         if(rec != null) {
            rec.setExecTimestamp(new Date(System.currentTimeMillis()));
            rec.setExecStatus("failure");
            rec.setExecError(e.getMessage());
         }

         // The finish record is written in the finally block before the exception reaches the
         // wrapper, which turns it into an error status.
         throw e;
      }
      finally {
         if(rec != null && auditDAO != null) {
            rec.executeInsert(auditDAO);
         }
      }

      return targetData;
   }

   /**
    * This method will return the appropriate number value object based on
    * the data type of the measure.
    */
   private Object getValueObject(double v) {
      // Returns null for any measure type other than the six listed. Narrowing casts truncate and
      // can wrap: 12.7 becomes 12 for integer, and 200.0 becomes -56 for byte.
      String dataType = metric.getMeasure().getDataType();
      Number number = null;

      if(dataType.equals("float")) {
         number = new Float((float) v);
      }
      else if(dataType.equals("double")) {
         number = new Double(v);
      }
      else if(dataType.equals("byte")) {
         number = new Byte((byte) v);
      }
      else if(dataType.equals("short")) {
         number = new Short((short) v);
      }
      else if(dataType.equals("integer")) {
         number = new Integer((int) v);
      }
      else if(dataType.equals("long")) {
         number = new Long((long) v);
      }

      return number;
   }

   /**
    * Fill in missing points along the time axis with zeros.
    *
    * @param table the table to fill out the rows with.
    * @param startDate the start date of the time axis.
    * @param endDate the end date of the time axis.
    */
   private TableLens fillMissingPointsRows(TableLens table,
      java.util.Date startDate, java.util.Date endDate) {
      // Calendar step per grouping for the gap filling. An unlisted grouping keeps calendarField
      // 0.
      int dateGrouping = metric.getDateGrouping();
      int calendarField = 0;
      int calendarIntervals = 1;

      switch(dateGrouping) {
      case 1:
      case 517:
      case 518:
      case 519:
         calendarField = Calendar.DATE;
         break;
      case 2:
         calendarField = Calendar.DATE;
         calendarIntervals = 7;
         break;
      case 3:
      case 514:
         calendarField = Calendar.MONTH;
         break;
      case 4:
      case 513:
         calendarField = Calendar.MONTH;
         calendarIntervals = 3;
         break;
      case 5:
         calendarField = Calendar.YEAR;
         break;
      case 6:
         calendarField = Calendar.SECOND;
         break;
      case 7:
         calendarField = Calendar.MINUTE;
         break;
      case 8:
         calendarField = Calendar.HOUR;
         break;
      case 9:
      case 520:
         calendarField = Calendar.HOUR_OF_DAY;
         calendarIntervals = 12;
         break;
      case 10:
         calendarField = Calendar.MILLISECOND;
         break;
      case 515:
         calendarField = Calendar.WEEK_OF_YEAR;
         break;
      case 516:
         calendarField = Calendar.WEEK_OF_MONTH;
         break;
      case 521:
         calendarField = Calendar.HOUR_OF_DAY;
         break;
      }

      // Find the column index
      int dateSeriesIdx = Util.findColumn(table, metric.getDateSeries());
      int measureIdx = Util.findColumn(table, metric.getMeasure());

      Calendar calendar = Calendar.getInstance();
      calendar.setTime(startDate);
      // The start is moved back one step because fillRows begins one step after its start date, so
      // the first generated row falls on startDate itself. For a monthly grouping spanning three
      // months, this adds a row on the first of each of them.
      calendar.add(calendarField, -1 * calendarIntervals);

      startDate = calendar.getTime();

      // Add the extra rows
      table = fillRows(table, dateSeriesIdx, measureIdx,
         getValueObject(0d), startDate, endDate, calendarField,
         calendarIntervals);

      // Perform sorting and summary filtering
      SortFilter sortFilter = new SortFilter(table, new int[] { dateSeriesIdx });
      // Summing merges each added zero row into the real value of the same period. Existing values
      // stay unchanged and periods without data show 0.
      SortOrder sortOrder = new SortOrder(1);
      sortOrder.setInterval(1.0, dateGrouping);
      sortFilter.setComparer(dateSeriesIdx, sortOrder);

      // Apply summary calculation to the original table
      AbstractTableLens summaryFilter = new SummaryFilter((SortedTable)
         sortFilter, new int[] { dateSeriesIdx },
         new int[] { measureIdx }, new SumFormula(), null);
      ((SummaryFilter) summaryFilter).setGroupOrder(dateSeriesIdx, sortOrder);

      // Swaps the summary output back to measure-first when the input had the measure before the
      // date.
      if(measureIdx < dateSeriesIdx) {
         summaryFilter = new ColumnMapFilter(summaryFilter, new int[] { 1, 0 });
      }

      return summaryFilter;
   }

   /**
    * Fill in missing dates along the time axis with the specified value.
    */
   private TableLens fillRows(TableLens table, int dateSeriesIdx,
                              int measureIdx, Object value,
                              java.util.Date startDate, java.util.Date endDate,
                              int calendarField, int calendarIntervals) {
      ArrayList rows = new ArrayList();
      // All rows are loaded so the row and header counts are final.
      table.moreRows(Integer.MAX_VALUE);

      Calendar calendar = Calendar.getInstance();
      calendar.setTime(startDate);
      // The first generated date is one step after startDate, and endDate is included. endDate
      // must not be null.
      calendar.add(calendarField, calendarIntervals);

      while(calendar.getTime().getTime() <=
            endDate.getTime()) {
         rows.add(calendar.getTime());
         calendar.add(calendarField, calendarIntervals);
      }

      // If there aren't any rows to add, just return the table
      if(rows.size() == 0) {
         return table;
      }

      DefaultTableLens extra = new DefaultTableLens(
         table.getHeaderRowCount() + rows.size(), table.getColCount());
      extra.setHeaderRowCount(table.getHeaderRowCount());
      extra.setHeaderColCount(table.getHeaderColCount());

      for(int j = 0; j < table.getHeaderRowCount(); j++) {
         for(int i = 0; i < table.getColCount(); i++) {
            extra.setObject(j, i, table.getObject(j, i));
         }
      }

      int addRow = table.getHeaderRowCount();

      for(int j = 0; j < rows.size(); j++) {
         extra.setObject(addRow, dateSeriesIdx, rows.get(j));
         extra.setObject(addRow, measureIdx, value);
         addRow++;
      }

      // The added rows come first; callers sort the result afterwards.
      return new UnionTableLens(extra, table);
   }

   /**
    * Sort the table assembly ascending on the date series of the metric.
    */
   private void applySorting(TableAssembly tableAssembly) {
      // Sorting applies only to trend targets with a trend and a date series, the same guard as
      // applyTrendConditions.
      if(conditionType != TREND_CONDITION ||
         trend == null ||
         metric.getDateSeries() == null) {
         return;
      }

      DataRef dateSeries = metric.getDateSeries();

      if(dateSeries instanceof GroupRef) {
         dateSeries = ((GroupRef) dateSeries).getDataRef();
      }

      SortInfo sortInfo = tableAssembly.getSortInfo();
      // Clearing first leaves the date series as the only sort key.
      sortInfo.clear();

      SortRef sortRef = new SortRef(dateSeries);
      sortRef.setOrder(1);
      sortInfo.addSort(sortRef);
   }

   /**
    * Update the pre-condition list with the target conditions.
    */
   private void applyTrendConditions(TableAssembly tableAssembly)
      throws Exception {
      if(conditionType != TREND_CONDITION ||
         trend == null ||
         metric.getDateSeries() == null) {
         return;
      }

      DataRef dateSeries = metric.getDateSeries();

      if(dateSeries instanceof GroupRef) {
         dateSeries = ((GroupRef) dateSeries).getDataRef();
      }

      // Add the conditions to the filter
      ConditionList conditionList =
         tableAssembly.getPreConditionList().getConditionList();
      // Both bounds are recomputed from the current time on every call.
      java.util.Date startDate = getReevaluatedStartDate();
      java.util.Date endDate = getReevaluatedEndDate();

      if(startDate != null) {
         // A junction joins the new item to earlier ones. It is left out while the list is empty
         // so the list never starts with one.
         if(conditionList.getSize() > 0) {
            conditionList.append(new JunctionOperator(JunctionOperator.AND, 0));
         }

         Condition condition = new Condition(dateSeries.getDataType());
         condition.setOperation(Condition.GREATER_THAN);
         condition.setEqual(true);
         condition.addValue(startDate);

         ConditionItem conditionItem = new ConditionItem(dateSeries,
            condition, 0);

         conditionList.append(conditionItem);
      }

      if(endDate != null) {
         if(conditionList.getSize() > 0) {
            conditionList.append(new JunctionOperator(JunctionOperator.AND, 0));
         }

         Condition condition = new Condition(dateSeries.getDataType());
         condition.setOperation(Condition.LESS_THAN);
         condition.setEqual(true);
         condition.addValue(endDate);

         ConditionItem conditionItem = new ConditionItem(dateSeries,
            condition, 0);

         conditionList.append(conditionItem);
      }
   }

   /**
    * Execute a specified worksheet assembly and populate the table lens.
    *
    * @param worksheet the worksheet containing the assembly.
    * @param assembly the table assembly to execute.
    * @param user the user that owns the metric data
    *
    * @return  <tt>TableLens</tt>
    */
   private TableLens executeAssembly(Worksheet worksheet,
                                      TableAssembly assembly, Principal user) throws Exception
   {
      TableLens tableLens;

      // The cache switch goes only into variable. parameters is the table passed to getTableLens.
      VariableTable parameters = new VariableTable();
      VariableTable variable = new VariableTable();

      // Disable cached data
      variable.put("__CACHED_DATA__", "false");

      AssetQuerySandbox box = new AssetQuerySandbox(worksheet);
      box.setUser(user);

      box.refreshVariableTable(parameters);
      box.refreshVariableTable(variable);
      box.refreshColumnSelection(assembly.getName(), true);
      tableLens = box.getTableLens(
         assembly.getName(), 4, parameters);

      // Strip the formats and format the header cells
      if(tableLens.moreRows(0)) {
         // Formats are stripped only when row 0 exists; the header cells are read from and written
         // to row 0.
         tableLens = AssetQuery.shuckOffFormat(tableLens);

         // Update the format of all headers.
         AssetTableLens assetTableLens = new AssetTableLens(tableLens);

         for(int i = 0; i < tableLens.getColCount(); i++) {
            String header1 = XUtil.getHeader(tableLens, i).toString();
            String header2 = AssetUtil.format(XUtil.getHeader(tableLens, i));

            // Only headers whose formatted text differs are overwritten.
            if(!header1.equals(header2)) {
               assetTableLens.setObject(0, i, header2);
            }
         }

         tableLens = assetTableLens;
      }

      // Check if the table needs to be mapped
      if(conditionType == TREND_CONDITION &&
         metric.getDateSeries() != null) {
         // Find the column index
         int dateSeriesIdx = Util.findColumn(tableLens,
            metric.getDateSeries());
         int measureIdx = Util.findColumn(tableLens,
            metric.getMeasure());

         // Map the measure and date series columns to fixed positions so
         // that they can be used consistently later on
         tableLens = new ColumnMapFilter(tableLens,
            new int[] { measureIdx, dateSeriesIdx });
      }

      return tableLens;
   }

   /**
    * Re-evaluate the start date on-the-fly.
    */
   private java.util.Date getReevaluatedStartDate() {
      java.util.Date reevaluatedStartDate = null;
      int dateGrouping = metric.getDateGrouping();

      // Throws for an ungrouped metric even when no trend is set.
      if(dateGrouping == 0) {
         throw new IllegalArgumentException("The metric must have date " +
            "grouping to calculate a trend");
      }

      if(trend != null) {
         TimePeriod currentPeriod = calculateCurrentPeriod();
         // Offset 0 means the current period itself. Otherwise calculateTimePeriod shifts the
         // current period by the negated trend start period.
         TimePeriod relativePeriod = (trend.getStartPeriod() == 0) ?
            currentPeriod : calculateTimePeriod(currentPeriod,
            dateGrouping, -1 * trend.getStartPeriod());
         TimePeriod absolutePeriod = calculateTimePeriod(
            trend.getStartDate(), dateGrouping);

         // The earliest date should be used
         reevaluatedStartDate =
            (relativePeriod.getStartDate().getTime() <
               absolutePeriod.getStartDate().getTime()) ?
            relativePeriod.getStartDate() :
            absolutePeriod.getStartDate();
      }

      return reevaluatedStartDate;
   }

   /**
    * Re-evaluate the end date on-the-fly.
    */
   private java.util.Date getReevaluatedEndDate() {
      java.util.Date reevaluatedEndDate = null;
      int dateGrouping = metric.getDateGrouping();

      if(dateGrouping == 0) {
         throw new IllegalArgumentException("The metric must have date " +
            "grouping to calculate a trend");
      }

      if(trend != null) {
         TimePeriod currentPeriod = calculateCurrentPeriod();
         TimePeriod relativePeriod = (trend.getEndPeriod() == 0) ?
            currentPeriod : calculateTimePeriod(currentPeriod,
            dateGrouping, -1 * trend.getEndPeriod());
         TimePeriod absolutePeriod = calculateTimePeriod(
            trend.getEndDate(), dateGrouping);

         // The latest end date should be used
         long relativeTime = relativePeriod.getEndDate().getTime();
         long absoluteTime = absolutePeriod.getEndDate().getTime();
         long currentTime = currentPeriod.getEndDate().getTime();

         reevaluatedEndDate = (relativeTime < absoluteTime) ?
            absolutePeriod.getEndDate() : relativePeriod.getEndDate();

         // If the reevaluated end date is after the current period, use the
         // end date of the current period
         reevaluatedEndDate = (reevaluatedEndDate.getTime() < currentTime) ?
            reevaluatedEndDate : currentPeriod.getEndDate();
      }

      return reevaluatedEndDate;
   }

   /**
    * Evaluate the conditions specified by the target.
    *
    * @param targetData the target data.
    * @param user the user.
    *
    * @return true if the specified target data satisfies the target condition.
    */
   private boolean evaluateTarget(TargetData targetData, Principal user) throws Exception {
      boolean conditionsSatisfied = true;

      // Missing data counts as not satisfied.
      if(targetData == null) {
         return false;
      }

      if(conditionType == TREND_CONDITION && trend != null) {
         // Calculate the start and end periods
         if(trend.getStartPeriod() == 0) {
            // Stored so getStartPeriod and getEndPeriod can report them once the data is saved.
            targetData.startPeriod = targetData.currentPeriod;
         }
         else {
            targetData.startPeriod = calculateTimePeriod(
               targetData.currentPeriod, metric.getDateGrouping(),
               -1 * trend.getStartPeriod());
         }

         if(trend.getEndPeriod() == 0) {
            targetData.endPeriod = targetData.currentPeriod;
         }
         else {
            targetData.endPeriod = calculateTimePeriod(
               targetData.currentPeriod, metric.getDateGrouping(),
               -1 * trend.getEndPeriod());
         }

         // Find the column index
         int dateSeriesIdx = Util.findColumn(targetData.metricData,
            metric.getDateSeries());
         int measureIdx = Util.findColumn(targetData.metricData,
            metric.getMeasure());

         // Fill in missing points along the time axis with zeros
         targetData.metricData = fillMissingPointsRows(
            targetData.metricData,
            getReevaluatedStartDate(),
            getReevaluatedEndDate());

         // Apply the trend to the filter
         boolean upTrend = trend.getTrendType() == TargetTrend.INCREASING_TREND;
         int targetOptionCriteria = trend.getTrendOptionType();
         TrendTableLens tempTable = null;
         // The period distance between the start and end offsets: start 3 and end 0 give 3.
         int measure = trend.getStartPeriod() - trend.getEndPeriod();

         if(targetOptionCriteria == TargetTrend.ANY_OPTION) {
            tempTable = new AnyTrendTableLens(targetData.metricData,
               dateSeriesIdx, measureIdx, measure, upTrend);
         }
         else if(targetOptionCriteria == TargetTrend.CONSTANT_OPTION) {
            tempTable = new ConstantTrendTableLens(targetData.metricData,
               dateSeriesIdx, measureIdx, measure, upTrend,
               trend.getTrendOptionValue());
         }
         else if(targetOptionCriteria == TargetTrend.PERCENT_OPTION) {
            tempTable = new PercentTrendTableLens(targetData.metricData,
               dateSeriesIdx, measureIdx, measure, upTrend,
               trend.getTrendOptionValue());
         }

         // Tolerance wraps the trend table. A type other than 1 or 2 uses the trend table
         // unchanged.
         int toleranceCriteria = trend.getToleranceType();

         if(toleranceCriteria == TargetTrend.CONSTANT_TOLERANCE) {
            tempTable = new ConstantToleranceTableLens(tempTable,
               trend.getUpperToleranceValue(), trend.getLowerToleranceValue(),
               upTrend);
         }
         else if(toleranceCriteria == TargetTrend.PERCENT_TOLERANCE) {
            tempTable = new PercentToleranceTableLens(tempTable,
               trend.getUpperToleranceValue(), trend.getLowerToleranceValue(),
               upTrend);
         }

         // Use the data in the calculated table
         targetData.metricData = tempTable;

         // Find the current row being used
         long startTime = targetData.endPeriod.getStartDate().getTime();
         long endTime = targetData.endPeriod.getEndDate().getTime();

         // The first row whose date lies inside the end period, both bounds inclusive, sets the
         // target value. If no row matches, targetValue stays null and the method returns true.
         for(int r = tempTable.getHeaderRowCount(); tempTable.moreRows(r); r++) {
            long rowTime = ((java.util.Date) tempTable.getObject(r, 0)).getTime();

            if(rowTime >= startTime && rowTime <= endTime) {
               double targetVal = tempTable.getTargetValue(r);
               double value = tempTable.getValue(r).doubleValue();
               double valueChange = tempTable.getValueChange(r);
               // Without a format, values use two decimals: 3.14159 shows as 3.14.
               DecimalFormat measureFormat = (getMeasureFormat() != null) ?
                  getMeasureFormat() : new DecimalFormat("0.00");

               // Use the target value
               targetData.targetValue = new TargetValue(targetVal,
                  value, valueChange, measureFormat);

               // The status is held in the fourth column
               int status = ((Number) tempTable.getObject(r, 3)).intValue();

               targetData.targetValue.setStatus(status);

               // Only status 3 counts as unsatisfied. Any other status value leaves the conditions
               // satisfied, and no actions run.
               conditionsSatisfied = (status == TargetValue.FAILED_STATUS) ? false : true;
               break;
            }
         }
      }
      else if(conditionType == GENERAL_CONDITION
              && generalConditions != null
              && generalConditions.getSize() > 0)
      {
         ConditionGroup conditionGroup =
            new ConditionGroup(targetData.metricData, generalConditions);
         // Only the first data row is tested. With no data rows, conditionsSatisfied stays true.
         int row = targetData.metricData.getHeaderRowCount();

         if(targetData.metricData.moreRows(row)) {
            conditionsSatisfied =
               conditionGroup.evaluate(targetData.metricData, row);
         }

         // Fetch the metric's value
         int colIdx = Util.findColumn(targetData.metricData, metric.getMeasure());

         if(colIdx == -1) {
            throw new RuntimeException("Column not found");
         }

         Number numberObj = (Number)
            targetData.metricData.getObject(row, colIdx);
         // A null measure is reported as 0.
         double value = (numberObj == null) ? 0d : numberObj.doubleValue();

         DecimalFormat measureFormat = (getMeasureFormat() != null) ?
            getMeasureFormat() : new DecimalFormat("0.00");

         targetData.targetValue = new TargetValue(value, measureFormat);

         // Status 1 marks satisfied and 3 unsatisfied, matching the script branch.
         if(conditionsSatisfied) {
            targetData.targetValue.setStatus(TargetValue.PASSED_STATUS);
         }
         else {
            targetData.targetValue.setStatus(TargetValue.FAILED_STATUS);
         }
      }
      else if(conditionType == SCRIPT_CONDITION && script != null) {
         TargetScope scope = new TargetScope();
         scope.setUser(user);
         scope.setMetricData(targetData.metricData);
         // The result is cast to Boolean and unboxed, so the script must return a boolean value.
         conditionsSatisfied = (Boolean) TargetScope.execute(script, scope);
         targetData.targetValue = new TargetValue();

         if(conditionsSatisfied) {
            targetData.targetValue.setStatus(TargetValue.PASSED_STATUS);
         }
         else {
            targetData.targetValue.setStatus(TargetValue.FAILED_STATUS);
         }
      }

      // A condition type with missing or empty condition data returns true and leaves targetValue
      // null.
      return conditionsSatisfied;
   }

   /**
    * Calculate the time period containing the specified date.
    *
    * @param date the specified date.
    * @param dateGrouping the grouping method of the specified date.
    *
    * @return the time period based on the specified date.
    */
   private TimePeriod calculateTimePeriod(java.util.Date date, int dateGrouping) {
      // Snaps the date to the bounds of the period containing it. A grouping not listed returns
      // the date unchanged as both bounds.
      Calendar startCalendar = Calendar.getInstance();
      startCalendar.setTime(date);
      Calendar endCalendar = Calendar.getInstance();
      endCalendar.setTime(date);

      switch(dateGrouping) {
      case 1:
      case 517:
      case 518:
      case 519:
         // Set the millisecond information
         startCalendar.set(Calendar.MILLISECOND, 0);
         endCalendar.set(Calendar.MILLISECOND, 999);

         // Set the second information
         startCalendar.set(Calendar.SECOND, 0);
         endCalendar.set(Calendar.SECOND, 59);

         // Set the minute information
         startCalendar.set(Calendar.MINUTE, 0);
         endCalendar.set(Calendar.MINUTE, 59);

         // Set the hour information
         startCalendar.set(Calendar.HOUR_OF_DAY, 0);
         endCalendar.set(Calendar.HOUR_OF_DAY, 23);
         break;
      case 2:
      case 515:
      case 516:
         // Set the millisecond information
         startCalendar.set(Calendar.MILLISECOND, 0);
         endCalendar.set(Calendar.MILLISECOND, 999);

         // Set the second information
         startCalendar.set(Calendar.SECOND, 0);
         endCalendar.set(Calendar.SECOND, 59);

         // Set the minute information
         startCalendar.set(Calendar.MINUTE, 0);
         endCalendar.set(Calendar.MINUTE, 59);

         // Set the hour information
         startCalendar.set(Calendar.HOUR_OF_DAY, 0);
         endCalendar.set(Calendar.HOUR_OF_DAY, 23);

         // Set the day information
         while(startCalendar.get(Calendar.DAY_OF_WEEK) !=
               startCalendar.getFirstDayOfWeek()) {
            // The week start follows the first day of week of the default-locale calendar.
            startCalendar.add(Calendar.DATE, -1);
         }

         // If the date already is the first day of the week, it is moved off that day so the loop
         // below runs to the next week start instead of stopping at once. The end then steps back
         // one day. With weeks starting on Sunday, a Wednesday gives the Sunday before and the
         // Saturday after.
         if(endCalendar.get(Calendar.DAY_OF_WEEK) ==
            endCalendar.getFirstDayOfWeek()) {
            endCalendar.add(Calendar.DATE, 1);
         }

         while(endCalendar.get(Calendar.DAY_OF_WEEK) !=
               endCalendar.getFirstDayOfWeek()) {
            endCalendar.add(Calendar.DATE, 1);
         }

         endCalendar.add(Calendar.DATE, -1);
         break;
      case 3:
      case 514:
         // Set the millisecond information
         startCalendar.set(Calendar.MILLISECOND, 0);
         endCalendar.set(Calendar.MILLISECOND, 999);

         // Set the second information
         startCalendar.set(Calendar.SECOND, 0);
         endCalendar.set(Calendar.SECOND, 59);

         // Set the minute information
         startCalendar.set(Calendar.MINUTE, 0);
         endCalendar.set(Calendar.MINUTE, 59);

         // Set the hour information
         startCalendar.set(Calendar.HOUR_OF_DAY, 0);
         endCalendar.set(Calendar.HOUR_OF_DAY, 23);

         // Set the day information
         startCalendar.set(Calendar.DATE, 1);

         // Raising the day to 28 keeps the month and shortens the loop. Rolling forward wraps to
         // day 1 within the same month, and one roll back lands on the last day. For day 10 of a
         // 30-day month: 28, 29, 30, 1, then back to 30.
         if(endCalendar.get(Calendar.DATE) < 28) {
            endCalendar.set(Calendar.DATE, 28);
         }

         while(endCalendar.get(Calendar.DATE) != 1) {
            endCalendar.roll(Calendar.DATE, 1);
         }

         endCalendar.roll(Calendar.DATE, -1);
         break;
      case 4:
      case 513:
         // Set the millisecond information
         startCalendar.set(Calendar.MILLISECOND, 0);
         endCalendar.set(Calendar.MILLISECOND, 999);

         // Set the second information
         startCalendar.set(Calendar.SECOND, 0);
         endCalendar.set(Calendar.SECOND, 59);

         // Set the minute information
         startCalendar.set(Calendar.MINUTE, 0);
         endCalendar.set(Calendar.MINUTE, 59);

         // Set the hour information
         startCalendar.set(Calendar.HOUR_OF_DAY, 0);
         endCalendar.set(Calendar.HOUR_OF_DAY, 23);

         // Set the day information
         startCalendar.set(Calendar.DATE, 1);

         // The start moves back to the first month of its quarter, and the end moves forward to
         // the last month of its quarter.
         while(startCalendar.get(Calendar.MONTH) != Calendar.JANUARY &&
               startCalendar.get(Calendar.MONTH) != Calendar.APRIL &&
               startCalendar.get(Calendar.MONTH) != Calendar.JULY &&
               startCalendar.get(Calendar.MONTH) != Calendar.OCTOBER) {
            startCalendar.add(Calendar.MONTH, -1);
         }

         while(endCalendar.get(Calendar.MONTH) != Calendar.MARCH &&
               endCalendar.get(Calendar.MONTH) != Calendar.JUNE &&
               endCalendar.get(Calendar.MONTH) != Calendar.SEPTEMBER &&
               endCalendar.get(Calendar.MONTH) != Calendar.DECEMBER) {
            endCalendar.add(Calendar.MONTH, 1);
         }

         if(endCalendar.get(Calendar.DATE) < 28) {
            endCalendar.set(Calendar.DATE, 28);
         }

         while(endCalendar.get(Calendar.DATE) != 1) {
            endCalendar.roll(Calendar.DATE, 1);
         }

         endCalendar.roll(Calendar.DATE, -1);
         break;
      case 5:
         // Set the millisecond information
         startCalendar.set(Calendar.MILLISECOND, 0);
         endCalendar.set(Calendar.MILLISECOND, 999);

         // Set the second information
         startCalendar.set(Calendar.SECOND, 0);
         endCalendar.set(Calendar.SECOND, 59);

         // Set the minute information
         startCalendar.set(Calendar.MINUTE, 0);
         endCalendar.set(Calendar.MINUTE, 59);

         // Set the hour information
         startCalendar.set(Calendar.HOUR_OF_DAY, 0);
         endCalendar.set(Calendar.HOUR_OF_DAY, 23);

         // Set the day information
         startCalendar.set(Calendar.DATE, 1);
         startCalendar.set(Calendar.MONTH, Calendar.JANUARY);

         // Set the day information
         endCalendar.set(Calendar.DATE, 31);
         // The year runs from the first of January to the thirty-first of December.
         endCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
         break;
      case 6:
         // Set the millisecond information
         startCalendar.set(Calendar.MILLISECOND, 0);
         endCalendar.set(Calendar.MILLISECOND, 999);
         break;
      case 7:
         // Set the millisecond information
         startCalendar.set(Calendar.MILLISECOND, 0);
         endCalendar.set(Calendar.MILLISECOND, 999);

         // Set the second information
         startCalendar.set(Calendar.SECOND, 0);
         endCalendar.set(Calendar.SECOND, 59);
         break;
      case 8:
      case 521:
         // Set the millisecond information
         startCalendar.set(Calendar.MILLISECOND, 0);
         endCalendar.set(Calendar.MILLISECOND, 999);

         // Set the second information
         startCalendar.set(Calendar.SECOND, 0);
         endCalendar.set(Calendar.SECOND, 59);

         // Set the minute information
         startCalendar.set(Calendar.MINUTE, 0);
         endCalendar.set(Calendar.MINUTE, 59);
         break;
      case 9:
      case 520:
         // Set the millisecond information
         startCalendar.set(Calendar.MILLISECOND, 0);
         endCalendar.set(Calendar.MILLISECOND, 999);

         // Set the second information
         startCalendar.set(Calendar.SECOND, 0);
         endCalendar.set(Calendar.SECOND, 59);

         // Set the minute information
         startCalendar.set(Calendar.MINUTE, 0);
         endCalendar.set(Calendar.MINUTE, 59);

         // Set the hour information
         if(endCalendar.get(Calendar.AM_PM) == Calendar.AM) {
            // Half-day periods split at noon, by the AM/PM of the date.
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            endCalendar.set(Calendar.HOUR_OF_DAY, 11);
         }
         else {
            startCalendar.set(Calendar.HOUR_OF_DAY, 12);
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
         }
         break;
      }

      return new TimePeriod(startCalendar.getTime(), endCalendar.getTime());
   }

   /**
    * Calculate the specified time period based on the specified period
    * and the number of periods.
    *
    * @param timePeriod the specified time period.
    * @param dateGrouping the grouping method of the specified time period.
    * @param number the number of periods removed from the specified
    * period.
    *
    * @return the time period based on the specified period and the number of
    * periods.
    */
   private TimePeriod calculateTimePeriod(TimePeriod timePeriod,
                                          int dateGrouping, int number) {
      // A zero grouping has no period length to shift by.
      if(dateGrouping == 0) {
         throw new IllegalArgumentException("The metric must have date " +
            "grouping to calculate a trend");
      }

      Calendar startCalendar = Calendar.getInstance();
      startCalendar.setTime(timePeriod.getStartDate());
      Calendar endCalendar = Calendar.getInstance();
      endCalendar.setTime(timePeriod.getEndDate());

      // Both bounds move number periods toward the past, and a negative number moves them forward.
      // A grouping not listed is returned unshifted.
      switch(dateGrouping) {
      case 1:
      case 517:
      case 518:
      case 519:
         startCalendar.add(Calendar.DATE, -1 * number);
         endCalendar.add(Calendar.DATE, -1 * number);
         break;
      case 2:
      case 515:
      case 516:
         startCalendar.add(Calendar.DATE, -7 * number);
         endCalendar.add(Calendar.DATE, -7 * number);
         break;
      case 3:
      case 514:
         startCalendar.add(Calendar.MONTH, -1 * number);
         endCalendar.add(Calendar.MONTH, -1 * number);
         // After a month shift the end day can fall short of the new month's end, e.g. day 30
         // moved into a 31-day month. Rolling to day 1 and back once restores the last day.
         while(endCalendar.get(Calendar.DATE) != 1) {
            endCalendar.roll(Calendar.DATE, 1);
         }

         endCalendar.roll(Calendar.DATE, -1);
         break;
      case 4:
      case 513:
         startCalendar.add(Calendar.MONTH, -3 * number);
         endCalendar.add(Calendar.MONTH, -3 * number);
         while(endCalendar.get(Calendar.DATE) != 1) {
            endCalendar.roll(Calendar.DATE, 1);
         }

         endCalendar.roll(Calendar.DATE, -1);
         break;
      case 5:
         startCalendar.add(Calendar.YEAR, -1 * number);
         endCalendar.add(Calendar.YEAR, -1 * number);
         break;
      case 6:
         startCalendar.add(Calendar.SECOND, -1 * number);
         endCalendar.add(Calendar.SECOND, -1 * number);
         break;
      case 7:
         startCalendar.add(Calendar.MINUTE, -1 * number);
         endCalendar.add(Calendar.MINUTE, -1 * number);
         break;
      case 8:
      case 521:
         startCalendar.add(Calendar.HOUR_OF_DAY, -1 * number);
         endCalendar.add(Calendar.HOUR_OF_DAY, -1 * number);
         break;
      case 9:
      case 520:
         // One half-day period is twelve hours.
         startCalendar.add(Calendar.HOUR_OF_DAY, -12 * number);
         endCalendar.add(Calendar.HOUR_OF_DAY, -12 * number);
         break;
      case 10:
         startCalendar.add(Calendar.MILLISECOND, -1 * number);
         endCalendar.add(Calendar.MILLISECOND, -1 * number);
         break;
      }

      return new TimePeriod(startCalendar.getTime(), endCalendar.getTime());
   }

   /**
    * Calculate the current period based on the date grouping of the metric
    * and the current date.
    *
    * @return the current period.
    */
   private TimePeriod calculateCurrentPeriod() {
      TimePeriod currentPeriod;
      java.util.Date current = new java.util.Date(System.currentTimeMillis());

      // Without a date grouping, the period starts at the current date and
      // has no end
      if(getMetric().getDateGrouping() == 0) {
         currentPeriod = new TimePeriod(current, null);
      }
      else {
         currentPeriod = calculateTimePeriod(current,
            getMetric().getDateGrouping());
      }

      return currentPeriod;
   }

   /**
    * Calculate the start period based on the date grouping of the metric and
    * the specified time period.
    *
    * @param timePeriod the specified time period.
    *
    * @return the calculated start period.
    */
   private TimePeriod calculateStartPeriod(TimePeriod timePeriod) {
      TimePeriod startPeriod = null;

      if(getConditionType() == TREND_CONDITION) {
         if(getTrend() != null) {
            startPeriod = calculateTimePeriod(timePeriod,
               getMetric().getDateGrouping(), getTrend().getStartPeriod());
         }
      }

      return startPeriod;
   }

   /**
    * Calculate the end period based on the date grouping of the metric and
    * the specified time period.
    *
    * @param timePeriod the specified time period.
    *
    * @return the calculated end period.
    */
   private TimePeriod calculateEndPeriod(TimePeriod timePeriod) {
      TimePeriod endPeriod = null;

      if(getConditionType() == TREND_CONDITION) {
         if(getTrend() != null) {
            endPeriod = calculateTimePeriod(timePeriod,
               getMetric().getDateGrouping(), getTrend().getEndPeriod());
         }
      }

      return endPeriod;
   }

   /**
    * Write the xml description of the target.
    *
    * @param writer the specified PrintWriter to which the xml will be written.
    */
   public void writeXML(PrintWriter writer) {
      // Names are escaped. Description, formats, script and subscriber names go into CDATA
      // sections as they are.
      writer.print("<target");

      if(getName() != null) {
         writer.print(" name=\"");
         writer.print(Tool.escape(getName()));
         writer.print("\"");
      }

      if(getOwner() != null) {
         writer.print(" owner=\"");
         writer.print(Tool.escape(getOwner()));
         writer.print("\"");
      }

      if(getMetric() != null) {
         writer.print(" metric=\"");
         writer.print(Tool.escape(getMetric().getName()));
         writer.print("\"");
      }

      writer.println(">");

      if(getMeasureFormat() != null) {
         writer.print("<measureFormat><![CDATA[");
         writer.print(getMeasureFormat().toPattern());
         writer.println("]]></measureFormat>");
      }

      if(getDateSeriesFormat() != null) {
         writer.print("<dateSeriesFormat><![CDATA[");
         writer.print(getDateSeriesFormat().toPattern());
         writer.println("]]></dateSeriesFormat>");
      }

      if(getDescription() != null) {
         writer.print("<description><![CDATA[");
         writer.print(getDescription());
         writer.println("]]></description>");
      }

      writer.print("<targetConditions type=\"");
      writer.print(getConditionType());
      writer.println("\">");

      // Only the data of the active condition type is written, matching setConditionType, which
      // nulls the others.
      if(getConditionType() == GENERAL_CONDITION) {
         if(getGeneralConditions() != null) {
            getGeneralConditions().writeXML(writer);
         }
      }
      else if(getConditionType() == TREND_CONDITION) {
         if(getTrend() != null) {
            getTrend().writeXML(writer);
         }
      }
      else if(getConditionType() == SCRIPT_CONDITION) {
         if(getScript() != null) {
            writer.print("<script><![CDATA[");
            writer.print(getScript());
            writer.println("]]></script>");
         }
      }

      writer.println("</targetConditions>");

      writer.println("<subscribers>");

      for(Enumeration entries = getSubscribers(); entries.hasMoreElements();) {
         writer.print("<user><![CDATA[");
         writer.print((String) entries.nextElement());
         writer.println("]]></user>");
      }

      writer.println("</subscribers>");

      writer.println("<actions>");

      // Actions and triggers are written as references; parseXML resolves them by class name
      // through the scorecard manager.
      for(Enumeration enumeration = getTargetActions();
          enumeration.hasMoreElements();) {
         ((TargetAction)
            enumeration.nextElement()).writeReferenceXML(writer);
      }

      writer.println("</actions>");

      writer.println("<triggers>");

      // The cast holds because addCondition and setCondition accept only TargetTrigger.
      for(int i = 0; i < getConditionCount(); i++) {
         ((TargetTrigger)
            getCondition(i)).writeReferenceXML(writer);
      }

      writer.println("</triggers>");

      writer.println("</target>");
   }

   /**
    * Parses the xml element.
    *
    * @param targetElement the specified element which
    * contains the xml definition of the target.
    */
   public void parseXML(Element targetElement) throws Exception {
      // Uses the shared scorecard manager to resolve the metric, actions and triggers.
      parseXML(targetElement, ScorecardManager.getScorecardManager());
   }

   /**
    * Parses the xml element.
    *
    * @param targetElement the specified element which
    * contains the xml definition of the target.
    */
   void parseXML(Element targetElement, ScorecardManager scorecardManager)
      throws Exception
   {
      String name = null;
      String owner = null;
      String metricName = null;
      Element element = null;

      // A missing attribute resets the field to null, so parsing into an existing target keeps no
      // earlier value.
      if((name = Tool.getAttribute(targetElement, "name")) != null) {
         setName(name);
      }
      else {
         setName(null);
      }

      if((owner = Tool.getAttribute(targetElement, "owner")) != null) {
         setOwner(owner);
      }
      else {
         setOwner(null);
      }

      if((metricName = Tool.getAttribute(targetElement, "metric")) != null) {
         setMetric(scorecardManager.getMetric(metricName));
      }
      else {
         setMetric(null);
      }

      element = Tool.getChildNodeByTagName(targetElement, "measureFormat");

      if(element != null) {
         setMeasureFormat(new DecimalFormat(Tool.getValue(element)));
      }

      element = Tool.getChildNodeByTagName(targetElement, "dateSeriesFormat");

      if(element != null) {
         setDateSeriesFormat(new SimpleDateFormat(Tool.getValue(element)));
      }

      element = Tool.getChildNodeByTagName(targetElement, "description");

      if(element != null) {
         setDescription(Tool.getValue(element));
      }

      element = Tool.getChildNodeByTagName(targetElement, "targetConditions");

      String type = null;

      if(element != null) {
         if((type = Tool.getAttribute(element, "type")) != null) {
            // The type is set first because the setters below throw when it does not match. A
            // non-numeric type fails in Integer.parseInt.
            setConditionType(Integer.parseInt(type));

            switch(getConditionType()) {
            case GENERAL_CONDITION: {
               Element conditionListElement =
                  Tool.getChildNodeByTagName(element, "conditions");

               if(conditionListElement != null) {
                  ConditionList conditionList = new ConditionList();
                  conditionList.parseXML(conditionListElement);
                  setGeneralConditions(conditionList);
               }
            }
            break;
            case TREND_CONDITION: {
               Element trendElement = Tool.getChildNodeByTagName(element,
                  "trend");

               if(trendElement != null) {
                  TargetTrend trend = new TargetTrend();
                  trend.parseXML(trendElement);
                  setTrend(trend);
               }
            }
            break;
            case SCRIPT_CONDITION: {
               Element scriptElement = Tool.getChildNodeByTagName(element,
                  "script");

               if(scriptElement != null) {
                  setScript(Tool.getValue(scriptElement));
               }
            }
            break;
            }
         }
         else {
            setConditionType(GENERAL_CONDITION);
            setGeneralConditions(new ConditionList());
         }
      }
      else {
         // Without a targetConditions element, or without a type attribute, the target falls back
         // to an empty general condition list.
         setConditionType(GENERAL_CONDITION);
         setGeneralConditions(new ConditionList());
      }

      // Subscribers, actions and triggers are cleared before reading, so parsing replaces them
      // instead of merging.
      removeAllSubscribers();

      element = Tool.getChildNodeByTagName(targetElement, "subscribers");

      if(element != null) {
         NodeList subscribers = Tool.getChildNodesByTagName(element, "user");

         for(int i = 0; i < subscribers.getLength(); i++) {
            addSubscriber(Tool.getValue((Element) subscribers.item(i)));
         }
      }

      removeAllTargetActions();

      element = Tool.getChildNodeByTagName(targetElement, "actions");

      if(element != null) {
         NodeList targetActionList =
            Tool.getChildNodesByTagName(element, "targetAction");

         Element targetActionElement = null;

         for(int i = 0; i < targetActionList.getLength(); i++) {
            targetActionElement = (Element) targetActionList.item(i);
            String className = null;

            if((className =
                Tool.getAttribute(targetActionElement, "class")) != null) {
               TargetAction targetAction =
                  scorecardManager.getTargetAction(className);

               // Action classes the manager does not resolve are skipped without error.
               if(targetAction != null) {
                  targetAction.parseReferenceXML(targetActionElement);
                  addTargetAction(targetAction);
               }
            }
         }
      }

      removeAllConditions();

      element = Tool.getChildNodeByTagName(targetElement, "triggers");

      if(element != null) {
         NodeList targetTriggerList =
            Tool.getChildNodesByTagName(element, "targetTrigger");

         Element targetTriggerElement = null;

         for(int i = 0; i < targetTriggerList.getLength(); i++) {
            targetTriggerElement = (Element) targetTriggerList.item(i);
            String className = null;

            if((className =
                Tool.getAttribute(targetTriggerElement, "class")) != null) {
               TargetTrigger targetTrigger =
                  scorecardManager.getTargetTrigger(className);

               // Trigger classes the manager does not resolve are skipped without error.
               if(targetTrigger != null) {
                  targetTrigger.parseReferenceXML(targetTriggerElement);
                  addCondition(targetTrigger);
               }
            }
         }
      }
   }

   /**
    * Gets the storage settings based on the specified file prefix.
    *
    * @param filePrefix the file prefix.
    *
    * @return the storage settings.
    */
   private static Properties getStorageSettings(String filePrefix) {
      Properties prop = new Properties();
      prop.setProperty("storage.path", filePrefix);
      // Marks the storage file as shared.
      prop.setProperty("file.shared", "true");

      return prop;
   }

   /**
    * TargetData stores the data associated with a target execution. This
    * includes the metric data, target value, and time period information.
    */
   private static class TargetData implements Serializable {
      /**
       * Stream layout: first the name, then a flag for whether metricData is a TrendTableLens
       * written as an object. Otherwise comes a second flag for presence and the DataSerializer
       * table. targetValue and the three periods follow. readObject reads in the same order, so
       * the two methods must change together.
       */
      private void writeObject(ObjectOutputStream out) throws IOException {
         out.writeObject(name);

         if(metricData instanceof TrendTableLens) {
            out.writeBoolean(true);
            // A TrendTableLens is written as an object
            out.writeObject(metricData);
         }
         else {
            out.writeBoolean(false);

            if(metricData != null) {
               out.writeBoolean(true);
               DataSerializer.writeTable(out, metricData, true);
            }
            else {
               out.writeBoolean(false);
            }
         }

         out.writeObject(targetValue);
         out.writeObject(startPeriod);
         out.writeObject(endPeriod);
         out.writeObject(currentPeriod);
      }

      /**
       * Reads in exactly the writeObject order. When both flags are false, metricData stays null.
       */
      private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException
      {
         name = (String) in.readObject();

         // A TrendTableLens was written as an object, other tables by the
         // data serializer
         if(in.readBoolean()) {
            metricData = (TableLens) in.readObject();
         }
         else if(in.readBoolean()) {
            metricData = DataSerializer.readTable(in);
         }

         targetValue = (TargetValue) in.readObject();
         startPeriod = (TimePeriod) in.readObject();
         endPeriod = (TimePeriod) in.readObject();
         currentPeriod = (TimePeriod) in.readObject();
      }

      // Attributes
      String name = null;
      TableLens metricData = null;
      TargetValue targetValue = null;
      TimePeriod startPeriod = null;
      TimePeriod endPeriod = null;
      TimePeriod currentPeriod = null;
   }

   // Attributes
   // A description of the target
   private String description = null;

   // The metric tied to the target
   private Metric metric = null;

   // Specifies the type of target condition
   private int conditionType = GENERAL_CONDITION;

   // General conditions used to specify a target
   private ConditionList generalConditions = null;

   // Trend conditions used to specify a target
   private TargetTrend trend = null;

   // Script used to specify a target
   private String script = null;

   // Subscribers who should be notified if the trigger condition is reached
   private HashSet subscribers = null;

   // TargetActions that get executed if the trigger condition is reached
   private ArrayList targetActions = null;

   // Inner class wrapper
   private TargetActionWrapper actionWrapper = null;

   // Format for the metric and targetValue
   private DecimalFormat measureFormat = null;

   // Format for the date series
   private SimpleDateFormat dateSeriesFormat = null;

   /**
    * TargetActionWrapper is a wrapper class for the individual target actions.
    * This allows the target to use the executeMetric and evaluateTarget to
    * determine which target actions should be run.
    */
   private class TargetActionWrapper implements ScheduleAction {
      /**
       * Run the target.
       *
       * @throws Throwable
       */
      public void run(Principal user) throws Throwable {
         // Locks the same monitor as getTargetData, so data reads wait until a running evaluation
         // has finished and saved.
         synchronized(Target.this) {
            TargetData targetData = null;
            boolean runTargetAction = false;

            try {
               targetData = executeMetric(user);
               // evaluateTarget returns true when the conditions hold, so the target actions run
               // only when it returns false. In the trend, general and script branches that means
               // status 3.
               runTargetAction = !evaluateTarget(targetData, user);
            }
            catch(Exception e) {
               // On failure the saved data holds only the name and a value with status 4, and
               // runTargetAction stays false.
               SreeLog.print("Failed to evaluate target " + getName() + ":",
                  SreeLog.ERROR);
               SreeLog.print(e, SreeLog.ERROR);

               // Set the target value to an error state
               targetData = new TargetData();
               targetData.name = getName();
               targetData.targetValue = new TargetValue();
               targetData.targetValue.setStatus(TargetValue.ERROR_STATUS);
            }

            // Always save the target data even if an exception occurred.
            saveTargetData(targetData);

            // Only run the target actions if the evaluated value indicated
            // they should be executed. In a case of an exception in the
            // metric execution, the target should NOT run the actions.
            if(runTargetAction) {
               // Saving comes before this loop, so the stored data already reflects this run when
               // the actions execute. Actions run in list order with the same user, and an
               // exception from one skips the rest.
               for(Enumeration entries = Target.this.getTargetActions();
                   entries.hasMoreElements();) {
                  TargetAction targetAction =
                     (TargetAction) entries.nextElement();
                  targetAction.execute(Target.this, user);
               }
            }
         }
      }

      /**
       * Gets the name of the Replet tied directly to the target. This method
       * will always return null.
       *
       * @return null.
       */
      public String getRepletName() {
         return null;
      }
   }
}
