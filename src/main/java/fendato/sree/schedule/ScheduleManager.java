/*
 * Keeps, for each key returned by KeyRing, one manager holding the schedule tasks parsed from a
 * task XML file in the data space, plus the run activity records parsed from a separate activity
 * file. Two task lists are kept: ntasks holds only the tasks read from the file, and tasks holds
 * those plus the tasks contributed by registered extensions, rebuilt by reloadExtensions.
 * Construction loads both files and registers changeListener, which reloads whichever file the
 * data space reports as changed. save writes the non-extension tasks back and refreshes both
 * lists. The identity, replet, archive and folder event handlers edit the file tasks in place,
 * save if anything changed, and then pass the same event to each extension.
 */
package fendato.sree.schedule;

import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.security.Permission;
import fendato.sree.store.ReportDataDescriptor;
import fendato.uql.util.Identity;
import fendato.util.Catalog;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.Tool;
import fendato.util.TransformerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Schedule manager reads and saves the schedule tasks from schedule task xml
 * file.
 */
public class ScheduleManager {
   /**
    * Get the schedule manager.
    *
    * @return the schedule manager associated with the current key.
    */
   public static ScheduleManager getScheduleManager() {
      // The key picks which manager is returned, so code running under different keys sees
      // different task sets; a manager is created on first request for its key.
      ReportKey key = KeyRing.getKey();

      // Holding the shared map's lock across lookup and insert stops two threads with the same key
      // from each building a manager, which would load the files twice and register the change
      // listener twice.
      synchronized(managerMap) {
			ScheduleManager manager = (ScheduleManager) managerMap.get(key);

			if(manager == null) {
				manager = new ScheduleManager();
				managerMap.put(key, manager);
			}

			return manager;
		}
   }

   /**
    * Load errors are logged rather than thrown, so a manager is still returned, holding whatever
    * was parsed before the failure, possibly nothing.
    */
   private ScheduleManager() {
      try {
         load();
         loadActivities();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Get the file name for the schedule task file.
    */
	private String getTaskFile() {
      // Both file names come from SreeEnv properties with fixed defaults, and changeListener
      // compares event file names against these same getters.
      return SreeEnv.getProperty("schedule.task.file", "schedule.xml");
   }

   /**
    * Get the file name for the schedule activity file.
    */
   private String getActivityFile() {
      return SreeEnv.getProperty("schedule.activity.file", "schedule-activity.xml");
   }

   /**
    * Check if needed to reload the scheduler because of schedule file changed.
    */
   public synchronized boolean schedulerNeedsReload() {
      // The reload flag is a one-shot signal: it is set by load, reloadExtensions and save, and
      // the first call after any of them returns true and clears it.
      if(reload) {
         reload = false;
         return true;
      }

      try {
         // Any difference from the timestamp recorded at the last load or save counts as a change,
         // whether it is newer or older.
         long nts = DataSpace.getDataSpace().getLastModified(null, getTaskFile());

         if(nts == ts) {
            return false;
         }

         // load sets the reload flag again, so it is cleared here because this call already
         // reports the reload by returning true.
         load();
         reload = false;
         return true;
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return false;
   }

   /**
    * Restart the scheduler thread.
    */
   public void restartScheduler() {
      // The classpath is resolved on the calling thread and captured as a final local so that the
      // runnable can pass it into SreeEnv on the new thread.
      final String clspath =
         SreeEnv.getProperty("scheduler.classpath", SUtil.getApplicationClasspath(this));
      // The home directory is taken from SUtil first, and copied into SreeEnv when found;
      // otherwise it falls back to the sree.home system property, then to the SreeEnv property.
      String home = SUtil.getSreeHome();

      // make sure SreeEnv home exists.
      if(home != null) {
         SreeEnv.setProperty("sree.home", home);
      }
      else {
         home = System.getProperty("sree.home");
      }

      if(home == null) {
         home = SreeEnv.getProperty("sree.home");
      }

      // Keying the new thread group with the lowercased home makes KeyRing lookups inside the
      // spawned thread resolve against that key, not the caller's.
      ThreadGroup tg = new ThreadGroup("ReportServlet");
      KeyRing.setKey(tg, home.toLowerCase());
      // the service thread inherits the catalog getter
      Catalog.setCatalogGetter(tg, UserEnv.getCatalogGetter());

      Tool.invokeThread(tg, new Runnable() {
         public void run() {
            SreeEnv.setProperty("scheduler.classpath", clspath);

            ScheduleClient scheduler = new ScheduleClient();

            // Only a scheduler reported as running is stopped and started again; a stopped
            // scheduler is left stopped, and any failure is only logged.
            try {
               if(scheduler.isRunning()) {
                  scheduler.stopServer();
                  scheduler.startServer();
               }
            }
				catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }
         }
      });
   }

   /**
    * Load the schedule information from the schedule task xml file.
    * Parse the xml file into the list of ScheduleTask.
    */
   private void load() throws Exception {
      // Both lists are emptied before parsing, so a task removed from the file disappears;
      // reloadExtensions then rebuilds tasks from ntasks and sets the reload flag for
      // schedulerNeedsReload.
      tasks.clear();
      ntasks.clear();
      loadScheduleTaskFile();
      reloadExtensions();
      reload = true;
   }

   /**
    * Load schedule task from the extensions
    */
   public synchronized void reloadExtensions() {
      // Starting from a copy of the file tasks means file tasks win name clashes. For example, if
      // the file has task A and an extension also offers A, the extension's A is skipped with a
      // warning; between extensions, the one registered first wins.
      tasks = new Vector(ntasks);

      for(int i = 0; i < extensions.size(); i++) {
         ScheduleExt ext = (ScheduleExt) extensions.get(i);
         Vector vec = ext.getTasks();

         for(int j = 0; j < vec.size(); j++) {
            ScheduleTask task = (ScheduleTask) vec.get(j);
            boolean found = false;

            for(int k = 0; k < tasks.size(); k++) {
               ScheduleTask task2 = (ScheduleTask) tasks.get(k);

               if(Tool.equals(task.getName(), task2.getName())) {
                  found = true;
                  break;
               }
            }

            // ignore duplicated tasks
            if(!found) {
               tasks.add(task);
            }
            else {
               SreeLog.print("Ignore task \"" + task + "\" for duplicated task found!", SreeLog.WARNING);
            }
         }
      }

      reload = true;
   }

   /**
    * Parses the task file into ScheduleTask objects and adds each accepted task to both tasks and
    * ntasks.
    */
   private void loadScheduleTaskFile() throws Exception {
		DataSpace dspace = DataSpace.getDataSpace();
      Document doc = null;
      InputStream in = null;
      String file = getTaskFile();

      try {
         // The listener is registered before the existence check, so a task file created later
         // still triggers load through changeListener.
         dmgr.addChangeListener(dspace, null, file, changeListener, 1);
         // The timestamp is recorded even when the file is absent, giving schedulerNeedsReload a
         // baseline to detect the file's creation.
         ts = dspace.getLastModified(null, file);

			// first time
			if(!dspace.exists(null, file)) {
				return;
			}

         in = dspace.getInputStream(null, file);
         // The parsed document passes through the transformer registered under "schedule" before
         // any Task element is read, so the reading code below sees the transformed document.
         doc = Tool.parseXML(in);
         TransformerManager tmanager = TransformerManager.getManager("schedule");
         tmanager.transform(doc);
      }
      finally {
			if(in != null) {
				dspace.releaseInputStream(in);
			}
		}

      // getElementsByTagName finds Task elements at any depth below the root, in document order.
      NodeList tasklst = doc.getElementsByTagName("Task");

      for(int i = 0; i < tasklst.getLength(); i++) {
         Element elem = (Element) tasklst.item(i);
         String name = elem.getAttribute("name");
         String user = elem.getAttribute("owner");
         ScheduleTask task = new ScheduleTask(name);

         // An owner attribute holding the literal text "null" is replaced by the administrator
         // name.
         task.setOwner(Tool.equals("null", user) ? SUtil.getAdministrator() : user);

         if(name == null) {
            name = "task" + i;
         }

         String str = elem.getAttribute("enabled");

         if(str != null) {
            // Only the exact text "true" enables the task; any other value disables it.
            task.setEnabled(str.equals("true"));
         }

         // A missing delNotRun attribute gives false, because only the exact text "true" matches.
         boolean delNotRun = "true".equals(elem.getAttribute("delNotRun"));
         task.setDeleteIfNoMoreRun(delNotRun);

         String startStr = Tool.getAttribute(elem, "startDate");
         if(startStr != null) {
            // Dates are stored as epoch milliseconds, the form save writes with getTime; a
            // non-numeric value throws NumberFormatException, which ends the whole load.
            task.setStartDate(new Date(Long.parseLong(startStr)));
         }
         String endStr = Tool.getAttribute(elem, "endDate");
         if(endStr != null) {
            task.setEndDate(new Date(Long.parseLong(endStr)));
         }

         task.setLocale(Tool.getAttribute(elem, "locale"));
         task.setUser(Tool.getAttribute(elem, "user"));
         task.setDescription(Tool.getAttribute(elem, "description"));

         NodeList cmdlst = Tool.getChildNodesByTagName(elem, "Condition");

         // A task without Condition children is skipped: its actions are never read and it is
         // added to neither list.
         if(cmdlst.getLength() == 0) {
            SreeLog.print("No condition in task, ignored: " + name, SreeLog.INFO);
            continue;
         }

         for(int j = 0; j < cmdlst.getLength(); j++) {
            Element elem2 = (Element) cmdlst.item(j);
            String type = elem2.getAttribute("type");
            ScheduleCondition cmd = null;

            // A missing or unknown condition type throws IOException, which ends the load with
            // only the earlier tasks in the lists, and skips reloadExtensions and the reload flag.
            if(type == null) {
               throw new IOException("Condition type missing in XML: " + file);
            }

            if(type.equals("TimeCondition")) {
               cmd = new TimeCondition();
               ((TimeCondition) cmd).parseXML(elem2);
               task.addCondition(cmd);
            }
            else if(type.equals("Completion")) {
               cmd = new CompletionCondition();
               ((CompletionCondition) cmd).parseXML(elem2);
               task.addCondition(cmd);
            }
            else if(type.equals("User")) {
               // The condition class is instantiated by name; any Throwable, such as a missing
               // class or a failed cast, is logged as a warning and drops only this condition, so
               // the task is kept.
               String cls = Tool.getAttribute(elem2, "class");

               try {
                  cmd = (UserCondition) Class.forName(cls).newInstance();

                  // A DefaultUserCondition reads its own element; any other UserCondition gets a
                  // "create" request, filled from the first Request child when there is one.
                  if(cmd instanceof DefaultUserCondition) {
                     ((DefaultUserCondition) cmd).parseXML(elem2);
                  }
                  else {
                     RepletRequest cmdReq = new RepletRequest("create");
                     NodeList cmdReqList = Tool.getChildNodesByTagName(elem2, "Request");

                     if(cmdReqList.getLength() > 0) {
                        Element cmdReqElem = (Element) cmdReqList.item(0);
                        cmdReq.parseXML(cmdReqElem);
                     }

                     ((UserCondition) cmd).setRepletRequest(cmdReq);
                  }

                  task.addCondition(cmd);
               }
               catch(Throwable ex) {
                  SreeLog.print(ex, SreeLog.WARNING);
               }
            }
            else {
               throw new IOException("Unknown condition type: " + type);
            }
         }

         // Unlike conditions, an action of unrecognised type is silently skipped, and a task with
         // no actions is still kept.
         NodeList actlst = Tool.getChildNodesByTagName(elem, "Action");

         for(int j = 0; j < actlst.getLength(); j++) {
            Element elem2 = (Element) actlst.item(j);
            String type = elem2.getAttribute("type");
            ScheduleAction act = null;

            if(type == null) {
               throw new IOException("Action type missing.");
            }

            if(type.equals("Replet")) {
               act = new RepletAction();
               ((RepletAction) act).parseXML(elem2);
               task.addAction(act);
            }
            // burst
            else if(type.equals("Burst")) {
               act = new BurstAction();
               ((BurstAction) act).parseXML(elem2);
               task.addAction(act);
            }
            else if(type.equals("MV")) {
               act = new MVAction();
               ((MVAction) act).parseXML(elem2);
               task.addAction(act);
               // mv tasks are not editable
					task.setEditable(false);
            }
            else if(type.equals("User")) {
               // As with conditions, a failing class name or cast is logged, here at ERROR level,
               // and drops only this action.
               String cls = elem2.getAttribute("class");

               try {
                  act = (UserAction) Class.forName(cls).newInstance();

                  if(act instanceof DefaultUserAction) {
                     ((DefaultUserAction) act).parseXML(elem2);
                  }
                  else {
                     RepletRequest actReq = new RepletRequest("create");
                     NodeList actReqList = Tool.getChildNodesByTagName(elem2, "Request");

                     if(actReqList.getLength() > 0) {
                        Element actReqElem = (Element) actReqList.item(0);
                        actReq.parseXML(actReqElem);
                     }

                     ((UserAction) act).setRepletRequest(actReq);
                  }

                  task.addAction(act);
               }
               catch(Throwable ex) {
                  SreeLog.print(ex, SreeLog.ERROR);
               }
            }
         }

         // Adding to tasks makes the task visible before reloadExtensions runs; adding to ntasks
         // marks it as file-backed for save and the event handlers.
         tasks.add(task);
         ntasks.add(task);
      }
   }

   /**
    * Load activities in xml file.
    */
   private void loadActivities() throws Exception {
      // The table is cleared and refilled in place, so a caller holding the table from
      // getScheduleActivities sees the new contents.
      activities.clear();

      DataSpace dspace = DataSpace.getDataSpace();
      String file = getActivityFile();
      // The backup file is read only when the main activity file is missing.
      String bakFile = file + ".bak";
      Document doc = null;
      InputStream in = null;

      // add listener to reload activities when the file changes
      dmgr.addChangeListener(dspace, null, file, changeListener, 1);
      // ats lets refreshScheduleActivities detect later changes even if the file does not exist
      // yet.
      ats = dspace.getLastModified(null, file);

		// first time
		if(!dspace.exists(null, file) && !dspace.exists(null, bakFile)) {
			// With neither file present, the activity table stays empty.
			return;
		}

      try {
         // fall back to the backup file if the activity file is missing
         file = dspace.exists(null, file) ? file : bakFile;
         in = dspace.getInputStream(null, file);
         doc = Tool.parseXML(in);
      }
      finally {
			if(in != null) {
				dspace.releaseInputStream(in);
			}
		}

      // Each Task element becomes a TaskActivity keyed by its name, so a later duplicate name
      // replaces an earlier one. A missing numeric attribute reads as an empty string under the
      // DOM rules, and Long.parseLong then throws, ending the load with only the earlier entries.
      NodeList list = doc.getElementsByTagName("Task");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         String taskname = node.getAttribute("name");
         TaskActivity activity = new TaskActivity(taskname);

         activity.setLastRunStatus(node.getAttribute("lastRunStatus"));
         activity.setLastRunStart(Long.parseLong(node.getAttribute("lastRunTime")));
         activity.setLastRunEnd(Long.parseLong(node.getAttribute("lastRunEndTime")));
         activity.setNextRunStatus(node.getAttribute("nextRunStatus"));
         activity.setNextRunStart(Long.parseLong(node.getAttribute("nextRunTime")));
         activity.setMessage(node.getAttribute("message"));
         activities.put(taskname, activity);
      }
   }

   /**
    * Escape a value for use in an xml attribute.
    */
   private static String escapeAttr(Object val) {
      // The ampersand must be replaced first, or the entities added after it would be escaped
      // again. For example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null value comes out as the
      // four letters "null".
      return String.valueOf(val).replace("&", "&amp;").replace("<", "&lt;")
         .replace(">", "&gt;").replace("\"", "&quot;");
   }

   /**
    * Save the schedule task xml file.
    */
   public synchronized void save(Enumeration en) throws Exception {
      // vec collects every task in enumeration order and nvec only the file-backed ones; they
      // replace tasks and ntasks only after the whole document is written.
      Vector vec = new Vector();
      Vector nvec = new Vector();
      DataSpace dspace = DataSpace.getDataSpace();
      OutputStream out = null;
      String file = getTaskFile();
      boolean updated = false;

      try {
         // The listener is detached while writing so this save is not picked up as an outside
         // change; the finally block reattaches it with the timestamp read after the write.
         dmgr.removeChangeListener(dspace, null, file, changeListener);
         out = dspace.getOutputStream(null, file);

         // UTF-8 matches the XML declaration below, which names no encoding, so a parser reads the
         // file as UTF-8.
         OutputStreamWriter writer = new OutputStreamWriter(out, "UTF8");
         PrintWriter printer = new PrintWriter(writer);

         printer.println("<?xml version=\"1.0\"?>");
         printer.println("<Schedule>");
         printer.println("<Version>9.0</Version>");

         // write only the tasks not belonging to extensions
         tasks_loop:
         while(en.hasMoreElements()) {
            ScheduleTask task = (ScheduleTask) en.nextElement();
            vec.add(task);

            // ignore tasks from extensions
            for(int i = 0; i < extensions.size(); i++) {
               ScheduleExt ext = (ScheduleExt) extensions.get(i);

               if(ext.containsTask(task.getName())) {
                  if(ext.isEnable(task.getName()) != task.isEnabled()) {
                     ext.setEnable(task.getName(), task.isEnabled());
                     updated = true;
                  }

                  continue tasks_loop;
               }
            }

            nvec.add(task);

            // Name and owner are always written and escaped; enabled and delNotRun are written as
            // true or false, which load reads back with an exact "true" match.
            printer.print("<Task name=\"" + escapeAttr(task.getName()) +
                          "\" owner=\"" + escapeAttr(task.getOwner()) +
                          "\" enabled=\"" + task.isEnabled() +
                          "\" delNotRun=\"" + task.isDeleteIfNoMoreRun() + "\"");

            // Dates are written as epoch milliseconds, the form loadScheduleTaskFile parses with
            // Long.parseLong.
            if(task.getStartDate() != null) {
               printer.print(" startDate=\"" + task.getStartDate().getTime() + "\"");
            }

            if(task.getEndDate() != null) {
               printer.print(" endDate=\"" + task.getEndDate().getTime() + "\"");
            }

            if(task.getLocale() != null) {
               printer.print(" locale=\"" + escapeAttr(task.getLocale()) + "\"");
            }

            if(task.getUser() != null) {
               printer.print(" user=\"" + escapeAttr(task.getUser()) + "\"");
            }

            if(task.getDescription() != null) {
               printer.print(" description=\"" + escapeAttr(task.getDescription()) + "\"");
            }

            printer.println(">");
            int cnt = task.getConditionCount();

            for(int i = 0; i < cnt; i++) {
               ScheduleCondition cmd = task.getCondition(i);

               // Each condition type writes its own element; a condition of any other class is
               // written as an empty User condition naming its class, so load rebuilds it by
               // reflection.
               if(cmd instanceof TimeCondition) {
                  ((TimeCondition) cmd).writeXML(printer);
               }
               else if(cmd instanceof CompletionCondition) {
                  ((CompletionCondition) cmd).writeXML(printer);
               }
               else if(cmd instanceof UserCondition) {
                  UserCondition ucond = (UserCondition) cmd;

                  if(ucond instanceof DefaultUserCondition) {
                     ((DefaultUserCondition) ucond).writeXML(printer);
                  }
                  else {
                     // A non-default user condition is stored as its class name plus an optional
                     // Request child, which load passes back through setRepletRequest.
                     printer.println("<Condition type=\"User\" class=\"" +
                                     ucond.getClass().getName() + "\">");

                     if(ucond.getRepletRequest() != null) {
                        ucond.getRepletRequest().writeXML(printer);
                     }

                     printer.println("</Condition>");
                  }
               }
               else {
                  printer.println("<Condition type=\"User\" class=\"" +
                                  cmd.getClass().getName() + "\"/>");
               }
            }

            cnt = task.getActionCount();

            for(int i = 0; i < cnt; i++) {
               ScheduleAction act = task.getAction(i);

               // Action types are written the same way as conditions, but an action that fits none
               // of these types is not written, so it is gone after the next load.
               if(act instanceof RepletAction) {
                  ((RepletAction) act).writeXML(printer);
               }
               else if(act instanceof BurstAction) {
                  ((BurstAction) act).writeXML(printer);
               }
               else if(act instanceof MVAction) {
                  ((MVAction) act).writeXML(printer);
               }
               else if(act instanceof UserAction) {
                  UserAction uact = (UserAction) act;

                  if(uact instanceof DefaultUserAction) {
                     ((DefaultUserAction) uact).writeXML(printer);
                  }
                  else {
                     printer.println("<Action type=\"User\" class=\"" +
                                     uact.getClass().getName() + "\">");

                     if(uact.getRepletRequest() != null) {
                        uact.getRepletRequest().writeXML(printer);
                     }

                     printer.println("</Action>");
                  }
               }
            }

            printer.println("</Task>");
         }

         printer.println("</Schedule>");
         // Closing the printer flushes the buffered text into the data space stream before that
         // stream is released in the finally block.
         printer.close();
         // If writing fails earlier, this swap is skipped and the in-memory lists keep their
         // previous contents.
         tasks = vec;
         ntasks = nvec;
         reload = true;
      }
      finally {
         if(dspace != null && out != null) {
            dspace.releaseOutputStream(out);
            // Refreshing ts after release makes schedulerNeedsReload compare against the saved
            // file rather than treating this save as an outside change; the reload flag set above
            // still reports the save once.
            ts = dspace.getLastModified(null, file);
         }

         dmgr.addChangeListener(dspace, null, file,
                                changeListener,
                                1,
                                ts);
      }

      // Runs after the file is written, so the rebuilt task list reflects the enabled flags just
      // pushed to the extensions.
      if(updated) {
         reloadExtensions();
      }
   }

   /**
    * Get a copy of the schedule tasks.
    */
   public synchronized Vector getScheduleTasks() {
      // Vector.clone is a shallow copy: callers may add or remove entries freely, but the
      // ScheduleTask objects themselves are shared with the manager.
      return (Vector) tasks.clone();
   }

   /**
    * Get the task by task name.
    */
   public synchronized ScheduleTask getScheduleTask(String taskname) {
      // The local copy shadows the field; the first task whose name equals the argument is
      // returned, or null when none matches.
      Vector tasks = getScheduleTasks();

      for(int i = 0; i < tasks.size(); i++) {
         ScheduleTask task = (ScheduleTask) tasks.elementAt(i);

         if(task.getName().equals(taskname)) {
            return task;
         }
      }

      return null;
   }

   /**
    * Get the schedule activities.
    */
   public synchronized Hashtable getScheduleActivities() {
      // The live table is returned, not a copy, so loadActivities later clears and refills what
      // the caller holds.
      return activities;
   }

   /**
    * Get the schedule activity xml file and load it if modified.
    */
   public synchronized void refreshScheduleActivities() {
      // load the scheduler status and set it into activities
      DataSpace dspace = DataSpace.getDataSpace();

      // Any difference from the timestamp stored by the last loadActivities causes a full reload
      // of the activity file.
      if(dspace.getLastModified(null, getActivityFile()) != ats) {
         try {
            loadActivities();
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }
   }

   /**
    * Add schedule extension.
    */
   public void addScheduleExt(ScheduleExt ext) {
      // Duplicates, judged by equals, are ignored; the new extension's tasks appear in the task
      // list only after reloadExtensions runs.
      if(!extensions.contains(ext)) {
         extensions.add(ext);
      }
   }

   /**
    * Get the schedule extensions.
    */
   public Vector getExtensions() {
      // The live list is returned, so changes by the caller affect which extensions the manager
      // consults.
      return extensions;
   }

   /**
    * Get all schedule tasks for a user.
    * @param user the user.
    * @returns all schedule tasks for the user.
    */
   public Vector getScheduleTasks(Principal user) throws Exception {
      // This overload asks the replet repository for the user's task names and tasks instead of
      // reading this manager's lists; a repository failure propagates to the caller.
      RepletRepository src = SUtil.getRepletRepository();
      String[] list = src.getScheduleTasks(user);
      Vector tasks = new Vector();

      for(int i = 0; i < list.length; i++) {
         ScheduleTask task = src.getScheduleTask(list[i]);
         tasks.addElement(task);
      }

      return tasks;
   }

   /**
    * Update or save a task to storage.
    * @param name the name of the task.
    * @param task the task instance.
    */
   public void setScheduleTask(String name, ScheduleTask task, Principal user) throws Exception {
      RepletRepository src = SUtil.getRepletRepository();
      // Storage goes entirely through the replet repository; the in-memory lists are not touched
      // here.
      src.setScheduleTask(user, name, task);
   }

   /**
    * Remove a task by name.
    */
   public void removeScheduleTask(String name, Principal user) throws Exception {
      // The repository removal runs first; extensions are checked afterwards, so every extension
      // holding a task of this name deletes its copy as well.
      RepletRepository src = SUtil.getRepletRepository();
      src.removeScheduleTask(user, name);

      // the schedule file doesn't hold the tasks of an extension: delete there
      for(int i = 0; i < extensions.size(); i++) {
         ScheduleExt ext = (ScheduleExt) extensions.get(i);

         if(ext.containsTask(name)) {
            ext.deleteTask(name);
         }
      }
   }

   /**
    * Fired when an identity is removed from the security provider.
    * @param identity the identity that has been removed.
    */
   public synchronized void identityRemoved(Identity identity) {
      // Identity type 0 is handled as a user (task ownership, task user and user permission
      // lists), 2 as a role, and any other value as a group.
      boolean changed = false;
      int type = identity.getType();
      String name = identity.getName();

      // remove identity from all task permissions
      for(int i = ntasks.size() - 1; i >= 0; i--) {
         ScheduleTask task = (ScheduleTask) ntasks.get(i);

         // if identity is a user, remove the tasks it owns and clear it as task user
         if(type == 0) {
            // A task owned by the removed user is dropped from both lists, and the permission and
            // notification cleanup below is skipped for it.
            if(name.equals(task.getOwner())) {
               ntasks.remove(task);
               tasks.remove(task);
               changed = true;
               continue;
            }

            // A task whose run-as user is the removed user is kept, with that user cleared.
            if(name.equals(task.getUser())) {
               task.setUser(null);
               changed = true;
            }
         }

         for(int j = 0; j < task.getActionCount(); j++) {
            ScheduleAction action = task.getAction(j);
            Permission p = null;

            if(action instanceof RepletAction) {
               p = ((RepletAction) action).getArchivePermission();
            }
            else if(action instanceof BurstAction) {
               p = ((BurstAction) action).getArchivePermission();
            }

            // The name is removed from the lists matching the identity type; an emptied permission
            // is set to null. changed is set whenever a permission exists, even if the name was
            // not in it, so such tasks always cause a save.
            if(p != null) {
               if(type == 0) {
                  p.setDeleteUsers(Tool.remove(p.getDeleteUsers(), name));
                  p.setWriteUsers(Tool.remove(p.getWriteUsers(), name));
                  p.setReadUsers(Tool.remove(p.getReadUsers(), name));
               }
               else if(type == 2) {
                  p.setDeleteRoles(Tool.remove(p.getDeleteRoles(), name));
                  p.setWriteRoles(Tool.remove(p.getWriteRoles(), name));
                  p.setReadRoles(Tool.remove(p.getReadRoles(), name));
               }
               else {
                  p.setDeleteGroups(Tool.remove(p.getDeleteGroups(), name));
                  p.setWriteGroups(Tool.remove(p.getWriteGroups(), name));
                  p.setReadGroups(Tool.remove(p.getReadGroups(), name));
               }

               if(p.isBlank()) {
                  if(action instanceof RepletAction) {
                     ((RepletAction) action).setArchivePermission(null);
                  }
                  else if(action instanceof BurstAction) {
                     ((BurstAction) action).setArchivePermission(null);
                  }
               }

               changed = true;
            }

            if(action instanceof RepletAction) {
					RepletAction repletAction = (RepletAction) action;

               // The comma-separated list is split, the removed name is taken out, and the list is
               // rejoined; the action is updated only when the rejoined text differs, for example
               // when "a,b,c" loses b.
               if(repletAction.getNotifications().length() > 0) {
                  String notifications = repletAction.getNotifications();
                  String[] groups = Tool.split(notifications, ",");

                  groups = Tool.remove(groups, name);
                  String str = Tool.arrayToString(groups);

                  if(!Tool.equals(notifications, str)) {
                     repletAction.setNotifications(str);
                     changed = true;
                  }
               }

               // The email list is filtered by the identity name for every identity type, not only
               // for users.
               if(repletAction.getEmails().length() > 0) {
                  String emails = repletAction.getEmails();
                  String[] groups = Tool.split(emails, ",");

                  groups = Tool.remove(groups, name);
                  String str = Tool.arrayToString(groups);

                  if(!Tool.equals(emails, str)) {
                     repletAction.setEmails(str);
                     changed = true;
                  }
               }
            }
            else if(action instanceof BurstAction) {
					BurstAction burstAction = (BurstAction) action;

               if(burstAction.getNotifications().length() > 0) {
                  String notifications = burstAction.getNotifications();
                  String[] groups = Tool.split(notifications, ",");

                  groups = Tool.remove(groups, name);
                  String str = Tool.arrayToString(groups);

                  if(!Tool.equals(notifications, str)) {
                     burstAction.setNotifications(str);
                     changed = true;
                  }
               }

               // Burst users are edited only when the burst action has no query; the removed
               // user's burst email entry is cleared along with the user.
               if(burstAction.getQuery() == null) {
                  if(burstAction.getBurstUsers().length > 0) {
                     String[] users = burstAction.getBurstUsers();
                     String[] nusers = Tool.remove(users, name);

                     if(!Tool.equals(users, nusers)) {
                        burstAction.setBurstEmail(name, null);
                        burstAction.setBurstUsers(nusers);
                        changed = true;
                     }
                  }
               }
            }
         }
      }

      try {
         if(changed) {
            // save receives every task, but it writes only the file-backed ones and rebuilds both
            // lists from the enumeration.
            save(tasks.elements());
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // Extensions are notified even when no file task changed, because they keep their tasks
      // separately.
      for(int i = 0; i < extensions.size(); i++) {
         ScheduleExt ext = (ScheduleExt) extensions.get(i);
         ext.identityRemoved(identity);
      }
   }

   /**
    * Fired when an identity is renamed in the security provider.
    * @param oidentity the old name of the identity.
    * @param nidentity the new identity.
    */
   public synchronized void identityRenamed(String oidentity, Identity nidentity) {
      // Mirrors identityRemoved, replacing the old name with the new one instead of removing it;
      // tasks are renamed, never dropped.
      boolean changed = false;
      int type = nidentity.getType();
      String name = nidentity.getName();

      // modify identity in all task permissions
      for(int i = ntasks.size() - 1; i >= 0; i--) {
         ScheduleTask task = (ScheduleTask) ntasks.get(i);

         if(type == 0) {
            if(oidentity.equals(task.getOwner())) {
               // the task name contains the owner name, so when renaming the
               // user, also change it in the task name
               task.setName(task.getName().replaceFirst(Pattern.quote(oidentity),
                                                        Matcher.quoteReplacement(name)));
               task.setOwner(name);
               changed = true;
            }

            if(oidentity.equals(task.getUser())) {
               task.setUser(name);
               changed = true;
            }
         }

         for(int j = 0; j < task.getActionCount(); j++) {
            ScheduleAction action = task.getAction(j);
            Permission p = null;

            if(action instanceof RepletAction) {
               p = ((RepletAction) action).getArchivePermission();
            }
            else if(action instanceof BurstAction) {
               p = ((BurstAction) action).getArchivePermission();
            }

            // As in identityRemoved, any existing permission marks the task as changed, whether or
            // not the old name was in it.
            if(p != null) {
               if(type == 0) {
                  p.setDeleteUsers(Tool.replace(p.getDeleteUsers(), oidentity, name));
                  p.setWriteUsers(Tool.replace(p.getWriteUsers(), oidentity, name));
                  p.setReadUsers(Tool.replace(p.getReadUsers(), oidentity, name));
               }
               else if(type == 2) {
                  p.setDeleteRoles(Tool.replace(p.getDeleteRoles(), oidentity, name));
                  p.setWriteRoles(Tool.replace(p.getWriteRoles(), oidentity, name));
                  p.setReadRoles(Tool.replace(p.getReadRoles(), oidentity, name));
               }
               else {
                  p.setDeleteGroups(Tool.replace(p.getDeleteGroups(), oidentity, name));
                  p.setWriteGroups(Tool.replace(p.getWriteGroups(), oidentity, name));
                  p.setReadGroups(Tool.replace(p.getReadGroups(), oidentity, name));
               }

               changed = true;
            }

            if(action instanceof RepletAction) {
					RepletAction repletAction = (RepletAction) action;

               if(repletAction.getNotifications().length() > 0) {
                  String notifications = repletAction.getNotifications();
                  String[] groups = Tool.split(notifications, ",");

                  // Tool.replace swaps the old name for the new one in the split list, and the
                  // text is saved back only when the rejoined result differs.
                  groups = Tool.replace(groups, oidentity, name);
                  String str = Tool.arrayToString(groups);

                  if(!Tool.equals(notifications, str)) {
                     repletAction.setNotifications(str);
                     changed = true;
                  }
               }

               if(repletAction.getEmails().length() > 0) {
                  String emails = repletAction.getEmails();
                  String[] groups = Tool.split(emails, ",");

                  groups = Tool.replace(groups, oidentity, name);
                  String str = Tool.arrayToString(groups);

                  if(!Tool.equals(emails, str)) {
                     repletAction.setEmails(str);
                     changed = true;
                  }
               }
            }
            else if(action instanceof BurstAction) {
					BurstAction burstAction = (BurstAction) action;

               if(burstAction.getNotifications().length() > 0) {
                  String notifications = burstAction.getNotifications();
                  String[] groups = Tool.split(notifications, ",");

                  groups = Tool.replace(groups, oidentity, name);
                  String str = Tool.arrayToString(groups);

                  if(!Tool.equals(notifications, str)) {
                     burstAction.setNotifications(str);
                     changed = true;
                  }
               }

               if(burstAction.getQuery() == null) {
                  if(burstAction.getBurstUsers().length > 0) {
                     String[] users = burstAction.getBurstUsers();
                     String[] nusers = Tool.replace(users, oidentity, name);

                     if(!Tool.equals(users, nusers)) {
                        // The old name's email is read before its entry is cleared, then stored
                        // under the new name after the user list is updated, so the address moves
                        // with the user.
                        String email = burstAction.getBurstEmail(oidentity);
                        burstAction.setBurstEmail(oidentity, null);
                        burstAction.setBurstUsers(nusers);
                        burstAction.setBurstEmail(name, email);
                        changed = true;
                     }
                  }
               }
            }
         }
      }

      try {
         if(changed) {
            save(tasks.elements());
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // Every extension is told of the rename regardless of whether any file task changed.
      for(int i = 0; i < extensions.size(); i++) {
         ScheduleExt ext = (ScheduleExt) extensions.get(i);
         ext.identityRenamed(oidentity, nidentity);
      }
   }

   /**
    * Fired when a replet has been removed from the repository.
    * @param path  the path of the replet that has been removed.
    * @param user  the user who remove the replet.
    */
   public synchronized void repletRemoved(String path, String user) {
      // Only file-backed tasks are scanned; extension tasks are handled by the extensions below.
      boolean changed = false;

      for(int i = ntasks.size() - 1; i >= 0; i--) {
         ScheduleTask task = (ScheduleTask) ntasks.get(i);

         // Actions are walked backwards because removeAction shifts later indices; a task whose
         // actions are all removed stays in the lists with none.
         for(int j = task.getActionCount() - 1; j >= 0; j--) {
            if(task.getAction(j) instanceof RepletSupport) {
               RepletSupport act = (RepletSupport) task.getAction(j);
               String name = act.getRepletName();

               if(Tool.equals(name, path)) {
                  // if my report and task owner is not the removed path user, ignore
                  if(SUtil.isMyReport(name) && !Tool.equals(task.getOwner(), user)) {
                     continue;
                  }

                  task.removeAction(j);
                  SreeLog.print("Schedule action in task " + task.getName() +
                                " is removed for replet " + name + " is removed!",
                                SreeLog.INFO);
                  changed = true;
               }
            }
         }
      }

      try {
         if(changed) {
            save(tasks.elements());
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // changed is reused to track extensions; if any extension reports an update, the combined
      // task list is rebuilt from ntasks and the extensions' current tasks.
      changed = false;

      for(int i = 0; i < extensions.size(); i++) {
         boolean updated = ((ScheduleExt) extensions.get(i)).repletRemoved(path, user);

         if(updated) {
            changed = true;
         }
      }

      if(changed) {
         reloadExtensions();
      }
   }

   /**
    * Fired when a archive has been renamed.
    * @param opath the original path of the archive that has been renamed.
    * @param npath the new path of the archive that has been renamed.
    * @param user  the user who rename the archive.
    */
   public synchronized void archiveRenamed(String opath, String npath, String user) {
      boolean changed = false;

      for(int i = ntasks.size() - 1; i >= 0; i--) {
         ScheduleTask task = (ScheduleTask) ntasks.get(i);

         for(int j = task.getActionCount() - 1; j >= 0; j--) {
            if(task.getAction(j) instanceof ArchiveSupport) {
               ArchiveSupport act = (ArchiveSupport) task.getAction(j);
               String name = act.getArchivePath();
               // The stored archive path has no extension, so the format's file type is appended
               // before comparing; for example, path "a/b" with type "pdf" matches opath
               // "a/b.pdf".
               int format = act.getArchiveFormat();
               String ext = null;

               // If the format has no file type, the exception is swallowed, ext stays null, and
               // the bare path is compared with opath.
               try {
                  ext = ReportDataDescriptor.getFileType(format);
               }
               catch(Exception e) {
               }

               if(name != null && ext != null) {
                  name = name + "." + ext;
               }

               if(Tool.equals(name, opath)) {
                  // if my report and task owner is not the renaming user, ignore
                  if(SUtil.isMyReport(name) && !Tool.equals(task.getOwner(), user)) {
                     continue;
                  }

                  // Stored archive paths carry no extension, so everything from the last dot of
                  // npath is cut off. For example "c/d.pdf" is stored as "c/d". An npath
                  // without a dot is stored as it is.
                  int dot = npath.lastIndexOf(".");
                  act.setArchivePath(dot < 0 ? npath : npath.substring(0, dot));
                  SreeLog.print("Schedule action in task " + task.getName() +
                                " is changed for archive " + name + " is renamed to " +
                                npath + "!", SreeLog.INFO);
                  changed = true;
               }
            }
         }
      }

      try {
         if(changed) {
            save(tasks.elements());
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // Extension tasks are renamed by each extension, and the combined list is rebuilt if any
      // extension reports a change.
      changed = false;

      for(int i = 0; i < extensions.size(); i++) {
         boolean updated = ((ScheduleExt) extensions.get(i)).archiveRenamed(opath, npath, user);

         if(updated) {
            changed = true;
         }
      }

      if(changed) {
         reloadExtensions();
      }
   }

   /**
    * Fired when a replet has been renamed.
    * @param oname the original name of the replet that has been renamed.
    * @param nname the new name of the replet that has been renamed.
    * @param user  the user who rename the replet.
    */
   public synchronized void repletRenamed(String oname, String nname, String user) {
      boolean changed = false;

      for(int i = ntasks.size() - 1; i >= 0; i--) {
         ScheduleTask task = (ScheduleTask) ntasks.get(i);

         for(int j = task.getActionCount() - 1; j >= 0; j--) {
            if(task.getAction(j) instanceof RepletSupport) {
               RepletSupport act = (RepletSupport) task.getAction(j);
               String name = act.getRepletName();

               // The replet name must equal the old name exactly; names that only start with it
               // are not renamed.
               if(name.equals(oname)) {
                  // if my report and task owner is not the renaming user, ignore
                  if(SUtil.isMyReport(name) && !Tool.equals(task.getOwner(), user)) {
                     continue;
                  }

                  act.setRepletName(nname);
                  SreeLog.print("Schedule action in task " + task.getName() +
                                " is changed for replet " + name + " is renamed to " + nname + "!",
                                SreeLog.INFO);
                  changed = true;
               }
            }
         }
      }

      try {
         if(changed) {
            save(tasks.elements());
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      changed = false;

      for(int i = 0; i < extensions.size(); i++) {
         boolean updated = ((ScheduleExt) extensions.get(i)).repletRenamed(oname, nname, user);

         if(updated) {
            changed = true;
         }
      }

      if(changed) {
         reloadExtensions();
      }
   }

   /**
    * Fired when a folder has been renamed.
    * @param oname the original name of the folder that has been renamed.
    * @param nname the new name of the folder that has been renamed.
    * @param user  the user who rename the folder.
    */
   public synchronized void folderRenamed(String oname, String nname, String user) {
      boolean changed = false;

      for(int i = ntasks.size() - 1; i >= 0; i--) {
         ScheduleTask task = (ScheduleTask) ntasks.get(i);

         for(int j = task.getActionCount() - 1; j >= 0; j--) {
            if(task.getAction(j) instanceof ArchiveSupport) {
               ArchiveSupport act = (ArchiveSupport) task.getAction(j);
               String name = act.getArchivePath();
               // The trailing slash keeps sibling folders from matching: with oname "rep", the
               // path "reports/x" is not moved, while "rep/x" becomes nname plus "/x", for example
               // "new/x".
               String uri = oname + "/";

               // Only paths inside the folder move, and unlike the replet and archive handlers, no
               // owner check is made here.
               if(name != null && name.startsWith(uri)) {
                  act.setArchivePath(nname + "/" + name.substring(uri.length()));
                  SreeLog.print("Schedule action in task " + task.getName() +
                                " is changed for folder " + oname + " is renamed to " + nname + "!",
                                SreeLog.INFO);
                  changed = true;
               }
            }
         }
      }

      try {
         if(changed) {
            save(tasks.elements());
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      changed = false;

      // Each extension applies the folder rename to its own tasks, and a reported change triggers
      // reloadExtensions.
      for(int i = 0; i < extensions.size(); i++) {
         boolean updated = ((ScheduleExt) extensions.get(i)).folderRenamed(oname, nname, user);

         if(updated) {
            changed = true;
         }
      }

      if(changed) {
         reloadExtensions();
      }
   }

   /**
    * Reacts to data-space change events for the task or activity file; the event's file name is
    * compared with the current property values to pick which loader runs.
    */
   private DataChangeListener changeListener = new DataChangeListener() {
			public void dataChanged(DataChangeEvent evt) {
            SreeLog.print(evt.toString(), SreeLog.TRACE);

				// Locking the manager keeps a reload from interleaving with save, the event
				// handlers or the synchronized readers.
				synchronized(ScheduleManager.this) {
				try {
               if(getActivityFile().equals(evt.getFile())) {
                  loadActivities();
               }
               else if(getTaskFile().equals(evt.getFile())) {
                  load();
               }
               else {
                  SreeLog.print("Unuspported file found: " + evt.getFile(),
                                SreeLog.WARNING);
               }
				}
				catch(Exception ex) {
					SreeLog.print(ex, SreeLog.ERROR);
				}
				}
			}
      };

   /**
    * Shared by every manager instance, so the listener registrations of all keys live in one
    * listener manager.
    */
   private static DataChangeListenerManager dmgr = new DataChangeListenerManager();
   /**
    * Maps each ReportKey to its manager; instances are never removed from it.
    */
   private static Hashtable managerMap = new Hashtable();

   /**
    * One-shot flag read and cleared by schedulerNeedsReload.
    */
   private boolean reload = false;
   /**
    * Last-modified time of the task file, recorded on load and after each save.
    */
   private long ts = 0L;
   /**
    * Last-modified time of the activity file, recorded by loadActivities and compared by
    * refreshScheduleActivities.
    */
   private long ats = 0L;
   /**
    * Registration order decides which extension wins a task name clash in reloadExtensions.
    */
   private Vector extensions = new Vector();
   /**
    * All tasks: after load or reloadExtensions, the file tasks followed by the extension tasks;
    * after save, the caller's enumeration order.
    */
   private Vector tasks = new Vector();
   /**
    * Only the tasks that belong in the task file; save and the event handlers edit these and never
    * the extension tasks.
    */
   private Vector ntasks = new Vector(); // normal tasks
   /**
    * TaskActivity records keyed by task name, filled by loadActivities.
    */
   private Hashtable activities = new Hashtable();
}
