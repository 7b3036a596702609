/*
 * Serves the scheduler administration pages and their AJAX calls, choosing a handler from the "op"
 * and "action" request parameters. The process method copies the global properties into a
 * per-request table, fills in common values with initVars, then either renders a markup page,
 * answers a tree or settings request with XML, or forwards the request to the task, cycle or
 * activity controller. Scheduler settings are read from and written to SreeEnv, and the scheduler
 * is stopped and started through SUtil. The task and cycle controllers are created on the first
 * request and then reused by later requests on the same instance.
 */
package fendato.sree.adm;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.DataCycleManager;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.schedule.ScheduleClient;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * SchedulerController, this class handles the request from the scheduler 
 * administration page.
 * Supported operations:<br>
 * scheduleLoadScheduler - load the scheduler page.<br>
 * scheduleLog - show the scheduler log page.
 */
public class SchedulerController extends AdmHandler {
   @Override
   public void process(HttpServletRequest req, HttpServletResponse res) {
      String op = req.getParameter("op");
      String action = req.getParameter("action");
      // The clone is a separate table, so values put into pos for one page do not change the
      // global properties.
      Hashtable pos = (Hashtable) SreeEnv.getProperties().clone();

      try {
	 initVars(req, pos);

         // For "scheduler_", no action renders the page and any action is handled as an AJAX
         // settings or control call.
         if("scheduler_".equals(op)) {
            if(action == null) {
               showPage("/fendato/sree/adm/markup/scheduler.html", res, pos);
            }
            else {
               processSchedulerPage(req, res);
            }

            return;
         }

         if(op.equals("scheduler_tab")) {
            showPage("/fendato/sree/adm/markup/" +
                     "schedule_tab.html", res, pos);
            return;
         }
         
         if(op.equals("scheduler_tree")) {
            // tasks are disabled only when worksheets are available without reports
            if(!Tool.isComponentAvailable("Report") &&
               Tool.isComponentAvailable("DataWorksheet"))
            {
               pos.remove("SCHEDULE_TASK_ENABLED");
            }
            else {
               pos.put("SCHEDULE_TASK_ENABLED", Boolean.TRUE);
            }
            
            showPage("/fendato/sree/adm/markup/schedule_tree.html", res, pos);
            return;
         }
         
         if(op.equals("scheduler_getSubNodes")) {
            // The request body is XML whose first child holds byte-encoded name and type elements,
            // the same encoding that getTreeModel writes.
            Element item = (Element) Tool.parseXML(req.getInputStream()).getFirstChild();
            Element nameElem = Tool.getChildNodeByTagName(item, "name");
            String name = Tool.byteDecode(Tool.getValue(nameElem));
            Element typeElem = Tool.getChildNodeByTagName(item, "type");
            String type = Tool.byteDecode(Tool.getValue(typeElem));
            Principal principal = getPrincipal(req);

            // The root "/" returns the two fixed folders, "task" and "cycle", with
            // catalog-translated labels; later calls pass one of those types back to list its
            // children.
            if("/".equals(name)) {
               Catalog catalog = Catalog.getCatalog(principal);
               XMLSerializable[] nodes = new XMLSerializable[2];
               nodes[0] = getTreeModel("Scheduled Tasks", "task",
                  catalog.getString("Scheduled Tasks"), true, true, false);
               nodes[1] = getTreeModel("Cycles", "cycle",
                  catalog.getString("Cycles"), true, true, false);
               writeAJAXResult(nodes, res);
            }
            else {
               Vector nodes = new Vector();

               if("task".equals(type)) {
                  Vector tasks = ScheduleManager.getScheduleManager().getScheduleTasks(principal);

                  for(int i = 0; i < tasks.size(); i++) {
                     ScheduleTask task = (ScheduleTask) tasks.get(i);

                     // don't display alert target tasks
                     try {
                        // The class is looked up by name on each pass; if the lookup fails, the
                        // error is logged and the task is still listed.
                        if(Class.forName("fendato.analytic.alert.Target").isAssignableFrom(task.getClass())) {
                           continue;
                        }
                     }
                     catch(Throwable ex) {
                        SreeLog.print(ex, SreeLog.ERROR);
                     }

                     nodes.add(getTreeModel(task.getName(), "task", null, false,
                        task.isEditable(), task.isRemovable()));
                  }
               }
               else if("cycle".equals(type)) {
                  // The cycles are copied into a list and sorted, so the tree shows them in their
                  // natural order; this needs the cycle objects to be Comparable.
                  ArrayList cycleList = Collections.list(DataCycleManager.getDataCycleManager().getDataCycles());
                  Collections.sort(cycleList);

                  for(Object c : cycleList) {
                     nodes.add(getTreeModel(c.toString(), "cycle", null, false, true, true));
                  }
               }

               // An unrecognised type leaves nodes empty, so an empty result is written rather
               // than an error.
               XMLSerializable[] result = new XMLSerializable[nodes.size()];
               nodes.copyInto(result);
               writeAJAXResult(result, res);
            }
            
            return;
         }

         if(op.equals("scheduler_cycles")) {
	    dataCycleHandler.process(req, res);
	    return;
	 }
         else if(op.equals("scheduler_tasks")) {
            taskController.process(req, res);
	    return;
         }
         else if(op.equals("scheduler_activity")) {
	    tac.process(req, res);
	    return;
	 }
	 else if(op.equals("scheduler_log")) {
	    scheduleLog(req, res, pos);
	    return;
	 }	 
	 else if(action != null && !action.equals("")) {
	    return;
	 }
	 
         scheduleLoadScheduler(req, res, pos);
	 return;
      }
      catch(Exception exc) {
         SreeLog.print(exc, SreeLog.ERROR);
         
         if(isAJAXRequest(req)) {
            writeAJAXResult(exc, res);
         }
         else {
            HTMLUtil.showError(exc.toString() + ", see log file for details.", res);
         }
      }
   }

   private void processSchedulerPage(HttpServletRequest req,
                                     HttpServletResponse res)
      throws Exception
   {
      String action = req.getParameter("action");
      
      if("get".equals(action)) {
         Catalog catalog = Catalog.getCatalog();
         XMLContainer container = new XMLContainer();
         // File defaults are built from sree.home; for example, a home of "/srv/sree" gives
         // "/srv/sree/schedule.xml", and an unset home gives "/schedule.xml".
         String home = SreeEnv.getProperty("sree.home", "");
         boolean running = client.isRunning(2000L);

	 container.put("schedule.concurrency", SreeEnv.getProperty("schedule.concurrency", "3"));
	 container.put("schedule.task.file", SreeEnv.getProperty("schedule.task.file", home + "/schedule.xml"));
	 container.put("schedule.activity.file", SreeEnv.getProperty("schedule.activity.file", home + "/schedule-activity.xml"));
	 container.put("schedule.log.file", SreeEnv.getProperty("schedule.log.file", home + "/schedule.log"));
	 container.put("scheduler.rmi.port", SreeEnv.getProperty("scheduler.rmi.port", "1099"));
	 container.put("scheduler.classpath", SreeEnv.getProperty("scheduler.classpath", 
                                                                  SUtil.getApplicationClasspath(this)));
         // The status text goes through the catalog, so "Running" or "Stopped" is shown
         // translated, while schedule.running carries the raw boolean for the page script.
         container.put("scheduler.status", catalog.getString(getSchedulerStatus(running)));
	 container.put("schedule.status.check.email", SreeEnv.getProperty("schedule.status.check.email", ""));
	 container.put("schedule.status.check.email.subject", 
                       SreeEnv.getProperty("schedule.status.check.email.subject", "scheduler off"));
	 container.put("schedule.status.check.email.message",
		       SreeEnv.getProperty("schedule.status.check.email.message", "scheduler stopped"));
	 container.put("schedule.auto.start", SreeEnv.getProperty("schedule.auto.start", "true"));
	 container.put("schedule.auto.down", SreeEnv.getProperty("schedule.auto.down", "true"));
         container.put("schedule.options.notificationEmail", 
	    SreeEnv.getProperty("schedule.options.notificationEmail", "CHECKED"));
         container.put("schedule.options.saveToDisk", 
	    SreeEnv.getProperty("schedule.options.saveToDisk", "CHECKED"));
         container.put("schedule.options.printToPrinters", 
	    SreeEnv.getProperty("schedule.options.printToPrinters", "CHECKED"));
         container.put("schedule.options.emailDelivery", 
	    SreeEnv.getProperty("schedule.options.emailDelivery", "CHECKED"));
         container.put("schedule.options.saveInArchive", 
	    SreeEnv.getProperty("schedule.options.saveInArchive", "CHECKED"));
	 container.put("schedule.memory.min", SreeEnv.getProperty("schedule.memory.min", "64"));
	 container.put("schedule.memory.max", SreeEnv.getProperty("schedule.memory.max", "512"));
         container.put("schedule.running", running + "");
         writeAJAXResult(container, res);
      }
      else if("edit".equals(action)) {
         // The running state is captured before stopping, so the scheduler is restarted at the end
         // only if it was running, and then with the new settings.
         boolean running = client.isRunning();

    	 if(client.isRunning()) {
            SUtil.stopScheduler();
         }

         // Only the keys set below are written back; the task, activity and log file paths shown
         // by "get" are not changed by this action.
         XMLContainer container = createContainer(req);
	 SreeEnv.setProperty("schedule.concurrency", (String) container.get("schedule.concurrency"));
	 SreeEnv.setProperty("scheduler.rmi.port", (String) container.get("scheduler.rmi.port"));
	 SreeEnv.setProperty("scheduler.classpath", (String) container.get("scheduler.classpath"));
	 SreeEnv.setProperty("schedule.status.check.email",
			     (String) container.get("schedule.status.check.email"));
	 SreeEnv.setProperty("schedule.status.check.email.subject",
			     (String) container.get("schedule.status.check.email.subject"));
	 SreeEnv.setProperty("schedule.status.check.email.message",
			     (String) container.get("schedule.status.check.email.message"));
	 SreeEnv.setProperty("schedule.auto.start", (String) container.get("schedule.auto.start"));
	 SreeEnv.setProperty("schedule.auto.down", (String) container.get("schedule.auto.down"));
         SreeEnv.setProperty("schedule.options.notificationEmail", 
	    (String) container.get("schedule.options.notificationEmail"));
         SreeEnv.setProperty("schedule.options.saveToDisk", 
	    (String) container.get("schedule.options.saveToDisk"));
         SreeEnv.setProperty("schedule.options.printToPrinters", 
	    (String) container.get("schedule.options.printToPrinters"));
         SreeEnv.setProperty("schedule.options.emailDelivery", 
	    (String) container.get("schedule.options.emailDelivery"));
         SreeEnv.setProperty("schedule.options.saveInArchive", 
	    (String) container.get("schedule.options.saveInArchive"));
	 SreeEnv.setProperty("schedule.memory.min", (String) container.get("schedule.memory.min"));
	 SreeEnv.setProperty("schedule.memory.max", (String) container.get("schedule.memory.max"));
         // Settings are saved before the restart so the restarted scheduler reads the new values.
         SreeEnv.save();
         
	 if(running)	{
            SUtil.startScheduler();
         }

         writeAJAXResult(null, res);
      }
      else if("start".equals(action)) {
         // Start always stops first, so it behaves the same as "restart" and also works when the
         // scheduler is already running.
         SUtil.stopScheduler();
         SUtil.startScheduler();
         writeAJAXResult(null, res);
      }
      else if("stop".equals(action)) {
         SUtil.stopScheduler();
         writeAJAXResult(null, res);
      }
      else if("restart".equals(action)) {
         SUtil.stopScheduler();
         SUtil.startScheduler();
         writeAJAXResult(null, res);
      }
      else {
         // The exception propagates to process, which reports it to the caller.
         throw new Exception("Undefined action: " + action);
      }
   }

   /**
    * Shorthand for the three-argument form with inHTML set to false.
    */
   void initVars(HttpServletRequest req,Hashtable pos) throws Exception {
      initVars(req, pos, false);
   }

   /**
    * Initialize some common variables.
    */
   void initVars(HttpServletRequest req,Hashtable pos,boolean inHTML)
      throws Exception
   {
      // The replet.adm.servlet property overrides the request URI as the target that the pages
      // post back to.
      pos.put("SERVLET", new String(
         SreeEnv.getProperty("replet.adm.servlet", req.getRequestURI())));

      pos.put("sessionID", HTMLUtil.getSessionID(req));

      // The task and cycle controllers are created once per controller instance and reused on
      // later requests.
      if(taskController == null) {
	 taskController = new TaskController(SUtil.getRepletRepository());
      }

      if(dataCycleHandler == null) {
	 dataCycleHandler = new DataCycleHandler();
      }
   }

   /**
    * Returns a catalog key rather than display text; the caller translates it.
    */
   String getSchedulerStatus(boolean isRunning)
   {
      return isRunning ? "Running" : "Stopped";
   }

   public void scheduleLoadScheduler(HttpServletRequest req,
				     HttpServletResponse res,
				     Hashtable pos)
      throws Exception
   {
      showPage("/fendato/sree/adm/markup/scheduler.html", res, pos);
   }

   /**
    * Renders the scheduler log page showing either the last N lines, the whole file, or a freshly
    * cleared log, according to the "action", "allLines" and "lines" parameters.
    */
   public void scheduleLog(HttpServletRequest req,
			   HttpServletResponse res, Hashtable pos)
      throws Exception
   {
      String action = req.getParameter("action");
      // An empty or missing schedule.log.file falls back to schedule.log under sree.home.
      String scheduleLogFile = SreeEnv.getProperty("schedule.log.file");
      String allLines = req.getParameter("allLines");
      String row = req.getParameter("lines");
      Object property = null;

      if(scheduleLogFile == null || scheduleLogFile.equals("")) {
         scheduleLogFile = SreeEnv.getProperty("sree.home") +
            File.separator + "schedule.log";
      }

      File log = new File(scheduleLogFile);

      // A missing log file is created empty, so the reader below always has a file to open.
      if(!log.isFile()) {
	 FileWriter fw = new FileWriter(log);
	 fw.write("");
	 fw.flush();
	 fw.close();
      }

      BufferedReader br = new BufferedReader(new FileReader(log));
      Vector logData = new Vector();

      // The whole file is read into memory before any lines are chosen.
      for(String temp = br.readLine(); temp != null; temp = br.readLine()) {
	 logData.addElement(temp);
      }

      br.close();
      String buf="";
      int lines = 0;

      // Clearing truncates the file and writes one line holding the current date in full format,
      // so the page then shows exactly that single line.
      if(action != null && action.equals("clear")) {
  	 pos.put("log.lines", row);

	 if(allLines!=null && !allLines.equals("")) {
	    pos.put("all.lines", "CHECKED");
	 }
	 else {
	    pos.put("all.lines", "");
	 }

	 lines = 1;
	 FileWriter fw = new FileWriter(log);
	 fw.write("");
	 fw.flush();
	 fw.close();
	 BufferedWriter br1 = new BufferedWriter(new FileWriter(log));
	 String temp = DateFormat.getDateInstance(
            DateFormat.FULL).format(new Date()) + "\n";
	 br1.write(temp);
	 br1.flush();
	 br1.close();
	 logData.removeAllElements();
	 logData.addElement(temp);
      }
      else if(allLines != null && !allLines.equals("")) {
	 pos.put("log.lines", row);
	 pos.put("all.lines", "CHECKED");
	 // The line budget is set to the file's line count, so every line is shown.
	 lines = logData.size();
      }
      else {
	 // Without allLines, the last "lines" entries are shown, 25 by default; a non-numeric value
	 // makes parseInt throw, which process reports.
	 lines = row == null ? 25 : Integer.parseInt(row);
	 pos.put("all.lines", "");
	 pos.put("log.lines", String.valueOf(lines));
      }

      if(logData.size() > 0) {
         int num = logData.size() - 1;

         for(int i = num; lines > 0 && i >= 0; i--,lines--) {
            buf = (String)logData.elementAt(i) + "\n" + buf;
         }
      }

      // The total line count is reported even when only some of the lines are shown.
      pos.put("log.numlines", String.valueOf(logData.size()));
      pos.put("log.contents", buf);
      showPage("/fendato/sree/adm/markup/scheduler_log.html", res, pos);
   }

   /**
    * Builds a tree entry that serialises itself as an entry element for AJAX replies; name, type
    * and label are omitted when null, and the three flags are always written as "true" or "false".
    */
   private XMLSerializable getTreeModel(final String name, final String type,
      final String label, final boolean folder, final boolean editable,
      final boolean removable)
   {
      return new XMLSerializable() {
         @Override
         public void writeXML(PrintWriter pw) {
            pw.write("<entry>");

            if(name != null) {
               // Values are byte-encoded inside CDATA, and the client decodes them the same way
               // this class decodes incoming names.
               pw.write("<name><![CDATA[" + Tool.byteEncode(name) + "]]></name>");
            }

            if(type != null) {
               pw.write("<type><![CDATA[" + Tool.byteEncode(type) + "]]></type>");
            }

            if(label != null) {
               pw.write("<label><![CDATA[" + Tool.byteEncode(label) + "]]></label>");
            }

            pw.write("<folder><![CDATA[" + Tool.byteEncode(folder + "") + "]]></folder>");
            pw.write("<editable><![CDATA[" + Tool.byteEncode(editable + "") + "]]></editable>");
            pw.write("<removable><![CDATA[" + Tool.byteEncode(removable + "") + "]]></removable>");
            pw.write("</entry>");
         }

         // Entries are only written out, so parsing is left empty.
         @Override
         public void parseXML(Element elem) throws Exception {
         }
      };
   }

   /**
    * Obtained once when the controller is built and used for every running-state check.
    */
   private ScheduleClient client = ScheduleClient.getScheduleClient();
   /**
    * Created eagerly, unlike the two controllers below, which initVars creates on first use.
    */
   private TaskActivityController tac = new TaskActivityController();
   private TaskController taskController = null;
   private DataCycleHandler dataCycleHandler = null;
}
