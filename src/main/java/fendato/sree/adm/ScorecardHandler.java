package fendato.sree.adm;

import fendato.analytic.alert.DetailParameter;
import fendato.analytic.alert.DetailReportAction;
import fendato.analytic.alert.EmailAction;
import fendato.analytic.alert.EmptyDetailParameter;
import fendato.analytic.alert.Metric;
import fendato.analytic.alert.ScorecardManager;
import fendato.analytic.alert.Target;
import fendato.analytic.alert.TargetAction;
import fendato.analytic.alert.TargetTrend;
import fendato.analytic.alert.TargetTrigger;
import fendato.analytic.alert.TargetValue;
import fendato.analytic.alert.TimeTrigger;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.composition.execution.ReportWorksheetProcessor;
import fendato.report.internal.BrowseSupport;
import fendato.report.internal.DesignSession;
import fendato.report.internal.Util;
import fendato.report.internal.binding.BindingTreeModel;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.io.Builder;
import fendato.report.io.ExportType;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SourceEntry;
import fendato.sree.internal.XMLContainer;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.TimeCondition;
import fendato.sree.security.Permission;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.ReportDataDescriptor;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.HttpServiceResponse;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.XFactory;
import fendato.uql.XPrincipal;
import fendato.uql.XQuery;
import fendato.uql.XQueryRepository;
import fendato.uql.XRepository;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.WorksheetProcessor;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XSessionService;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import fendato.util.audit.ActionRecord;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Principal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This servlet handles alert reports setup in administrator mode.
 */
public class ScorecardHandler extends AdmHandler {
   /**
    * Create an instance of ScorecardHandler.
    */
   public ScorecardHandler() {
      // The manager comes from ScorecardManager.getScorecardManager and the replet repository from
      // SUtil, both once per handler instance. If the repository lookup throws, the error is
      // logged and engine stays null: the printer lookup in processShowTargetActions tests for
      // that, while the folder list there and processGetMetricParams run inside try blocks that
      // log or report the resulting exception.
      super();

      manager = ScorecardManager.getScorecardManager();
      try {
         engine = SUtil.getRepletRepository();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }
	
   /**
    * Process Http request.
    */
   public void process(HttpServletRequest req, HttpServletResponse res) {
      // Two-level dispatch. op picks the tab, tree and new-scorecard pages and the loading of tree
      // nodes; any other op, including none, falls through to the action parameter. vars starts as
      // a clone of the environment properties, so entries that handlers add for one page are put
      // into a new table and not into SreeEnv's own table.
      String op = req.getParameter("op");
      Hashtable vars = (Hashtable) SreeEnv.getProperties().clone();
      initVars(req, vars);
      // The principal returned here is not kept; handlers that need it call getPrincipal again or
      // go through getServiceRequest, whose wrapper resolves it on each call.
      getPrincipal(req);

      try {
         String pg;
		
         // web ui pages
         if("scorecards_tab".equals(op)) {
            showPage("/fendato/sree/adm/markup/scorecards_tab.html", res, vars);
         }
         else if("scorecards_tree".equals(op)) {
            showPage("/fendato/sree/adm/markup/scorecards_tree.html", res, vars);
         }
         else if("scorecards_getSubNodes".equals(op)) {
            processTreeNodes(req, res);
         }
         else if("scorecards_new".equals(op)) {
            showPage("/fendato/sree/adm/markup/scorecard_new.html", res, vars);
         }
         else {
            // Action names are compared exactly and case-sensitively with equals. An action that
            // matches none of the branches falls out of the chain without writing any response.
            String action = req.getParameter("action");

            if("deleteTrigger".equals(action)) {
               processDeleteTrigger(req, res);
            }
            else if("deleteAction".equals(action)) {
               processDeleteAction(req, res);
            }
            else if("deleteMetric".equals(action)) {
               processDeleteMetric(req, res);
            }
            else if("deleteTarget".equals(action)) {
               processDeleteTarget(req, res);
            }
            else if("showTriggerPanel".equals(action)) {
               // showTriggerPanel and showTriggerProperties copy the requested class name straight
               // into the page variables; the class is not looked up or checked here, unlike
               // showTriggerClass, which asks the manager for it.
               vars.put("trigger.class", req.getParameter("triggerClass"));
               showPage("/fendato/sree/adm/markup/scorecard_trigger.html", res, vars);
            }
            else if("showTriggerClass".equals(action)) {
               processShowTriggerClass(req, res, vars);
            }
            else if("showTriggerProperties".equals(action)) {
               vars.put("trigger.class", req.getParameter("triggerClass"));
               showPage("/fendato/sree/adm/markup/scorecard_trigger_props.html", res, vars);
            }
            else if("getTriggerProperties".equals(action)) {
               processGetTriggerProperties(req, res);
            }
            else if("setTriggerProperties".equals(action)) {
               processSetTriggerProperties(req, res);
            }
            else if("replaceTriggerClass".equals(action)) {
               processReplaceTriggerClass(req, res);
            }
            else if("showActionPanel".equals(action)) {
               // The action panels follow the same pattern as the trigger panels: the class name
               // from the request goes into action.class and the markup page does the rest.
               pg = "/fendato/sree/adm/markup/scorecard_action.html";
               vars.put("action.class", req.getParameter("actionClass"));
               showPage(pg, res, vars);
            }
            else if("showActionClass".equals(action)) {
               processShowActionClass(req, res, vars);
            }
            else if("showActionProperties".equals(action)) {
               vars.put("action.class", req.getParameter("actionClass"));
               showPage("/fendato/sree/adm/markup/scorecard_action_props.html", res, vars);
            }
            else if("getActionProperties".equals(action)) {
               processGetActionProperties(req, res);
            }
            else if("setActionProperties".equals(action)) {
               processSetActionProperties(req, res);
            }
            else if("replaceActionClass".equals(action)) {
               processReplaceActionClass(req, res);
            }
            else if("showMetricPanel".equals(action)) {
               // The metric branches below take the servlet request directly; from here on, the
               // target branches go through the public ServiceRequest overloads.
               processShowMetricPanel(req, res, vars);
            }
            else if("showMetricDescription".equals(action)) {
               processShowMetricDescription(req, res, vars);
            }
            else if("showMetricReport".equals(action)) {
               processShowMetricReport(req, res, vars);
            }
            else if("showMetricParams".equals(action)) {
               processShowMetricParams(req, res, vars);
            }
            else if("getMetricParams".equals(action)) {
               processGetMetricParams(req, res);
            }
            else if("getMetricColumns".equals(action)) {
               processGetMetricColumns(req, res);
            }
            else if("setMetricParams".equals(action)) {
               processSetMetricParams(req, res);
            }
            else if("renameMetric".equals(action)) {
               processRenameMetric(req, res);
            }
            else if("showMetricAsset".equals(action)) {
               processShowMetricAsset(req, res, vars);
            }
            else if("getAssetTree".equals(action)) {
               processGetAssetTree(req, res);
            }
            else if("setMetricReport".equals(action)) {
               processSetMetricReport(req, res);
            }
            else if("setMetricAsset".equals(action)) {
               processSetMetricAsset(req, res);
            }
            else if("showMetricColumns".equals(action)) {
               processShowMetricColumns(req, res, vars);
            }
            else if("setMetricColumns".equals(action)) {
               processSetMetricColumns(req, res);
            }
            else if("showTargetPanel".equals(action)) {
               processShowTargetPanel(req, res, vars);
            }
            else if("showTargetDescription".equals(action)) {
               processShowTargetDescription(req, res, vars);
            }
            else if("renameTarget".equals(action)) {
               processRenameTarget(req, res);
            }
            else if("showTargetMetric".equals(action)) {
               processShowTargetMetric(req, res, vars);
            }
            else if("setTargetMetric".equals(action)) {
               processSetTargetMetric(req, res);
            }
            else if("showTargetFormat".equals(action)) {
               processShowTargetFormat(req, res, vars);
            }
            else if("getTargetFormat".equals(action)) {
               processGetTargetFormat(req, res);
            }
            else if("setTargetFormat".equals(action)) {
               processSetTargetFormat(req, res);
            }
            else if("showTargetCondition".equals(action)) {
               processShowTargetCondition(req, res, vars);
            }
            else if("getTargetColumns".equals(action)) {
               processGetTargetColumns(req, res);
            }
            else if("getTargetConditions".equals(action)) {
               processGetTargetConditions(req, res);
            }
            else if("setTargetConditions".equals(action)) {
               processSetTargetConditions(req, res);
            }
            else if("getBrowseData".equals(action)) {
               processGetBrowseData(req, res);
            }
            else if("showTargetActions".equals(action)) {
               processShowTargetActions(req, res, vars);
            }
            else if("getTargetActions".equals(action)) {
               processGetTargetActions(req, res);
            }
            else if("getTargetAction".equals(action)) {
               processGetTargetAction(req, res);
            }
            else if("setTargetAction".equals(action)) {
               processSetTargetAction(req, res);
            }
            else if("deleteTargetAction".equals(action)) {
               processDeleteTargetAction(req, res);
            }
            else if("runTarget".equals(action)) {
               processRunTarget(req, res);
            }
            else if("showTargetTriggers".equals(action)) {
               processShowTargetTriggers(req, res, vars);
            }
            else if("getTargetTriggers".equals(action)) {
               processGetTargetTriggers(req, res);
            }
            else if("getTargetTrigger".equals(action)) {
               processGetTargetTrigger(req, res);
            }
            else if("setTargetTrigger".equals(action)) {
               processSetTargetTrigger(req, res);
            }
            else if("deleteTargetTrigger".equals(action)) {
               processDeleteTargetTrigger(req, res);
            }
            else if("showTargetSubscribers".equals(action)) {
               processShowTargetSubscribers(req, res, vars);
            }
            else if("getTargetSubscribers".equals(action)) {
               processGetTargetSubscribers(req, res);
            }
            else if("setTargetSubscribers".equals(action)) {
               processSetTargetSubscribers(req, res);
            }
         }
      }
      catch(Exception ex) {
         // An exception escaping any handler ends up here and is only logged; no error page or
         // AJAX reply is written at this point, so the client gets whatever the handler had
         // written before it threw.
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Show no asset warning.
    * @param res servlet response.
    * @param vars hashtable to contain global variables.
    */
   private void showNoAsset(HttpServletResponse res, Hashtable vars)
      throws Exception
   {
      // The localized prompt goes into error.msg, and the no-asset page is then rendered with the
      // same vars, so any page variables set earlier in the request are still available to it.
      vars.put("error.msg", Catalog.getCatalog().
               getString("em.alert.selectAsset"));

      final String pg = "/fendato/sree/adm/markup/scorecard_metric_no_asset.html";

      showPage(pg, res, vars);
   }
	
   /**
    * Show no report warning.
    * @param res servlet response.
    * @param vars hashtable to contain global variables.
    */
   private void showNoReport(HttpServletResponse res, Hashtable vars)
      throws Exception
   {
      // Same pattern as showNoAsset, used by processShowMetricParams when the metric has no detail
      // report or the report is not registered as a replet.
      vars.put("error.msg", Catalog.getCatalog().
               getString("em.alert.selectReport"));

      final String pg = "/fendato/sree/adm/markup/scorecard_metric_no_report.html";

      showPage(pg, res, vars);
   }

   /**
    * Show no selected metric warning.
    * @param res servlet response.
    * @param vars hashtable to contain global variables.
    */
   private void showNoMetric(ServiceResponse res, Hashtable vars)
      throws Exception
   {
      // Shown by every target panel that needs a usable metric: each checks that the target's
      // metric is non-null and isValid before rendering its own page.
      vars.put("error.msg", Catalog.getCatalog().
         getString("em.alert.selectMetric"));

      final String pg = "/fendato/sree/adm/markup/scorecard_target_no_metric.html";

      showPage(pg, res, vars);
   }

   /**
    * Pop up dialog when no security.
    * @param res servlet response.
    * @param vars hashtable to contain variables.
    */
   private void showNoSecurity(ServiceResponse res, Hashtable vars)
      throws Exception
   {
      // Used when no security.provider is configured; currently called from
      // processShowTargetSubscribers, since subscribers are only offered with security.
      vars.put("error.msg", Catalog.getCatalog().
         getString("em.noSecurity.selectSecurity"));
      showPage("/fendato/sree/adm/markup/no_security.html", res, vars);
   }

   /**
    * Get a service request.
    */
   private ServiceRequest getServiceRequest(final HttpServletRequest req) {
      // Adapts the servlet request to the ServiceRequest API used by the public handlers.
      // getPrincipal is resolved on each call through the handler's own getPrincipal(req), and
      // setPrincipal is ignored, so code running behind this wrapper cannot replace the caller's
      // identity.
      return new HttpServiceRequest(req) {
         public Principal getPrincipal() {
            return ScorecardHandler.this.getPrincipal(req);   
         }

         public void setPrincipal(Principal principal) {
            // do nothing
         }
      };
   }

   /**
    * Create a container.
    */
   private XMLContainer createContainer(ServiceRequest req) {
      // Parses the request body into a key/value XMLContainer through getElement. Any exception
      // while building it turns into null rather than propagating, so a caller that calls get on
      // the result fails with a NullPointerException inside its own try block. The body is read
      // from the request's input stream, so a handler reads it once, through either this method or
      // getElement, not both.
      XMLContainer params  = null;

      try {
         Element root = getElement(req);
         params = XMLContainer.createXMLContainer(root);
      }
      catch(Exception ex) {
         params = null;
      }
      
      return params;
   }

   /**
    * Process setTargetSubscribers request.
    */
   private void processSetTargetSubscribers(HttpServletRequest req,
      HttpServletResponse res) {
      processSetTargetSubscribers(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process setTargetSubscribers request.
    */
   public void processSetTargetSubscribers(ServiceRequest req,
                                           ServiceResponse res) {
      // Replaces the whole subscriber list of a target with the rows sent by the client. The body
      // holds a byte-encoded targetName element and one row element per subscriber, each with a
      // cell element holding the byte-encoded subscriber.
      try {
         Element root = getElement(req);
         // The target name is the text of the targetName child, decoded with Tool.byteDecode,
         // rather than a container key as in most other handlers.
         String targetName = Tool.byteDecode(Tool.getValue(Tool.getChildNodeByTagName(root, "targetName")));

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.emptyTargetName"), res);
            return;
         }

         Target target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.targetNotFound", targetName), res);
            return;
         }

         // All existing subscribers are dropped before the new ones are added, so the request
         // states the full list: a body with no row elements leaves the target with no
         // subscribers.
         target.removeAllSubscribers();
         NodeList nl = Tool.getChildNodesByTagName(root, "row");

         // Rows are added in document order; each row's first cell element is the only one read.
         for(int i = 0; i < nl.getLength(); i++) {
            Element cellE = Tool.getChildNodeByTagName((Element) nl.item(i), "cell");
            String sub = Tool.byteDecode(Tool.getValue(cellE));
            target.addSubscriber(sub);
         }

         // Persisted through saveTarget so that, in viewer mode, the change is audited as an edit
         // under the target's name.
         saveTarget(targetName, target, req, "edit", null);
         writeAJAXResult(null, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Process getTargetSubscribers request.
    */
   private void processGetTargetSubscribers(HttpServletRequest req,
      HttpServletResponse res) {
      processGetTargetSubscribers(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process getTargetSubscribers request.
    */
   public void processGetTargetSubscribers(ServiceRequest request,
                                           ServiceResponse res) {
      // Returns the target's subscribers as a one-column grid model for the client's table.
      try {
         String targetName = (String) createContainer(request).get("targetName");

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.emptyTargetName"), res);
            return;
         }

         Target target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.targetNotFound", targetName), res);
            return;
         }

         // The grid has exactly one column and one row per subscriber, sized from
         // getSubscriberCount and filled in enumeration order; unlike the trigger and action grids
         // there is no header row, so an empty list gives a zero-row grid.
         String[][] data = new String[target.getSubscriberCount()][1];
         Enumeration emails = target.getSubscribers();
         int i = 0;
      
         while(emails.hasMoreElements()) {
            data[i++][0] = (String) emails.nextElement();
         }

         writeAJAXResult(getGridModel(data), res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Show target's subscribers.
    */
   private void processShowTargetSubscribers(HttpServletRequest req,
                                             HttpServletResponse res,
                                             Hashtable vars) throws Exception {
      // The servlet overload passes the vars table through unchanged, so page variables set by
      // process reach the subscribers page.
      processShowTargetSubscribers(getServiceRequest(req), new HttpServiceResponse(res), vars);
   }
   
   /**
    * Show target's subscribers.
    */
   public void processShowTargetSubscribers(ServiceRequest req,
                                            ServiceResponse res,
                                            Hashtable vars) throws Exception {
      // Subscribers depend on security: without a non-empty security.provider property the
      // no-security dialog is shown in place of the page, before the target name is even read.
      String authentication = SreeEnv.getProperty("security.provider");

      if(authentication == null || "".equals(authentication)) {
         showNoSecurity(res, vars);
         return;
      }

      // The name parameter is byte-encoded on the wire; the decoded form is used for the lookup.
      String targetName = Tool.byteDecode(req.getParameter("targetName"));

      if(targetName == null || targetName.equals("")) {
         vars.put("em.error.page", Catalog.getCatalog().
            getString("em.alert.emptyTargetName"));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      Target target = manager.getTarget(targetName);

      if(target == null) {
         vars.put("em.error.page", Catalog.getCatalog().
            getString("em.alert.targetNotFound", targetName));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      // The subscribers page, like the triggers, actions, format and condition pages, is only
      // shown for a target whose metric exists and reports isValid.
      if(target.getMetric() == null || !target.getMetric().isValid()) {
         showNoMetric(res, vars);
         return;
      }

      // target.name receives the raw, still-encoded request parameter, whereas the other show
      // handlers re-encode the decoded name with Tool.byteEncode; for names that round-trip
      // through byteDecode and byteEncode the two are the same.
      vars.put("target.name", req.getParameter("targetName"));
      showPage("/fendato/sree/adm/markup/scorecard_target_subscribers.html",
         res, vars);
   }

   /**
    * Write AJAX result.
    * @param obj result object.
    * @param res servlet response.
    */
   private void writeAJAXResult(Object obj, ServiceResponse res) {
      // Single funnel for AJAX replies. Callers pass null on success, a localized message string
      // when validation fails, the caught exception, or serializable content such as grid models,
      // containers, XMLSerializable objects or arrays of them.
      HTMLUtil.writeAJAXResult(obj, res);
   }

   /**
    * Process getTargetTrigger request.
    */
   private void processGetTargetTrigger(HttpServletRequest req,
      HttpServletResponse res) {
      processGetTargetTrigger(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process getTargetTrigger request.
    */
   public void processGetTargetTrigger(ServiceRequest request,
                                       ServiceResponse res) {
      try {
         // Describes one trigger for editing, in two modes. With triggerType set, the registered
         // trigger of that class is taken from the manager; otherwise the trigger at index on the
         // named target is used. A missing index parses to -1 and is rejected only in the second
         // mode.
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());
         XMLContainer params = createContainer(request);
         String targetName = (String) params.get("targetName");
         String idx = (String) params.get("index");
         String triggerType = (String) params.get("triggerType");
         int index = idx == null ? -1 : Integer.parseInt(idx);
         TargetTrigger trigger = null;

         if(triggerType != null) {
            trigger = manager.getTargetTrigger(triggerType);
         }
         else {
            if(index < 0) {
               writeAJAXResult(catalog.getString("em.alert.invalidTriggerIndex"), res);
               return;
            }

            if(targetName == null || targetName.equals("")) {
               writeAJAXResult(catalog.getString("em.alert.emptyTargetName"), res);
               return;
            }

            Target target = manager.getTarget(targetName);

            if(target == null) {
               writeAJAXResult(catalog.getString("em.alert.targetNotFound",
                  targetName), res);
               return;
            }

            // The condition at index is cast to TargetTrigger, so every condition stored on a
            // target is expected to be a trigger; an out-of-range index throws and is reported
            // through the catch below.
            trigger = (TargetTrigger) target.getCondition(index);
         }

         // Time triggers are answered with their TimeCondition object itself; every other trigger
         // is described property by property from its BeanInfo under a Condition element with type
         // User and the trigger's class name.
         if(trigger instanceof TimeTrigger) {
            writeAJAXResult(((TimeTrigger) trigger).getCondition(), res);
         }
         else {
            // The trigger is copied into a final local so the anonymous writer below can read it;
            // props is captured the same way and read when the reply is written.
            final TargetTrigger utrigger = trigger;
            final PropertyDescriptor[] props = trigger.
               getBeanInfo().getPropertyDescriptors();
            
            writeAJAXResult(new XMLSerializable() {
               public void writeXML(PrintWriter out) {
                  out.print("<Condition type=\"User\" className=\"" + utrigger.
                            getClass().getName() + "\">");

                  for(int i = 0; i < props.length; i++) {
                     PropertyDescriptor prop = props[i];

                     // Expert properties are skipped in this per-target editor. The class-level
                     // editor in processGetTriggerProperties does the opposite and lists only
                     // expert properties.
                     if(prop.isExpert()) {
                        continue;
                     }
                  
                     out.print("<property>");
                     out.print("<name><![CDATA[" + prop.getName() + "]]></name>");
                     out.print("<label><![CDATA[" +
                        prop.getDisplayName() + "]]></label>");

                     // dataType is the Java class name of the property type, e.g.
                     // java.lang.Integer or int, which the client can use to pick an input and
                     // which processSetTargetTrigger uses to convert the value back.
                     Class cls = prop.getPropertyType();
                     String name = cls.getName();
                     out.print("<dataType><![CDATA[" + name + "]]></dataType>");

                     Object value = null;
         
                     // A failing getter, or a property with no read method, is logged and sent
                     // with an empty value, so one bad property does not abort the whole
                     // description.
                     try {
                        Method getter = prop.getReadMethod();
                        value = getter.invoke(utrigger);
                     }
                     catch(Exception ex) {
                        value = null;
                        SreeLog.print(ex, SreeLog.ERROR);
                     }
            
                     // Values are written with toString inside CDATA and without encoding. A Date
                     // property therefore comes out in Date.toString form, while
                     // processSetTargetTrigger expects epoch milliseconds for dates on the way
                     // back.
                     String str = value == null ? "" : value.toString();
                     out.print("<value><![CDATA[" + str + "]]></value>");
                     out.print("</property>");
                  }

                  out.print("</Condition>");
               }

               public void parseXML(Element tag) throws Exception {
               }
            }, res);
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Process deleteTargetTrigger request.
    */
   private void processDeleteTargetTrigger(HttpServletRequest req,
      HttpServletResponse res) {
      processDeleteTargetTrigger(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process deleteTargetTrigger request.
    */
   public void processDeleteTargetTrigger(ServiceRequest request,
                                          ServiceResponse res) {
      try {
         // Removes several conditions from a target in one request. The body holds targetName, a
         // count and the indices to remove as item0 up to item(count-1).
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());
         XMLContainer params = createContainer(request);
         String targetName = (String) params.get("targetName");
         String count = (String) params.get("count");
         // A missing count becomes -1; together with the check below, count must be at least 1, so
         // an empty selection is rejected as an invalid trigger index rather than saved as a
         // no-op.
         int cnt = count == null ? -1 : Integer.parseInt(count);
         Target target;

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(catalog.getString("em.alert.emptyTargetName"), res);
            return;
         }

         target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(catalog.getString("em.alert.targetNotFound",
               targetName), res);
            return;
         }
            
         if(cnt <= 0) {
            writeAJAXResult(catalog.getString("em.alert.invalidTriggerIndex"), res);
            return;
         }

         // The items are processed from last to first. When the client lists indices in ascending
         // order, removing the highest index first keeps the positions of the remaining ones
         // valid; e.g. count=2, item0=1, item1=3 removes condition 3 and then condition 1. A
         // non-numeric item or an index out of range throws, and by then the target may already
         // have lost the earlier items, although it is not saved.
         for(int i = cnt - 1; i >= 0; i--) {
            int idx = Integer.parseInt((String) params.get("item" + i));
            target.removeCondition(idx);
         }

         // The target is saved only after all removals succeed.
         saveTarget(targetName, target, request, "edit", null);
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Process setTargetTrigger request.
    */
   private void processSetTargetTrigger(HttpServletRequest req,
      HttpServletResponse res) {
      processSetTargetTrigger(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process setTargetTrigger request.
    */
   public void processSetTargetTrigger(ServiceRequest request,
                                       ServiceResponse res) {
      // Adds or replaces one trigger on a target. This handler reads attributes of the root
      // element directly: name is the target and index is the condition to replace, with no index
      // meaning append. The trigger definition is the root's Condition child.
      try {
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());
         Element root = getElement(request);
         String targetName = Tool.getAttribute(root, "name");
         String idx = Tool.getAttribute(root, "index");
         int index = idx == null ? -1 : Integer.parseInt(idx);
         Target target;

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(catalog.getString("em.alert.emptyTargetName"), res);
            return;
         }

         target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(catalog.getString("em.alert.targetNotFound",
               targetName), res);
            return;
         }

         Element root2 = Tool.getChildNodeByTagName(root, "Condition");

         if(root2 == null) {
            writeAJAXResult(catalog.getString("em.alert.noCondition"), res);
            return;
         }

         // type decides how the Condition element is read; a Condition without a type attribute is
         // rejected with a localized message.
         String type = Tool.getAttribute(root2, "type");

         if(type == null) {
            writeAJAXResult(catalog.getString("em.alert.trigger.typeMissing"), res);
            return;
         }

         TargetTrigger trigger = null;

         // A TimeCondition element is parsed into a new TimeCondition wrapped in a new
         // TimeTrigger; any other type names a registered trigger class, given by className, that
         // is fetched from the manager and configured from its property elements.
         if(type.equals("TimeCondition")) {
            TimeCondition tcond = new TimeCondition();
            tcond.parseXML(root2);
            trigger = new TimeTrigger();
            ((TimeTrigger) trigger).setCondition(tcond);
         }
         else {
            String triggerClass = Tool.getAttribute(root2, "className");
            // The instance returned by the manager for this class name is the one that receives
            // the property values below and is then stored on the target. A class name the manager
            // does not know leads to an exception at getBeanInfo, which is reported through the
            // catch.
            trigger = manager.getTargetTrigger(triggerClass);
            NodeList plist = Tool.getChildNodesByTagName(root2, "property");
            PropertyDescriptor[] props = trigger.getBeanInfo().
               getPropertyDescriptors();

            // Each property element is matched by name against the bean's descriptors; a name with
            // no matching descriptor is ignored, and descriptors with no property element keep
            // their current values.
            for(int i = 0; i < plist.getLength(); i++) {
               Element param = (Element) plist.item(i);
               String pname = Tool.getValue(Tool.getChildNodeByTagName(param, "name"));
               String pvalue = Tool.getValue(Tool.getChildNodeByTagName(param, "value"));
         
               for(int j = 0; j < props.length; j++) {
                  PropertyDescriptor prop = props[j];

                  if(prop.getName().equals(pname)) {
                     Object paramValue = null;
                     Class ptype = props[j].getPropertyType();

                     // Blank or missing values become null. Otherwise the trimmed text is
                     // converted by the declared type: e.g. a value of " 42 " for an int property
                     // becomes Integer 42, a Date property expects epoch milliseconds, and a char
                     // property keeps only the first character. Types outside this list leave the
                     // value null.
                     if(pvalue == null || pvalue.trim().length() == 0) {
                        paramValue = null;
                     }
                     else {
                        pvalue = pvalue.trim();

                        if(Date.class.isAssignableFrom(ptype)) {
                           paramValue = new Date(Long.parseLong(pvalue));
                        }
                        else if(byte.class.isAssignableFrom(ptype) ||
                                Byte.class.isAssignableFrom(ptype)) {
                           paramValue = Byte.valueOf(pvalue);
                        }
                        else if(short.class.isAssignableFrom(ptype) ||
                                Short.class.isAssignableFrom(ptype)) {
                           paramValue = Short.valueOf(pvalue);
                        }
                        else if(int.class.isAssignableFrom(ptype) ||
                                Integer.class.isAssignableFrom(ptype)) {
                           paramValue = Integer.valueOf(pvalue);
                        }
                        else if(long.class.isAssignableFrom(ptype) ||
                                Long.class.isAssignableFrom(ptype)) {
                           paramValue = Long.valueOf(pvalue);
                        }
                        else if(float.class.isAssignableFrom(ptype) ||
                                Float.class.isAssignableFrom(ptype)) {
                           paramValue = Float.valueOf(pvalue);
                        }
                        else if(double.class.isAssignableFrom(ptype) ||
                                Double.class.isAssignableFrom(ptype)) {
                           paramValue = Double.valueOf(pvalue);
                        }
                        else if(boolean.class.isAssignableFrom(ptype) ||
                                Boolean.class.isAssignableFrom(ptype)) {
                           paramValue = Boolean.valueOf(pvalue);
                        }
                        else if(char.class.isAssignableFrom(ptype) ||
                                Character.class.isAssignableFrom(ptype)) {
                           paramValue = new Character(pvalue.charAt(0));
                        }
                        else if(String.class.isAssignableFrom(ptype)) {
                           paramValue = pvalue;
                        }
                     }

                     // The setter is called by reflection. A null value for a primitive-typed
                     // property, or text that does not parse as the declared number type, throws;
                     // the request then ends in the outer catch and the target is not saved.
                     Method setter = props[j].getWriteMethod();
                     setter.invoke(trigger, new Object[] {paramValue});
                     // Descriptor names are unique within one BeanInfo, so the search for this
                     // property element stops at the first match.
                     break;
                  }
               }
            }
         }

         // No index appends the trigger after the existing conditions; an index replaces the
         // condition at that position, which must already exist.
         if(index < 0) {
            target.addCondition(trigger);
         }
         else {
            target.setCondition(index, trigger);
         }

         // Saved as an edit; in viewer mode this writes an audit record for the target.
         saveTarget(targetName, target, request, "edit", null);
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Process getTargetTriggers request.
    */
   private void processGetTargetTriggers(HttpServletRequest req,
      HttpServletResponse res) {
      processGetTargetTriggers(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process getTargetTriggers request.
    */
   public void processGetTargetTriggers(ServiceRequest request,
                                        ServiceResponse res) {
      try {
         // Returns the target's triggers as a one-column grid for the trigger list.
         String targetName = (String) createContainer(request).get("targetName");
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(catalog.getString("em.alert.emptyTargetName"), res);
            return;
         }

         Target target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(catalog.getString("em.alert.targetNotFound",
               targetName), res);
            return;
         }

         // The grid has one header row, the localized word Trigger, and one row per condition;
         // e.g. a target with two conditions gives a three-row grid, with its conditions at rows 1
         // and 2.
         String[][] data = new String[target.getConditionCount() + 1][1];
         data[0][0] = catalog.getString("Trigger");

         for(int i = 0; i < target.getConditionCount(); i++) {
            TargetTrigger trigger = (TargetTrigger) target.getCondition(i);

            // Time triggers are labelled by their TimeCondition's toString, since they share one
            // class; other triggers use their display name.
            if(trigger instanceof TimeTrigger) {
               data[i + 1][0] = ((TimeTrigger) trigger).getCondition().toString();
            }
            else {
               data[i + 1][0] = trigger.getDisplayName();
            }
         }
         
         writeAJAXResult(getGridModel(data), res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Show target's triggers.
    */
   private void processShowTargetTriggers(HttpServletRequest req,
                                          HttpServletResponse res,
                                          Hashtable vars) throws Exception {
      processShowTargetTriggers(getServiceRequest(req), new HttpServiceResponse(res), vars);
   }
   
   /**
    * Show target's triggers.
    */
   public void processShowTargetTriggers(ServiceRequest request,
                                         ServiceResponse res,
                                         Hashtable vars) throws Exception {
      // Renders the trigger page for a target, together with the choices for a new trigger and the
      // day, weekday and week lists that the time-trigger editor needs.
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      String targetName = Tool.byteDecode(request.getParameter("targetName"));

      if(targetName == null || targetName.equals("")) {
         vars.put("em.error.page", catalog.getString("em.alert.emptyTargetName"));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      Target target = manager.getTarget(targetName);

      if(target == null) {
         vars.put("em.error.page", catalog.getString("em.alert.targetNotFound",
            targetName));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      if(target.getMetric() == null || !target.getMetric().isValid()) {
         showNoMetric(res, vars);
         return;
      }

      // triggersCount is the number of conditions the target already has, not the number of
      // choices offered below.
      vars.put("triggersCount", Integer.toString(target.getConditionCount()));
      vars.put("target.name", Tool.byteEncode(targetName));

      Vector triggers = new Vector();
      Vector names = new Vector();

      // The first four choices all carry the TimeTrigger class name and differ only in their
      // localized labels, Daily, Weekly, Monthly and Run Once; they can be told apart only by
      // label and position.
      triggers.add("fendato.analytic.alert.TimeTrigger");
      names.add(catalog.getString("Daily"));

      triggers.add("fendato.analytic.alert.TimeTrigger");
      names.add(catalog.getString("Weekly"));

      triggers.add("fendato.analytic.alert.TimeTrigger");
      names.add(catalog.getString("Monthly"));

      triggers.add("fendato.analytic.alert.TimeTrigger");
      names.add(catalog.getString("Run Once"));

      // Each registered trigger class follows, offered by class name and display name, in the
      // order the manager enumerates them.
      for(Enumeration e = manager.getTargetTriggers(); e.hasMoreElements();) {
         TargetTrigger trigger = (TargetTrigger) e.nextElement();
         triggers.add(trigger.getClass().getName());
         names.add(trigger.getDisplayName());
      }

      vars.put("triggers", triggers);
      vars.put("triggers.text", names);

      // 31 day-of-month choices: the numbers 1 to 29 plus two end-of-month labels. These labels,
      // like the weekday and week names below, are English literals that are not passed through
      // the catalog, unlike the trigger names above.
      String[] days = new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", 
         "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23",
         "24", "25", "26", "27", "28", "29", 
         "Day before last day", "Last day of month"};

      vars.put("days", days);
      vars.put("days.text", Tool.getInterString(days));
      
      String[] wdays = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", 
                                      "Thursday", "Friday", "Saturday" };

      vars.put("weekDays", wdays);
      vars.put("weekDays.text", Tool.getInterString(wdays));
      
      String[] weeks = new String[] {"1st", "2nd", "3rd", "4th", "5th"};

      vars.put("weeks", weeks);
      vars.put("weeks.text", Tool.getInterString(weeks));

      final String pg = "/fendato/sree/adm/markup/scorecard_target_triggers.html";
      showPage(pg, res, vars);
   }

   /**
    * Process run target request.
    */
   private void processRunTarget(HttpServletRequest req, HttpServletResponse res) 
      throws Exception {
      processRunTarget(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process run target request.
    */
   public void processRunTarget(ServiceRequest request, ServiceResponse res) 
      throws Exception {
      // Runs a target at once, inside this request, and answers with a localized status word or an
      // error message.
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      // The caller's principal must be an SRPrincipal; its user's IP address is reused for the
      // owner principal below.
      SRPrincipal principal = (SRPrincipal) request.getPrincipal();
      String targetName = (String) createContainer(request).get("targetName");

      if(targetName == null || targetName.equals("")) {
         writeAJAXResult(catalog.getString("em.alert.emptyTargetName"), res);
         return;
      }

      Target target = manager.getTarget(targetName);

      if(target == null) {
         writeAJAXResult(catalog.getString("em.alert.targetNotFound",
            targetName), res);
         return;
      }

      String status = null;
      String error = null;

      try {
         // A target that reports isRunning is not started a second time; the caller gets the
         // targetRunning message, which is also recorded as the failure text in the audit record.
         if(target.isRunning()) {
            error = catalog.getString("em.alert.targetRunning");
         }
         else {
            // The run happens as the target's owner, not as the caller: a principal for the
            // owner's name is built with the caller's IP address and marked to ignore login before
            // being passed to run.
            SRPrincipal user =
               SUtil.getPrincipal(target.getOwner(), principal.getUser().getIPAddress());
            user.setIgnoreLogin(true);
            target.run(user);
            // The status is read from the target's value after run returns. A missing TargetValue
            // is treated like NO_STATUS, and a status outside the five tested constants leaves
            // status null, which is then written as the reply.
            TargetValue value = target.getTargetValue();

            if(value == null || value.getStatus() == TargetValue.NO_STATUS) {
               status = catalog.getString("em.alert.status.none");
            }
            else if(value.getStatus() == TargetValue.PASSED_STATUS) {
               status = catalog.getString("em.alert.status.passed");
            }
            else if(value.getStatus() == TargetValue.ACCEPT_STATUS) {
               status = catalog.getString("em.alert.status.accept");
            }
            else if(value.getStatus() == TargetValue.FAILED_STATUS) {
               status = catalog.getString("em.alert.status.failed");
            }
            else if(value.getStatus() == TargetValue.ERROR_STATUS) {
               status = catalog.getString("em.alert.status.error");
            }
         }
      }
      catch(Throwable ex) {
         SreeLog.print(ex, SreeLog.ERROR);

         if(ex.getMessage() != null && !ex.getMessage().equals("")) {
            error = ex.getMessage();
         }
         else {
            error = ex.toString();
         }
      }
      
      // get the service auditDAO instance 
      // only do the audit recording when the user is viewer
      AuditDAO auditDAO = null;
      ActionRecord actionRecord = null;
      // Audit records are only kept in viewer mode. The record starts as a failure and is flipped
      // to success below, so a record is never left claiming success for a run that produced an
      // error.
      if(isViewer()) {
         auditDAO = AuditDAOManager.getAuditDAO();
         // The request principal is read again as an XPrincipal; if it is null, a new session id
         // with the usr_ prefix is created for the record.
         XPrincipal principal1 = (SRPrincipal) request.getPrincipal();  

         // create a new session ID when there is no principal
         String sessionID = (principal1 == null) ? 
            XSessionService.createSessionID("usr_", null) : 
            principal1.getSessionID(); 

         actionRecord = new ActionRecord(sessionID,
            "run",         
            targetName, 
            "target", 
            new java.sql.Date(System.currentTimeMillis()),  
            "failure", null); 
      }

      // The reply is written before the audit insert, so an exception from executeInsert leaves
      // this method after the client already has its status, and process only logs it.
      if(error != null) {
         writeAJAXResult(error, res);
         if(actionRecord != null) {
            actionRecord.setActionStatus("failure");        
            actionRecord.setActionError(error);
         }
      }
      else {
         writeAJAXResult(status, res);
         if(actionRecord != null) {
            actionRecord.setActionStatus("success");   
         }
      }

      if(auditDAO != null && actionRecord != null) { 
         // write audit record to db
         actionRecord.executeInsert(auditDAO);
      }
   }

   /**
    * Show target's conditions.
    */
   private void processShowTargetCondition(HttpServletRequest req,
                                           HttpServletResponse res,
                                           Hashtable vars) throws Exception {
      processShowTargetCondition(getServiceRequest(req), new HttpServiceResponse(res), vars);
   }
   
   /**
    * Show target's conditions.
    */
   public void processShowTargetCondition(ServiceRequest request,
                                          ServiceResponse res,
                                          Hashtable vars) throws Exception {
      // Renders the condition editor page for a target, with flags that disable the trend and
      // script options when they do not apply.
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      String targetName = Tool.byteDecode(request.getParameter("targetName"));

      if(targetName == null || targetName.equals("")) {
         vars.put("em.error.page",
            Catalog.getCatalog().getString("em.alert.emptyTargetName"));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      Target target = manager.getTarget(targetName);

      if(target == null) {
         vars.put("em.error.page",
            Catalog.getCatalog().getString("em.alert.targetNotFound",
            targetName));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }
      
      Metric metric = target.getMetric();

      if(metric == null || !metric.isValid()) {
         showNoMetric(res, vars);
         return;
      }

      // Trend conditions work over a date series, so a metric without one gets the trend option
      // rendered disabled and no dateGrouping variable.
      if(metric.getDateSeries() == null) {
         vars.put("trend.disabled", "disabled=\"true\"");
      }
      else {
         String dateGrouping = "";

         // Maps the metric's date grouping code to a localized label for the page; a code not
         // listed here leaves the label empty.
         switch(metric.getDateGrouping()) {
         case 1:
            dateGrouping = catalog.getString("Day");
            break;
         case 2:
            dateGrouping = catalog.getString("Week");
            break;
         case 3:
            dateGrouping = catalog.getString("Month");
            break;
         case 4:
            dateGrouping = catalog.getString("Quarter");
            break;
         case 5:
            dateGrouping = catalog.getString("Year");
            break;
         case 513:
            dateGrouping = catalog.getString("Quarter of Year");
            break;
         case 514:
            dateGrouping = catalog.getString("Month of Year");
            break;
         case 515:
            dateGrouping = catalog.getString("Week of Year");
            break;
         case 519:
            dateGrouping = catalog.getString("Day of Week");
            break;
         }

         vars.put("dateGrouping", Tool.byteEncode(dateGrouping));
      }

      // Script conditions are offered to administrators only; processSetTargetConditions applies
      // the same SUtil.isAdmin check before it stores a script.
      if(!SUtil.isAdmin(request.getPrincipal())) {
         vars.put("script.disabled", "disabled=\"true\"");
      }

      vars.put("target.name", Tool.byteEncode(targetName));
      
      final String pg = "/fendato/sree/adm/markup/scorecard_target_conditions.html";
      showPage(pg, res, vars);
   }
	
   /**
    * Process renameTarget request.
    */
   private void processRenameTarget(HttpServletRequest req, 
      HttpServletResponse res) throws Exception {
      processRenameTarget(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process renameTarget request.
    */
   public void processRenameTarget(ServiceRequest request, 
                                   ServiceResponse res) throws Exception {
      // Renames a target and sets its description in one request. Both names must be non-empty;
      // when they are equal, only the description is changed and saved.
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      XMLContainer params = createContainer(request);
      String name = (String) params.get("oldName");
      String newName = (String) params.get("newName");
      String desc = (String) params.get("description");

      if(name == null || name.equals("")
         || newName == null || newName.equals(""))  {
         writeAJAXResult(catalog.getString("em.alert.emptyTargetName"), res);
         return;
      }

      // not changed
      if(name.equals(newName)) {
         Target target = manager.getTarget(name);
         target.setDescription(desc);
         saveTarget(name, target, request, "edit", null);
         writeAJAXResult(null, res);
         return;
      }

      ScheduleManager sm = ScheduleManager.getScheduleManager();

      // The new name is rejected if a target or a schedule task already uses it, so targets and
      // schedule tasks share one name space.
      if(manager.getTarget(newName) != null || 
         sm.getScheduleTask(newName) != null) {
         writeAJAXResult(catalog.getString("em.alert.target.duplicateName"), res);
         return;
      }

      Target target = manager.getTarget(name);

      if(target == null) {
         writeAJAXResult(catalog.getString("em.alert.targetNotFound", name), res);
         return;
      }

      // Permissions are stored per resource path made from this prefix and the target name. The
      // old entry is read before the target is removed and then written under the new path, so
      // access rules follow the rename.
      String path = "__fendato_alert/targets/";
      Permission perm = getPermission(path + name);
      // The target is removed under its old name before it is renamed; saveTarget then adds it
      // back under the new name, since addTarget takes the name from the target object.
      manager.removeTarget(name);
      target.setName(newName);
      target.setDescription(desc);
      setPermission(path + newName, perm);
      // The audit record carries the old name and the new one in its comment; e.g. renaming
      // Target1 to Sales gives a rename record for Target1 with the text new name: Sales.
      saveTarget(name, target, request, "rename", "new name: " + newName);
      writeAJAXResult(null, res);
   }

   /**
    * Reads the permission stored for a resource path; null when no security engine can be
    * obtained.
    */
   private Permission getPermission(String path) {
      SecurityEngine security = getSecurity();

      if(security != null) {
         return security.getPermission(path);         
      }

      return null;
   }

   /**
    * Stores perm under path; does nothing when no security engine can be obtained.
    */
   private void setPermission(String path, Permission perm) {
      SecurityEngine security = getSecurity();

      if(security != null) {
         security.setPermission(path, perm);         
      }
   }

   /**
    * A failure to get the security engine is logged and turned into null, so getPermission and
    * setPermission quietly skip permission handling.
    */
   private SecurityEngine getSecurity() {
      try {
         return SecurityEngine.getSecurity();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return null;
   }

   /**
    * Process renameMetric request.
    */
   private void processRenameMetric(HttpServletRequest req, 
		HttpServletResponse res) {
      // Metric rename follows processRenameTarget, but it persists with manager.addMetric, writes
      // no audit record, and checks for duplicate names among metrics only.
      Catalog catalog = Catalog.getCatalog(getPrincipal(req));
      XMLContainer params  = createContainer(req);
      String name = (String) params.get("oldName");
      String newName = (String) params.get("newName");
      String desc = (String) params.get("description");

      if(name == null || name.equals("") || newName == null || newName.equals(""))  {
         writeAJAXResult(catalog.getString("em.alert.emptyMetricName"), res);
         return;
      }

      // not changed
      if(newName.equals(name)) {
         Metric metric = manager.getMetric(name);
         metric.setDescription(desc);
         manager.addMetric(metric);
         writeAJAXResult(null, res);
         return;
      }

		if(manager.getMetric(newName) != null) {
         writeAJAXResult(catalog.getString("em.alert.metric.duplicateName"), res);
         return;
      }

      Metric metric = manager.getMetric(name);

      if(metric == null) {
         writeAJAXResult(catalog.getString("em.alert.metricNotFound"), res);
         return;
      }

      // The metric's permission entry is moved from the old path to the new one, read before the
      // metric is removed, as for targets.
      String path = "__fendato_alert/metrics/";
      Permission perm = getPermission(path + name);
      manager.removeMetric(name);
      metric.setName(newName);
      metric.setDescription(desc);
      setPermission(path + newName, perm);
      manager.addMetric(metric);
      writeAJAXResult(null, res);
   }

   /**
    * Show target panel.
    */
   private void processShowTargetPanel(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception {
      // Servlet callers get the administrator and subscriber options; the ServiceRequest overload
      // without the flag passes false.
      processShowTargetPanel(getServiceRequest(req), new HttpServiceResponse(res), vars, true);
   }
   
   /**
    * Show target panel.
    */
   public void processShowTargetPanel(ServiceRequest req, 
                                      ServiceResponse res, 
                                      Hashtable vars) throws Exception {
      // Callers through the public API get the target panel without the administrator and
      // subscriber sections.
      processShowTargetPanel(req, res, vars, false);
   }
   
   /**
    * Show target panel, if showOptions is true, offer the administrator and
    * subscriber options.
    */
   public void processShowTargetPanel(ServiceRequest req, 
                                      ServiceResponse res, 
                                      Hashtable vars, 
                                      boolean showOptions) throws Exception {
      // Shows the editor panel for a target and, when no name is given, first creates and saves a
      // new target. Flags placed into vars decide which sections the page shows.
      String targetName = Tool.byteDecode(req.getParameter("targetName"));
      Principal principal = req.getPrincipal();

      // With showOptions, administrators get both sections; other users get the subscriber section
      // only when a security.provider is configured.
      if(SUtil.isAdmin(principal) && showOptions) {
         vars.put("ADMINISTRATOR", Boolean.TRUE);
         vars.put("SUBSCRIBERS", Boolean.TRUE);
      }
      else if(showOptions) {
         String authentication = SreeEnv.getProperty("security.provider");

         if(authentication != null && !"".equals(authentication)) {
            vars.put("SUBSCRIBERS", Boolean.TRUE);
         }
      }

      // newly created target.
      if(targetName == null || "".equals(targetName)) {
         // A new name takes the first free number: with Target1 and Target2 taken, the target
         // becomes Target3. With security enabled the name carries the user's name and a colon as
         // prefix, e.g. <user>:Target1, so the counters of different users are separate.
         int i = 1;
         String prefix = isSecurityEnabled() ? principal.getName() + ":" : "";

         while(manager.getTarget(prefix + "Target" + i) != null) {
            i++;
         }

         targetName = prefix + "Target" + i;
         Target target = new Target(targetName);
         // The creator becomes the owner, and the new target is saved as a create before the page
         // is rendered, so it already exists when the page asks for its sections.
         target.setOwner(principal.getName());
         saveTarget(targetName, target, req, "create", null);
         vars.put("NEW_TARGET", Boolean.TRUE);
      }

      Target target = manager.getTarget(targetName);

      if(target == null) {
         vars.put("em.error.page",
            Catalog.getCatalog().getString("em.alert.targetNotFound", targetName));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      // OWNER is set for administrators and for the target's owner, compared by principal name.
      if(SUtil.isAdmin(principal) ||
         principal.getName().equals(target.getOwner())) {
         vars.put("OWNER", Boolean.TRUE);
      }

      vars.put("target.name", Tool.byteEncode(targetName));

      final String pg = "/fendato/sree/adm/markup/scorecard_target.html";
      showPage(pg, res, vars);
   }
   /**
    * Show target description.
    */
   private void processShowTargetDescription(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception {
      processShowTargetDescription(getServiceRequest(req), new HttpServiceResponse(res), vars);
   }
   
   /**
    * Show target description.
    */
   public void processShowTargetDescription(ServiceRequest req, 
                                            ServiceResponse res, 
                                            Hashtable vars) throws Exception {
      // Renders the description editor for an existing target; the description is placed into vars
      // only when it is set.
      String targetName = Tool.byteDecode(req.getParameter("targetName"));

      if(targetName == null || targetName.equals("")) {
         vars.put("em.error.page",
            Catalog.getCatalog().getString("em.alert.emptyTargetName"));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      Target target = manager.getTarget(targetName);

      if(target == null) {
         vars.put("em.error.page",
            Catalog.getCatalog().getString("em.alert.targetNotFound", targetName));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      if(target.getDescription() != null) {
         vars.put("target.description", target.getDescription());
      }

      vars.put("target.name", Tool.byteEncode(targetName));
      final String pg = "/fendato/sree/adm/markup/scorecard_target_desc.html";
      showPage(pg, res, vars);
   }

   /**
    * Process setMetricColumns request.
    */
   private void processSetMetricColumns(HttpServletRequest req, 
      HttpServletResponse res) {
      try {
         // Chooses the metric's measure, optional date series and prorating method from the
         // primary assembly of its worksheet. The primary assembly must be a TableAssembly and
         // prorating must parse as an int, otherwise the exception is sent back.
         Catalog catalog = Catalog.getCatalog(getPrincipal(req));
         XMLContainer params = createContainer(req);
         String name = (String) params.get("metricName");
         Metric metric = manager.getMetric(name);
         String measure = (String) params.get("measure");
         String dateSeries = (String) params.get("dateSeries");
         String prorating = (String) params.get("prorating");
         int prorat = Integer.parseInt(prorating);
         TableAssembly assembly = (TableAssembly) metric.
            getWorksheet(metric.getAssetRepository()).getPrimaryAssembly();
			
         // Without a date series, the measure may be any column of the assembly's column
         // selection, matched by attribute name; if no column matches, the previous measure stays
         // in place.
         if(dateSeries == null || "".equals(dateSeries)) {
            metric.setDateSeries(null);
            ColumnSelection cols = assembly.getColumnSelection(true);

            for(int i = 0; i < cols.getAttributeCount(); i++) {
               DataRef ref = cols.getAttribute(i);

               if(ref.getAttribute().equals(measure)) {
                  metric.setMeasure(ref);
                  break;
               }
            }
         }
         else {
            // With a date series, the worksheet must be grouped: the date must be one of the
            // aggregate info's group columns and the measure one of its aggregates, each matched
            // by attribute name. Each missing part gets its own localized message, and nothing is
            // saved in that case.
            AggregateInfo info = assembly.getAggregateInfo();

            if(info == null) {
               writeAJAXResult(catalog.getString("em.alert.groupingRequired"), res);
               return;
            }

            GroupRef date = null;
            GroupRef[] groups = info.getGroups();

            for(int i = 0; i < groups.length; i++) {
               if(groups[i].getAttribute().equals(dateSeries)) {
                  date = groups[i];
                  break;
               }
            }

            if(date == null) {
               writeAJAXResult(catalog.getString("em.alert.groupedDateRequired"), res);
               return;
            }

            AggregateRef msre = null;
            AggregateRef[] aggregates = info.getAggregates();

            for(int i = 0; i < aggregates.length; i++) {
               if(aggregates[i].getAttribute().equals(measure)) {
                  msre = aggregates[i];
                  break;
               }
            }

            if(msre == null) {
               writeAJAXResult(catalog.getString("em.alert.summarizedMeasureRequired"), res);
               return;
            }

            metric.setDateSeries(date);
            metric.setMeasure(msre);
         }

         // The prorating method is stored in both branches, and the metric is written back through
         // addMetric.
         metric.setProratingMethod(prorat);
         manager.addMetric(metric);
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Process setMetricReport request.
    */
   private void processSetMetricReport(HttpServletRequest req, 
      HttpServletResponse res) {
      try {
         // Sets or clears a metric's detail report; an empty selection clears it, and the metric
         // is stored again through addMetric.
         XMLContainer params = createContainer(req);
         String name = (String) params.get("metricName");
         String rname = (String) params.get("selectedReport");
         Metric metric = manager.getMetric(name);

         if(rname == null || rname.equals("")) {
            metric.setDetailReport(null);
         }
         else {
            metric.setDetailReport(rname);
         }

         manager.addMetric(metric);
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Process setMetricAsset request.
    */
   private void processSetMetricAsset(HttpServletRequest req, 
      HttpServletResponse res) {
      try {
         // Points a metric at a new asset. The measure and date series are cleared, as they named
         // columns of the previous asset, so the column step has to be done again for the new one.
         XMLContainer params = createContainer(req);
         String name = (String) params.get("metricName");
         String asset = (String) params.get("assetId");
         Metric metric = manager.getMetric(name);

         metric.setAsset(asset);
         metric.setMeasure(null);
         metric.setDateSeries(null);
         manager.addMetric(metric);
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Show metric description.
    */
   private void processShowMetricDescription(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception {
      // Renders the description editor for a metric. A blank name renders the page without
      // metric.name, and an unknown name renders it without a description.
      String name = Tool.byteDecode(req.getParameter("metricName"));

      if(name != null && !name.equals("")) {
         Metric metric = manager.getMetric(name);

         if(metric != null && metric.getDescription() != null) {
            vars.put("metric.description", metric.getDescription());
         }

         vars.put("metric.name", Tool.byteEncode(name));
      }

      final String pg = "/fendato/sree/adm/markup/scorecard_metric_desc.html";
      showPage(pg, res, vars);
   }

   /**
    * Show metric panel.
    */
   private void processShowMetricPanel(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception {
      // Opens the metric editor, and with no name first creates and registers a new metric.
      String name = Tool.byteDecode(req.getParameter("metricName"));

      if(name == null || "".equals(name)) {
         // A new metric takes the first free number: with Metric1 and Metric2 taken, it becomes
         // Metric3. It is added to the manager at once, so the page edits a metric that already
         // exists.
         int i = 1;

         while(manager.getMetric("Metric" + i) != null) {
            i++;
         }

         name = "Metric" + i;
         Metric metric = new Metric();
         metric.setName(name);
         manager.addMetric(metric);
         vars.put("NEW_METRIC", Boolean.TRUE);
      }

      vars.put("metric.name", Tool.byteEncode(name));
      final String pg = "/fendato/sree/adm/markup/scorecard_metric.html";
      showPage(pg, res, vars);
   }
	
   /**
    * Process deleteTrigger request
    */
   private void processDeleteTrigger(HttpServletRequest req, 
      HttpServletResponse res) {

      // Unregisters a trigger class, but only when no target visible to the caller uses it. Use is
      // tested by exact runtime class, so a condition whose class is a subclass does not count. An
      // empty class name answers success without doing anything.
      final Principal principal = getPrincipal(req);
      final Catalog catalog = Catalog.getCatalog(principal);
      final XMLContainer param = createContainer(req);
      String triggerClass = (String) param.get("triggerClass");

      try {
         if(triggerClass != null && !triggerClass.equals("")) {
            // Class.forName both checks the name and gives the class to compare; an unknown name
            // is answered with the Invalid Class message followed by the name.
            Class cls = Class.forName(triggerClass);

            for(Enumeration e = manager.getAllTargets(principal); e.hasMoreElements();) {
               Target target = (Target) e.nextElement();

               for(int i = 0; i < target.getConditionCount(); i++) {
                  if(target.getCondition(i).getClass().equals(cls)) {
                     writeAJAXResult(catalog.getString("em.alert.triggerUsed"), res);
                     return;
                  }
               }
            }

            manager.removeTargetTrigger(triggerClass);
         }

         writeAJAXResult(null, res);
      }
      catch(ClassNotFoundException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(catalog.getString("Invalid Class") + ": " + triggerClass, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Process deleteAction request
    */
   private void processDeleteAction(HttpServletRequest req, 
      HttpServletResponse res) {

      // Unregisters an action class under the same rules as processDeleteTrigger: refused while
      // any target visible to the caller holds an action of exactly that class.
      Principal principal = getPrincipal(req);
      Catalog catalog = Catalog.getCatalog(principal);
      XMLContainer param = createContainer(req);
      String actionClass = (String) param.get("actionClass");

      try {
         if(actionClass != null && !actionClass.equals("")) {
            Class cls = Class.forName(actionClass);

            for(Enumeration e1 = manager.getAllTargets(principal); e1.hasMoreElements();) {
               Target target = (Target) e1.nextElement();

               for(Enumeration e2 = target.getTargetActions(); e2.hasMoreElements();) {
                  Object action = e2.nextElement();

                  if(action.getClass().equals(cls)) {
                     writeAJAXResult(catalog.getString("em.alert.actionUsed"), res);
                     return;
                  }
               }
            }

            manager.removeTargetAction(actionClass);
         }

         writeAJAXResult(null, res);
      }
      catch(ClassNotFoundException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(catalog.getString("Invalid Class") + ": " + actionClass, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Process deleteMetric request
    */
   private void processDeleteMetric(HttpServletRequest req,
      HttpServletResponse res) {
      try {
         // Removes a metric by name unless a target visible to the caller refers to a metric with
         // that name; an empty name answers success without removing anything.
         Principal principal = getPrincipal(req);
         Catalog catalog = Catalog.getCatalog(principal);
         XMLContainer param = createContainer(req);
         String metric = (String) param.get("metricName");

         if(metric != null && !metric.equals("")) {
            for(Enumeration e = manager.getAllTargets(principal); e.hasMoreElements();) {
               Target target = (Target) e.nextElement();

               if(target.getMetric() != null &&
                  target.getMetric().getName().equals(metric)) {
                  writeAJAXResult(catalog.getString("em.alert.metricUsed"), res);
                  return;
               }
            }

            manager.removeMetric(metric);
         }

         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Process deleteTarget request
    */
   private void processDeleteTarget(HttpServletRequest req,
                                    HttpServletResponse res) {
      processDeleteTarget(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process deleteTarget request
    */
   public void processDeleteTarget(ServiceRequest request,
                                   ServiceResponse res) {
      // Deletes a target by name; a missing or empty name still answers success. In viewer mode
      // the audit record is inserted in finally, so both success and failure are logged.
      Principal principal = request.getPrincipal();
      XMLContainer params = createContainer(request);
      String name = (String) params.get("targetName");
      
      // get the service auditDAO instance 
      // only do the audit recording when the user is viewer
      AuditDAO auditDAO = null;
	   ActionRecord actionRecord = null;
	   if(isViewer()) {
         // The session id for the audit record comes from the principal, or from a new id with the
         // usr_ prefix and the target name when there is no principal.
         auditDAO = AuditDAOManager.getAuditDAO(); 
	      // create a new session ID when there is no principal
	      String sessionID = (principal == null) ?
	         XSessionService.createSessionID("usr_", name) :
	         ((XPrincipal) principal).getSessionID();

	      actionRecord = new ActionRecord(sessionID,
	         "delete",
	         name,
	         "target",
	         new java.sql.Date(System.currentTimeMillis()),
	         "failure", null);
	   }

	   try {
	      if(name != null && !name.equals("")) {
	         manager.removeTarget(name);
	      }
	      if(actionRecord != null) {
	         actionRecord.setActionStatus("success");
	      }
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         if(actionRecord != null) {
	         actionRecord.setActionStatus("failure");
	         actionRecord.setActionError(ex.getMessage());
	      }
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
		finally {
         if(auditDAO != null && actionRecord != null) {
            actionRecord.executeInsert(auditDAO);
         }
	   }
   }
   
   /**
    * Process deleteTargetAction request.
    */
   private void processDeleteTargetAction(HttpServletRequest req,
      HttpServletResponse res) {
      processDeleteTargetAction(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process deleteTargetAction request.
    */
   public void processDeleteTargetAction(ServiceRequest request,
                                         ServiceResponse res) {
      try {
         // Removes several actions from a target in one request, with the same body as
         // processDeleteTargetTrigger: targetName, count, and indices item0 up to item(count-1).
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());
         XMLContainer params = createContainer(request);
         String targetName = (String) params.get("targetName");
         String count = (String) params.get("count");
         int cnt = count == null ? -1 : Integer.parseInt(count);
         Target target;

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(catalog.getString("em.alert.emptyTargetName"), res);
            return;
         }

         target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(catalog.getString("em.alert.targetNotFound",
               targetName), res);
            return;
         }
            
         // Here only a missing count, parsed as -1, is rejected; a count of 0 skips the loop and
         // saves the target unchanged.
         if(cnt < 0) {
            writeAJAXResult(catalog.getString("em.alert.invalidActionIndex"), res);
            return;
         }

         // Indices are removed from last to first so that, for an ascending list such as item0=0
         // and item1=2, removing 2 before 0 keeps index 0 valid.
         for(int i = cnt - 1; i >= 0; i--) {
            int idx = Integer.parseInt((String) params.get("item" + i));
            target.removeTargetAction(idx);
         }

         saveTarget(targetName, target, request, "edit", null);
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Process setTargetAction request.
    */
   private void processSetTargetAction(HttpServletRequest req, 
      HttpServletResponse res) {
      processSetTargetAction(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process setTargetAction request.
    */
   public void processSetTargetAction(ServiceRequest request, 
                                      ServiceResponse res) {
      try {
         // Adds or replaces one action on a target. As in processSetTargetTrigger, name and index
         // are attributes of the root element, and the action definition is its Action child.
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());
         Element root = getElement(request);
         String targetName = Tool.getAttribute(root, "name");
         String idx = Tool.getAttribute(root, "index");
         int index = idx == null ? -1 : Integer.parseInt(idx);
         Target target;

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(catalog.getString("em.alert.emptyTargetName"), res);
            return;
         }

         target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(catalog.getString("em.alert.targetNotFound", targetName), res);
            return;
         }

         Element root2 = Tool.getChildNodeByTagName(root, "Action");

         if(root2 == null) {
            writeAJAXResult(catalog.getString("em.alert.noAction"), res);
            return;
         }

         // The action comes from the manager by its className attribute and receives the property
         // values below; an unregistered class name fails at getBeanInfo and is reported through
         // the catch.
         String actionClass = Tool.getAttribute(root2, "className");
         TargetAction action = manager.getTargetAction(actionClass);
         NodeList plist = Tool.getChildNodesByTagName(root2, "property");
         PropertyDescriptor[] props = action.getBeanInfo().getPropertyDescriptors();

         for(int i = 0; i < plist.getLength(); i++) {
            Element param = (Element) plist.item(i);
            String pname = Tool.getValue(Tool.getChildNodeByTagName(param, "name"));
            String pvalue = Tool.getValue(Tool.getChildNodeByTagName(param, "value"));
         
            for(int j = 0; j < props.length; j++) {
               PropertyDescriptor prop = props[j];

               if(prop.getName().equals(pname)) {
                  Object paramValue = null;
                  Class ptype = props[j].getPropertyType();

                  // Same conversion as for triggers: blank becomes null, dates are epoch
                  // milliseconds, numbers and booleans parse the trimmed text, a char takes the
                  // first character, and other types get null.
                  if(pvalue == null || pvalue.trim().length() == 0) {
                     paramValue = null;
                  }
                  else {
                     pvalue = pvalue.trim();

                     if(Date.class.isAssignableFrom(ptype)) {
                        paramValue = new Date(Long.parseLong(pvalue));
                     }
                     else if(byte.class.isAssignableFrom(ptype) ||
                             Byte.class.isAssignableFrom(ptype)) {
                        paramValue = Byte.valueOf(pvalue);
                     }
                     else if(short.class.isAssignableFrom(ptype) ||
                             Short.class.isAssignableFrom(ptype)) {
                        paramValue = Short.valueOf(pvalue);
                     }
                     else if(int.class.isAssignableFrom(ptype) ||
                             Integer.class.isAssignableFrom(ptype)) {
                        paramValue = Integer.valueOf(pvalue);
                     }
                     else if(long.class.isAssignableFrom(ptype) ||
                             Long.class.isAssignableFrom(ptype)) {
                        paramValue = Long.valueOf(pvalue);
                     }
                     else if(float.class.isAssignableFrom(ptype) ||
                             Float.class.isAssignableFrom(ptype)) {
                        paramValue = Float.valueOf(pvalue);
                     }
                     else if(double.class.isAssignableFrom(ptype) ||
                             Double.class.isAssignableFrom(ptype)) {
                        paramValue = Double.valueOf(pvalue);
                     }
                     else if(boolean.class.isAssignableFrom(ptype) ||
                             Boolean.class.isAssignableFrom(ptype)) {
                        paramValue = Boolean.valueOf(pvalue);
                     }
                     else if(char.class.isAssignableFrom(ptype) ||
                             Character.class.isAssignableFrom(ptype)) {
                        paramValue = new Character(pvalue.charAt(0));
                     }
                     else if(String.class.isAssignableFrom(ptype)) {
                        paramValue = pvalue;
                     }
                  }

                  // The setter is invoked by reflection; a null for a primitive property or text
                  // that does not parse as the declared type throws, and then the target is not
                  // saved.
                  Method setter = props[j].getWriteMethod();
                  setter.invoke(action, new Object[] {paramValue});
                  break;
               }
            }
         }

         // No index appends the action; an index replaces the action at that position.
         if(index < 0) {
            target.addTargetAction(action);
         }
         else {
            target.setTargetAction(index, action);
         }
			
         saveTarget(targetName, target, request, "edit", null);
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Get the request content element.
    */
   private Element getElement(ServiceRequest request) {
      // Reads the whole request body as XML and returns the document's first child as the root
      // element. Any exception gives null; this includes a first child that is not an element,
      // such as a leading comment, since the cast then fails.
      try {
         Document doc = Tool.parseXML(request.getInputStream());
         return (Element) doc.getFirstChild();
      }
      catch(Exception ex) {
         return null;
      }
   }

   /**
    * Process getTargetAction request.
    */
   private void processGetTargetAction(HttpServletRequest req, 
      HttpServletResponse res) {
      processGetTargetAction(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process getTargetAction request.
    */
   public void processGetTargetAction(ServiceRequest request, 
                                      ServiceResponse res) {
      try {
         // Describes one action for editing: with actionType, the registered action of that class;
         // otherwise the action at index on the named target, where a missing index is rejected.
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());
         XMLContainer params  = createContainer(request);
         String targetName = (String) params.get("targetName");
         String idx = (String) params.get("index");
         String actionType = (String) params.get("actionType");
         int index = idx == null ? -1 : Integer.parseInt(idx);
         TargetAction action = null;

         if(actionType != null) {
            action = manager.getTargetAction(actionType);
         }
         else {
            if(index < 0) {
               writeAJAXResult(catalog.getString("em.alert.invalidActionIndex"), res);
               return;
            }

            if(targetName == null || targetName.equals("")) {
               writeAJAXResult(catalog.getString("em.alert.emptyTargetName"), res);
               return;
            }

            Target target = manager.getTarget(targetName);

            if(target == null) {
               writeAJAXResult(catalog.getString("em.alert.targetNotFound",
                  targetName), res);
               return;
            }

            action = target.getTargetAction(index);
         }
         
         // props, the action and its class name are captured in final locals for the anonymous
         // writer below.
         final PropertyDescriptor[] props =
            action.getBeanInfo().getPropertyDescriptors();
         final TargetAction uaction = action;
         final String actionCl = action.getClass().getName();

         writeAJAXResult(new XMLSerializable() {
            public void writeXML(PrintWriter out) {
               out.print("<Action className=\"" + actionCl + "\">");

               // The description element is only written when the action has one.
               if(uaction.getDescription() != null) {
                  out.print("<description><![CDATA[" + uaction.getDescription() +
                     "]]></description>");
               }
                  
               for(int i = 0; i < props.length; i++) {
                  PropertyDescriptor prop = props[i];

                  // Expert properties are skipped here, as for triggers;
                  // processGetActionProperties lists only the expert ones.
                  if(prop.isExpert()) {
                     continue;
                  }
                  
                  out.print("<property>");
                  out.print("<name><![CDATA[" + prop.getName() + "]]></name>");
                  out.print("<label><![CDATA[" + prop.getDisplayName() + "]]></label>");
               
                  Class cls = prop.getPropertyType();
                  String clsName = cls.getName();
                  out.print("<dataType><![CDATA[" + clsName + "]]></dataType>");

                  Object value = null;
         
                  // A getter that fails or is missing is logged and the property is sent with an
                  // empty value.
                  try {
                     Method getter = prop.getReadMethod();
                     value = getter.invoke(uaction);
                  }
                  catch(Exception ex) {
                     value = null;
                     SreeLog.print(ex, SreeLog.ERROR);
                  }
            
                  String str = value == null ? "" : value.toString();
                  out.print("<value><![CDATA[" + str + "]]></value>");
                  out.print("</property>");
               }

               out.print("</Action>");
            }

            public void parseXML(Element tag) throws Exception {
            }
         }, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Process getTargetActions request.
    */
   private void processGetTargetActions(HttpServletRequest req, 
      HttpServletResponse res) {
      processGetTargetActions(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process getTargetActions request.
    */
   public void processGetTargetActions(ServiceRequest request, 
                                       ServiceResponse res) {
      // Returns the target's actions as a one-column grid whose first row is the localized header
      // Action; e.g. a target with three actions gives four rows.
      try {
         String targetName = (String) createContainer(request).get("targetName");
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(catalog.getString("em.alert.emptyTargetName"), res);
            return;
         }

         Target target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(catalog.getString("em.alert.targetNotFound",
               targetName), res);
            return;
         }

         TargetAction action = null;
         String[][] data = new String[target.getTargetActionCount() + 1][1];
         data[0][0] = catalog.getString("Action");

         for(int i = 0; i < target.getTargetActionCount(); i++) {
            action = target.getTargetAction(i);
            data[i + 1][0] = action.getDisplayName();
         }
         
         writeAJAXResult(getGridModel(data), res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Show target's actions.
    */
   private void processShowTargetActions(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception {
      processShowTargetActions(getServiceRequest(req), new HttpServiceResponse(res), vars);
   }
   
   /**
    * Show target's actions.
    */
   public void processShowTargetActions(ServiceRequest request, 
                                        ServiceResponse res, 
                                        Hashtable vars) throws Exception {
      // Renders the action editor for a target. It collects the delivery choices the page offers,
      // which are mail formats, writable folders, archive formats, save formats and printers, sets
      // feature flags by role and configuration, and lists the action classes the user may add.
      // With no action class available, the no-action page is rendered in its place.
      Principal principal = request.getPrincipal();
      boolean admin = SUtil.isAdmin(principal);
      Catalog catalog = Catalog.getCatalog(principal);
      // dcatalog is the report catalog; localize uses it for folder names outside the user's own
      // reports.
      Catalog dcatalog = Catalog.getCatalog(principal, Catalog.REPORT);
      String targetName = Tool.byteDecode(request.getParameter("targetName"));

      if(targetName == null || targetName.equals("")) {
         vars.put("em.error.page", Catalog.getCatalog().getString("em.alert.emptyTargetName"));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      Target target = manager.getTarget(targetName);

      if(target == null) {
         vars.put("em.error.page", Catalog.getCatalog().getString("em.alert.targetNotFound",
                                                     targetName));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }
      
      if(target.getMetric() == null || !target.getMetric().isValid()) {
         showNoMetric(res, vars);
         return;
      }

      vars.put("actionsCount", Integer.toString(target.getTargetActionCount()));
      vars.put("target.name", Tool.byteEncode(targetName));
         
      // mail format
      int[] fmts = Builder.getSupportedExportTypes();
      Vector mfmts = new Vector();
      Vector mfmt_values = new Vector();

      for(int i = 0; i < fmts.length; i++) {
         ExportType type = Builder.getExportType(fmts[i] );
               
         if(type.isMailSupported()) {
            String mail_value = type.getFormatOption();
            mfmts.add(type.getDescription());
            mfmt_values.add(mail_value);
         }
      }

      vars.put("mailFormats", mfmts);
      vars.put("mailFormats.values", mfmt_values);
            
      // folder
      try {
         // Folders are fetched for the principal with the access flag w. Any failure in this block
         // is logged and leaves the folder variables unset, without stopping the page.
         RepositoryEntry[] entries = engine.getFolders(principal, "w" );
         ArrayList flist = new ArrayList();

         for(int i = 0; i < entries.length; i++) {
            // The My Reports folder is only listed in viewer mode.
            if(!"My Reports".equals(entries[i].getPath()) || isViewer()) {
               flist.add(entries[i].getPath());
            }
         }

         String[] folders = new String[flist.size()];
         flist.toArray( folders );
         String[] folders_text = new String[ flist.size() ];

         for( int i = 0; i < folders.length; i++ ) {
            folders_text[ i ] = localize( folders[ i ], catalog, dcatalog );
         }
	
         vars.put("folders", folders);
         vars.put("folders.text", folders_text);
         // existFolders joins the folder paths with ^ and byte-encodes the result, so the page
         // gets them as one string.
         vars.put("existFolders", Tool.byteEncode(Tool.arrayToString(folders, "^")));
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      // archive format
      ReportDataDescriptor[] rdds = ReportDataDescriptor.getDescriptors();

      // Archive formats are listed in order of their labels, compared with String.compareTo, so
      // the order is case-sensitive.
      Arrays.sort(rdds, new Comparator() {
         public int compare(Object arg0, Object arg1) {
            String s0 = ((ReportDataDescriptor) arg0).label;
            String s1 = ((ReportDataDescriptor) arg1).label;
            return s0.compareTo(s1);
         }
      });

      List fnames = new ArrayList();
      List ftypes = new ArrayList();

      for(int i = 0; i < rdds.length; i++) {
         // Only visible descriptors are offered; each value is the descriptor's format number as a
         // string, e.g. 3 becomes "3".
         if(rdds[i].visible) {
            fnames.add(rdds[i].label);
            ftypes.add(rdds[i].format + "");
         }
      }

      String[] fna = new String[fnames.size()];
      String[] fty = new String[ftypes.size()];
      fnames.toArray(fna);
      ftypes.toArray(fty);

      vars.put("archiveFormats", fna);
      vars.put("archiveFormats.values", fty);

      // save format
      Vector dfmts = new Vector();
      Vector dfmt_values = new Vector();

      for(int i = 0; i < fmts.length; i++) {
         ExportType type = Builder.getExportType(fmts[i]);

         if(type.isExportSupported()) {
            int fmt = type.getFormatId();

            // Export types with format id 5 or 10 are left out of the save list even when they
            // support export.
            if(fmt != 5 && fmt != 10) {
               dfmts.add(type.getDescription());
               dfmt_values.add(type.getFormatId() + "");
            }
         }
      }
      
      String[] dfmt_strs = new String[dfmts.size()];
      String[] dfmt_value_strs = new String[dfmt_values.size()];
      dfmts.copyInto(dfmt_strs);
      dfmt_values.copyInto(dfmt_value_strs);
      vars.put("saveFiles", dfmt_strs);
      vars.put("saveFiles.values", dfmt_value_strs);

      // printers
      String[] prns = null;

      // Printers come from the repository when it is available; on failure, or with no repository,
      // the comma-separated replet.repository.printers property is used, e.g. "a,b" gives two
      // printers.
      if(engine != null) {
         try {
            prns = engine.getPrinters();
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      if(prns == null) {
         prns = Tool.split(SreeEnv.getProperty(
            "replet.repository.printers", ""), ',');
      }

      vars.put("printers", prns);

      String authentication = SreeEnv.getProperty("security.provider");

      // Administrators get printing, saving to disk and archive options whatever the
      // schedule.options properties say, and email delivery whenever a security provider is set.
      if(admin) {
         if(authentication != null && !"".equals(authentication)) {
            vars.put("EMAILDELIVERY", Boolean.TRUE);
         }

         vars.put("ADMINISTRATOR", Boolean.TRUE);
         vars.put("PRINTTOPRINTERS", Boolean.TRUE);
         vars.put("SAVETODISK", Boolean.TRUE);
         vars = setArchiveOption(vars);
      }
      else {
         // For other users each option comes from its schedule.options property, which defaults to
         // CHECKED; any other value hides the option. Email delivery also needs a security
         // provider.
         String saveToDiskSetting =
            SreeEnv.getProperty("schedule.options.saveToDisk", "CHECKED");

         if(saveToDiskSetting.equals("CHECKED")) {
            vars.put("SAVETODISK", Boolean.TRUE);
         }

         String emailSetting =
            SreeEnv.getProperty("schedule.options.emailDelivery", "CHECKED");

         if(authentication != null && !"".equals(authentication)
            && emailSetting.equals("CHECKED")) {
            vars.put("EMAILDELIVERY", Boolean.TRUE);
         }

         String printToPrinterSetting =
            SreeEnv.getProperty("schedule.options.printToPrinters",
               "CHECKED");

         if(printToPrinterSetting.equals("CHECKED")) {
            vars.put("PRINTTOPRINTERS", Boolean.TRUE);
         }

         String saveToArchiveSetting =
            SreeEnv.getProperty("schedule.options.saveInArchive",
               "CHECKED");

         if(saveToArchiveSetting.equals("CHECKED")) {
            vars = setArchiveOption(vars);
         }
      }

      Vector actions = new Vector();
      Vector action_values = new Vector();
      String security = SreeEnv.getProperty("security.provider", "");

      // The detail-report action is offered only when the metric has a detail report that the
      // effective user may read. The local engine here is the security engine, not the repository
      // field of the same name.
      if(target.getMetric() != null && target.getMetric().getDetailReport() != null) {
         SecurityEngine engine = SecurityEngine.getSecurity();
         String rep = target.getMetric().getDetailReport();
         String userName = target.getUser();
         // The effective user is the caller in viewer mode; otherwise it is the principal for the
         // target's user, or for its owner when no user is set.
         String owner = userName != null ? userName : target.getOwner();
         Principal user = isViewer() ? principal :
            SUtil.getPrincipal(owner, null);

         if(engine.checkPermission(user, rep, 'r')) {
            TargetAction action = new DetailReportAction();
            actions.add(action.getClass().getName());
            action_values.add(action.getDisplayName());
         }
      }

      // Without security the email action is not offered and the page gets NO_SECURITY; with
      // security the page gets either END_USER, carrying the caller's encoded name, or
      // ADMIN_VISIBLE when outside viewer mode and the target's user or owner is an administrator.
      if(security.equals("")) {
         vars.put("NO_SECURITY", "no.security");
         vars.remove("SECURITY");
         vars.remove("ADMIN_VISIBLE");
      }
      else {
         String userName = target.getUser();
         String owner = userName != null ? userName : target.getOwner();

         if(isViewer() || !SUtil.isAdmin(owner)) {
            vars.put("END_USER", Tool.byteEncode(principal.getName()));
         }
         else {
            vars.put("ADMIN_VISIBLE", Boolean.TRUE);
         }

         vars.put("SECURITY", "security");
         vars.remove("NO_SECURITY");

         TargetAction action = new EmailAction();
         actions.add(action.getClass().getName());
         action_values.add(action.getDisplayName());
      }

      // Registered action classes available to the principal are appended after the built-in
      // detail-report and email actions.
      for(Enumeration e = manager.getTargetActions(principal); e.hasMoreElements();) {
         TargetAction action = (TargetAction) e.nextElement();
         actions.add(action.getClass().getName());
         action_values.add(action.getDisplayName());
      }

      // With no action at all to offer, the no-action page is shown and the editor is not
      // rendered.
      if(actions.size() == 0) {
         vars.put("error.msg", catalog.getString("em.alert.noAvailableActions"));
         showPage("/fendato/sree/adm/markup/scorecard_target_no_action.html",
                  res, vars);
         return;
      }
      
      // The compress box is pre-checked when the mail.zip property is exactly true.
      if("true".equals(SreeEnv.getProperty("mail.zip"))) {
         vars.put("r_compress", "checked");
      }
   
      vars.put("actions", actions);
      vars.put("actions.text", action_values);

      final String page = "/fendato/sree/adm/markup/scorecard_target_actions.html";
      showPage(page, res, vars);
   }

   /**
    * Localize a path.
    */
   private String localize(String path, Catalog catalog, Catalog dcatalog) {
      // Localizes a slash-separated folder path one segment at a time. The root path and the empty
      // path are returned unchanged.
      if("/".equals(path) || "".equals(path)) {
         return path;
      }

      String[] tokens = Tool.split(path, "/");
      String value = "";

      for(int i = 0; i < tokens.length; i++) {
         // isMyReport is tested on the whole path, so every segment of one path uses the same
         // catalog. E.g. a path a/b outside the user's reports becomes the report catalog's text
         // for a, a slash, and its text for b.
         if(SUtil.isMyReport(path)) {
            value += catalog.getString(tokens[i]);
         }
         else {
            value += dcatalog.getString(tokens[i]);
         }

         if(i < tokens.length - 1) {
            value += "/";
         }
      }

      return value;
   }

   /**
    * Set user archive option. 
    */
   private Hashtable setArchiveOption(Hashtable vars) {
      // Sets exactly one of the ARCHIVE and NO_ARCHIVE flags. The archive option is on only when
      // report.archive.storage is one of the five storage names below, compared case-sensitively;
      // any other value, including the default No Archive, turns it off.
      String archiveStorage = SreeEnv.getProperty("report.archive.storage",
         "No Archive");

      if(!archiveStorage.equals("File System") && 
         !archiveStorage.equals("CVS") && 
         !archiveStorage.equals("Custom Archive") &&
         !archiveStorage.equals("cvs") &&
         !archiveStorage.equals("file")) {
         vars.remove("ARCHIVE");
         vars.put("NO_ARCHIVE", "no_archive");
      }
      else {
         vars.remove("NO_ARCHIVE");
         vars.put("ARCHIVE", "archive");
      }
      
      return vars;
   }

   /**
    * Get browse data.
    */
   private void processGetBrowseData(HttpServletRequest req,
      HttpServletResponse res) {
      processGetBrowseData(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Get browse data.
    */
   public void processGetBrowseData(ServiceRequest request,
                                    ServiceResponse res) {
      // Returns the distinct values of the target metric's measure or date-series column, for
      // choosing condition values. colIndex 0 selects the measure and 1 the date series.
      try {
         XMLContainer params = createContainer(request);
         String targetName = (String) params.get("targetName");

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.emptyTargetName"), res);
            return;
         }

         Target target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.targetNotFound", targetName), res);
            return;
         }

         int colIndex = Integer.parseInt((String) params.get("colIndex"));
         Metric metric = target.getMetric();
         DataRef attr = null;

         if(colIndex == 0) {
            attr = metric.getMeasure();
         }
         else if(colIndex == 1) {
            attr = metric.getDateSeries();
         }

         // The browse helper needs only a worksheet processor; the local query hooks return null.
         BrowseSupport supp = new BrowseSupport() {
            public XQuery getLocalQuery(String source) {
               return null;
            }
            public WorksheetProcessor getWorksheetProcessor() {
               return new ReportWorksheetProcessor(null);
            }
            public XQueryRepository getLocalQueryRepository() {
               return null;
            }
         };

         // The values are browsed from the metric's asset, and the first row of the browsed data
         // is used.
         String[] browseData = Util.getBrowsedData(
            new SourceAttr(7, null, metric.getAsset()), 
            attr, attr.getTypeNode(), supp).getBrowsedData()[0];

         // Each row holds the same string twice, as value and as label.
         String[][] values = new String[browseData.length][2];

         for(int i = 0; i < browseData.length; i++) {
            // JDBC escape literals are stripped to their inner text: {d 'yyyy-MM-dd'} gives the
            // date text, {ts '...'} the date and time, {t 'HH:mm:ss'} the time, each with exactly
            // the digit counts of the patterns. Anything else is passed through unchanged.
            Pattern p =
               Pattern.compile("^\\{d '([0-9]{4}-[0-9]{2}-[0-9]{2})'\\}$");
            Pattern p2 =
               Pattern.compile("^\\{ts '([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2})'\\}$");
            Pattern p3 =
               Pattern.compile("^\\{t '([0-9]{2}:[0-9]{2}:[0-9]{2})'\\}$");
            Matcher m = p.matcher(browseData[i]);
            Matcher m2 = p2.matcher(browseData[i]);
            Matcher m3 = p3.matcher(browseData[i]);

            if(m.find()) {
               values[i][0] = values[i][1] = m.group(1);
            }
            else if(m2.find()) {
               values[i][0] = values[i][1] = m2.group(1);
            }
            else if(m3.find()) {
               values[i][0] = values[i][1] = m3.group(1);
            }
            else {
               values[i][0] = values[i][1] = browseData[i];
            }
         }

         writeAJAXResult(getGridModel(values), res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Process setTargetConditions request.
    */
   private void processSetTargetConditions(HttpServletRequest req, 
      HttpServletResponse res) {
      processSetTargetConditions(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process setTargetConditions request.
    */
   public void processSetTargetConditions(ServiceRequest request,
                                          ServiceResponse res) {
      // Stores a target's condition, and the root tag name decides the shape of the body. A
      // generalCondition root carries the target as an attribute and a conditions element with a
      // ConditionList; any other root is read as a key/value container for trend or script
      // conditions.
      try {
         Element root = getElement(request);
         String targetName;
         Target target;
         XMLContainer params = null;
         String conditionType = null;

         if("generalCondition".equals(root.getTagName())) {
            targetName = Tool.getAttribute(root, "target");

            if(targetName == null || targetName.equals("")) {
               writeAJAXResult(Catalog.getCatalog().
                               getString("em.alert.emptyTargetName"), res);
               return;
            }

            target = manager.getTarget(targetName);

            if(target == null) {
               writeAJAXResult(Catalog.getCatalog().
                               getString("em.alert.targetNotFound", targetName), res);
               return;
            }
				
            // Setting a general condition switches the target's condition type and replaces its
            // condition list.
            target.setConditionType(Target.GENERAL_CONDITION);
            Element el = Tool.getChildNodeByTagName(root, "conditions");
            ConditionList condition = new ConditionList();
            condition.parseXML(el);
            target.setGeneralConditions(condition);
         }
         else {
            params = XMLContainer.createXMLContainer(root);
            targetName = (String) params.get("targetName");

            if(targetName == null || targetName.equals("")) {
               writeAJAXResult(Catalog.getCatalog().
                               getString("em.alert.emptyTargetName"), res);
               return;
            }

            target = manager.getTarget(targetName);

            if(target == null) {
               writeAJAXResult(Catalog.getCatalog().
                               getString("em.alert.targetNotFound", targetName), res);
               return;
            }

            conditionType = (String) params.get("conditionType");

            // A trend condition is built from the container keys: startPeriod, endPeriod,
            // startDate, endDate, trendType and trendOption are required, while trendOptionValue
            // and the tolerances are optional.
            if("trend".equals(conditionType)) {
               target.setConditionType(Target.TREND_CONDITION);
               TargetTrend trend = new TargetTrend();
               int startPeriod =
                  Integer.parseInt((String) params.get("startPeriod"));
               // Periods arrive as positive counts and are stored negated, e.g. a startPeriod of 3
               // is stored as -3; processGetTargetConditions sends back the absolute value, so the
               // client sees 3 again.
               trend.setStartPeriod(-1 * startPeriod);
               int endPeriod =
                  Integer.parseInt((String) params.get("endPeriod"));
               trend.setEndPeriod(-1 * endPeriod);
               // Start and end dates arrive as epoch milliseconds; a missing key makes
               // Long.parseLong throw and nothing is saved.
               trend.setStartDate(new Date(Long.parseLong((String) params.get("startDate"))));
               trend.setEndDate(new Date(Long.parseLong((String) params.get("endDate"))));
               int trendType = Integer.parseInt((String) params.get("trendType"));
               trend.setTrendType(trendType);
               int option = Integer.parseInt((String) params.get("trendOption"));
               trend.setTrendOptionType(option);

               if(params.get("trendOptionValue") != null) {
                  trend.setTrendOptionValue(
                     Double.parseDouble((String) params.get("trendOptionValue")));
               }

               int toleType = Integer.parseInt((String)params.get("toleranceType"));
               trend.setToleranceType(toleType);

               // Tolerance values are read only when the tolerance type is non-zero, and then both
               // upperTolerance and lowerTolerance must be present.
               if(trend.getToleranceType() != 0) {
                  trend.setUpperToleranceValue(
                     Double.parseDouble((String) params.get("upperTolerance")));
                  trend.setLowerToleranceValue(
                     Double.parseDouble((String) params.get("lowerTolerance")));
               }

               target.setTrend(trend);
            }
            else if("script".equals(conditionType) &&
                    SUtil.isAdmin(request.getPrincipal())) {
               target.setConditionType(Target.SCRIPT_CONDITION);
               target.setScript((String) params.get("scriptBody"));
            }
         }

         saveTarget(targetName, target, request, "edit", null);
         writeAJAXResult(null, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Process getTargetColumns request.
    */
   private void processGetTargetColumns(HttpServletRequest req, 
      HttpServletResponse res) {
      processGetTargetColumns(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process getTargetColumns request.
    */
   public void processGetTargetColumns(ServiceRequest request,
                                       ServiceResponse res) {
      try {
         // Describes the columns of the target's metric, writing each of its measure and date
         // series as XML, and only when it is set.
         XMLContainer params = createContainer(request);
         String targetName = (String) params.get("targetName");

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.emptyTargetName"), res);
            return;
         }

         Target target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.targetNotFound", targetName), res);
            return;
         }

         final Metric metric = target.getMetric();
         final DataRef measure = metric.getMeasure();
         final DataRef dateSeries = metric.getDateSeries();

         writeAJAXResult(new XMLSerializable() {
            public void writeXML(PrintWriter out) {
               out.print("<targetColumns>");

               if(measure != null) {
                  out.print("<measure>");
                  measure.writeXML(out);
                  out.print("</measure>");
               }

               if(dateSeries != null) {
                  out.print("<dateSeries>");
                  dateSeries.writeXML(out);
                  out.print("</dateSeries>");
               }
						
               out.print("</targetColumns>");
               out.flush();
            }

            public void parseXML(Element tag) {
            }
         }, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Get conditions for target.
    */
   private void processGetTargetConditions(HttpServletRequest req,
      HttpServletResponse res) {
      processGetTargetConditions(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Get conditions for target.
    */
   public void processGetTargetConditions(ServiceRequest request,
                                          ServiceResponse res) {
      try {
         // Returns the target's stored condition in the shape that processSetTargetConditions
         // accepts.
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());
         XMLContainer params = createContainer(request);
         String targetName = (String) params.get("targetName");
         Metric metric;
         Target target;

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.emptyTargetName"), res);
            return;
         }

         target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.targetNotFound", targetName), res);
            return;
         }

         metric = target.getMetric();

         // Condition type 1 is answered with the general ConditionList itself; any other type is
         // answered as a flat container that also carries isAdmin and hasDate for the editor.
         if(target.getConditionType() == 1) {
            ConditionList condition = target.getGeneralConditions();
            writeAJAXResult(condition, res);
         }
         else {
            XMLContainer params1 = new XMLContainer();
            params1.put("isAdmin", Boolean.toString(SUtil.isAdmin(request.getPrincipal())));
            params1.put("hasDate",
                        Boolean.toString(metric.getDateSeries() != null));
            // conditionType is first the numeric type; types 2 and 3 overwrite it with the words
            // trend and script, so only other types reach the client as a number.
            params1.put("conditionType", Integer.toString(target.getConditionType()));

            if(target.getConditionType() == 2) {
               TargetTrend trend = target.getTrend();
               params1.put("conditionType", "trend");
               // Periods are sent as absolute values, undoing the negation applied when they were
               // stored.
               params1.put("startPeriod",
                           Integer.toString(Math.abs(trend.getStartPeriod())));
               params1.put("endPeriod", Integer.toString(Math.abs(trend.getEndPeriod())));

               if(trend.getStartDate() != null) {
                  params1.put("startDate",
                              Long.toString(trend.getStartDate().getTime()));
               }

               if(trend.getEndDate() != null) {
                  params1.put("endDate", Long.toString(trend.getEndDate().getTime()));
               }
				
               params1.put("trendType", Integer.toString(trend.getTrendType()));
               params1.put("trendOption",
                           Integer.toString(trend.getTrendOptionType()));
               params1.put("trendOptionValue",
                           Double.toString(trend.getTrendOptionValue()));
               params1.put("toleranceType",
                           Integer.toString(trend.getToleranceType()));
               params1.put("upperTolerance",
                           Double.toString(trend.getUpperToleranceValue()));
               params1.put("lowerTolerance",
                           Double.toString(trend.getLowerToleranceValue()));
            }
            else if(target.getConditionType() == 3) {
               params1.put("conditionType", "script");
               params1.put("scriptBody", target.getScript());
            }

            writeAJAXResult(params1, res);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Process getTargetFormat request.
    */
   private void processGetTargetFormat(HttpServletRequest req, 
      HttpServletResponse res) {
      processGetTargetFormat(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process getTargetFormat request.
    */
   public void processGetTargetFormat(ServiceRequest request,
                                      ServiceResponse res) {
      try {
         // Returns the target's measure and date-series format patterns; a format that is not set
         // is left out of the container.
         XMLContainer params = createContainer(request);
         String targetName = (String) params.get("targetName");

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.emptyTargetName"), res);
            return;
         }

         Target target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.targetNotFound", targetName), res);
            return;
         }

         XMLContainer params1 = new XMLContainer();
         DecimalFormat fmt = target.getMeasureFormat();
			
         if(fmt != null) {
            params1.put("measureFormat", fmt.toPattern());
         }

         SimpleDateFormat dfmt = target.getDateSeriesFormat();

         if(dfmt != null) {
            params1.put("dateSeriesFormat", dfmt.toPattern());
         }

         writeAJAXResult(params1, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Process setTargetFormat request.
    */
   private void processSetTargetFormat(HttpServletRequest req, 
      HttpServletResponse res) {
      processSetTargetFormat(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process setTargetFormat request.
    */
   public void processSetTargetFormat(ServiceRequest request,
                                      ServiceResponse res) {
      try {
         // Sets both format patterns from the container. A missing key clears that format, and a
         // pattern that DecimalFormat or SimpleDateFormat rejects throws IllegalArgumentException,
         // which is reported and leaves the target unsaved.
         XMLContainer params = createContainer(request);
         String targetName = (String) params.get("targetName");

         if(targetName == null || targetName.equals("")) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.emptyTargetName"), res);
            return;
         }

         Target target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.targetNotFound", targetName), res);
            return;
         }

         String measureFormat = (String) params.get("measureFormat");
         String dateSeriesFormat = (String) params.get("dateSeriesFormat");
			
         if(measureFormat != null) {
            target.setMeasureFormat(new DecimalFormat(measureFormat));
         }
         else {
            target.setMeasureFormat(null);
         }

         if(dateSeriesFormat != null) {
            target.setDateSeriesFormat(new SimpleDateFormat(dateSeriesFormat));
         }
         else {
            target.setDateSeriesFormat(null);
         }

         saveTarget(targetName, target, request, "edit", null);
         writeAJAXResult(null, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Process setTargetMetric request.
    */
   private void processSetTargetMetric(HttpServletRequest req, 
      HttpServletResponse res) {
      processSetTargetMetric(getServiceRequest(req), new HttpServiceResponse(res));
   }
   
   /**
    * Process setTargetMetric request.
    */
   public void processSetTargetMetric(ServiceRequest request,
                                      ServiceResponse res) {
      try {
         // Assigns a metric to a target by name.
         XMLContainer params = createContainer(request);
         String targetName = (String) params.get("targetName");

            if(targetName == null || targetName.equals("")) {
               writeAJAXResult(Catalog.getCatalog().
                               getString("em.alert.emptyTargetName"), res);
            return;
         }

         Target target = manager.getTarget(targetName);

         if(target == null) {
            writeAJAXResult(Catalog.getCatalog().
                            getString("em.alert.targetNotFound", targetName), res);
            return;
         }

         String metricName = (String) params.get("metricName");
         target.setMetric(manager.getMetric(metricName));

         // Changing the metric resets the condition to an empty general condition list, so
         // conditions written against the previous metric's columns do not carry over.
         target.setConditionType(Target.GENERAL_CONDITION);
         target.getGeneralConditions().removeAllItems();
         saveTarget(targetName, target, request, "edit", null);
         writeAJAXResult(null, res);
      }
      catch(Exception e) {
         SreeLog.print(e);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Show format panel for target.
    */
   private void processShowTargetFormat(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception {
      processShowTargetFormat(getServiceRequest(req), new HttpServiceResponse(res), vars);
   }
   
   /**
    * Show format panel for target.
    */
   public void processShowTargetFormat(ServiceRequest request, 
                                       ServiceResponse res, 
                                       Hashtable vars) throws Exception {
      // Renders the format page for a target; HAS_DATESERIES tells the page whether to offer a
      // date-series format.
      String targetName = Tool.byteDecode(request.getParameter("targetName"));

      if(targetName == null || targetName.equals("")) {
         vars.put("em.error.page",
            Catalog.getCatalog().getString("em.alert.emptyTargetName"));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      Target target = manager.getTarget(targetName);

      if(target == null) {
         vars.put("em.error.page",
            Catalog.getCatalog().getString("em.alert.targetNotFound", targetName));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      // target.name is set before the metric check, so it is present even when the no-metric page
      // is rendered.
      vars.put("target.name", Tool.byteEncode(targetName));

      if(target.getMetric() == null || !target.getMetric().isValid()) {
         showNoMetric(res, vars);
         return;
      }

      if(target.getMetric() != null &&
         target.getMetric().getDateSeries() != null) {
         vars.put("HAS_DATESERIES", Boolean.TRUE);
      }

      final String pg = "/fendato/sree/adm/markup/scorecard_target_format.html";
      showPage(pg, res, vars);
   }

   /**
    * Show target metric panel.
    */
   private void processShowTargetMetric(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception {
      processShowTargetMetric(getServiceRequest(req), new HttpServiceResponse(res), vars);
   }
   
   /**
    * Show target metric panel.
    */
   public void processShowTargetMetric(ServiceRequest request, 
                                       ServiceResponse res, 
                                       Hashtable vars) throws Exception {
      // Renders the metric chooser for a target: the current metric with its description, and the
      // list of valid metrics the principal can see with their descriptions.
      String targetName = Tool.byteDecode(request.getParameter("targetName"));

      if(targetName == null || targetName.equals("")) {
         vars.put("em.error.page",
            Catalog.getCatalog().getString("em.alert.emptyTargetName"));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      Target target = manager.getTarget(targetName);

      if(target == null) {
         vars.put("em.error.page", Catalog.getCatalog().
            getString("em.alert.targetNotFound", targetName));
         final String page = "/fendato/sree/adm/markup/error_page.html";
         showPage(page, res, vars);
         return;
      }

      vars.put("target.name", Tool.byteEncode(targetName));
      Metric metric = target.getMetric();

      // An invalid current metric only sets INVALID_METRIC; its name and description are not
      // preselected.
      if(metric != null) {
         if(!metric.isValid()) {
            vars.put("INVALID_METRIC", Boolean.TRUE);
         }
         else {
            vars.put("metric.name", Tool.byteEncode(metric.getName()));
            // metric.def is the unencoded name, while metric.name is byte-encoded.
            vars.put("metric.def", metric.getName());
            String desc = metric.getDescription();
            // Line breaks in the description are turned into <br> for the page.
            vars.put("current.description",
                     desc == null ? "" : desc.replaceAll("\n", "<br>"));
         }
      }
		
      // The choice list and the JavaScript array allDescriptions are built in step, each starting
      // with an empty entry, so entry i of one matches entry i of the other; e.g. the second valid
      // metric sits at index 2 in both.
      Enumeration metrics = manager.getMetrics(request.getPrincipal());
      Vector vals = new Vector();
      StringBuffer buf = new StringBuffer();
		
      buf.append("var allDescriptions = new Array();\n");
      vals.add("");
      buf.append("allDescriptions.push(\"\");\n");

      while(metrics.hasMoreElements()) {
         Metric metric1 = (Metric) metrics.nextElement();

         if(metric1.isValid()) {
            vals.add(metric1.getName());
            buf.append("allDescriptions.push(\"");

            if(metric1.getDescription() != null) {
               // Line breaks become <br> and double quotes become &quot;, so each description fits
               // inside the double-quoted JavaScript string.
               buf.append(metric1.getDescription().replaceAll("\n", "<br>").replaceAll("\"", "&quot;"));
            }

            buf.append("\");\n");
         }
      }

      vars.put("all.descriptions", buf.toString());
      vars.put("metric", vals);
      final String pg = "/fendato/sree/adm/markup/scorecard_target_metric.html";
      showPage(pg, res, vars);
   }
	
   /**
    * Show metric parameters.
    * @param req servlet request.
    * @param res servlet response.
    * @param vars hashtable to contain variables.
    */
   private void processShowMetricParams(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception
   {
      // Renders the parameter editor for a metric's detail report. The metric must have a
      // registered detail report and a valid asset whose worksheet can be loaded; otherwise the
      // matching warning page is shown.
      String metricName = Tool.byteDecode(req.getParameter("metricName"));
      Metric metric = manager.getMetric(metricName);
      String reportName = metric.getDetailReport();

      if(reportName == null
         || !RepletRegistry.getRegistry().isReplet(reportName)) {
         showNoReport(res, vars);
         return;
      }

      if(metric.getAsset() == null || !metric.isAssetValid()) {
         showNoAsset(res, vars);
         return;
      }

      Worksheet ws = metric.getWorksheet(metric.getAssetRepository());

      if(ws == null) {
         showNoAsset(res, vars);
         return;
      }

      // The viewer URL comes from replet.repository.servlet, or replet.repository.url when that is
      // unset; with neither set, a RuntimeException is thrown, which process logs.
      String servlet =
         SreeEnv.getProperty("replet.repository.servlet");
      servlet = servlet == null ?
         SreeEnv.getProperty("replet.repository.url") : servlet;

      if(servlet == null) {
         throw new RuntimeException(
            "Report Portal URL isn't set properly, please check");
      }

      vars.put("VIEWER_SERVLET", servlet);
      vars.put("DETAILREPORT", reportName);
      vars.put("USERID", Tool.byteEncode(getPrincipal(req).getName()));
      vars.put("metric.name", Tool.byteEncode(metricName));
      final String pg = "/fendato/sree/adm/markup/scorecard_metric_params.html";
      showPage(pg, res, vars);
   }

   /**
    * Set metric detail report parameters.
    */
   private void processSetMetricParams(HttpServletRequest req, 
      HttpServletResponse res) {
      // Stores the detail-report parameters of a metric. The root element names the metric in its
      // byte-encoded metric attribute, and each detailParameter child names its implementing
      // class.
      Catalog catalog = Catalog.getCatalog(getPrincipal(req));

      try {
         Document doc = Tool.parseXML(req.getInputStream());
         Element root = (Element) doc.getFirstChild();
         String mname = Tool.byteDecode(Tool.getAttribute(root, "metric"));
         Metric metric = manager.getMetric(mname);
         // Existing parameters are cleared first, so the request gives the full set and any
         // parameter it omits is dropped.
         metric.clearParameters();
         NodeList params = Tool.getChildNodesByTagName(root, "detailParameter");

         for(int i = 0; i < params.getLength(); i++) {
            Element elem = (Element) params.item(i);
            // Each parameter is created by reflection from its class attribute with a no-argument
            // constructor and then reads the rest from its element; an unknown class is answered
            // with Invalid Class and the exception message.
            String cls = Tool.getAttribute(elem, "class");
            DetailParameter param =
               (DetailParameter) Class.forName(cls).newInstance();
            param.parseXML(elem);
            metric.setDetailParameter(param);
         }
			
         manager.addMetric(metric);
         writeAJAXResult(null, res);
      }
      catch(ClassNotFoundException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(catalog.getString("Invalid Class") + ": " + ex.getMessage(), res);
      }
      catch(Exception e) {
         writeAJAXResult(e, res);
      }
   }

   /**
    * Get the detail report parameters with saved values of the metric.
    */
   private void processGetMetricParams(HttpServletRequest req,
      HttpServletResponse res) {
      // Lists the detail report's parameters for the editor. Parameters that have no saved value
      // on the metric come first as EmptyDetailParameter objects with a derived type, followed by
      // the parameters already saved on the metric.
      try {
         String metricName = (String) createContainer(req).get("metricName");
         Metric metric = manager.getMetric(metricName);
         String reportName = metric.getDetailReport();
         ArrayList dparams = new ArrayList();
         // A replet instance of the detail report is created only to read its parameters and is
         // destroyed again once they have been read.
         Object rep = engine.createReplet(reportName, getPrincipal(req), 2000);
         RepletParameters prarray = engine.getRepletParameters(rep, "create");
         // With no parameter set, count is -1 and the loop below is skipped.
         int count = prarray == null ? -1 : prarray.getParameterCount();
			
         for(int i = 0; i < count; i++) {
            RepletParameters.Parameter param = prarray.getParameter(i);

            // Parameters already saved on the metric are skipped here, because the saved ones are
            // appended after the loop.
            if(metric.getDetailParameter(param.getName()) == null) {
               DetailParameter detParam = new EmptyDetailParameter();
               detParam.setName(param.getName());
               // The type comes from the parameter's type node when it has one; otherwise it is
               // derived from the parameter class.
               String type = param.getTypeNode() != null ? 
                  param.getTypeNode().getType() : null;

               if(type != null) {
                  detParam.setType(type);
               }
               else if(param instanceof RepletParameters.SimpleParameter) {
                  // A simple parameter with a DecimalFormat is typed double and any other simple
                  // parameter string; text-area and password parameters are strings too.
                  if(((RepletParameters.SimpleParameter) param).format instanceof DecimalFormat) {
                     detParam.setType("double");
                  }
                  else {
                     detParam.setType("string");
                  }
               }
               else if(param instanceof RepletParameters.TextAreaParameter ||
                  param instanceof RepletParameters.PasswordParameter) {
                  detParam.setType("string");
               }
               else if(param instanceof RepletParameters.BooleanParameter) {
                  detParam.setType("boolean");
               }
               else if(param instanceof RepletParameters.ChoiceParameter) {
                  // For choice, list, radio and option parameters the type is taken from the class
                  // of the first value, e.g. an Integer first value gives integer. When there are
                  // no values, no type is set.
                  RepletParameters.ChoiceParameter prm = (RepletParameters.ChoiceParameter) param;

                  if(prm.values != null && prm.values.length > 0) {
                     if(prm.values[0] instanceof Byte) {
                        detParam.setType("byte");
                     }
                     else if(prm.values[0] instanceof Short) {
                        detParam.setType("short");
                     }
                     else if(prm.values[0] instanceof Integer) {
                        detParam.setType("integer");
                     }
                     else if(prm.values[0] instanceof Long) {
                        detParam.setType("long");
                     }
                     else if(prm.values[0] instanceof Float) {
                        detParam.setType("float");
                     }
                     else if(prm.values[0] instanceof Double) {
                        detParam.setType("double");
                     }
                     else if(prm.values[0] instanceof Boolean) {
                        detParam.setType("boolean");
                     }
                     else if(prm.values[0] instanceof Character) {
                        detParam.setType("character");
                     }
                     else {
                        detParam.setType("string");
                     }
                  }
               }
               else if(param instanceof RepletParameters.ListParameter) {
                  RepletParameters.ListParameter prm = (RepletParameters.ListParameter) param;

                  if(prm.values != null && prm.values.length > 0) {
                     if(prm.values[0] instanceof Byte) {
                        detParam.setType("byte");
                     }
                     else if(prm.values[0] instanceof Short) {
                        detParam.setType("short");
                     }
                     else if(prm.values[0] instanceof Integer) {
                        detParam.setType("integer");
                     }
                     else if(prm.values[0] instanceof Long) {
                        detParam.setType("long");
                     }
                     else if(prm.values[0] instanceof Float) {
                        detParam.setType("float");
                     }
                     else if(prm.values[0] instanceof Double) {
                        detParam.setType("double");
                     }
                     else if(prm.values[0] instanceof Boolean) {
                        detParam.setType("boolean");
                     }
                     else if(prm.values[0] instanceof Character) {
                        detParam.setType("character");
                     }
                     else {
                        detParam.setType("string");
                     }
                  }
               }
               else if(param instanceof RepletParameters.RadioParameter) {
                  RepletParameters.RadioParameter prm = (RepletParameters.RadioParameter) param;

                  if(prm.values != null && prm.values.length > 0) {
                     if(prm.values[0] instanceof Byte) {
                        detParam.setType("byte");
                     }
                     else if(prm.values[0] instanceof Short) {
                        detParam.setType("short");
                     }
                     else if(prm.values[0] instanceof Integer) {
                        detParam.setType("integer");
                     }
                     else if(prm.values[0] instanceof Long) {
                        detParam.setType("long");
                     }
                     else if(prm.values[0] instanceof Float) {
                        detParam.setType("float");
                     }
                     else if(prm.values[0] instanceof Double) {
                        detParam.setType("double");
                     }
                     else if(prm.values[0] instanceof Boolean) {
                        detParam.setType("boolean");
                     }
                     else if(prm.values[0] instanceof Character) {
                        detParam.setType("character");
                     }
                     else {
                        detParam.setType("string");
                     }
                  }
               }
               else if(param instanceof RepletParameters.OptionParameter) {
                  RepletParameters.OptionParameter prm = (RepletParameters.OptionParameter) param;

                  if(prm.values != null && prm.values.length > 0) {
                     if(prm.values[0] instanceof Byte) {
                        detParam.setType("byte");
                     }
                     else if(prm.values[0] instanceof Short) {
                        detParam.setType("short");
                     }
                     else if(prm.values[0] instanceof Integer) {
                        detParam.setType("integer");
                     }
                     else if(prm.values[0] instanceof Long) {
                        detParam.setType("long");
                     }
                     else if(prm.values[0] instanceof Float) {
                        detParam.setType("float");
                     }
                     else if(prm.values[0] instanceof Double) {
                        detParam.setType("double");
                     }
                     else if(prm.values[0] instanceof Boolean) {
                        detParam.setType("boolean");
                     }
                     else if(prm.values[0] instanceof Character) {
                        detParam.setType("character");
                     }
                     else {
                        detParam.setType("string");
                     }
                  }
               }
               else if(param instanceof RepletParameters.DateParameter) {
                  // Date, date-time and time parameters map to date, timeInstant and time.
                  detParam.setType("date");
               }
               else if(param instanceof RepletParameters.DateTimeParameter) {
                  detParam.setType("timeInstant");
               }
               else if(param instanceof RepletParameters.TimeParameter) {
                  detParam.setType("time");
               }
               
               dparams.add(detParam);
            }
         }

         // The temporary replet is destroyed once its parameters have been read.
         engine.destroy(rep, 2000);
         Enumeration existed = metric.getDetailParameters();

         while(existed.hasMoreElements()) {
            dparams.add(existed.nextElement());
         }

         // The reply wraps every parameter in one detailParameters element, in the order built
         // above.
         writeAJAXResult(new XMLSerializable() {
            public void writeXML(PrintWriter out) {
               out.println("<detailParameters>");
					
               for(int i = 0; i < dparams.size(); i++) {
                  ((DetailParameter) dparams.get(i)).writeXML(out);
               }

               out.println("</detailParameters>");
            }

            public void parseXML(Element tag) throws Exception {
            }
         }, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Get metric columns.
    */
   private void processGetMetricColumns(HttpServletRequest req,
      HttpServletResponse res) {
      // Writes every column of the metric's worksheet primary assembly as XML; the primary
      // assembly must be a TableAssembly.
      try {
         String metricName = (String) createContainer(req).get("metricName");
         Metric metric = manager.getMetric(metricName);
         Worksheet ws = metric.getWorksheet(metric.getAssetRepository());
         TableAssembly tassembly = (TableAssembly) ws.getPrimaryAssembly();
         final ColumnSelection columns = tassembly.getColumnSelection(true);
         
         writeAJAXResult(new XMLSerializable() {
            public void writeXML(PrintWriter out) {
               out.println("<columns>");
               Enumeration objs = columns.getAttributes();

               while(objs.hasMoreElements()) {
                  ((XMLSerializable) objs.nextElement()).writeXML(out);
               }

               out.println("</columns>");
            }

            public void parseXML(Element tag) throws Exception {
            }
         }, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Show the detail report panel.
    */
   private void processShowMetricReport(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception {
      // Renders the detail-report chooser for a metric. A report that is no longer registered
      // still stays preselected, and the page also gets a localized not-found message.
      String metricName = Tool.byteDecode(req.getParameter("metricName"));
      Metric metric = manager.getMetric(metricName);

      if(metric.getDetailReport() != null) {
         String reportName = metric.getDetailReport();
         if(!RepletRegistry.getRegistry().isReplet(reportName)) {
            vars.put("msg", Catalog.getCatalog().getString(
               "viewer.viewerPane.reportNotFoundParam",
               reportName));
         }

         vars.put("selected.report", metric.getDetailReport());
      }

      vars.put("metric.name", Tool.byteEncode(metricName));
      // reportEnabled tells the page, as the text true or false, whether the Report component is
      // available.
      vars.put("reportEnabled", "" + Tool.isComponentAvailable("Report"));
      final String pg = "/fendato/sree/adm/markup/scorecard_metric_report.html";
      showPage(pg, res, vars);
   }

   /**
    * Show metric's asset.
    */
   private void processShowMetricAsset(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception {
      // Renders the asset chooser for a metric. A removed asset only sets ASSET_REMOVED; otherwise
      // the asset's path and id are preselected.
      String name = Tool.byteDecode(req.getParameter("metricName"));
      Metric metric = null;
		
      if(name != null && !name.equals("")) {
         metric = manager.getMetric(name);
      }

      if(metric != null) {
         String asset = metric.getAsset();
			
         if(asset != null && !asset.equals("")) {
            if(metric.isAssetRemoved()) {
               vars.put("ASSET_REMOVED", Boolean.TRUE);
            }
            else {
               vars.put("asset.path", AssetEntry.createAssetEntry(asset).getPath());
               vars.put("asset.id", asset);
            }
         }
      }

      vars.put("metric.name", Tool.byteEncode(name));
      final String pg = "/fendato/sree/adm/markup/scorecard_metric_asset.html";
      showPage(pg, res, vars);
   }
	
   /**
    * Show metric's columns.
    */
   private void processShowMetricColumns(HttpServletRequest req, 
      HttpServletResponse res, Hashtable vars) throws Exception {
      // Renders the column chooser for a metric: measure and date-series lists built from the
      // asset's columns, the current choices and the prorating options. An unknown metric name
      // renders the page without these lists.
      Catalog catalog = Catalog.getCatalog(getPrincipal(req));
      String name = Tool.byteDecode(req.getParameter("metricName"));

      if(name != null && !name.equals("")) {
         vars.put("metric.name", Tool.byteEncode(name));
         Metric metric = manager.getMetric(name);

         if(metric != null) {
            // A missing or removed asset, or a worksheet that cannot be loaded, shows the no-asset
            // page.
            if(metric.getAsset() == null || metric.isAssetRemoved()) {
               showNoAsset(res, vars);
               return;
            }

            Worksheet ws = metric.getWorksheet(metric.getAssetRepository());

            if(ws == null) {
               showNoAsset(res, vars);
               return;
            }

            // ASSET_MODIFIED tells the page that the asset has changed since the metric was set
            // up.
            if(metric.isAssetModified()) {
               vars.put("ASSET_MODIFIED", Boolean.TRUE);
            }

            TableAssembly tassembly = (TableAssembly) ws.getPrimaryAssembly();
            ColumnSelection columns = tassembly.getColumnSelection(true);
            Vector measures = new Vector();
            Vector measure_values = new Vector();
            Vector dateSeries = new Vector();
            Vector dateSeries_values = new Vector();
            // Each list starts with a None entry whose value is the localized word itself.
            measures.add(catalog.getString("None"));
            measure_values.add(catalog.getString("None"));
            dateSeries.add(catalog.getString("None"));
            dateSeries_values.add(catalog.getString("None"));

            for(int i = 0; i < columns.getAttributeCount(); i++) {
               DataRef col = columns.getAttribute(i);
               Class cls = Tool.getDataClass(col.getDataType());
               String colName = col.getName();

               // When the column has an entity, its label drops everything up to the last dot,
               // e.g. Orders.total is shown as total; the value stays the full attribute.
               if(!(colName.lastIndexOf(".") < 0) && !col.isEntityBlank()) {
                  colName = colName.substring(colName.lastIndexOf(".") + 1);
               }

               // Date-typed columns go to the date-series list and numeric ones to the measure
               // list; columns of any other type are not offered.
               if(Date.class.isAssignableFrom(cls)) {
                  dateSeries_values.add(col.getAttribute());
                  dateSeries.add(colName);
               }
               else if(Number.class.isAssignableFrom(cls)) {
                  measure_values.add(col.getAttribute());
                  measures.add(colName);
               }
            }

            vars.put("measure", measures);
            vars.put("measure.values", measure_values);
            vars.put("dateSeries", dateSeries);
            vars.put("dateSeries.values", dateSeries_values);

            if(metric.getMeasure() != null) {
               vars.put("measure.def", metric.getMeasure().getAttribute());
            }

            if(metric.getDateSeries() != null) {
               vars.put("dateSeries.def", metric.getDateSeries().getAttribute());
            }

            // Prorating choices run from 0 to 6; the stored method is used as an index into these
            // values, so it must lie in that range.
            String[] prorValues = new String[] {"0", "1", "2", "3", "4", "5", "6"};
            String[] prorText = new String[] {
               catalog.getString("None"), catalog.getString("Average"), 
               catalog.getString("Minimum"),catalog.getString("Maximum"), 
               catalog.getString("First"), catalog.getString("Last"), 
               catalog.getString("Regression")};
   
            vars.put("prorating", prorValues);
            vars.put("prorating.text", prorText);
            vars.put("prorating.def", prorValues[metric.getProratingMethod()]);
         }
      }

      final String pg = "/fendato/sree/adm/markup/scorecard_metric_columns.html";
      showPage(pg, res, vars);
   }

   /**
    * Save target and record the action for auditing.
    */
   private void saveTarget(String name, Target target, ServiceRequest request, 
      String operation, String comment) throws Exception 
   {
      // Stores a target through the manager and, in viewer mode, records the operation for
      // auditing. The record starts as a failure, becomes a success once addTarget returns, and is
      // inserted in finally, so failed saves are recorded too.
      AuditDAO auditDAO = null;
      ActionRecord actionRecord = null;
       
      // get user information
      Principal principal = request.getPrincipal();
      	
      // only record the activity for viewer
      if (isViewer()) {
         auditDAO = AuditDAOManager.getAuditDAO(); 
         // Without a principal, a new session id with the usr_ prefix and the target name is
         // generated for the record.
         String sessionID = (principal == null) ?
            XSessionService.createSessionID("usr_", name) :
            ((XPrincipal) principal).getSessionID();

	      Date timestamp = new Date(System.currentTimeMillis());

	      actionRecord = new ActionRecord(sessionID,
	         operation,
	         name,
	         "target",
	         new java.sql.Date(timestamp.getTime()),
	         "failure", null); 
	   }

	   try {
		   manager.addTarget(target);
	      // On success the optional comment is stored in the record's error field, e.g. the new
	      // name text written by a rename.
	      if(actionRecord != null) {
	         actionRecord.setActionStatus("success");
	         if(comment != null) {
	            actionRecord.setActionError(comment);
            }
	      }
	   }
	   catch(Exception ex) {
	      // On failure the record holds the exception message followed by the comment, or by an
	      // empty string when there is none.
	      if(actionRecord != null) {
	         actionRecord.setActionStatus("failure");
	         String comment0 = (comment == null) ? "" : comment;
	         actionRecord.setActionError(ex.getMessage() + ", " + comment0);
	      }
	      // The exception is rethrown after the record is prepared, so callers still report the
	      // failure to the client.
	      throw ex;
	   }
	   finally {
	      if(auditDAO != null && actionRecord != null) {
	         actionRecord.executeInsert(auditDAO);
	      }
	   }
   }
	
   /**
    * Process getAssetTree request.
    * @param req servlet request.
    * @param res servlet response.
    */
   private void processGetAssetTree(HttpServletRequest req,
      HttpServletResponse res) {
      // Returns the children of one asset-tree node for the asset chooser. The node arrives as an
      // encoded SourceEntry and its children are sent back as SourceEntry objects.
      try {
         Document doc = Tool.parseXML(req.getInputStream());
         Element node = (Element) doc.getFirstChild();
         SourceEntry sentry = new SourceEntry();
         sentry.setEncoding(true);
         sentry.parseXML(node);
        
         // update tree
         if(sentry.getClassname().indexOf("$AssetRoot") != -1 && model != null) {
            model.refresh();
         }
        
         // The requested entry must be a folder; any other entry fails the cast and the exception
         // is sent back.
         BindingTreeModel.Folder entry = (BindingTreeModel.Folder) createEntry(sentry);
         BindingTreeModel.Entry[] entries = entry.getEntries();
         SourceEntry[] rentries = new SourceEntry[entries.length];

         for(int i = 0; i < entries.length; i++) {
            rentries[i] = new SourceEntry(entries[i]);
            rentries[i].setEncoding(true);
         }

         // Apart from the top-level folder, the children are attached to the requested entry and
         // sorted there; the reply itself is the rentries array.
         if(sentry.getClassname().indexOf("$SRRootFolder") == -1) {
            sentry.setEntires(rentries);
            sentry.sort();
         }
  
         writeAJAXResult(rentries, res);
      }
      catch(Exception e) {
         SreeLog.print(e);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Create entry for SourceEntry.
    */
   private BindingTreeModel.Entry createEntry(SourceEntry sentry) {
      // Picks the entry for a node by a marker in its class name: the three folders defined in
      // this class are built directly, and any other node is resolved against the binding tree
      // model.
      if(sentry.getClassname().indexOf("$DatasourceRoot") != -1) {
         return new DatasourceRoot();
      }
      else if(sentry.getClassname().indexOf("$SRRootFolder") != -1) {
         return new SRRootFolder();
      }
      else if(sentry.getClassname().indexOf("$ActionRoot") != -1) {
         return new ActionRoot();
      }
      else {
         return sentry.getEntry(getBindingTreeModel());
      }
   }

   /**
    * Get a binding tree model.
    */
   private BindingTreeModel getBindingTreeModel() {
      // Builds the binding tree model on first use and keeps it in the model field for later
      // requests.
      if(model == null) {
         // The context shows assets and visible queries only; there is no report, element or
         // design session, and every other display option is off.
         model = new BindingTreeModel(new BindingTreeModel.Context() {
            public XRepository getRepository() {
               try {
                  return XFactory.getRepository();
               }
               catch(RemoteException ex) {
                  SreeLog.print(ex, SreeLog.ERROR);
               }
               return null;
            }
            public AssetRepository getAssetRepository() {
               return AssetUtil.getAssetRepository(false);
            }
            public DesignSession getDesignSession() {
               return null;
            }
            public ReportElement getElement() {
               return null;
            }
            public ReportSheet getReport() {
               return null;
            }
            public boolean isAll() {
               return false;
            }
            public boolean isBlocked() {
               return false;
            }
            public boolean isDisplayAsset() {
               return true;
            }
            public boolean isDisplayDataView() {
               return false;
            }
            public boolean isDisplayEmbeddedData() {
               return false;
            }
            public boolean isDisplayEmptyReportScope() {
               return false;
            }
            public boolean isDisplayEmptyDataSource() {
               return false;
            }
            public boolean isDisplayLocalQuery() {
               return false;
            }
            public boolean isDisplayReport() {
               return false;
            }
            public boolean isDisplayUserScope() {
               return false;
            }
            public boolean isVisibleQueryOnly() {
               return true;
            }
         });
      }

      return model;
   }

   /**
    * Process setActionProperties request.
    */
   private void processSetActionProperties(HttpServletRequest req, 
      HttpServletResponse res) {
      // Sets the default property values of a registered action class from the container. Every
      // key except actionClass is matched against the bean's property names, and keys with no
      // matching property are ignored.
      try {
         XMLContainer params = createContainer(req);
         String actionClass = (String) params.get("actionClass");
         TargetAction action = manager.getTargetAction(actionClass);
         PropertyDescriptor[] props = action.getBeanInfo().getPropertyDescriptors();
         String[] names = params.keys();

         for(int i = 0; i < names.length; i++) {
            if(names[i].equals("actionClass")) {
               continue;
            }
				
            for(int j = 0; j < props.length; j++) {
               if(props[j].getName().equals(names[i])) {
                  String pvalue = (String) params.get(names[i]);
                  Object paramValue = null;
                  Class ptype = props[j].getPropertyType();

                  // Conversion follows the same rules as in processSetTargetAction: blank becomes
                  // null, dates are epoch milliseconds, and types outside the list get null.
                  if(pvalue == null || pvalue.trim().length() == 0) {
                     paramValue = null;
                  }
                  else {
                     pvalue = pvalue.trim();

                     if(Date.class.isAssignableFrom(ptype)) {
                        paramValue = new Date(Long.parseLong(pvalue));
                     }
                     else if(byte.class.isAssignableFrom(ptype) ||
                             Byte.class.isAssignableFrom(ptype)) {
                        paramValue = Byte.valueOf(pvalue);
                     }
                     else if(short.class.isAssignableFrom(ptype) ||
                             Short.class.isAssignableFrom(ptype)) {
                        paramValue = Short.valueOf(pvalue);
                     }
                     else if(int.class.isAssignableFrom(ptype) ||
                             Integer.class.isAssignableFrom(ptype)) {
                        paramValue = Integer.valueOf(pvalue);
                     }
                     else if(long.class.isAssignableFrom(ptype) ||
                             Long.class.isAssignableFrom(ptype)) {
                        paramValue = Long.valueOf(pvalue);
                     }
                     else if(float.class.isAssignableFrom(ptype) ||
                             Float.class.isAssignableFrom(ptype)) {
                        paramValue = Float.valueOf(pvalue);
                     }
                     else if(double.class.isAssignableFrom(ptype) ||
                             Double.class.isAssignableFrom(ptype)) {
                        paramValue = Double.valueOf(pvalue);
                     }
                     else if(boolean.class.isAssignableFrom(ptype) ||
                             Boolean.class.isAssignableFrom(ptype)) {
                        paramValue = Boolean.valueOf(pvalue);
                     }
                     else if(char.class.isAssignableFrom(ptype) ||
                             Character.class.isAssignableFrom(ptype)) {
                        paramValue = new Character(pvalue.charAt(0));
                     }
                     else if(String.class.isAssignableFrom(ptype)) {
                        paramValue = pvalue;
                     }
                  }

                  Method setter = props[j].getWriteMethod();
                  setter.invoke(action, new Object[] {paramValue});
                  break;
               }
            }
         }

         // The configured action is passed to addTargetAction again so the manager stores it with
         // its new values.
         manager.addTargetAction(action);
         writeAJAXResult(null, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Process setTriggerProperties request.
    */
   private void processSetTriggerProperties(HttpServletRequest req, 
      HttpServletResponse res) {
      // Same as processSetActionProperties, for a registered trigger class keyed by triggerClass.
      try {
         XMLContainer params = createContainer(req);
         String triggerClass = (String) params.get("triggerClass");
         TargetTrigger trigger = manager.getTargetTrigger(triggerClass);
         PropertyDescriptor[] props = trigger.getBeanInfo().getPropertyDescriptors();
         String[] names = params.keys();

         for(int i = 0; i < names.length; i++) {
            if(names[i].equals("triggerClass")) {
               continue;
            }
				
            for(int j = 0; j < props.length; j++) {
               if(props[j].getName().equals(names[i])) {
                  String pvalue = (String) params.get(names[i]);
                  Object paramValue = null;
                  Class ptype = props[j].getPropertyType();

                  if(pvalue == null || pvalue.trim().length() == 0) {
                     paramValue = null;
                  }
                  else {
                     pvalue = pvalue.trim();

                     if(Date.class.isAssignableFrom(ptype)) {
                        paramValue = new Date(Long.parseLong(pvalue));
                     }
                     else if(byte.class.isAssignableFrom(ptype) ||
                             Byte.class.isAssignableFrom(ptype)) {
                        paramValue = Byte.valueOf(pvalue);
                     }
                     else if(short.class.isAssignableFrom(ptype) ||
                             Short.class.isAssignableFrom(ptype)) {
                        paramValue = Short.valueOf(pvalue);
                     }
                     else if(int.class.isAssignableFrom(ptype) ||
                             Integer.class.isAssignableFrom(ptype)) {
                        paramValue = Integer.valueOf(pvalue);
                     }
                     else if(long.class.isAssignableFrom(ptype) ||
                             Long.class.isAssignableFrom(ptype)) {
                        paramValue = Long.valueOf(pvalue);
                     }
                     else if(float.class.isAssignableFrom(ptype) ||
                             Float.class.isAssignableFrom(ptype)) {
                        paramValue = Float.valueOf(pvalue);
                     }
                     else if(double.class.isAssignableFrom(ptype) ||
                             Double.class.isAssignableFrom(ptype)) {
                        paramValue = Double.valueOf(pvalue);
                     }
                     else if(boolean.class.isAssignableFrom(ptype) ||
                             Boolean.class.isAssignableFrom(ptype)) {
                        paramValue = Boolean.valueOf(pvalue);
                     }
                     else if(char.class.isAssignableFrom(ptype) ||
                             Character.class.isAssignableFrom(ptype)) {
                        paramValue = new Character(pvalue.charAt(0));
                     }
                     else if(String.class.isAssignableFrom(ptype)) {
                        paramValue = pvalue;
                     }
                  }

                  Method setter = props[j].getWriteMethod();
                  setter.invoke(trigger, new Object[] {paramValue});
                  break;
               }
            }
         }

         // The trigger is passed to addTargetTrigger again so the manager stores it with the new
         // values.
         manager.addTargetTrigger(trigger);
         writeAJAXResult(null, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Show action class for target action.
    */
   private void processShowActionClass(HttpServletRequest req,
      HttpServletResponse res, Hashtable vars) throws Exception {
      // Renders the action-class page; the display name and description are only set when the
      // manager knows the class.
      String action = Tool.byteDecode(req.getParameter("actionClass"));

      if(action != null) {
         TargetAction ta = manager.getTargetAction(action);

         if(ta != null) {
            vars.put("HAVE_ACTION_CLASS", Boolean.TRUE);
            vars.put("display.name", ta.getDisplayName());
            vars.put("description", ta.getDescription());
         }

         vars.put("action.class", Tool.byteEncode(action));
      }

      final String pg = "/fendato/sree/adm/markup/scorecard_action_class.html";
      showPage(pg, res, vars);
   }

   /**
    * Get a target action's properties.
    * @param req servlet request.
    * @param res servlet response.
    */
   private void processGetActionProperties(HttpServletRequest req, 
      HttpServletResponse res) {
      // Lists the expert properties of a registered action class as byte-encoded name, display
      // name, type and value. A null BeanInfo or descriptor array gives an empty list.
      try {
         XMLContainer params = createContainer(req);
         String actionClass = (String) params.get("actionClass");
         TargetAction action = manager.getTargetAction(actionClass);
         BeanInfo info = action.getBeanInfo();
         XMLSerializable[] array = null;

         if(info == null) {
            array = new XMLSerializable[0];
         }
         else {
            PropertyDescriptor[] props = info.getPropertyDescriptors();

            if(props == null) {
               array = new XMLSerializable[0];
            }
            else {
               ArrayList params2 = new ArrayList();
         
               for(int i = 0; i < props.length; i++) {
                  final PropertyDescriptor prop = props[i];

                  // Only expert properties are listed here, the reverse of the per-target action
                  // editor in processGetTargetAction.
                  if(prop.isExpert()) {
                     params2.add(new XMLSerializable() {
                        public void writeXML(PrintWriter out) {
                           out.print("<property>");
                           out.print("<propertyName><![CDATA[" +
                              Tool.byteEncode(prop.getName()) + "]]></propertyName>");
                           out.print("<displayName><![CDATA[" + Tool.
																							byteEncode(prop.getDisplayName()) + "]]></displayName>");

                           Class cls = prop.getPropertyType();
                           String name = Tool.byteEncode(cls.getName());
                           out.print("<dataType><![CDATA[" + name + "]]></dataType>");
                           Object value = null;
            
                           try {
                              Method getter = prop.getReadMethod();
                              value = getter.invoke(action);
                           }
                           catch(Exception ex) {
                              value = null;
                              SreeLog.print(ex, SreeLog.ERROR);
                           }
      
                           // Values are written with toString and byte-encoded; a getter that
                           // fails or is missing gives an empty value.
                           String str = value == null ? "" : Tool.byteEncode(value.toString());
                           out.print("<propertyValue><![CDATA[" + str + "]]></propertyValue>");
                           out.print("</property>");
                        }

                        public void parseXML(Element tag) throws Exception {
                        }
                     });
                  }
               }

               array = new XMLSerializable[params2.size()];
               params2.toArray(array);
            }
         }
			
         writeAJAXResult(array, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Show trigger class for target trigger.
    */
   private void processShowTriggerClass(HttpServletRequest req,
      HttpServletResponse res, Hashtable vars) throws Exception {
      // Renders the trigger-class page; the display name and description are only set when the
      // manager knows the class.
      String triggerClass = Tool.byteDecode(req.getParameter("triggerClass"));

      if(triggerClass != null) {
         TargetTrigger trigger = manager.getTargetTrigger(triggerClass);

         if(trigger != null) {
            vars.put("HAVE_TRIGGER_CLASS", Boolean.TRUE);
            vars.put("display.name", trigger.getDisplayName());
            vars.put("description", trigger.getDescription());
         }

         vars.put("trigger.class", Tool.byteEncode(triggerClass));
      }

      final String pg = "/fendato/sree/adm/markup/scorecard_trigger_class.html";
      showPage(pg, res, vars);
   }

   /**
    * Get a target trigger's properties.
    * @param req servlet request.
    * @param res servlet response.
    */
   private void processGetTriggerProperties(HttpServletRequest req, 
      HttpServletResponse res) {
      // Lists the expert properties of a registered trigger class in the same form as
      // processGetActionProperties.
      try {
         XMLContainer params = createContainer(req);
         String triggerClass = (String) params.get("triggerClass");
         TargetTrigger trigger = manager.getTargetTrigger(triggerClass);
         BeanInfo info = trigger.getBeanInfo();
         XMLSerializable[] array = null;

         if(info == null) {
            array = new XMLSerializable[0];
         }
         else {
            PropertyDescriptor[] props = info.getPropertyDescriptors();

            if(props == null) {
               array = new XMLSerializable[0];
            }
            else {
               ArrayList params2 = new ArrayList();
         
               for(int i = 0; i < props.length; i++) {
                  final PropertyDescriptor prop = props[i];

                  if(prop.isExpert()) {
                     params2.add(new XMLSerializable() {
                        public void writeXML(PrintWriter out) {
                           out.print("<property>");
                           out.print("<propertyName><![CDATA[" +
                              Tool.byteEncode(prop.getName()) + "]]></propertyName>");
                           out.print("<displayName><![CDATA[" + Tool.
																						  byteEncode(prop.getDisplayName()) + "]]></displayName>");

                           Class cls = prop.getPropertyType();
                           String name = Tool.byteEncode(cls.getName());
                           out.print("<dataType><![CDATA[" + name + "]]></dataType>");
                           Object value = null;
            
                           try {
                              Method getter = prop.getReadMethod();
                              value = getter.invoke(trigger);
                           }
                           catch(Exception ex) {
                              value = null;
                              SreeLog.print(ex, SreeLog.ERROR);
                           }
      
                           String str = value == null ? "" : Tool.byteEncode(value.toString());
                           out.print("<propertyValue><![CDATA[" + str + "]]></propertyValue>");
                           out.print("</property>");
                        }

                        public void parseXML(Element tag) throws Exception {
                        }
                     });
                  }
               }

               array = new XMLSerializable[params2.size()];
               params2.toArray(array);
            }
         }
			
         writeAJAXResult(array, res);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Process replaceActionClass request.
    */
   private void processReplaceActionClass(HttpServletRequest req, 
      HttpServletResponse res) {
      // Registers a new action class, or replaces an existing one, and answers with the new
      // display name.
      Catalog catalog = Catalog.getCatalog(getPrincipal(req));
      XMLContainer params = createContainer(req);
      String oldActionClass = (String) params.get("oldClass");
      String newActionClass = (String) params.get("newClass");
		
      // A class that is already registered is refused, so one class cannot appear twice.
      if(manager.getTargetAction(newActionClass) != null) {
         params = new XMLContainer(); 
         writeAJAXResult(catalog.getString("em.alert.action.duplicateClass"), res);
         return;
      }

      TargetAction action = null;

      try {
         // The new class is instantiated with its no-argument constructor before anything is
         // removed, so a bad name leaves the old registration in place.
         Class cls = Class.forName(newActionClass);
         action = (TargetAction) cls.newInstance();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(catalog.getString("Invalid Class") + ": " + newActionClass, res);
         return;
      }

      // An empty oldClass means a plain add; an oldClass the manager does not know is refused
      // before anything changes.
      if(oldActionClass != null && !oldActionClass.equals("")) {
         TargetAction oldAction = manager.getTargetAction(oldActionClass);

         if(oldAction == null) {
            writeAJAXResult(catalog.getString("em.alert.actionNotFound"), res);
            return;
         }

         manager.removeTargetAction(oldAction);
      }

      manager.addTargetAction(action);

      params = new XMLContainer();
      params.put("displayName", action.getDisplayName());
      writeAJAXResult(params, res);
   }

   /**
    * Process replaceTriggerClass request.
    */
   private void processReplaceTriggerClass(HttpServletRequest req, 
      HttpServletResponse res) {
      // Same flow as processReplaceActionClass, for trigger classes: refuse duplicates,
      // instantiate first, then swap the old registration for the new.
      Catalog catalog = Catalog.getCatalog(getPrincipal(req));
      XMLContainer params = createContainer(req);
      String oldTriggerClass = (String) params.get("oldClass");
      String newTriggerClass = (String) params.get("newClass");
		
      if(manager.getTargetTrigger(newTriggerClass) != null) {
         writeAJAXResult(catalog.getString("em.alert.trigger.duplicateClass"), res);
         return;
      }

      TargetTrigger trigger = null;

      try {
         Class cls = Class.forName(newTriggerClass);
         trigger = (TargetTrigger) cls.newInstance();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         writeAJAXResult(catalog.getString("Invalid Class") + ": " + newTriggerClass, res);
         return;
      }

      if(oldTriggerClass != null && !oldTriggerClass.equals("")) {
         TargetTrigger oldTrigger = manager.getTargetTrigger(oldTriggerClass);

         if(oldTrigger == null) {
            writeAJAXResult(catalog.getString("em.alert.triggerNotFound"), res);
            return;
         }

         manager.removeTargetTrigger(oldTrigger);
      }

      manager.addTargetTrigger(trigger);

      params = new XMLContainer();
      params.put("displayName", trigger.getDisplayName());
      writeAJAXResult(params, res);
   }

   /**
    * Process the request for the sub nodes of a scorecard tree node.
    */
   private void processTreeNodes(HttpServletRequest req, HttpServletResponse res) {
      // Returns the children of one node of the scorecard tree. The request names the node and its
      // type, both byte-encoded.
      try {
         Document tdoc = Tool.parseXML(req.getInputStream());
         Element root = (Element) tdoc.getFirstChild();
         String name = Tool.byteDecode(Tool.getValue(Tool.getChildNodeByTagName(root, "name")));
         String type = Tool.byteDecode(Tool.getValue(Tool.getChildNodeByTagName(root, "type")));
         Principal principal = getPrincipal(req);

         // The root answers four folder nodes, Triggers, Actions, Metrics and Targets, each with a
         // localized label.
         if("/".equals(name)) {
            Catalog catalog = Catalog.getCatalog(principal);
            XMLSerializable[] array = new XMLSerializable[4];
            array[0] = getTreeModel("Triggers", "trigger", catalog.getString("Triggers"), true);
            array[1] = getTreeModel("Actions", "action", catalog.getString("Actions"), true);
            array[2] = getTreeModel("Metrics", "metric", catalog.getString("Metrics"), true);
            array[3] = getTreeModel("Targets", "target", catalog.getString("Targets"), true);
            writeAJAXResult(array, res);
         }
         else {
            ArrayList array = new ArrayList();

            // Trigger and action children are named by class name and labelled by display name.
            if("trigger".equals(type)) {
               for(Enumeration e = manager.getTargetTriggers();
                  e.hasMoreElements();) {
                  TargetTrigger trigger = (TargetTrigger) e.nextElement();
                  name = trigger.getClass().getName();
                  String label = trigger.getDisplayName();
                  array.add(getTreeModel(name, "trigger", label, false));
               }
            }
            else if("action".equals(type)) {
               for(Enumeration e = manager.getTargetActions();
                  e.hasMoreElements();) {
                  TargetAction action = (TargetAction) e.nextElement();
                  name = action.getClass().getName();
                  String label = action.getDisplayName();
                  array.add(getTreeModel(name, "action", label, false));
               }
            }
            else if("metric".equals(type)) {
               for(Enumeration e = manager.getMetrics(); e.hasMoreElements();) {
                  Metric metric = (Metric) e.nextElement();
                  name = metric.getName();
                  // Metric and target children have no label, so the entry holds only their name,
                  // type and folder flag.
                  String label = null;
                  array.add(getTreeModel(name, "metric", label, false));
               }
            }
            else if("target".equals(type)) {
               // Targets are limited to those the manager returns for the caller's principal;
               // metrics are listed without such a filter.
               for(Enumeration e = manager.getAllTargets(principal);
                  e.hasMoreElements();) {
                  Target target = (Target) e.nextElement();
                  name = target.getName();
                  String label = null;
                  array.add(getTreeModel(name, "target", label, false));
               }
            }

            XMLSerializable[] array2 = new XMLSerializable[array.size()];
            array.toArray(array2);
            writeAJAXResult(array2, res);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         writeAJAXResult(e, res);
      }
   }

   /**
    * Initialize vars for each request.
    */
   private void initVars(HttpServletRequest req, Hashtable vars) {
      SreeEnv.getProperty("sree.home");
      // SERVLET is the configured admin servlet, or the request URI when replet.adm.servlet is not
      // set.
      vars.put("SERVLET", new String(SreeEnv.getProperty("replet.adm.servlet", req.getRequestURI())));
      vars.put("sessionID", HTMLUtil.getSessionID(req));
      // op gets the scorecards_ prefix, which the pages can use to build their own op values.
      vars.put("op", "scorecards_");
   }

   /**
    * Builds one tree entry as XML with byte-encoded fields; a null name, type or label is left
    * out, while folder is always written as true or false.
    */
   private XMLSerializable getTreeModel(final String name, final String type,
      final String label, final boolean folder) {
      return new XMLSerializable() {
         public void writeXML(PrintWriter out) {
            out.write("<entry>");

            if(name != null) {
               out.write("<name><![CDATA[" + 
                  Tool.byteEncode(name) + "]]></name>");
            }

            if(type != null) {
               out.write("<type><![CDATA[" + 
                  Tool.byteEncode(type) + "]]></type>");
            }

            if(label != null) {
               out.write("<label><![CDATA[" + 
                  Tool.byteEncode(label) + "]]></label>");
            }

            out.write("<folder><![CDATA[" + 
               Tool.byteEncode(folder + "") + "]]></folder>");

            out.write("</entry>");
         }

         public void parseXML(Element tag) throws Exception  {
         }
      };
   }

   /**
    * Tells whether the security engine has a provider object. Other checks in this handler read
    * the security.provider property instead; any failure here is logged and counts as disabled.
    */
   private boolean isSecurityEnabled() {
      try {
         return SecurityEngine.getSecurity().getSecurityProvider() != null;
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return false;
   }

   /**
    * Shared scorecard store that all handlers read and write; set once in the constructor.
    */
   private ScorecardManager manager = null;
   /**
    * Replet repository used for folders, printers and detail-report parameters; null when the
    * constructor's lookup failed.
    */
   private RepletRepository engine = null;
   /**
    * Binding tree model, built on first use by getBindingTreeModel and shared by the asset-tree
    * requests that follow.
    */
   private BindingTreeModel model = null;
   
   /**
    * Leaf entry under ActionRoot, holding a localized label and a type code set by ActionRoot.
    */
   public class ActionEntry extends BindingTreeModel.Entry {
      public ActionEntry(String name) {
         // BindingTreeModel.Entry is an inner class of the model, so the superclass constructor is
         // qualified with the handler's model, which is built here when needed.
         ScorecardHandler.this.getBindingTreeModel().super();
         this.name = name;
      }

      public BindingTreeModel.Entry getParent() {
         return new ActionRoot();
      }

      public int score() {
         return 0;
      }

      public Icon getIcon() {
         return null;
      }

      /**
       * The icon path is picked by the entry's localized label; a label not listed gives null.
       */
      public String getIconPath() {
         String iconPath = null;
         
         if(name == Catalog.getCatalog().getString("Schedule Task")) {
            iconPath = "/fendato/sree/adm/markup/images/schedule.gif";
         }
         else if(name == Catalog.getCatalog().getString("Adhoc")) {
            iconPath = "/fendato/sree/adm/markup/images/adhoc.gif";
         }
         else if(name == Catalog.getCatalog().getString("Visual Composer")) {
            iconPath = "/fendato/sree/adm/markup/images/exploreview.gif";
         }
         else if(name == Catalog.getCatalog().getString("Dashboard")) {
            iconPath = "/fendato/sree/adm/markup/images/dashboard.gif";
         }
         else if(name == Catalog.getCatalog().getString("Physical Table")) {
            iconPath = "/fendato/sree/adm/markup/images/physicaltable.gif";
         }
            
         return iconPath;
      }

      public String getName() {
         return name;
      }

      public int getType() {
         return type;
      }

      public void setType(int type) {
         this.type = type;
      }
      
      private String name;
      private int type;

      /**
       * Type codes given to the entries built by ActionRoot.
       */
      public static final int DASHBOARD = 9;
      public static final int EXPLOREVIEW = 10;
      public static final int ADHOC = 11;
      public static final int SCHEDULE_TASK = 12;
   }

   /**
    * Fixed folder listing five action entries; its parent is a new SRRootFolder.
    */
   public class ActionRoot extends BindingTreeModel.Folder {
      public ActionRoot() {
         ScorecardHandler.this.getBindingTreeModel().super();
      }

      public BindingTreeModel.Entry getParent() {
         return new SRRootFolder();
      }

      public int score() {
         return 0;
      }

      public Icon getIcon() {
         return null;
      }

      public String getIconPath() {
         return "/fendato/sree/adm/markup/images/action.gif";
      }

      public String getName() {
         return Catalog.getCatalog().getString("Action");
      }

      /**
       * Five entries in fixed order, each typed with an ActionEntry constant except the last,
       * which gets code 8 directly.
       */
      public BindingTreeModel.Entry[] getEntries() {
         ActionEntry[] entries = new ActionEntry[5];
         entries[0] = new ActionEntry(Catalog.getCatalog().getString("Schedule Task"));
         entries[0].setType(ActionEntry.SCHEDULE_TASK);
         entries[1] = new ActionEntry(Catalog.getCatalog().getString("Adhoc"));
         entries[1].setType(ActionEntry.ADHOC);
         entries[2] = new ActionEntry(Catalog.getCatalog().getString("Visual Composer"));
         entries[2].setType(ActionEntry.EXPLOREVIEW);
         entries[3] = new ActionEntry(Catalog.getCatalog().getString("Dashboard"));
         entries[3].setType(ActionEntry.DASHBOARD);
         entries[4] = new ActionEntry(Catalog.getCatalog().getString("Physical Table"));
         entries[4].setType(8);

         return entries;
      }
   }
   
   /**
    * Folder listing just the data-source folders found among the model root's entries.
    */
   public class DatasourceRoot extends BindingTreeModel.Folder {
      public DatasourceRoot() {
         ScorecardHandler.this.getBindingTreeModel().super();
      }

      public BindingTreeModel.Entry getParent() {
         return new SRRootFolder();
      }

      public int score() {
         return 0;
      }

      public Icon getIcon() {
         return null;
      }

      public String getIconPath() {
         return "/fendato/report/design/composition/images/query.gif";
      }

      public String getName() {
         return Catalog.getCatalog().getString("Data Source");
      }

      /**
       * Keeps only the root entries that are data-source folders, in the root's order.
       */
      public BindingTreeModel.Entry[] getEntries() {
         Object root = ScorecardHandler.this.getBindingTreeModel().getRoot();
         BindingTreeModel.Entry[] entries = ((BindingTreeModel.RootFolder) root).getEntries();
         ArrayList flist = new ArrayList();
         
         for(int i = 0; i < entries.length; i++) {
            BindingTreeModel.Entry entry = entries[i];

            if(entry instanceof BindingTreeModel.DataSourceFolder) {
               flist.add(entry);
            }
         }
  
         BindingTreeModel.Entry[] fentries = new BindingTreeModel.Entry[flist.size()];
         flist.toArray(fentries);
			
         return fentries;
      }
   }
   
   /**
    * Top folder of the asset tree; it has no parent, name or icon.
    */
   public class SRRootFolder extends BindingTreeModel.Folder { 
      public SRRootFolder() {
         ScorecardHandler.this.getBindingTreeModel().super();
      }

      public BindingTreeModel.Entry getParent() {
         return null;
      }

      public int score() {
         return 0;
      }

      public Icon getIcon() {
         return null;
      }

      public String getIconPath() {
         return null;
      }

      public String getName() {
         return null;
      }

      /**
       * Lists the DatasourceRoot first, then the model root's entries apart from data-source and
       * report folders, and the ActionRoot last; data sources therefore appear only inside
       * DatasourceRoot.
       */
      public BindingTreeModel.Entry[] getEntries() {
         Object root = ScorecardHandler.this.getBindingTreeModel().getRoot();
         BindingTreeModel.Entry[] entries = ((BindingTreeModel.RootFolder) root).getEntries();
         ArrayList nlist = new ArrayList();
         nlist.add(new DatasourceRoot());
         
         for(int i = 0; i < entries.length; i++) {
            BindingTreeModel.Entry entry = entries[i];

            if(entry instanceof BindingTreeModel.DataSourceFolder ||
               entry instanceof BindingTreeModel.ReportFolder) {
               continue;
            }
            else {
               nlist.add(entry);
            }
         }
			
         nlist.add(new ActionRoot());
         BindingTreeModel.Entry[] sentries = new BindingTreeModel.Entry[nlist.size()];
         nlist.toArray(sentries);
			
         return sentries;
      }
   }
}
