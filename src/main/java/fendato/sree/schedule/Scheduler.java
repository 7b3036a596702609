/*
 * Runs the report schedule server. start() launches a job thread in its own thread group, which
 * initializes components, builds one shared Scheduler, loads saved task statuses and the internal
 * cleanup tasks, and, when this node is primary, starts the timer, reload and log-writer threads.
 * The reload thread merges task definitions from ScheduleManager into statusmap through addTask.
 * The timer thread keeps a queue sorted by next run time and starts a TaskExecThread when a task
 * is due and its conditions hold; that thread runs the task locally or on a cluster node, triggers
 * dependent tasks and reschedules it. Every TaskStatus change raises the changed flag, which wakes
 * the log writer to back up and rewrite the activity XML file. With a multicast address,
 * schedulers exchange heartbeats and elect a primary by passing a search message around a ring of
 * IDs, and only the primary starts the scheduling threads.
 */
package fendato.sree.schedule;

import fendato.report.ReportLog;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRPrincipal;
import fendato.util.Catalog;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.GroupedThread;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Scheduler implementation.
 */
public class Scheduler {
   /**
    * Report Schedule last run status.
    */
   public static final int LASTRUN_STARTED = 1;
   public static final int LASTRUN_FINISHED = 2;
   public static final int LASTRUN_FAILED = 3;
   public static final int LASTRUN_INTERRUPTED = 4;

   /**
    * Report schedule next run status.
    */
   public static final int NEXTRUN_PENDING = 5;
   /**
    * Next-run codes carry on from 5 instead of starting again at 1, so last-run and next-run codes
    * index the same statusStr array; for example NEXTRUN_WAITTRIGGER 8 maps to "Wait for trigger".
    */
   public static final int NEXTRUN_READY = 6;
   public static final int NEXTRUN_IGNORED = 7;
   public static final int NEXTRUN_WAITTRIGGER = 8;
   /**
    * Set on a status that reload removes from statusmap; the timer thread drops any queued status
    * carrying this code the next time it scans its queue.
    */
   public static final int NEXTRUN_DELETE = 9;

   /**
    * Human readable form of schedule last run/next run status
    */
   public static final String[] statusStr = new String[] {
      "", "Running", "Finished", "Failed", "Interrupted",
      "Pending", "Ready", "Ignored", "Wait for trigger", "Deleted" };

   /** multicast message types */
   public static final int MESSAGE = 6;
   /**
    * Default group, used only by the no-argument getScheduler(); start() takes the group from the
    * scheduler.multicast.address property and leaves multicast off when that property is absent.
    */
   public static final String MULTICAST_ADDRESS = "224.5.201.9";
   public static final int MULTICAST_PORT = 5800;
   /**
    * The heartbeat thread sleeps this many milliseconds between broadcasts, and the cleanup thread
    * drops a peer silent for more than 10 seconds, so about five missed beats remove a node.
    */
   public static final int HEARTBEAT_INTERVAL = 2000; // 2 seconds
   /**
    * Type codes carried in the type attribute of a SchedulerMessage datagram and dispatched by
    * receiveMessage.
    */
   public static final int HEARTBEAT_MESSAGE = 100;
   public static final int PRIMARY_SEARCH_MESSAGE = 101;
   public static final int LOOPBACK_MESSAGE = 102;

   /**
    * Raised by every TaskStatus change through fireChanged and cleared by the log writer. The
    * object is both the flag and the monitor the writer waits on, and BooleanLocker has no locking
    * of its own, so every read and write of it happens inside synchronized(changed).
    */
   private BooleanLocker changed = new BooleanLocker();

   /**
    * Constructor.
    */
   private Scheduler() {
   }

   /**
    * Only stores the identity; the formats, settings, worker threads and multicast group are set
    * up by init(), which must run before run() or startMulticast().
    */
   private Scheduler(String id, String address, int port) {
      this.id = id;
      this.multicastAddress = address;
      this.port = port;
   }

   /**
    * Start the report schedule server.
    * @exception Exception failed to start the server.
    */
   public static void start() throws Exception {
      start(null);
   }

   /**
    * Start the report schedule server.
    */
   public static void start(String id) throws Exception {
      ThreadGroup group = new ThreadGroup("scheduler");
      // The sree.home system property takes precedence over the SreeEnv setting, and the current
      // directory is the last fallback.
      String home = System.getProperty("sree.home");

      if(home == null) {
         home = SreeEnv.getProperty("sree.home", ".");
      }

      // bind the home to the thread group, for initializing data space
      KeyRing.setKey(group, home);
      Catalog.setCatalogGetter(group, UserEnv.getCatalogGetter());

      // start scheduler in a thread of its own thread group
      new Thread(group, "scheduler-job") {
         @Override
         public void run() {
            SreeEnv.getProperty("init.home", ".");

            // initialize all components
            SUtil.initComponents();
            String multicastAddress = SreeEnv.getProperty("scheduler.multicast.address");
            int multicastPort = -1;

            try {
               // A port that is not a number falls back to 5800. The error is logged only when a
               // multicast address is set, because the port is used only then.
               multicastPort = Integer.parseInt(SreeEnv.getProperty("scheduler.multicast.port", MULTICAST_PORT + ""));
            }
            catch(Exception e) {
               if(multicastAddress != null) {
                  SreeLog.print("Multicast port in improper format, using default.", SreeLog.ERROR);
               }

               multicastPort = MULTICAST_PORT;
            }

            // Without an explicit id the scheduler is named by the local host IP address, or
            // "Scheduler" if that lookup fails; primary election compares these IDs as strings.
            String schedulerID = id;

            if(id == null) {
               schedulerID = "Scheduler";

               try {
                  schedulerID = InetAddress.getLocalHost().getHostAddress();
               }
               catch(Exception ex) {
                  SreeLog.print("Could not get local IP, using default ID for scheduler.", SreeLog.ERROR);
               }
            }

            // Returns the existing singleton if there is one, in which case the id, address and
            // port computed here are ignored.
            Scheduler scheduler = Scheduler.getScheduler(schedulerID, multicastAddress, multicastPort);

            try {
               // inited is cleared only by shutdown, so a later start() on a scheduler that is
               // already set up skips init and the multicast setup.
               if(!Scheduler.inited) {
                  scheduler.init();

                  // address is non-null only when init resolved the multicast group.
                  // startMulticast blocks this thread for about six seconds for the loopback test
                  // and may learn or elect a primary before isPrimary is checked below.
                  if(scheduler.address != null) {
                     scheduler.startMulticast();
                  }
               }

               // Without multicast isPrimary is always true. With it, a node that has not been
               // elected does not start its threads here; receiveMessage calls start() again when
               // the election picks it.
               if(scheduler.isPrimary()) {
                  scheduler.run();
               }
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }
         }
      }.start();
   }

   /**
    * Stop the report schedule server.
    */
   public static void stop() throws Exception {
      // getScheduler() would make one with the multicast defaults, which a
      // later start() would then take
      if(Scheduler.scheduler == null) {
         return;
      }

      Scheduler scheduler = Scheduler.getScheduler();
      scheduler.shutdown();
   }

   /**
    * Reloads first so a task just created in ScheduleManager is present in statusmap; startTask
    * then launches it at once, ignoring its time conditions, unless it already has a thread.
    */
   public static void runNow(String taskname) throws Exception {
      Scheduler scheduler = Scheduler.getScheduler();
      scheduler.reload();
      scheduler.startTask(taskname);
   }

   /**
    * Reloads, then marks a running task failed and detaches its thread. The exec thread is not
    * interrupted; it sees its running flag cleared and skips writing the finished status.
    */
   public static void stopNow(String taskname) throws Exception {
      Scheduler scheduler = Scheduler.getScheduler();
      scheduler.reload();
      scheduler.stopTask(taskname);
   }

   /**
    * Shut down the scheduler.
    */
   private void shutdown() throws Exception {
      // Raising shutdown first makes the timer, reload and log-writer loops leave at their next
      // check, and makes any TaskExecThread still waiting for a run slot skip its task.
      shutdown = true;

      // TaskExecThread overrides interrupt() to record LASTRUN_INTERRUPTED only; the Java thread
      // itself keeps running.
      for(int i = 0; i < this.execThreads.size(); i++) {
         TaskExecThread thread = (TaskExecThread) execThreads.get(i);

         if(thread.isRunning()) {
            thread.interrupt();
         }
      }

      // the statuses are reset only when the threads are done: the log
      // writer writes the statuses of the stopped scheduler as it ends
      for(int i = 0; (timerThread.isRunning() || reloadThread.isRunning() ||
         logWriterThread.isRunning()) && i < 2000; i++)
      {
         // Notifying the timer and reload monitors ends their wait() early so each thread sees
         // shutdown. The loop gives up after 2000 passes of 5 ms, about 10 seconds, and resets the
         // state even if a thread is still running.
         synchronized(timerThread) {
            if(timerThread.isRunning()) {
               timerThread.notifyAll();
            }
         }

         synchronized(reloadThread) {
            if(reloadThread.isRunning()) {
               reloadThread.notifyAll();
            }
         }

         // the log writer waits on the change flag
         synchronized(changed) {
            changed.notifyAll();
         }

         Thread.sleep(5);
      }

      // reset state, so a new scheduler can be started correctly
      Scheduler.inited = false;
      Scheduler.firstLoad = false;
      running = false;
      shutdown = false;
      // Fresh maps drop every task status and dependency; the next init() reloads statuses from
      // the activity file and definitions from the manager.
      this.dependencyMap = new Hashtable();
      statusmap = new Hashtable();
      // A cleared flag makes sure a change left over from this run does not trigger an immediate
      // write in the next log writer.
      changed = new BooleanLocker();
   }

   /**
    * Lazy singleton creation, synchronized on the class so concurrent callers cannot create two
    * schedulers.
    */
   private static synchronized Scheduler getScheduler(String id, String multicastAddress, int port) {
      if(scheduler == null) {
         scheduler = new Scheduler(id, multicastAddress, port);
      }

      return scheduler;
   }

   /**
    * Get the scheduler.
    * @return the scheduler instance.
    */
   public static synchronized Scheduler getScheduler() {
      // The default ID and multicast group take effect only if no scheduler exists yet; stop()
      // checks for that case so it does not create one.
      String id = "Scheduler";

      try {
         id = InetAddress.getLocalHost().getHostAddress();
      }
      catch(Exception ex) {
         SreeLog.print("Could not get local IP, using default ID for scheduler.", SreeLog.ERROR);
      }

      return getScheduler(id, MULTICAST_ADDRESS, MULTICAST_PORT);
   }

   /**
    * Set the ID associated with this scheduler.
    */
   public void setID(String id) {
      this.id = id;
   }

   /**
    * Gets the ID associated with this scheduler.
    * @return id id of the scheduler.
    */
   public String getID() {
      return id;
   }

   /**
    * Get the id of the primary scheduler for this cluster.
    */
   public String getPrimaryID() {
      return primaryID;
   }

   public void setPrimaryID(String id) {
      primaryID = id;
   }

   /**
    * Determines whether or not the current scheduler is the current primary
    * instance on this cluster.
    */
   public boolean isPrimary() {
      // Without a resolved multicast group every scheduler counts as primary. Otherwise it is
      // primary only once a heartbeat or an election has set primaryID to its own ID; getID() must
      // not be null here.
      return address == null || getID().equals(getPrimaryID());
   }

   /**
    * Write to test hook.
    */
   private static void writeLog(TaskStatus tstatus, String msg) {
      // Does nothing unless the static initializer loaded a hook. The hook method receives a
      // single Object[] holding the status and the message, and any failure is logged at trace
      // level only.
      if(hook != null && hookmethod != null) {
         try {
            Object[] params = new Object[2];
            params[0] = tstatus;
            params[1] = msg;
            hookmethod.invoke(hook, new Object[] {params});
         }
         catch(Throwable ex) {
            SreeLog.print("Schedule test hook invoke error.", SreeLog.TRACE);
            SreeLog.print(ex, SreeLog.TRACE);
         }
      }
   }

   /**
    * Recreates the timer, reload and log-writer threads because a Thread object cannot be started
    * twice; this lets a scheduler started again after shutdown run its threads again.
    */
   private void init() throws Exception {
      this.timerThread = new TimerThread();
      this.reloadThread = new ReloadThread();
      this.logWriterThread = new LogWriterThread();
      startTime = System.currentTimeMillis();

      // prepare time and date format
      dateFmt = SUtil.getDateFormat();
      timeFmt = SUtil.getTimeFormat();

      // Kept so startTask can tell when sree.properties has changed since init and clear the
      // cached properties.
      propLastModified = DataSpace.getDataSpace().getLastModified(null, "sree.properties");
      // The reload interval has a floor of 1000 ms: a setting of 500 becomes 1000. A setting that
      // is not a number throws out of init.
      reloadInterval = Math.max(1000,
         Long.parseLong(SreeEnv.getProperty("schedule.reload.interval", "2000")));
      // maxThread caps how many TaskExecThreads run a task at the same time; further threads wait
      // on the scheduler monitor until criticalCount drops below it.
      maxThread = Integer.parseInt(SreeEnv.getProperty("schedule.concurrency", "3"));

      // Only need cluster.scheduler.nodes when cluster and schedule is separated.
      String schedulerNodes = SreeEnv.getProperty("cluster.scheduler.nodes", "");

      // Cluster nodes are used only on a server_cluster with a non-empty node list; otherwise
      // clusterNodes stays null, getClusterServer returns null, and tasks run locally.
      if(SreeEnv.getProperty("server.type", "").equals("server_cluster") &&
         schedulerNodes.length() > 0)
      {
         this.clusterNodes = Tool.split(schedulerNodes, ',');
      }

      String logfile = SUtil.verifyLog(SreeEnv.getPath("schedule.log.file", "schedule.log"),
                                       "schedule.log");

      try {
         // The schedule log is opened in append mode. If opening fails, SreeLog keeps its current
         // writer, while stderr output is still switched off below.
         PrintWriter ps = new PrintWriter(new FileOutputStream(logfile, true));
         SreeLog.setWriter(ps);
      }
      catch(Exception e) {
         e.printStackTrace();
      }

      // disable log to stderr since log already redirected to log file
      SreeLog.setStdErr(false);

      // get schedule tasks
      loadConfigFiles();

      // initialize multicast group
      if(this.multicastAddress != null) {
         // An unresolvable address leaves address null, which turns multicast off for this
         // scheduler and makes isPrimary return true.
         try {
            address = InetAddress.getByName(multicastAddress);
         }
         catch(Exception e) {
            SreeLog.print(Catalog.getCatalog().getString("em.scheduler.improperFormat", multicastAddress), SreeLog.ERROR);
            address = null;
         }
      }

      // register this scheduler as a node of the multicast group
      nodes.add(new MulticastNode(id, System.currentTimeMillis()));
      inited = true;
      firstLoad = true;
   }

   /**
    * Rebuilds statusmap from the activity XML, falling back to the .bak copy when the main file is
    * missing or cannot be parsed, and then adds the internal archive, audit and asset-dependency
    * tasks again. It runs at init and each time the watched activity file changes, and all of its
    * work happens under the statusmap lock.
    */
   private void loadConfigFiles() {
      // Drops the listeners registered by a previous load; one is registered again below after a
      // successful parse.
      dmgr.clear();
      DataSpace space = DataSpace.getDataSpace();

      String filename = SreeEnv.getProperty(
         "schedule.activity.file", "schedule-activity.xml");
      InputStream input = null;
      Document doc = null;

      synchronized(statusmap) {
         try {
            if(space.exists(null, filename)) {
               input = space.getInputStream(null, filename);
            }

            if(input != null) {
               try {
                  doc = Tool.parseXML(input);
               } catch(Exception ex) {
                  // Do nothing
               }
            }

            // If we failed to parse document from the original file,
            // try to parse from its backup file.
            if(doc == null) {
               if(input != null) {
                  space.releaseInputStream(input);
                  input = null;
               }

               // From here on filename names the backup, so when this fallback is taken the change
               // listener below watches the backup file.
               filename += ".bak";

               if(space.exists(null, filename)) {
                  input = space.getInputStream(null, filename);
               }

               if(input != null) {
                  try {
                     doc = Tool.parseXML(input);
                  } catch(Exception ex) {
                     // Do nothing
                  }
               }
            }
         }
         catch(Exception ex) {
            SreeLog.print("Could not load Scheduler Activity file: " + ex, SreeLog.ERROR);
         }
         finally {
            if(input != null) {
               space.releaseInputStream(input);
            }
         }

         // parse the status
         if(doc != null) {
            try {
               NodeList list = doc.getElementsByTagName("Task");

               for(int i=0; i < list.getLength(); i++) {
                  Element elem = (Element) list.item(i);
                  String name = elem.getAttribute("name");
                  int lstatus = Integer.parseInt(
                     elem.getAttribute("lastRunStatusId"));

                  // A task saved as started was cut off when the previous process ended, so it is
                  // loaded as interrupted; checkIncompleteTasks reruns such tasks on a newly
                  // elected primary.
                  if(lstatus == LASTRUN_STARTED) {
                     lstatus = LASTRUN_INTERRUPTED;
                  }

                  // A missing or non-numeric attribute throws here and ends the loop; statuses
                  // parsed before that element stay loaded.
                  long ltime = Long.parseLong(elem.getAttribute("lastRunTime"));
                  long letime = Long.parseLong(elem.getAttribute("lastRunEndTime"));
                  String msg = elem.getAttribute("message");
                  ScheduleManager sm = ScheduleManager.getScheduleManager();
                  int nstatus = Integer.parseInt(elem.getAttribute("nextRunStatusId"));
                  long ntime = Long.parseLong(elem.getAttribute("nextRunTime"));
                  // The ScheduleTask may be null when the manager no longer knows the name;
                  // addTask later attaches a definition to such a status if one appears.
                  TaskStatus tstatus = new TaskStatus(
                     sm.getScheduleTask(name), name, lstatus, ltime, letime,
                     nstatus, ntime, msg);

                  // if already loaded, do not replace
                  if(!statusmap.containsKey(name) ||
                     tstatus.equals(statusmap.get(name)))
                  {
                     // TaskStatus does not override equals, so the new object never equals the
                     // stored one: a name already in statusmap keeps its in-memory status, and the
                     // file only adds names not yet loaded.
                     statusmap.put(name, tstatus);
                  }
               }

               // Watches the activity file so that an outside change runs loadConfigFiles again.
               // The log writer removes this listener while it rewrites the file and registers it
               // again afterwards.
               dmgr.addChangeListener(space, null, filename, changeListener, 1,
                  space.getLastModified(null, filename));
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.WARNING);
            }
         }

         String arch = null;

         // archive task, default to no schedule
         if((arch = SreeEnv.getProperty("report.archive.storage")) != null &&
            !arch.equalsIgnoreCase("none"))
         {
            // The archive cleanup task exists only when report.archive.storage is set to a value
            // other than none and report.archive.interval is also set.
            String interval = SreeEnv.getProperty("report.archive.interval");

            if(interval != null) {
               int dayOfMonth = 1;
               int hours = 1;
               int minutes = 0;
               int seconds = 0;

               // report.archive.cleantime uses the dd-hh:mm:ss pattern, so 15-02:30:00 gives day
               // 15 at 2:30:00; without it the defaults are day 1 at 1:00:00. The day field is the
               // day of week for weekly runs and the day of month for monthly runs.
               String timeStr = SreeEnv.getProperty("report.archive.cleantime");

               if(timeStr != null) {
                  SimpleDateFormat fmt = Tool.createDateFormat("dd-hh:mm:ss");

                  try {
                     java.util.Date date = fmt.parse(timeStr);
                     dayOfMonth = date.getDate();
                     hours = date.getHours();
                     minutes = date.getMinutes();
                     seconds = date.getSeconds();
                  }
                  catch(Exception ex) {
                     SreeLog.print("Unable to parse report.archive.cleantime", SreeLog.ERROR);
                     SreeLog.print(ex, SreeLog.ERROR);
                  }
               }

               ScheduleTask task = new ScheduleTask("__archive cleanup__");
               TimeCondition condition = null;
               // Internal tasks are rebuilt on every load, so their old status is dropped and
               // addTask creates a fresh one marked internal.
               statusmap.remove("__archive cleanup__");

               // An interval other than daily, weekly or monthly leaves the task with no
               // condition, and the check below then gives it no action either.
               if(interval.equalsIgnoreCase("daily")) {
                  condition = TimeCondition.at(hours, minutes, seconds);
                  condition.setInterval(1);
                  task.addCondition(condition);
               }
               else if(interval.equalsIgnoreCase("weekly")) {
                  condition = TimeCondition.atDayOfWeek(dayOfMonth, hours,
                     minutes, seconds);
                  condition.setInterval(1);
                  task.addCondition(condition);
               }
               else if(interval.equalsIgnoreCase("monthly")) {
                  condition = TimeCondition.atDayOfMonth(dayOfMonth, hours,
                     minutes, seconds);
                  // All twelve months are listed so the monthly condition applies in every month.
                  condition.setMonthsOfYear(new int[] { Calendar.JANUARY,
                     Calendar.FEBRUARY,
                     Calendar.MARCH,
                     Calendar.APRIL,
                     Calendar.MAY,
                     Calendar.JUNE,
                     Calendar.JULY,
                     Calendar.AUGUST,
                     Calendar.SEPTEMBER,
                     Calendar.OCTOBER,
                     Calendar.NOVEMBER,
                     Calendar.DECEMBER });
                  task.addCondition(condition);
               }

               // only add action when there is a condition
               if(task.getConditionCount() > 0) {
                  task.addAction(new ArchiveAction());
               }

               addTask(task, startTime, true);
            }
         }

         // audit cleanup task
         Date tm = null;
         // Audit and asset cleanup both default to 1:00:00. The asset task reuses the time set by
         // report.audit.cleantime unless report.assets.cleantime overrides it.
         int hours = 1;
         int minutes = 0;
         int seconds = 0;

         tm = parseDateFromProperty("report.audit.cleantime");

         if(tm != null) {
            hours = tm.getHours();
            minutes = tm.getMinutes();
            seconds = tm.getSeconds();
         }

         // The audit cleanup task is added only when repository.audit.age is set, while the asset
         // dependency check below is always added.
         String strAudit = SreeEnv.getProperty("repository.audit.age");

         if(strAudit != null) {
            ScheduleTask task = new ScheduleTask("__audit cleanup__");
            statusmap.remove("__audit cleanup__");
            TimeCondition condition = TimeCondition.at(hours, minutes, seconds);
            condition.setInterval(1);
            task.addCondition(condition);
            task.addAction(new AuditAction());
            addTask(task, startTime, true);
         }

         tm = parseDateFromProperty("report.assets.cleantime");

         if(tm != null) {
            hours = tm.getHours();
            minutes = tm.getMinutes();
            seconds = tm.getSeconds();
         }

         ScheduleTask task = new ScheduleTask("__check assets dependency__");
         statusmap.remove("__check assets dependency__");
         TimeCondition condition = TimeCondition.at(hours, minutes, seconds);
         condition.setInterval(1);
         task.addCondition(condition);
         task.addAction(new XAssetDependencyAction());
         addTask(task, startTime, true);
      }
   }

   /**
    * Parses an HH:mm:ss property, returning null when it is unset or cannot be parsed so the
    * caller keeps its defaults.
    */
   private Date parseDateFromProperty(String property) {
      Date tm = null;
      String strTm = SreeEnv.getProperty(property);

      if(strTm != null) {
         SimpleDateFormat fmt = Tool.createDateFormat("HH:mm:ss");

         try {
            tm = fmt.parse(strTm);
         }
         catch(Exception ex) {
            SreeLog.print("Unable to parse " + property, SreeLog.ERROR);
            SreeLog.print(ex, SreeLog.ERROR);
            return null;
         }
      }

      return tm;
   }

   /**
    * Reload the config files for schedule run manager.
    */
   private synchronized void reload() {
      try {
         // The returned registry is not used; a failure is logged and the tasks are still
         // reloaded.
         RepletRegistry.getRegistry();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // reload tasks
      ScheduleManager sm = ScheduleManager.getScheduleManager();
      TaskStatus tstatus;

      if(firstLoad || sm.schedulerNeedsReload()) {
         try {
            // Every task added in this pass gets load time ct, so a status whose load time is
            // older than ct was not in this batch and is removed below.
            long ct = System.currentTimeMillis();
            Vector tasks = sm.getScheduleTasks();

            for(int i = 0; i < tasks.size(); i++) {
               addTask((ScheduleTask) tasks.elementAt(i), ct, false);
            }

            // remove obsolete tasks
            synchronized(statusmap) {
               Iterator keys = statusmap.keySet().iterator();

               while(keys.hasNext()) {
                  String key = (String) keys.next();
                  tstatus = (TaskStatus) statusmap.get(key);

                  synchronized(tstatus) {
                     // Internal tasks are never dropped here. A user task is dropped when it was
                     // loaded earlier but not in this pass, or when its definition is not among
                     // the current tasks; for example a status loaded at 100 with ct at 200 is
                     // removed.
                     if(!tstatus.isInternal() && (tstatus.getLoadTime() > 0 &&
                        tstatus.getLoadTime() < ct || !tasks.contains(tstatus.getTask())))
                     {
                        // NEXTRUN_DELETE tells the timer thread to discard the status from its
                        // queue, and the timer is woken below so this happens promptly.
                        tstatus.setNextRun(NEXTRUN_DELETE, 0, "Deleted");
                        keys.remove();
                     }
                  }
               }

               // wake up timer
               synchronized(timerThread) {
                  timerThread.notifyAll();
               }
            }

            // Cleared only after a pass without an exception, so a failed first load is tried in
            // full again on the next cycle.
            firstLoad = false;
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
         }
      }
   }

   /**
    * Restart the schedule manager.
    */
   public void restart() throws Exception {
      // stop() acts on the shared singleton. start() then sets up that same object again, because
      // shutdown cleared inited but not the singleton; the restart happens asynchronously in the
      // new job thread.
      this.stop();
      start(this.getID());
   }

   /**
    * Start the scheduler.
    */
   public void run() {
      // Sets the repository protocol to LOCAL before any task thread starts; startTask sets it
      // again whenever it clears the cached properties.
      SreeEnv.setProperty("replet.repository.protocol", "LOCAL");

      timerThread.setName("timer");
      timerThread.start();
      reloadThread.setName("reload");
      reloadThread.start();
      logWriterThread.setName("logWriter");
      logWriterThread.start();

      SreeLog.print("Scheduler started at: " + new java.util.Date(), SreeLog.INFO);
      running = true;
   }

   /**
    * Stop reporting using multicast to the network.
    */
   private void stopMulticast() throws Exception {
      multicastStarted = false;
   }

   /**
    * Start reporting using multicast to the network.
    */
   private void startMulticast() throws Exception {
      // multicastStarted is static and shared by the receive, heartbeat and cleanup loops, which
      // only act while it is true; the check here keeps the threads from being started twice.
      if(multicastStarted) {
         return;
      }

      multicastStarted = true;

      // listen to incoming broadcasts
      multicastReceiveThread.setName("multicast receive");
      multicastReceiveThread.start();

      // broadcast my id to the network to keep alive.
      multicastHeartbeatThread.setName("multicast heartbeat");
      multicastHeartbeatThread.start();

      // this is how we determine if multicast network is in good working order. This only happens once at the start.
      broadcastMessage(LOOPBACK_MESSAGE, null, getID());
      // The receive thread sets loopbackSuccess when it reads back the loopback message addressed
      // to this ID; six seconds is the time allowed for that round trip.
      Thread.sleep(6 * 1000);

      if(!loopbackSuccess) {
         SreeLog.print("Multicast not receive messages, shutting down scheduler!!!", SreeLog.ERROR);
         stopMulticast();
         // When the loopback fails, stop() shuts the scheduler down, and the return skips the
         // primary search and the cleanup thread.
         stop();
         return;
      }

      // A heartbeat from an existing primary may already have set primaryID during the wait;
      // otherwise the election starts here.
      if(getPrimaryID() == null) {
         runPrimarySearch();
      }

      // remove expired nodes from the network.
      multicastCleanupThread.setName("multicast cleanup");
      multicastCleanupThread.start();
   }

   private void stopTask(String taskname) {
      TaskStatus tstatus = (TaskStatus) statusmap.get(taskname);

      if(tstatus != null) {
         synchronized(tstatus) {
            // Only a live exec thread is stopped; an unknown name or a status without a thread is
            // left unchanged.
            if(tstatus.getThread() != null &&
               tstatus.getThread().isAlive() == true)
            {
               tstatus.getTask().cancel();
               ((TaskExecThread) tstatus.getThread()).running = false;
               tstatus.setLastRun(Scheduler.LASTRUN_FAILED, -1,
                  System.currentTimeMillis(),
                  "The Task Was Stopped.");
               // Clearing the thread lets the timer or startTask launch the task again while the
               // old thread may still be finishing.
               tstatus.setThread(null);
            }
         }
      }
   }

   /**
    * When sree.properties is newer than last seen, the cached properties are cleared and the
    * scheduler's own overrides are set again, so the task runs with current settings.
    */
   private void startTask(String taskname) {
       try {
         long lastUpdated = DataSpace.getDataSpace().getLastModified(null, "sree.properties");

         if(propLastModified < lastUpdated) {
            propLastModified = lastUpdated;
            SreeEnv.clear();
            SreeEnv.setProperty("replet.repository.protocol", "LOCAL");
            SreeEnv.setProperty("log.output.stderr", "false");
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      TaskStatus tstatus = (TaskStatus) statusmap.get(taskname);

      if(tstatus != null) {
         synchronized(tstatus) {
            // A task that already has a thread is not started twice. This thread is also
            // registered in execThreads so shutdown can mark it interrupted.
            if(tstatus.getThread() == null) {
               TaskExecThread execThread = new TaskExecThread(tstatus);
               execThreads.add(execThread);
               execThread.setName(taskname);
               tstatus.setThread(execThread);
               // TaskExecThread expects NEXTRUN_READY when it gets its run slot; any other status
               // makes it record an interruption instead of running the task.
               tstatus.setNextRun(NEXTRUN_READY, -1, "start execution");
               execThread.start();
            }
         }
      }
   }

   public boolean isRunning() {
      return running;
   }

   /**
    * Get the last run status of a task (one of the LASTRUN_ values), or 0
    * if the scheduler knows no such task.
    */
   public int getTaskStatus(String taskname) {
      TaskStatus tstatus = (TaskStatus) statusmap.get(taskname);
      return tstatus == null ? 0 : tstatus.getLastRunStatus();
   }

   /**
    * Get the time a task last started, or 0 if it never ran.
    */
   public long getStatusTimestamp(String taskname) {
      TaskStatus tstatus = (TaskStatus) statusmap.get(taskname);
      return tstatus == null ? 0 : tstatus.getLastRunTime();
   }

   /**
    * Timer thread.
    */
   @SuppressWarnings("BusyWait")
   private class TimerThread extends GroupedThread {
      private TimerThread() {
         setDaemon(true);
         sleepers = new Vector();
         running = false;
      }

      /**
       * Keeps sleepers sorted by ascending next run time: an entry already queued is removed, then
       * inserted before the first entry that is not earlier. For times 100, 200, 200, a new 200
       * goes to index 1, ahead of the equal ones. notifyAll wakes run() so it works out its sleep
       * again.
       */
      public synchronized void setTimer(TaskStatus tstatus) {
         if(sleepers.contains(tstatus)) {
            sleepers.removeElement(tstatus);
         }

         // this insertion is in ascending order by time, so the first
         // job in the vector is the one that needs to be run first.
         int i = 0;

         for(i = 0; i < sleepers.size(); i++) {
            TaskStatus ts = (TaskStatus) sleepers.elementAt(i);
            SreeLog.print("Timerthread - nextRun for " +
               tstatus.getTask().getName() + ":" +
               tstatus.getNextRunTime() + " nextRun for job at " + i + "-" +
               ts.getTask().getName() + " " + ts.getNextRunTime(), SreeLog.TRACE);

            // if this job needs to run no later than the job at index i,
            // then insert it at this location, shifting all jobs one
            // vector location to the right.
            if(tstatus.compareTo((TaskStatus) sleepers.elementAt(i)) <= 0) {
               break;
            }
         }

         SreeLog.print("Timerthread - insert:" + tstatus.getTask().getName() + " at:" + i, SreeLog.TRACE);
         sleepers.insertElementAt(tstatus, i);
         notifyAll();
      }

      /**
       * Sleeps until the head of the queue is due, removes it and, if it is still pending with no
       * thread, checks its conditions and date window and starts a TaskExecThread; otherwise it
       * sets a retry time or parks the task. All queue work happens under this thread's monitor,
       * which setTimer also takes.
       */
      @Override
      public void run() {
         running = true;

         for(;true;) {
            TaskStatus nextTask = null;

            synchronized(this) {
               // An empty queue waits without a timeout until setTimer or shutdown notifies the
               // thread.
               while(sleepers.size() == 0 && !shutdown) {
                  try {
                     wait();
                  }
                  catch (Throwable th) {
                  }
               }

               if(shutdown) {
                  running = false;
                  break;
               }

               // if any of the tasks are to be deleted, remove them
               for(int i = 0; i < sleepers.size(); i++) {
                  TaskStatus ts = (TaskStatus) sleepers.elementAt(i);

                  synchronized(ts) {
                     if(ts.getNextRunStatus() == NEXTRUN_DELETE) {
                        // The i-- keeps the index on the element that shifted into the removed
                        // slot.
                        sleepers.removeElementAt(i--);
                     }
                  }
               }

               // continue goes back to the empty-queue wait at the top of the loop.
               if(sleepers.size() == 0) {
                  continue;
               }

               nextTask = (TaskStatus) sleepers.elementAt(0);
               long sleepTime;

               // check if any jobs need to run now, and set the timer
               // to wake up the next job in the top of the vector.
               synchronized(nextTask) {
                  sleepTime = nextTask.getNextRunTime()
                     - System.currentTimeMillis();
               }

               SreeLog.print("Timerthread - wait on first job:" + nextTask.getTask().getName() +
                  " sleep time:" + sleepTime, SreeLog.TRACE);

               // wait(sleepTime) releases the monitor, so setTimer can insert an earlier task and
               // notify, ending the sleep early; the checks that follow handle that early wake-up.
               if(sleepTime > 0) {
                  try {
                     wait(sleepTime);
                  }
                  catch (Throwable th) {
                  }
               }

               if(shutdown) {
                  running = false;
                  break;
               }

               SreeLog.print("Timerthread - sleeptime over for:" + nextTask.getTask().getName(), SreeLog.TRACE);

               // if sleepers has been modified, then loop back
               if(sleepers.size() == 0 || nextTask != sleepers.elementAt(0)) {
                  continue;
               }

               long ts = System.currentTimeMillis();

               synchronized(nextTask) {
                  // A wake-up before the head is due, such as a notify from setTimer, goes back to
                  // sleep for the time that remains.
                  if(nextTask.getNextRunTime() > ts) {
                     continue;
                  }
               }

               // else, the first task is to be run now, so remove it
               // from the queue.
               synchronized(nextTask) {
                  sleepers.removeElement(nextTask);
                  SreeLog.print("Timerthread - check status before run:" +
                     statusStr[nextTask.getNextRunStatus()] + " existing running thread:" +
                     nextTask.getThread(), SreeLog.TRACE);

                  // run if it is still pending and no thread is running
                  if(nextTask.getNextRunStatus() == NEXTRUN_PENDING &&
                     nextTask.getThread() == null)
                  {
                     long time = System.currentTimeMillis();

                     // check(time) decides whether the conditions hold now. A task that passes but
                     // lies outside its start and end dates leaves the queue still marked pending
                     // and is not queued again.
                     if(nextTask.getTask().check(time)) {
                        // check time window
                        ScheduleTask task = nextTask.getTask();
                        boolean check =
                           (task.getStartDate() == null || time >= task.getStartDate().getTime())
                           && (task.getEndDate() == null || time <= task.getEndDate().getTime());

                        if(check) {
                           // if ready, create the thread that runs the tasks
                           TaskExecThread exec = new TaskExecThread(nextTask);
                           exec.setName(nextTask.getTask().getName());
                           nextTask.setThread(exec);
                           nextTask.setNextRun(NEXTRUN_READY, -1, "Ready for execution");
                           exec.start();
                        }
                     }
                     else {
                        // else, see if it needs to be checked again
                        // in the future by looping back and adding
                        // it back into the queue of tasks to be run.
                        long timePlusOffset = nextTask.getTask().getRetryTime(time);

                        // For example a retry time of now plus 60000 ms queues the task again one
                        // minute ahead; 0 or a past time means it will not come due by itself.
                        if(timePlusOffset > time) {
                           nextTask.setNextRun(NEXTRUN_PENDING, timePlusOffset,
                                               "Set new retry time:" + new Date(timePlusOffset));
                           setTimer(nextTask);
                        }
                        else {
                           Enumeration deps = nextTask.getTask().getDependency();

                           if(deps != null && deps.hasMoreElements()) {
                              nextTask.setNextRun(NEXTRUN_WAITTRIGGER, 0, "No self retry");
                           }
                           else {
                              nextTask.setNextRun(NEXTRUN_IGNORED, 0, "No retry");
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      public boolean isRunning() {
         return running;
      }

      /**
       * Only accessed under this thread's monitor, in setTimer and in run().
       */
      private Vector sleepers;          // waiting tasks, sorted by nextrun
      private boolean running;
   }

   /**
    * Records the task under each name it depends on, so TaskExecThread can look it up and trigger
    * it when one of those tasks finishes. Returns true if the task has any dependency;
    * getDependency() must not return null here.
    */
   private boolean setDependencyMap(ScheduleTask task) {
      Enumeration alldep = task.getDependency();
      boolean hasTrigger = false;

      while(alldep.hasMoreElements()) {
         hasTrigger = true;

         String dep = (String) alldep.nextElement();
         Vector deps = (Vector) dependencyMap.get(dep);

         if(deps == null) {
            deps = new Vector();
         }

         deps.addElement(task.getName());
         dependencyMap.put(dep, deps);
      }

      return hasTrigger;
   }

   /**
    * Returns cluster node which will run reports.
    */
   private String getClusterServer() {
      // Round robin over clusterNodes: clusterIdx wraps to 0 at the end, so with three nodes
      // successive calls return the first, second, third and then the first again. Returns null,
      // meaning run locally, when no nodes or no cluster.servlet.uri are set.
      String uri = SreeEnv.getProperty("cluster.servlet.uri");

      if(clusterNodes == null || clusterNodes.length == 0 || uri == null) {
         return null;
      }

      if(clusterIdx == clusterNodes.length) {
         clusterIdx = 0;
      }

      String node = clusterNodes[clusterIdx];
      clusterIdx++;

      return "http://" + node + uri;
   }

   /**
    * Add a task to tasks to be run.
    */
   private void addTask(ScheduleTask task, long time, boolean internal) {
      TaskStatus tstatus = (TaskStatus) statusmap.get(task.getName());

      // new task, load it
      if(tstatus == null || tstatus.getTask() == null) {
         if(tstatus == null) {
            tstatus = new TaskStatus(task, task.getName(), 0, 0, 0, 0, 0, null);
            tstatus.setInternal(internal);
         }
         else {
            tstatus.setTask(task);
         }

         boolean hasTrigger = setDependencyMap(task);
         long timePlusOffset = task.getRetryTime(time);

         // next run time
         if(task.isEnabled()) {
            if(timePlusOffset > 0) {
               tstatus.setNextRun(NEXTRUN_PENDING, timePlusOffset, null);
               timerThread.setTimer(tstatus);
            }
            else if(!hasTrigger) {
               tstatus.setNextRun(NEXTRUN_IGNORED, 0,
                  "New task, Condition expired at load");
            }
            else {
               tstatus.setNextRun(NEXTRUN_WAITTRIGGER, 0,
                  "New task, Completion Condition pending, no self schedule");
            }
         }
      }
      // already have this task, only update if changed
      else {
         // check definition changed, do nothing if unchanged
         ScheduleTask otask = tstatus.getTask();

         // On the first load, or when the manager asks for a reload, every known task is treated
         // as changed, so its next run is worked out again from the current time.
         if(firstLoad || ScheduleManager.getScheduleManager().schedulerNeedsReload() ||
            !task.equals(otask))
         {
            SreeLog.print("Found changed task" + otask.getName(), SreeLog.TRACE);

            synchronized(tstatus) {
               // clear old dependency
               Enumeration depends = otask.getDependency();

               // The old definition's entries are removed from dependencyMap before the new ones
               // are added, so a dependency dropped from the definition stops triggering this
               // task.
               while(depends.hasMoreElements()) {
                  String dep = (String) depends.nextElement();
                  Vector deps = dependencyMap.get(dep) == null
                     ? new Vector() : (Vector) dependencyMap.get(dep);

                  for(int j = 0; j < deps.size(); j++) {
                     if(deps.elementAt(j).equals(otask.getName())) {
                        deps.removeElementAt(j);
                     }
                  }

                  dependencyMap.put(dep, deps);
               }

               // now reload
               tstatus.setTask(task);

               boolean hasTrigger = setDependencyMap(task);
               long timePlusOffset = task.getRetryTime(time);

               if(task.isEnabled()) {
                  if(timePlusOffset > 0) {
                     tstatus.setNextRun(NEXTRUN_PENDING, timePlusOffset, null);
                  }
                  else if(!hasTrigger) {
                     tstatus.setNextRun(NEXTRUN_IGNORED, 0,
                        "Updated task, Condition expired at loading");
                  }
                  else {
                     tstatus.setNextRun(NEXTRUN_WAITTRIGGER, 0,
                          "Updated task, Completion Condition pending, ignore for now");
                  }
               }
            }

            // Queued even when the task is not pending: an ignored or waiting task has time 0,
            // sorts to the front, and the timer thread discards it as soon as it reaches the head.
            timerThread.setTimer(tstatus);
         }
         else {
            SreeLog.print("Task " + task.getName() + " not modified!", SreeLog.TRACE);
         }
      }

      // Stamped on every call, changed or not, so reload sees the task as current and does not
      // remove it.
      tstatus.setLoadTime(time);
      // new task added
      synchronized(statusmap) {
         statusmap.put(task.getName(), tstatus);
      }
   }

   /**
    * Report reload thread.
    */
   @SuppressWarnings("BusyWait")
   private class ReloadThread extends GroupedThread {
      private ReloadThread() {
         setDaemon(true);
         running = false;
      }

      /**
       * Reloads once, then again every reloadInterval ms. Setting schedule.reload.auto to false
       * stops the thread after the current pass, and shutdown ends the wait early through
       * notifyAll.
       */
      @Override
      public void run() {
         running = true;

         while(true) {
            reload();

            synchronized(this) {

               try {
                  wait(reloadInterval);
               }
               catch (Throwable th) {
               }
            }

            if(SreeEnv.getProperty("schedule.reload.auto", "true").equalsIgnoreCase("false") ||
                  shutdown)
            {
               break;
            }
         }

         running = false;
      }

      public boolean isRunning() {
         return running;
      }

      private boolean running;
   }

   /**
    * Executing thread for each task.
    */
   @SuppressWarnings("BusyWait")
   private class TaskExecThread extends GroupedThread {
      public TaskExecThread(TaskStatus tstatus) {
         setDaemon(true);
         running = false;
         this.taskStatus = tstatus;
      }

      /**
       * Waits for a run slot under the concurrency cap, checks the status is still READY, records
       * the start and next run, and runs the task locally or through a cluster node. Afterwards it
       * triggers dependent tasks, reschedules itself or deletes a task that will not run again;
       * the finally block frees the slot on every path.
       */
      @Override
      public void run() {
         running = true;

         try {
            synchronized(scheduler) {
               // criticalCount is guarded by the scheduler monitor; with maxThread 3, a fourth
               // thread waits here until one of the three decrements the count and calls
               // notifyAll.
               while(criticalCount >= maxThread) {
                  try {
                     scheduler.wait();
                  }
                  catch(Exception ex) {
                  }
               }

               criticalCount++;
            }

            synchronized(taskStatus) {
               ScheduleTask task = taskStatus.getTask();

               // A status changed while this thread waited, for example by a reload that worked
               // out its next run again, is recorded as interrupted and rescheduled instead of
               // run.
               if(taskStatus.getNextRunStatus() != NEXTRUN_READY) {
                  taskStatus.setLastRun(
                     Scheduler.LASTRUN_INTERRUPTED, -1,
                     System.currentTimeMillis(),
                     "Execution Interrupted Before Start");

                  taskStatus.setThread(null);
                  long timePlusOffset = task.getRetryTime(
                     System.currentTimeMillis() + 1000);

                  if(timePlusOffset > 0) {
                     taskStatus.setNextRun(NEXTRUN_PENDING, timePlusOffset, null);
                  }
                  else {
                     taskStatus.setNextRun(NEXTRUN_IGNORED, 0, "No Reschedule");
                  }
                  return;
               }

               taskStatus.setLastRun(
                  Scheduler.LASTRUN_STARTED, System.currentTimeMillis(), 0,
                  "Execution Started");

               // The next run is set before the task runs, so the status shows its next slot
               // during a long run; the timer is only given the status after the run ends.
               long timePlusOffset = task.getRetryTime(
                  System.currentTimeMillis() + 1000);

               if(timePlusOffset > 0) {
                  taskStatus.setNextRun(NEXTRUN_PENDING, timePlusOffset, null);
               }
               else {
                  Enumeration deps = task.getDependency();

                  if(deps == null || !deps.hasMoreElements()) {
                     taskStatus.setNextRun(NEXTRUN_IGNORED, 0,
                        "Condition requires no reschedule");
                  }
                  else {
                     taskStatus.setNextRun(NEXTRUN_WAITTRIGGER, 0,
                        "Completion Condition pending, no self reschedule");
                  }
               }
            }

            // check if shutdown while waiting
            if(!shutdown) {
               ScheduleTask task = taskStatus.getTask();

               try {
                  String clusterServer = getClusterServer();

                  // Runs locally unless a cluster node URL is available and server.type is
                  // server_cluster; getClusterServer has advanced the round-robin index in either
                  // case.
                  boolean runLocally = clusterServer == null ||
                      !SreeEnv.getProperty("server.type", "").equals("server_cluster");

                  // The task's user, when set, takes precedence over its owner as the identity the
                  // run uses.
                  String user = taskStatus.getTask().getUser();
                  String owner = user == null ? taskStatus.getTask().getOwner() : user;

                  if(runLocally) {
                     SRPrincipal principal = SUtil.getPrincipal(
                        owner, InetAddress.getLocalHost().getHostAddress());

                     // instanceof also rejects null, so when no principal is found the task runs
                     // with a null principal and no locale.
                     if(principal instanceof SRPrincipal) {
                        principal.setProperty("locale", task.getLocale());
                        principal.setIgnoreLogin(true);
                     }

                     task.run(principal);
                  }
                  else {
                     // Tries each cluster node at most once, starting from the one just chosen. A
                     // connection failure, or a reply that does not start with success, moves on
                     // to the next node; failing on the last attempt throws, which marks the run
                     // failed.
                     for(int cnt = 0; cnt < clusterNodes.length; cnt++) {
                        URL url = new URL(clusterServer +
                           "?op=runtask" +
                           "&task=" + URLEncoder.encode(String.valueOf(task.getName()), "UTF-8") +
                           "&user_name=" + URLEncoder.encode(String.valueOf(owner), "UTF-8"));
                        HttpURLConnection connection = null;

                        try {
                           connection = (HttpURLConnection) url.openConnection();
                           // connect to server and get output
                           connection.connect();
                        }
                        catch(IOException ex) {
                           SreeLog.print("Connection to " + url + " failed !", SreeLog.WARNING);
                           clusterServer = getClusterServer();

                           // try all nodes in the cluster for load balance
                           if(cnt == clusterNodes.length - 1) {
                              throw new Exception("Could not execute schedule task: " +
                                                  task.getName() + ", on " +
                                                  "machine: " + clusterServer + "\n");
                           }

                           continue;
                        }

                        BufferedReader reader = null;
                        // The reply lines are joined without line breaks, and only the start of
                        // the result is checked for success.
                        String output = "";

                        try {
                           reader = new BufferedReader(
                              new InputStreamReader(connection.getInputStream()));

                           String line;

                           while((line = reader.readLine()) != null) {
                              output += line;
                           }
                        }
                        finally {
                           if(reader != null) {
                              reader.close();
                           }
                           else {
                              connection.disconnect();
                           }
                        }

                        if(cnt == clusterNodes.length - 1 &&
                           !output.startsWith("success"))
                        {
                           throw new Exception(
                              "Could not execute schedule task: " +
                              task.getName() + ", on machine: " +
                              clusterServer + "\n" + output);
                        }

                        if(!output.startsWith("success")) {
                           SreeLog.print("Failed to execute task on " + url + " !", SreeLog.WARNING);
                           clusterServer = getClusterServer();
                        }
                        else {
                           break;
                        }
                     }
                  }

                  synchronized(taskStatus) {
                     // stopTask clears running, so a task stopped during its run keeps the failed
                     // status stopTask wrote instead of being marked finished.
                     if(running) {
                        taskStatus.setLastRun(
                           Scheduler.LASTRUN_FINISHED, -1,
                           System.currentTimeMillis(), "Task Completed");

                        taskStatus.setThread(null);
                     }
                  }
               }
               catch(Throwable ex) {
                  // Any failure, including the exception thrown after the last cluster node, marks
                  // the run failed and frees the status for its next run.
                  SreeLog.print(ex, SreeLog.WARNING);

                  synchronized(taskStatus) {
                     taskStatus.setLastRun(
                        Scheduler.LASTRUN_FAILED, -1,
                        System.currentTimeMillis(),
                        "Execution failed: " + ex);

                     taskStatus.setThread(null);
                  }
               }

               // set the status to pending for all dependencies
               long ct = System.currentTimeMillis();
               // Each task listed as depending on this one is told it completed, whether the run
               // succeeded or failed, and is queued when that makes its conditions due.
               Vector deps = (Vector) dependencyMap.get(task.getName());

               for(int k = 0; deps != null && k < deps.size(); k++) {
                  long nextRun = 0;
                  String dep = (String) deps.elementAt(k);
                  TaskStatus ts = (TaskStatus) statusmap.get(dep);

                  if(ts != null) {
                     synchronized(ts) {
                        ScheduleTask t = ts.getTask();
                        t.setComplete(task.getName(), true);
                        nextRun = t.getRetryTime(ct);

                        if(nextRun > 0) {
                           ts.setNextRun(NEXTRUN_PENDING, nextRun,
                                         "triggered by " + task.getName());
                        }
                     }
                  }

                  // A dependent task with no retry time keeps its status and is not queued.
                  if(nextRun > 0) {
                     timerThread.setTimer(ts);
                  }
               }

               // if status still active, reset it, this could happen when
               // the task comes complete before the setNextRun in previous run
               long nextRun = 0;

               synchronized(taskStatus) {
                  ScheduleTask t = taskStatus.getTask();

                  // Only a status that is still pending gets a new retry time; one set to ignored
                  // or waiting for a trigger before the run stays as it is.
                  if(taskStatus.getNextRunStatus() == NEXTRUN_PENDING &&
                     t != null)
                  {
                     // get retry time, add 1 sec so if it is within 1 sec,
                     // it can be caught earlier
                     nextRun = t.getRetryTime(
                        System.currentTimeMillis() + 1000);

                     if(nextRun > 0) {
                        taskStatus.setNextRun(NEXTRUN_PENDING,
                                              nextRun, "rescheduled");
                     }
                     else {
                        taskStatus.setNextRun(NEXTRUN_IGNORED, 0,
                                              "No Reschedule");
                     }
                  }
               }

               // back to schedule queue with new ready time
               if(nextRun > 0) {
                  timerThread.setTimer(taskStatus);
               }
               else {
                  ScheduleTask t = taskStatus.getTask();

                  // A task with no further run is removed from statusmap and from ScheduleManager
                  // when it is enabled and marked to be deleted, unless some other task lists it
                  // as a dependency.
                  if(t != null && t.isEnabled() && t.isDeleteIfNoMoreRun()) {
                     // delete the task unless another task depends on it
                     ScheduleManager sm = ScheduleManager.getScheduleManager();
                     Vector tasks = sm.getScheduleTasks();
                     boolean delete = true;

                     for(int k = 0; k < tasks.size(); k++) {
                        ScheduleTask ot = (ScheduleTask) tasks.get(k);
                        List idep = Collections.list(ot.getDependency());

                        if(idep.contains(t.getName())) {
                           delete = false;
                           break;
                        }
                     }

                     if(delete) {
                        synchronized(statusmap) {
                           statusmap.remove(t.getName());
                        }

                        // The removal is made under a principal built from the task owner's name
                        // with an empty array of names.
                        SRPrincipal pal = new SRPrincipal(
                           t.getOwner(), new String[] {}, 0);
                        sm.removeScheduleTask(t.getName(), pal);
                     }
                  }
               }
            }
            else {
               // Shutdown was raised while this thread waited for a slot, so the task is not run;
               // returning from inside the try still frees the slot in the finally block.
               synchronized(taskStatus) {
                  taskStatus.setThread(null);
               }

               return;
            }
         }
         catch(Throwable th) {
            SreeLog.print(th, SreeLog.ERROR);
         }
         finally {
            // Runs on every exit from the try, including the early returns, so a slot taken above
            // is always given back and a waiting thread is woken.
            synchronized(scheduler) {
               criticalCount--;
               scheduler.notifyAll();
            }
         }

         this.running = false;

         synchronized(execThreads) {
            execThreads.remove(this);
         }
      }

      public boolean isRunning() {
         return this.running;
      }

      /**
       * Overrides Thread.interrupt to record the interruption in the status only; the thread goes
       * on running its task.
       */
      @Override
      public void interrupt() {
         taskStatus.setLastRun(
            Scheduler.LASTRUN_INTERRUPTED, -1,
            System.currentTimeMillis(), "Execution Interrupted due to scheduler shutdown");
      }

      private TaskStatus taskStatus;
      private boolean running;
   }

   /**
    * This thread is used to send heartbeats to the network.
    */
   @SuppressWarnings("BusyWait")
   private class MulticastHeartbeatThread extends GroupedThread {
      /**
       * Sends a heartbeat every 2 seconds while multicast is on; any send error ends the thread.
       * Each heartbeat carries isPrimary(), which is how peers learn which node is primary.
       */
      @Override
      public void run() {
         try {
            while(true) {
               Thread.sleep(HEARTBEAT_INTERVAL);

               if(Scheduler.multicastStarted) {
                  broadcastMessage(HEARTBEAT_MESSAGE, null, null);
               }
            }
         }
         catch(Exception ex) {
            SreeLog.print("Unable to broadcast heartbeat message in scheduler.", SreeLog.ERROR);
         }
      }
   }

   /**
    * This thread broadcasts primary search messages to the network while no
    * primary scheduler is known. If multicasting fails, this scheduler
    * declares itself as the primary.
    */
   @SuppressWarnings("BusyWait")
   private class MulticastPrimarySearchThread extends GroupedThread {
      /**
       * While a search is running and no primary is known, it sends a search message every 4
       * seconds to the next node in ID order, proposing this scheduler's own ID as the candidate.
       * An exception that escapes the loop ends the thread and makes this scheduler primary.
       */
      @Override
      public void run() {
         try {
            while(true) {
               if(Scheduler.multicastStarted && Scheduler.this.runningPrimarySearch) {
                  try {
                     String primaryID = getPrimaryID();
                     
                     if(primaryID == null) {
                        broadcastMessage(PRIMARY_SEARCH_MESSAGE, id, getNextID());
                        Thread.sleep(4 * 1000);
                     }
                  }
                  catch(InterruptedException ex) {
                     Scheduler.this.runningPrimarySearch=false;
                  }
               }

               // The 5 ms sleep keeps the loop from spinning while no search is running.
               Thread.sleep(5);
            }
         }
         catch(Exception ex) {
            SreeLog.print("Unable to multicast to network, declaring self as local primary.", SreeLog.INFO);
            setPrimaryID(getID());
         }
      }
   }

   /**
    * This thread is used to receive multicast messages from the network.
    */
   @SuppressWarnings("BusyWait")
   private class MulticastReceiveThread extends GroupedThread {
      @Override
      public void run() {
         try {
            // Binds the configured port and joins the group. Each datagram is read into a
            // 1024-byte buffer, so a longer message is truncated.
            MulticastSocket socket = new MulticastSocket(Scheduler.this.port);

            try {
               socket.setReuseAddress(true);
               socket.joinGroup(address);
               boolean shutdown = false;

               while(!shutdown) {
                  if(multicastStarted) {
                     byte[] receivedBytes = new byte[1024];
                     DatagramPacket packet = new DatagramPacket(receivedBytes, receivedBytes.length);
                     socket.receive(packet);

                     // new message to read and decide what to do with it
                     receiveMessage(packet);
                  }

                  Thread.sleep(5);
               }

               socket.leaveGroup(address);
            }
            finally {
               socket.close();
            }
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }
   }

   /**
    * This thread is used to remove nodes whose heartbeat has expired, and to
    * restart the primary search when the primary node is gone.
    */
   @SuppressWarnings("BusyWait")
   private class MulticastCleanupThread extends GroupedThread {
      /**
       * Every 10 seconds removes peers whose last heartbeat is more than 10 seconds old, never
       * this node itself. Nodes are collected under the lock and then removed one at a time.
       * Losing the primary clears primaryID, and a missing primary or a search already running
       * restarts the search.
       */
      @Override
      public void run() {
         while(true) {
            if(multicastStarted) {
               try {
                  Thread.sleep(10 * 1000);
                  boolean removePrimary = false;
                  List removalNodes = new ArrayList();

                  synchronized(nodes) {
                     Iterator iterator = nodes.iterator();
                     long currentTime = System.currentTimeMillis();

                     while(iterator.hasNext()) {
                        currentTime = System.currentTimeMillis();
                        MulticastNode node = (MulticastNode) iterator.next();
                        // For example a peer last heard at 0 ms is kept at 10000 ms and removed at
                        // 10001 ms.
                        boolean removeNode = !node.getID().equals(getID()) && currentTime - node.getTimestamp() > 10 * 1000;

                        if(removeNode) {
                           removalNodes.add(node);
                        }
                     }
                  }

                  for(int i = 0; i < removalNodes.size(); i++) {
                     MulticastNode node = (MulticastNode) removalNodes.get(i);
                     synchronized(nodes) {
                        System.out.println();
                        System.out.println("[" + new Date() + "] " + "xx NODE IS REMOVED: " + node.getID() + " xx");
                        nodes.remove(node);
                     }

                     if(node.getID().equals(getPrimaryID())) {
                        removePrimary = true;
                     }
                  }

                  if(removePrimary) {
                     setPrimaryID(null);
                  }

                  if(getPrimaryID() == null || Scheduler.this.runningPrimarySearch) {
                     runPrimarySearch();
                  }
               }
               catch(Exception ex) {
                  SreeLog.print(Catalog.getCatalog().getString("Error in scheduler Thread:" + this.getClass() + "\n" +
                     ex), SreeLog.WARNING);
               }
            }
         }
      }
   }

   /**
    * Each time the changed flag is raised, copies the activity file to its .bak and then rewrites
    * the whole file from statusmap; several changes raised during one write lead to a single
    * further write. On shutdown it writes once more and leaves, which is why shutdown waits for it
    * before clearing the statuses.
    */
   private class LogWriterThread extends GroupedThread {
      @Override
      @SuppressWarnings("BusyWait")
      public void run() {
         running = true;

         while(true) {
            synchronized(changed) {
               while(!changed.isTrue() && !shutdown) {
                  try {
                     changed.wait();
                  }
                  catch(Exception ex) {
                  }
               }

               // Cleared before writing, so a change made during the write raises the flag again
               // and causes another pass.
               changed.setValue(false);
            }

            DataSpace space = null;
            PrintWriter out = null;

            OutputStream ostream = null;
            String filename = SreeEnv.getProperty(
               "schedule.activity.file", "schedule-activity.xml");
            String backupfile = filename + ".bak";

            try {
               space = DataSpace.getDataSpace();

               // copy the previous activity file to .bak. This file is used
               // to restore the activity information in case the activity
               // file is corrupted.
               if(space.exists(null, backupfile)) {
                  space.delete(null, backupfile);
               }

               // The listener is removed while the file is rewritten so the scheduler's own write
               // does not run loadConfigFiles; it is registered again with the new modification
               // time.
               dmgr.removeChangeListener(space, null, filename, changeListener);
               InputStream istream = null;
               OutputStream bstream = null;

               try {
                  istream = space.getInputStream(null, filename);
                  bstream = space.getOutputStream(null, backupfile);

                  // The copy is skipped when either stream is null, leaving no backup for this
                  // pass.
                  if(istream != null && bstream != null) {
                     Tool.copyTo(istream, bstream);
                  }
               }
               catch(Exception ex) {
                  ReportLog.print(ex, ReportLog.ERROR);
               }
               finally {
                  if(bstream != null) {
                     space.releaseOutputStream(bstream);
                  }

                  if(istream != null) {
                     space.releaseInputStream(istream);
                  }
               }

               ostream = space.getOutputStream(null, filename);
               OutputStreamWriter writer =
                  new OutputStreamWriter(ostream, "UTF8");
               out = new PrintWriter(writer);

               out.println("<?xml version=\"1.0\"?>");

               out.println("<Schedule-Activity>");
               out.println("<Version>4.4</Version>");

               synchronized(statusmap) {
                  Iterator keys = statusmap.keySet().iterator();

                  while(keys.hasNext()) {
                     Object key = keys.next();
                     TaskStatus ts = (TaskStatus) statusmap.get(key);

                     synchronized(ts) {
                        // Each status becomes one Task element whose attributes loadConfigFiles
                        // reads back; name and message are escaped, and the status ids also index
                        // statusStr for the readable labels.
                        out.println("<Task name=\"" + Tool.escape((String) key) +
                           "\" lastRunStatusId=\"" + ts.getLastRunStatus() +
                           "\" lastRunStatus=\"" + statusStr[ts.getLastRunStatus()] +
                           "\" lastRunTime=\"" + ts.getLastRunTime() +
                           "\" lastRunEndTime=\"" + ts.getLastRunEndTime() +
                           "\" nextRunStatusId=\"" + ts.getNextRunStatus() +
                           "\" nextRunStatus=\"" + statusStr[ts.getNextRunStatus()] +
                           "\" nextRunTime=\"" + ts.getNextRunTime() +
                           "\" message=\"" + Tool.escape(ts.getMessage()) +
                           "\">");

                        out.println("</Task>");
                     }
                  }
               }

               out.println("</Schedule-Activity>");
               out.close();

               dmgr.addChangeListener(space, null, filename, changeListener, 1,
                  space.getLastModified(null, filename));
            }
            catch(Exception ex) {
               SreeLog.print("schedule activity log write error: ",
                  SreeLog.ERROR);
               SreeLog.print(ex, SreeLog.ERROR);
            }
            finally {
               if(ostream != null) {
                  space.releaseOutputStream(ostream);
               }
            }

            if(shutdown) {
               break;
            }
         }

         this.running = false;
         running = false;
      }

      public boolean isRunning() {
         return this.running;
      }

      private boolean running = false;
   }

   /**
    * Listener fired when corresponding metadata file changed.
    */
   public DataChangeListener changeListener = new DataChangeListener() {
      @Override
      public void dataChanged(DataChangeEvent event) {
         // Statuses already in memory are kept, so an outside edit only adds tasks not yet known,
         // and the internal tasks are rebuilt.
         loadConfigFiles();
      }
   };

   /**
    * The class representing the status of a single task.
    */
   public static class TaskStatus {
      /**
       * Create a status of a task from its last run status and time.
       */
      public TaskStatus(int lrunStateCode, long lrunTime) {
         this(null, null, lrunStateCode, lrunTime, 0, 0, 0, null);
      }

      /**
       * Status codes are LASTRUN_ and NEXTRUN_ values or 0 for none; times are epoch milliseconds,
       * with 0 meaning unset.
       */
      public TaskStatus(ScheduleTask task, String taskID,
                        int lrunStateCode, long lrunTime, long lrunETime,
                        int nrunStateCode, long nrunTime, String msg)
      {
         this.lastRunStatus = lrunStateCode;
         this.lastRunTime = lrunTime;
         this.lastRunEndTime = lrunETime;
         this.nextRunStatus = nrunStateCode;
         this.nextRunTime = nrunTime;
         this.msg = msg;
         this.task = task;
         this.name = taskID;
      }

      public String getName() {
         return name;
      }

      public int getLastRunStatus() {
         return lastRunStatus;
      }

      public int getNextRunStatus() {
         return nextRunStatus;
      }

      public long getLastRunTime() {
         return lastRunTime;
      }

      public long getLastRunEndTime() {
         return lastRunEndTime;
      }

      public long getNextRunTime() {
         return nextRunTime;
      }

      public long getLoadTime() {
         return lastLoad;
      }

      public ScheduleTask getTask() {
         return task;
      }

      public Thread getThread() {
         return execThread;
      }

      public String getMessage() {
         return msg;
      }

      public boolean isInternal() {
         return internal;
      }

      /**
       * A negative status or time keeps the current value, so callers pass -1 for fields they
       * leave alone: setLastRun(LASTRUN_FINISHED, -1, now, msg) keeps the start time and sets the
       * end time. The message is always replaced, and the change is logged, passed to the test
       * hook and flagged for the log writer.
       */
      public void setLastRun(int status, long runTime, long endTime, String msg) {
         lastRunStatus = status >=0 ? status : lastRunStatus;
         lastRunTime = runTime >= 0 ? runTime : lastRunTime;
         lastRunEndTime = endTime >= 0 ? endTime : lastRunEndTime;
         this.msg = msg;

         if(lastRunStatus >= 0) {
            StringBuffer buffer = new StringBuffer(name + ";Task last run status:");
            buffer.append(statusStr[status]);

            if(lastRunTime > 0) {
               buffer.append(";start at:" + new java.util.Date(lastRunTime));
            }

            if(lastRunEndTime > 0) {
               buffer.append(";end at:" + new java.util.Date(lastRunEndTime));
            }

            if(msg != null) {
               buffer.append(";" + msg);
            }

            writeLog(this, msg);
            SreeLog.print(buffer.toString(), SreeLog.INFO);
         }

         fireChanged();
      }

      /**
       * Unlike setLastRun, a negative status or time is stored as 0 rather than kept; a READY
       * status set with -1 therefore stores a next run time of 0.
       */
      public void setNextRun(int status, long time, String msg) {
         nextRunStatus = status >= 0 ? status : 0;
         nextRunTime = time >= 0 ? time : 0;
         this.msg = msg;

         if(nextRunStatus >= 0) {
            StringBuffer buffer = new StringBuffer(name + ";Task next run status:");
            buffer.append(statusStr[status]);

            if(nextRunTime > 0) {
               buffer.append(";scheduled at:" + new java.util.Date(nextRunTime));
            }

            if(msg != null) {
               buffer.append(";" + msg);
            }

            writeLog(this, msg);
            SreeLog.print(buffer.toString(), SreeLog.INFO);
         }

         fireChanged();
      }

      public void setMessage(String msg) {
         this.msg = msg;

         fireChanged();
      }

      /**
       * Load time does not raise the changed flag and is not written to the activity file, so it
       * lasts only for this process.
       */
      public void setLoadTime(long time) {
         this.lastLoad = time;
      }

      public void setInternal(boolean internal) {
         this.internal = internal;
      }

      public void setTask(ScheduleTask task) {
         this.task = task;
      }

      public void setThread(Thread thread) {
         this.execThread = thread;
      }

      /**
       * Wake up the activity log writer of the scheduler.
       */
      private void fireChanged() {
         // Reads the static singleton; while no scheduler exists, changes stay in memory and
         // nothing is written.
         Scheduler sch = scheduler;

         if(sch != null) {
            synchronized(sch.changed) {
               sch.changed.setValue(true);
               sch.changed.notifyAll();
            }
         }
      }

      @Override
      public String toString() {
         return "Last Run Status[" + statusStr[lastRunStatus] +
            "] at " + (new java.util.Date(lastRunTime));
      }

      /**
       * Returns the difference of next run times, negative when this status is due first: 1000 -
       * 3000 = -2000. A null argument makes the result 1.
       */
      public long compareTo(TaskStatus ts) {
         long result;

         try {
            result = (nextRunTime - ts.getNextRunTime());
         }
         catch(Throwable ex) {
            result = 1;
         }

         return result;
      }

      private String name;
      private int lastRunStatus;
      private int nextRunStatus;
      private long lastRunTime;
      private long lastRunEndTime;
      private long nextRunTime;
      private long lastLoad;
      private String msg;
      private ScheduleTask task;
      private Thread execThread;
      private boolean internal;
   }

   /**
    * Boolean flag used as a lock for activity log changes.
    */
   private static class BooleanLocker {
      public boolean isTrue() {
         return value;
      }

      public void setValue(boolean value) {
         this.value = value;
      }

      private boolean value = false;
   }

   /**
    * Wire format of a multicast datagram: writeXML emits a SchedulerMessage element with type,
    * primary flag, sender and receiver as attributes and the text in CDATA. parseXML reads it
    * back, turning a missing ID or the literal "null" that writeXML produces for a null ID back
    * into null.
    */
   class MulticastMessage implements XMLSerializable {
      MulticastMessage() {
      }

      MulticastMessage(int type, String toID, String fromID, String message, boolean isPrimary) {
         this.type = type;
         this.toID = toID;
         this.fromID = fromID;
         this.message = message;
         this.isPrimary = isPrimary;
      }

      @Override
      public void writeXML(PrintWriter writer) {
         writer.write(
            "<SchedulerMessage type=\"" + type + "\"" +
            " isPrimary=\"" + isPrimary + "\"" +
            " fromID=\"" + fromID + "\"" +
            " toID=\"" + toID + "\">");

         if(message != null) {
            writer.write("<message>" + "<![CDATA[" + message + "]]>" + "</message>");
         }

         writer.write("</SchedulerMessage>");
      }

      @Override
      public void parseXML(Element root) throws Exception {
         this.type = Integer.parseInt(Tool.getAttribute(root, "type"));
         this.isPrimary = "true".equals(Tool.getAttribute(root, "isPrimary"));
         this.toID = Tool.getAttribute(root, "toID");
         this.toID = toID == null || toID.equals("null") ? null : toID;
         this.fromID = Tool.getAttribute(root, "fromID");
         this.fromID = fromID == null || fromID.equals("null") ? null : fromID;
         Element elem = Tool.getChildNodeByTagName(root, "message");

         if(elem != null) {
            message = Tool.getValue(elem);
         }
      }

      @Override
      public String toString() {
         return ("MulticastMessage - type = " + type) + " toID = " + toID + " fromID = " + fromID + " message = " +
            message + " isPrimary = " + isPrimary;
      }

      String toID = null;
      String fromID = null;
      String message = null;
      int type = -1;
      boolean isPrimary = false;
   }

   /**
    * Replaced by init() for each start; the multicast threads below are created once per scheduler
    * object.
    */
   private TimerThread timerThread = new TimerThread();
   private ReloadThread reloadThread = new ReloadThread();
   private LogWriterThread logWriterThread = new LogWriterThread();
   private MulticastCleanupThread multicastCleanupThread = new MulticastCleanupThread();
   private MulticastReceiveThread multicastReceiveThread = new MulticastReceiveThread();
   private MulticastHeartbeatThread multicastHeartbeatThread = new MulticastHeartbeatThread();
   private MulticastPrimarySearchThread primarySearchThread = new MulticastPrimarySearchThread();
   private boolean running = false;
   private boolean shutdown = false;
   private long startTime;
   private String[] clusterNodes;
   private int clusterIdx = 0;
   private DateFormat dateFmt;
   private DateFormat timeFmt;
   private long reloadInterval;
   /**
    * Number of TaskExecThreads holding a run slot; changed only under the scheduler monitor.
    */
   private int criticalCount = 0;
   private int maxThread = 3;
   private long propLastModified = 0L;
   private Vector execThreads = new Vector(); // pooling collection for TaskExecThread objects.
   /**
    * Task name to TaskStatus, sorted by name. Iterating also locks the map itself, as a
    * synchronized map requires.
    */
   private Map statusmap = Collections.synchronizedMap(new TreeMap());
   // task name, Vector of dependent tasks
   private Hashtable dependencyMap = new Hashtable();
   private DataChangeListenerManager dmgr = new DataChangeListenerManager();
   private InetAddress address = null;
   private String multicastAddress = null;
   private String id = null;
   private int port = -1;
   private String primaryID = null;
   /**
    * Set while a primary election is under way; a heartbeat from a new node or from a primary, or
    * this node electing itself, clears it.
    */
   private boolean runningPrimarySearch = false;
   /**
    * Known peers, this scheduler included, each with the time its last heartbeat arrived.
    */
   private List nodes = new Vector();
   private boolean loopbackSuccess = false;
   private static Object hook;
   private static Method hookmethod;
   private static final long DAY = 86400L * 1000L; // 1 day
   /**
    * These flags are static while most state belongs to the object; shutdown resets inited and
    * firstLoad but not multicastStarted.
    */
   private static boolean inited = false;
   private static boolean multicastStarted = false;
   private static boolean firstLoad = false;
   static Scheduler scheduler = null;

   static {
      // The test hook is loaded once, when the class is initialized, and only when
      // schedule.test.hook is true and both the class and method names are set; the method must
      // take a single Object[].
      if(SreeEnv.getProperty("schedule.test.hook", "false").equals("true")) {
         String hookcls = SreeEnv.getProperty("schedule.test.hookclass");
         String hookmtd = SreeEnv.getProperty("schedule.test.hookmethod");

         if(hookcls != null && hookmtd != null) {
            try {
               Class cls = Class.forName(hookcls);
               hook = cls.newInstance();
               hookmethod = cls.getMethod(hookmtd, new Class[] {Object[].class});
            }
            catch(Throwable ex) {
               SreeLog.print("Schedule test hook not initialized.", SreeLog.TRACE);
               SreeLog.print(ex, SreeLog.TRACE);
            }
         }
      }
   }

   /**
    * A node that exists within the multicast network.
    */
   private class MulticastNode {
      String id;
      long timestamp;

      MulticastNode(String id, long timestamp) {
         this.id = id;
         this.timestamp = timestamp;
      }

      public void setTimestamp(long timestamp) {
         this.timestamp = timestamp;
      }

      public long getTimestamp() {
         return timestamp;
      }

      public String getID() {
         return id;
      }
   }

   // Starts searching for the primary scheduler.
   private void runPrimarySearch() throws Exception {
      runningPrimarySearch = true;

      if(!primarySearchThread.isAlive()) {
         primarySearchThread.start();
      }
   }

   private String getNextID() {
      String nextID = id;

      synchronized(nodes) {
         Iterator iterator = nodes.iterator();

         while(iterator.hasNext()) {
            MulticastNode node = (MulticastNode) iterator.next();
            String tryNodeID = node.getID();

            if(tryNodeID.compareTo(nextID) > 0) {
               nextID = tryNodeID;
            }
         }
      }

      if(nodes.size() > 1 && nextID.equals(id)) {
         synchronized(nodes) {
            Iterator iterator = nodes.iterator();

            while(iterator.hasNext()) {
               MulticastNode node = (MulticastNode) iterator.next();
               String tryNodeID = node.getID();

               if(tryNodeID.compareTo(nextID) < 0) {
                  nextID = tryNodeID;
               }
            }
         }
      }

      return nextID;
   }

   /**
    * Decodes the datagram with the platform charset and trims off the unused zero bytes of the
    * 1024-byte buffer before parsing.
    */
   private MulticastMessage receiveMessage(DatagramPacket packet) throws Exception {
      MulticastMessage msg = null;
      String tmpMsg = new String(packet.getData());
      StringBufferInputStream sbis = new StringBufferInputStream(tmpMsg.trim());
      Document document = Tool.parseXML(sbis);
      msg = new MulticastMessage();
      msg.parseXML(document.getDocumentElement());

      switch(msg.type) {
         // A heartbeat registers or refreshes its sender. If the sender is primary while this node
         // knows none or is searching, it becomes the primary, and this node stops itself when it
         // is not that primary.
         case HEARTBEAT_MESSAGE:
            MulticastNode mcastNode = getMulticastNode(msg.fromID);

            // register a node seen for the first time
            if(mcastNode == null) {
               // A newly seen node ends any search under way; the cleanup thread starts it again
               // if there is still no primary.
               runningPrimarySearch = false;

               synchronized(nodes) {
                  System.out.println();
                  System.out.println("[" + new Date() + "] " + "new node through HEARTBEAT: " + msg.fromID);
                  mcastNode = new MulticastNode(msg.fromID, System.currentTimeMillis());
                  nodes.add(mcastNode);
               }
            }

            mcastNode.setTimestamp(System.currentTimeMillis());

            if(msg.isPrimary && (runningPrimarySearch || getPrimaryID() == null)) {
               runningPrimarySearch = false;
               setPrimaryID(msg.fromID);
               System.out.println();
               System.out.println("[" + new Date() + "] " +
                  "setting primary through HEARTBEAT: " + msg.fromID);

               if(!getPrimaryID().equals(this.id) && !shutdown) {
                  SreeLog.print("Already running scheduler locally but primary declared as a different machine.  SHUTTING DOWN!!!", SreeLog.ERROR);
                  stop();
               }
            }

            break;

         case PRIMARY_SEARCH_MESSAGE:
            // Search messages are handled only while this node searches without a primary, and
            // only when addressed to it. Equal candidate and own ID means the proposal went round
            // the ring back to its origin, so this node becomes primary and starts; a larger
            // candidate is passed on to the next node, and a smaller one is dropped, so only the
            // largest ID completes the circuit.
            if(getPrimaryID() == null && runningPrimarySearch) {
               if(msg.toID != null && msg.toID.equals(this.id)) {
                  int compare = msg.message != null ? msg.message.compareTo(this.id) : -1;

                  // node is picking itself
                  if(compare == 0) {
                     System.out.println();
                     System.out.println("[" + new Date() + "] " +
                        "setting primary through LCR: " + msg.toID);
                     runningPrimarySearch = false;
                     setPrimaryID(this.id);

                     if(!isRunning()) {
                        // start() spawns a new job thread which, because inited is already true,
                        // skips init and calls run() now that this node is primary.
                        start();
                     }

                     // rerun tasks that were left running or interrupted
                     checkIncompleteTasks();
                  }
                  else if(compare > 0) {
                     String nextID = getNextID();
                     broadcastMessage(PRIMARY_SEARCH_MESSAGE, nextID, msg.message);
                  }
               }
            }
            break;

         case LOOPBACK_MESSAGE:
            // Succeeds only on the message this node addressed to itself, showing that it can
            // receive what it sends to the group.
            if(getID().equals(msg.toID)) {
               loopbackSuccess = true;
            }
      }

      return msg;
   }

   /**
    * Collects the started or interrupted task names under the statusmap lock, then runs each
    * outside it; a failure for one name is logged and the others still run.
    */
   private void checkIncompleteTasks() {
      boolean isPrimary = isPrimary();

      if(isPrimary) {
         List pendingJobs = new ArrayList();

         synchronized(statusmap) {
            Iterator keys = statusmap.keySet().iterator();

            while(keys.hasNext()) {
               Object key = keys.next();
               TaskStatus ts = (TaskStatus) statusmap.get(key);

               synchronized(ts) {
                  if(ts.getLastRunStatus() == Scheduler.LASTRUN_STARTED ||
                     ts.getLastRunStatus() == Scheduler.LASTRUN_INTERRUPTED)
                  {
                     pendingJobs.add(key);
                  }
               }
            }
         }

         Iterator iterator = pendingJobs.iterator();

         while(iterator.hasNext()) {
            try {
               runNow((String) iterator.next());
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }
         }
      }
   }

   private MulticastNode getMulticastNode(String id) {
      synchronized(nodes) {
         Iterator iterator = nodes.iterator();

         while(iterator.hasNext()) {
            MulticastNode node = (MulticastNode) iterator.next();

            if(node.getID().equals(id)) {
               return node;
            }
         }
      }

      return null;
   }

   /**
    * Takes the message before the recipient ID. A new socket is opened and closed for every
    * datagram, which is sent to the group address and the configured port.
    */
   private void broadcastMessage(int msgType, String message, String id) throws Exception {
      MulticastSocket socket = new MulticastSocket();
      byte[] buffer = createMessageBody(msgType, message, id).getBytes();
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, port);

      try {
         socket.send(packet);
      }
      finally {
         socket.close();
      }
   }

   private String createMessageBody(int type, String message, String toID) throws Exception {
      // The sender is always this scheduler, and the primary flag is isPrimary() at the time of
      // sending.
      MulticastMessage msg = new MulticastMessage(type, toID, this.id, message, isPrimary());
      StringWriter writer = new StringWriter();
      msg.writeXML(new PrintWriter(writer));
      writer.flush();
      writer.close();
      return writer.toString();
   }
}
