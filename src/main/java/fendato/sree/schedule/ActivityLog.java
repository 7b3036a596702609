/*
 * Keeps the latest status of each schedule task in memory, persists it to an XML activity file,
 * and appends a line per event to a plain-text schedule log. Instances are cached in a static
 * table, one per key from KeyRing. init rebuilds taskmap from the task definitions plus the
 * statuses stored in the activity file, but only when that file has changed since lastLoad.
 * setTaskStatus logs the event, updates the entry and calls save. save reloads through init if
 * needed, overlays the scheduler's statuses with syncStatus, then rewrites the file under a lock.
 * getStatusType and getStatusName convert between status names and the integer codes 1 to 5.
 */
package fendato.sree.schedule;

import fendato.report.Common;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.TaskUtil;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActivityLog {
    /**
     * These names are stored in the activity file and the log; getStatusType and getStatusName map
     * them to and from codes 1 to 5.
     */
    public static String WAITING = "Waiting";
    public static String COMPLETE = "Complete";
    public static String PENDING = "Pending";
    public static String FAILED = "Failed";
    public static String STARTED = "Started";
    public static String STOPPED = "Stopped";
    public static String FINISHED = "Finished";
    public static String IGNORED = "Ignored";
    public static String RECYCLE = "Recycle";

    public ActivityLog() {
        // The log path comes from the schedule.log.file setting, defaulting to schedule.log.
        logFile = new File(SreeEnv.getPath("schedule.log.file", "schedule.log"));
        taskFile = TaskUtil.getTaskFile();
        activityFile = TaskUtil.getActivityFile();

        // A load failure is logged, not thrown, so the instance may start with no tasks.
        try {
            init();
        }
        catch(Exception e) {
            SreeLog.print(e);
        }
    }

    /**
     * Get the activity log instance.
     */
    public static synchronized ActivityLog getActivityLog() {
        // Synchronized so two threads with the same key cannot create two instances. Entries are
        // never removed from logmap.
        ReportKey key = KeyRing.getKey();
        ActivityLog log = (ActivityLog) logmap.get(key);

        if(log == null) {
            log = new ActivityLog();
            logmap.put(key, log);
        }

        return log;
    }

    /**
     * Return an enumeration of all the task names.
     */
    public Enumeration getTaskNames() {
        // The names are those present after the last init, including disabled tasks.
        return taskmap.keys();
    }

    /**
     * Reset task status.
     */
    public void reset() throws Exception {
        Enumeration tasks = this.taskmap.keys();

        while(tasks.hasMoreElements()) {
            String name = (String) tasks.nextElement();
            TaskInfo info = (TaskInfo) this.taskmap.get(name);
            // Every entry becomes Pending. However, save runs syncStatus, which replaces each
            // status with the scheduler's whenever a scheduler exists, so Pending is what gets
            // written only when there is none.
            info.setStatus(PENDING);
        }

        save();
    }

    /**
     * Get the status of the specified task.
     * @return null if no status available.
     */
    public Scheduler.TaskStatus getTaskStatus(String taskName) {
        // Unknown task names give null.
        TaskInfo info = (TaskInfo) taskmap.get(taskName);

        if(info == null) {
            return null;
        }

        // If the stored time cannot be parsed, the status carries the current time instead.
        Date date = new Date();

        try {
            date = parseDate(info.getTime());
        }
        catch(Exception e) {
            SreeLog.print(e);
        }

        // Status strings that match no known name map to code 4.
        return new Scheduler.TaskStatus(getStatusType(info.getStatus()),
                date.getTime());
    }

    /**
     * Set the status of the specified task.
     */
    public void setTaskStatus(String taskName, int status, String message) {
        try {
            if(message == null) {
                message = "";
            }

            // The log line is written first. If that write throws, the map and activity file are
            // not updated, and the error is logged and swallowed, as is any later failure.
            writeScheduleLog(taskName, status, message);
            TaskInfo info = (TaskInfo) taskmap.get(taskName);

            if(info == null) {
                // A task not yet in the map gets a new entry stamped with the current time.
                info = new TaskInfo(taskName, getStatusName(status),
                          formatDate(new Date()), message);
            }
            else {
                info.setStatus(getStatusName(status));
                info.setTime(formatDate(new Date()));
                info.setMessage(message);
            }

            taskmap.put(taskName, info);
            save();
        }
        catch(Throwable e) {
            SreeLog.print(e);
        }
    }

    /**
     * Save to file.
     */
    public void save() throws Exception {
        // The order matters. init refreshes the map from disk if the file changed, syncStatus
        // overlays the scheduler's view, then the file is rewritten while holding the same Common
        // lock that init takes for reading.
        try {
            init();
            syncStatus();
            Common.lock(activityFile.getAbsolutePath());
            OutputStreamWriter fw =
                new OutputStreamWriter(new FileOutputStream(activityFile), "UTF8");
            PrintWriter writer = new PrintWriter(fw);

            writer.println("<?xml version=\"1.0\"?>");
            writer.println("<Schedule-Activity>");
            writer.println("<Version>4.4</Version>");
            // Rows come from the task definitions, not from taskmap. Disabled tasks are left out,
            // and an enabled task without an entry is written as Pending with the current time and
            // an empty message.
            Vector tasks = TaskUtil.getScheduleTasks();

            for(int i = 0; i < tasks.size(); i++) {
                ScheduleTask task = (ScheduleTask) tasks.elementAt(i);

                if(!task.isEnabled()) {
                    continue;
                }

                String name = task.getName();
                TaskInfo info = (TaskInfo) taskmap.get(name);
                String ts = info == null ? formatDate(new Date()) : info.getTime();
                String status = info == null ? PENDING : info.getStatus();
                String message = info == null ? "" : info.getMessage();

                // Name and message are escaped; status and time are written as they are.
                writer.println("<Task name=\"" + escapeXML(name) + "\" status=\"" +
                               status + "\" time=\"" + ts + "\" " + "message=\"" +
                               escapeXML(message) +
                               "\">");

                int count = task.getConditionCount();

                for(int j = 0; j < count; j++) {
                    ScheduleCondition cond = task.getCondition(j);

                    // Only time and completion conditions, and replet and user actions, are
                    // written. Any other kind is omitted without notice.
                    if(cond instanceof TimeCondition) {
                        ((TimeCondition) cond).writeXML(writer);
                    }
                    else if(cond instanceof CompletionCondition) {
                        ((CompletionCondition) cond).writeXML(writer);
                    }
                }

                count = task.getActionCount();

                for(int j = 0; j < count; j++) {
                    ScheduleAction action = task.getAction(j);

                    if(action instanceof RepletAction) {
                        ((RepletAction) action).writeXML(writer);
                    }
                    else if(action instanceof UserAction) {
                        UserAction uaction = (UserAction) action;
                        writer.println("<Action type=\"User\" class=\"" +
                                uaction.getClass().getName() + "\">");
                        TaskUtil.writeRequest(writer, uaction.getRepletRequest());
                        writer.println("</Action>");
                    }
                }

                writer.println("</Task>");
            }

            writer.println("</Schedule-Activity>");
            writer.close();
            // Stores the file's own timestamp so the next init treats it as already loaded and
            // does not re-read what this instance just wrote.
            lastLoad = activityFile.lastModified();
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            Common.unlock(activityFile.getAbsolutePath());
        }
    }

    /**
     * Escape the characters that are special in an XML attribute value.
     */
    private static String escapeXML(String str) {
        // Null in gives null out. '&' is replaced first so the entities added by the later
        // replacements are not escaped again; for example "a<b" becomes "a&lt;b".
        if(str == null) {
            return null;
        }

        return str.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String formatDate(Date date) {
        // SimpleDateFormat is not thread-safe, so every use of the shared instance synchronizes on
        // it.
        synchronized(dateFmt) {
            return dateFmt.format(date);
        }
    }

    private static Date parseDate(String str) throws ParseException {
        synchronized(dateFmt) {
            return dateFmt.parse(str);
        }
    }

    /**
     * Write schedule log.
     * @see Scheduler
     */
    public void writeScheduleLog(String name, int status, String message)
            throws IOException {
        if(message == null) {
            message = "";
        }

        // Opens the log in append mode on each call. Codes 1, 2, 3 and 5 write a task line and 6
        // writes a plain message line. Any other code, such as 4, writes nothing but still opens
        // and closes the file. Values are not escaped.
        PrintWriter writer = new PrintWriter(new FileWriter(logFile.getAbsolutePath(),
                                                            true));
        String time;
        Date now = new Date();
        time = formatDate(now);

        switch(status) {
        case 1: // action started
            writer.println("Task name=\"" + name + "\" status=\"" + STARTED +
                           "\" time=\"" + time + "\" " + "message=\"" +
                           message + "\"");
            break;
        case 2: // action completed
            writer.println("Task name=\"" + name + "\" status=\"" + FINISHED +
                           "\" time=\"" + time + "\" " + "message=\"" +
                           message +
                           "\"");
            break;
        case 3: // action failed
            writer.println("Task name=\"" + name + "\" status=\"" + FAILED +
                           "\" time=\"" + time + "\" " + "message=\"" +
                           message + "\"");
            break;
        case 5: // task ignored
            writer.println("Task name=\"" + name + "\" status=\"" + IGNORED +
                           "\" time=\"" + time + "\" " + "message=\"" +
                           message + "\"");
            break;
        case 6: // plain message
	    writer.println("Message content=\"" + message + "\"");
	    break;
        }

        writer.close();
    }

    /**
     * Sync the status with that of the scheduler.
     * Note: this operation doesn't sync the status with actual action running,
     * it only sync the the task status to be consistent with the scheduler.
     */
    private void syncStatus() {
        // With no scheduler, the statuses loaded from the file are kept.
        Scheduler scheduler = Scheduler.getScheduler();

        if(scheduler == null) {
            return;
        }

        Enumeration tasks = taskmap.keys();

        while(tasks.hasMoreElements()) {
            String name = (String) tasks.nextElement();
            TaskInfo info = (TaskInfo) taskmap.get(name);
            long ts = scheduler.getStatusTimestamp(name);

            // A timestamp of 0 is replaced with the current time.
            if(ts == 0) {
                ts = System.currentTimeMillis();
            }

            // Only tasks already in taskmap are synced.
            info.setStatus(getStatusName(scheduler.getTaskStatus(name)));
            info.setTime(formatDate(new Date(ts)));
        }
    }

    /**
     * Initialize the task list and load the status from activity dat file.
     */
    private void init() throws Exception {
        // Skips the reload when the file exists and has not changed since lastLoad. A missing file
        // always forces a rebuild from the definitions, which leaves every task Pending.
        if(activityFile.exists() && activityFile.lastModified() <= lastLoad) {
            return;
        }

        // Maps each task name to the status string stored in the file.
        Hashtable stable = new Hashtable();

        // status file
        if(activityFile.exists()) {
            Common.lock(activityFile.getAbsolutePath());

            try {
                Document doc =
                    Tool.parseXML(new FileInputStream(activityFile));

                if(doc != null) {
                    NodeList nodes = doc.getElementsByTagName("Task");

                    for(int i = 0; i < nodes.getLength(); i++) {
                        Element elem = (Element) nodes.item(i);
                        String name = elem.getAttribute("name");
                        String status = elem.getAttribute("status");
                        // If a name appears twice, the later element wins.
                        stable.put(name, status);
                        System.gc();
                    }
                }
            }
            finally {
                Common.unlock(activityFile.getAbsolutePath());
            }
        }

        // task definition file
        Vector tasks = TaskUtil.getScheduleTasks();
        // The map is cleared only after the file has been parsed, so a parse failure leaves the
        // previous contents in place.
        taskmap.clear();

        for(int i = 0; i < tasks.size(); i++) {
            ScheduleTask task = (ScheduleTask) tasks.elementAt(i);
            String status = (String) stable.get(task.getName());
            // Each entry's time is the task's retry time computed from now, not the time stored in
            // the file, and its message starts empty.
            long retryTime = task.getRetryTime(System.currentTimeMillis());
            String ts = formatDate(new Date(retryTime));
            taskmap.put(task.getName(),
                        new TaskInfo(task.getName(), status == null ? PENDING :
                                    status, ts, ""));
        }

        // Uses the current time, not the file's timestamp, as the reload mark.
        lastLoad = System.currentTimeMillis();
    }

    /**
     * Translate a task status string to an integer status code.
     */
    private static int getStatusType(String status) {
        // Unmatched names default to 4. Waiting, Pending and Stopped all map to 4, and Complete
        // and Finished both map to 2. Because getStatusName(2) gives Finished, a Complete status
        // comes back as Finished after a round trip.
        int type = 4;

        if(status.equals(WAITING)) {
            type = 4;
        }
        else if(status.equals(COMPLETE)) {
            type = 2;
        }
        else if(status.equals(PENDING)) {
            type = 4;
        }
        else if(status.equals(FAILED)) {
            type = 3;
        }
        else if(status.equals(STARTED)) {
            type = 1;
        }
        else if(status.equals(STOPPED)) {
            type = 4;
        }
        else if(status.equals(FINISHED)) {
            type = 2;
        }
        else if(status.equals(IGNORED)) {
            type = 5;
        }

        return type;
    }

    /**
     * Translate an integer status code to a task status string.
     */
    public static String getStatusName(int type) {
        // Inverse of getStatusType, with code 4 giving Pending. Any other unlisted code, such as 0
        // or 6, gives Waiting.
        if(type == 3) {
            return FAILED;
        }

        if(type == 2) {
            return FINISHED;
        }

        if(type == 4) {
            return PENDING;
        }

        if(type == 1) {
            return STARTED;
        }

        if(type == 5) {
            return IGNORED;
        }

        return WAITING;
    }

    private static Hashtable logmap = new Hashtable();
    private static DateFormat dateFmt = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss");
    private File logFile;
    private File taskFile;
    private File activityFile;
    private long lastLoad = 0L;
    /**
     * Maps task name to TaskInfo; rebuilt by init and updated by setTaskStatus and syncStatus.
     */
    private Hashtable taskmap = new Hashtable(); // name->TaskInfo
}
