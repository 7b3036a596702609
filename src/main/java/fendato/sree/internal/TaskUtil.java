/*
 * Reads and writes the scheduler's task file as XML and keeps a cache of parsed tasks for each
 * file. getScheduleTasks returns the cached Vector unless the file changed since the stored time
 * or the cached list is empty; otherwise load parses each Task element into a ScheduleTask with
 * its time or completion conditions and its replet or user actions. save rewrites the whole file
 * through saveTasks under a lock keyed by the absolute path, then refreshes both caches and saves
 * the activity log. The static Hashtables timemap and taskVmap, keyed by File, are the shared
 * state, and clearTasks empties both to force a reread. Date and Time request parameters go
 * through the shared dateFmt and timeFmt in both directions.
 */
package fendato.sree.internal;

import fendato.report.Common;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.schedule.ActivityLog;
import fendato.sree.schedule.CompletionCondition;
import fendato.sree.schedule.RepletAction;
import fendato.sree.schedule.ScheduleAction;
import fendato.sree.schedule.ScheduleCondition;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.schedule.TimeCondition;
import fendato.sree.schedule.UserAction;
import fendato.sree.security.Permission;
import fendato.sree.store.ArchiveRule;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TaskUtil provides xml parsing functions.
 */
public class TaskUtil {
    /**
     * Get the scheduler task file.
     */
    public static File getTaskFile() {
        // The path comes from the schedule.task.file setting, defaulting to schedule.xml; a new
        // File is built on each call, but File equality compares paths, so it still works as the
        // key into timemap and taskVmap.
        String filePath = SreeEnv.getPath("schedule.task.file", "schedule.xml");
        return new File(filePath);
    }

    /**
     * Get the scheduler activity file.
     */
    public static File getActivityFile() {
	String file = SreeEnv.getPath("schedule.activity.file",
        "schedule-activity.xml");
	File activityFile = new File(file);

	// A missing activity file is first filled with an empty Schedule-Activity root and a version
	// element so later readers find parseable XML; any failure is only logged, and the File is
	// returned whether or not it now exists.
	if(!activityFile.exists()) {
	   try {
	      activityFile.createNewFile();
	      FileOutputStream fs = new FileOutputStream(activityFile);
	      PrintWriter out = new PrintWriter(fs);
	      out.println("<?xml version=\"1.0\"?>");
	      out.println("<Schedule-Activity>");
              out.println("<Version>4.4</Version>");
	      out.println("</Schedule-Activity>");
	      out.close();
	   }
	   catch(Exception e) {
	      SreeLog.print(e);
	   }
	}

	return activityFile;
    }

    /**
     * Get the scheduler task list.
     */
    public static Vector getScheduleTasks() {
        File xmlFile = getTaskFile();

        // if not modified, use existing config if possible so members
        // maintain their states.
        Vector tasks = (Vector) taskVmap.get(xmlFile);
        // With a cached list, a missing file returns the cache unchanged; otherwise the cache is
        // reused only if the file is not newer than the stored time and the list is non-empty.
        // Example: stored 1000 and lastModified 1000 with three tasks returns the cache, while
        // lastModified 1500 reloads. An empty cached list always reloads.
        if(tasks != null) {
           if(!xmlFile.exists()) {
              return tasks;
           }

           Long time = (Long) timemap.get(xmlFile);
           // A missing stored time counts as 0, so any existing file with a positive modification
           // time is reloaded.
           long atime = (time == null ? 0L : time.longValue());
           if(xmlFile.lastModified() <= atime && tasks.size() > 0) {
              return tasks;
           }
        }

        // If load throws, tasks keeps its earlier value: the stale cached list, or null when
        // nothing was cached. That list is then stored with the new time, so a non-empty stale
        // list is not retried until the file changes again.
        try {
           tasks = load();
        }
        catch(Exception e) {
           SreeLog.print("Failed to reload the scheduled tasks.");
           SreeLog.print(e);
        }

        // Reached only when nothing was cached and load failed; an empty Vector is cached instead
        // so callers never get null.
        if(tasks == null) {
           tasks = new Vector();
        }

        // keep the orignal time
        timemap.put(xmlFile, new Long(xmlFile.lastModified()));
        taskVmap.put(xmlFile, tasks);
        return tasks;
    }

    /**
     * Get schedule task.
     */
    public static ScheduleTask getScheduleTask(String name) {
        // Goes through getScheduleTasks, so a lookup may reload the file; the scan returns the
        // first task whose name matches exactly, or null when none does.
        Vector tasks = getScheduleTasks();

        for(int i = 0; i < tasks.size(); i++) {
           ScheduleTask task = (ScheduleTask) tasks.elementAt(i);

           if(task.getName().equals(name)) {
              return task;
           }
        }

        return null;
    }

    /**
     * Load tasks from the xml file.
     */
    public static Vector load() throws Exception {
        // With no file, an empty list is returned without taking the lock.
        Vector tasks = new Vector();
        File xmlFile = getTaskFile();

        if(!xmlFile.exists()) {
            return tasks;
        }

	// Uses the same lock key as saveTasks, so a read never sees a half-written file from it; the
	// finally block releases the lock on every exit, including the early return for a null
	// document.
	Common.lock(xmlFile.getAbsolutePath());

	FileInputStream fs = null;

	try {
	    fs = new FileInputStream(xmlFile);
	    Document doc = Tool.parseXML(fs);

	    if(doc == null) {
		return tasks;
	    }

	    // getElementsByTagName finds Task elements at any depth, in document order, and the
	    // returned list keeps that order.
	    NodeList tnodes = doc.getElementsByTagName("Task");

	    for(int i = 0; i < tnodes.getLength(); i++) {
		Element task = (Element) tnodes.item(i);
		String name = task.getAttribute("name");
		String owner = task.getAttribute("owner");
		ScheduleTask atask = new ScheduleTask(name);
		atask.setOwner(owner);

		if(name == null) {
		    name = "task" + i;
		}

		// Any enabled value other than exactly "true" disables the task.
		String enabled = task.getAttribute("enabled");

		if(enabled != null) {
		    atask.setEnabled(enabled.equals("true"));
		}

		NodeList cnodes = Tool.getChildNodesByTagName(task, "Condition");

		// A task without Condition children is logged and dropped entirely; its actions are never
		// read.
		if(cnodes.getLength() == 0) {
		    SreeLog.print("No condition in task, ignored: " + name);
		    continue;
		}

		// Numeric attributes are read with parseInt or parseLong, so a missing or non-numeric
		// value throws NumberFormatException out of load and aborts the whole reload, as does the
		// IOException for an unknown type.
		for(int j = 0; j < cnodes.getLength(); j++) {
		    // condition
		    Element cnode = (Element) cnodes.item(j);
		    String type = cnode.getAttribute("type");

		    if(type == null) {
			throw new IOException("Condition type missing in XML: " +
                           xmlFile);
		    }

		    TimeCondition cond = null;
		    long time;

		    if(type.equals("Time")) {
                        // The time attribute holds epoch milliseconds for a one-time run.
                        time = Long.parseLong(cnode.getAttribute("time"));
			cond = TimeCondition.at(new Date(time));
		    }
		    else if(type.equals("DayOfMonth")) {
			cond = TimeCondition.atDayOfMonth(Integer.parseInt(
                        cnode.getAttribute("dayOfMonth")),
				Integer.parseInt(cnode.getAttribute("hour")),
				Integer.parseInt(cnode.getAttribute("minute")),
				Integer.parseInt(cnode.getAttribute("second")));
		    }
		    else if(type.equals("DayOfWeek")) {
			cond = TimeCondition.atDayOfWeek(Integer.parseInt(
                           cnode.getAttribute("dayOfWeek")),
			   Integer.parseInt(cnode.getAttribute("hour")),
			   Integer.parseInt(cnode.getAttribute("minute")),
			   Integer.parseInt(cnode.getAttribute("second")));
		    }
		    else if(type.equals("WeekOfMonth")) {
			int dayOfWeek = Integer.parseInt(
                           cnode.getAttribute("dayOfWeek"));
			cond = TimeCondition.atWeekOfMonth(Integer.parseInt(
                           cnode.getAttribute("weekOfMonth")),
                           dayOfWeek,
			   Integer.parseInt(cnode.getAttribute("hour")),
			   Integer.parseInt(cnode.getAttribute("minute")),
			   Integer.parseInt(cnode.getAttribute("second")));
		    }
		    else if(type.equals("WeekOfYear")) {
			int dayOfWeek = Integer.parseInt(
                           cnode.getAttribute("dayOfWeek"));
			cond = TimeCondition.atWeekOfYear(Integer.parseInt(
                           cnode.getAttribute("weekOfYear")),
                           dayOfWeek,
			   Integer.parseInt(cnode.getAttribute("hour")),
			   Integer.parseInt(cnode.getAttribute("minute")),
			   Integer.parseInt(cnode.getAttribute("second")));
		    }
		    else if(type.equals("EveryDay")) {
			cond = TimeCondition.at(
			   Integer.parseInt(cnode.getAttribute("hour")),
			   Integer.parseInt(cnode.getAttribute("minute")),
			   Integer.parseInt(cnode.getAttribute("second")));
		    }
		    else if(type.equals("Completion")) {
                        // Completion conditions are added here directly; cond stays null, so the
                        // timezone step below is skipped for them.
                        String comp = cnode.getAttribute("task");
                        atask.addCondition(new CompletionCondition(comp));
		    }
		    else {
                        throw new IOException("Unknown condition type: " +
                           type);
		    }

		    if(cond != null) {
			// set timezone
			TimeZone tz = null;
			String tzstr = cnode.getAttribute("timezone");

			// The timezone attribute is either "offset:id" or just an offset, where the offset is
			// the raw offset in milliseconds for SimpleTimeZone. Example: "3600000:CET" gives
			// offset 3600000 and id CET, and "-18000000" gives that offset with an empty id. A
			// leading colon gives index 0, so the whole string goes to parseInt and fails.
			if(tzstr != null && tzstr.length() > 0) {
			    int index = tzstr.indexOf(":");
			    int offset =
				Integer.parseInt((index > 0) ?
				tzstr.substring(0, index) : tzstr);
			    String zoneid = (index > 0) ?
				tzstr.substring(index + 1) : "";
			    tz = new SimpleTimeZone(offset, zoneid);
			    cond.setTimeZone(tz);
			}

			atask.addCondition(cond);
		    }
		}

		// Action types other than Replet and User have no branch and are silently skipped.
		NodeList anodes = Tool.getChildNodesByTagName(task, "Action");

		for(int j = 0; j < anodes.getLength(); j++) {
		    // action
		    Element anode = (Element) anodes.item(j);
		    String type = anode.getAttribute("type");

		    if(type == null) {
                        throw new IOException("Action type missing.");
		    }

		    if(type.equals("Replet")) {
			String replet = anode.getAttribute("replet");
			String clear = anode.getAttribute("clearCache");
			NodeList rnodes = Tool.getChildNodesByTagName(anode,
			   "Request");
			// Only the first Request child is read; without one, the action gets a bare "create"
			// request.
			RepletRequest req = new RepletRequest("create");

			if(rnodes.getLength() > 0) {
			    getRequest((Element) rnodes.item(0), req);
			}

			RepletAction action = new RepletAction(replet, req);
			action.clearCache(clear != null && clear.equals("true"));

			NodeList printers = Tool.getChildNodesByTagName(anode,
                           "Printer");
			// Every Printer child adds its name, so the array is empty when there are none.
			String[] extraPrinters = new String[printers.getLength()];

			for(int k = 0; k < printers.getLength(); k++) {
			    Element printer = (Element) printers.item(k);
			    extraPrinters[k] = printer.getAttribute("name");
			}

			action.setPrinters(extraPrinters);

			NodeList mnodes = Tool.getChildNodesByTagName(anode,
			   "MailTo");
			if(mnodes.getLength() > 0) {
			    // Only the first MailTo is used; "++n" in the message becomes a newline, which is
			    // how multi-line text is kept inside a single attribute.
			    action.mailTo(
				((Element) mnodes.item(0)).getAttribute("email"),
				((Element) mnodes.item(0)).getAttribute("from"),
				((Element) mnodes.item(0)).getAttribute("format"),
				Tool.replaceAll(
				  ((Element) mnodes.item(0)).getAttribute("message"),
				  "++n", "\n"));
			}

			NodeList nnodes = Tool.getChildNodesByTagName(anode,
			   "Notify");
			if(nnodes.getLength() > 0) {
			    action.notify(
				((Element) nnodes.item(0)).getAttribute("email"));
			}

			NodeList pnodes = Tool.getChildNodesByTagName(anode,
			   "PDF");
			if(pnodes.getLength() > 0) {
			    action.savePDF(((Element) pnodes.item(0)).getAttribute("file"));
			}

			NodeList csvNodes = Tool.getChildNodesByTagName(anode,
			   "CSV");
			if(csvNodes.getLength() > 0) {
			    action.saveCSV(((Element) csvNodes.item(0)).getAttribute("file"));
			}

                        NodeList lnodes = Tool.getChildNodesByTagName(anode,
                           "locale");
                        if(lnodes.getLength() > 0) {
                            action.setLocale(((Element) lnodes.item(0)).getAttribute("value"));
                        }

			NodeList inodes = Tool.getChildNodesByTagName(anode,
			   "Archive");
			if(inodes.getLength() > 0) {
			    Element archiveNode = (Element)inodes.item(0);
			    String apath = archiveNode.getAttribute("path");
			    String afmt = archiveNode.getAttribute("format");

			    // An empty or absent format falls back to 1001; any other value must parse as an
			    // int.
			    int aformat = (afmt == null || afmt.length() == 0) ? 1001 :
				Integer.parseInt(afmt);
			    String acomment = archiveNode.getAttribute("comment");
			    Permission perm = null;
			    ArchiveRule arule = null;

			    NodeList permNodes = Tool.getChildNodesByTagName(
				  archiveNode, "Permission");
			    if(permNodes.getLength() > 0) {
				Element permNode = (Element) permNodes.item(0);
				String[] r_users = Tool.split(
				    permNode.getAttribute("r.users"),',');
				String[] r_roles = Tool.split(
				    permNode.getAttribute("r.roles"),',');
				String[] w_users = Tool.split(
				    permNode.getAttribute("w.users"),',');
				String[] w_roles = Tool.split(
				    permNode.getAttribute("w.roles"),',');
				String[] d_users = Tool.split(
				    permNode.getAttribute("d.users"),',');
				String[] d_roles = Tool.split(
				    permNode.getAttribute("d.roles"),',');

                                // A Permission is built only when at least one of the six split
                                // lists has entries; otherwise perm stays null.
                                if(r_users.length != 0 || r_roles.length != 0 ||
                                        w_users.length != 0 || w_roles.length != 0 ||
                                        d_users.length != 0 || d_roles.length != 0) {
                                    perm = new Permission();
                                    perm.setReadUsers(r_users);
                                    perm.setReadRoles(r_roles);
                                    perm.setWriteUsers(w_users);
                                    perm.setWriteRoles(w_roles);
                                    perm.setDeleteUsers(d_users);
                                    perm.setDeleteRoles(d_roles);
                                }
			    }

			    NodeList ruleNodes = Tool.getChildNodesByTagName(
				  archiveNode, "ArchiveRule");
			    if(ruleNodes.getLength() > 0) {
				 arule = ArchiveRule.createArchiveRule(
				    (Element) ruleNodes.item(0));
			    }

			    // The comment gets the same "++n" to newline conversion as the mail message.
			    action.saveInArchive(apath, aformat, perm, arule,
						 Tool.replaceAll(acomment, "++n", "\n"));
			}

			atask.addAction(action);
		    }
		    else if(type.equals("User")) {
			String claz = anode.getAttribute("class");
			RepletRequest rreq = new RepletRequest("create");
			NodeList rnodes =
			   Tool.getChildNodesByTagName(anode, "Request");

			if(rnodes.getLength() > 0) {
			    getRequest((Element) rnodes.item(0), rreq);
			}

			try {
			    // The user action class is loaded by name and made with its no-arg constructor;
			    // any failure, such as a missing class or one that is not a UserAction, is logged
			    // and only that action is skipped, while the task is still kept.
			    Class cls = Class.forName(claz);
			    UserAction uaction = (UserAction) cls.newInstance();
			    uaction.setRepletRequest(rreq);
			    atask.addAction(uaction);
			}
			catch(Throwable ex) {
			    SreeLog.print(ex);
			}
		    }
		}

		tasks.addElement(atask);
	    }

	    fs.close();
	} finally {
	    // The finally block unlocks and closes the stream even when parsing throws partway
	    // through.
	    Common.unlock(xmlFile.getAbsolutePath());

	    if(fs != null) {
		fs.close();
	    }
	}

	return tasks;
   }

   /**
    * Get a replet request from the element.
    */
   public static void getRequest(Element rnode, RepletRequest req) {
        // Fills req in place. Each Parameter is converted to the Java type named by its type
        // attribute, and unknown types are dropped. A bad Integer or Double value throws out to
        // the caller, while a bad Date or Time is only logged and that parameter is skipped.
        req.setRequestName(rnode.getAttribute("name"));

        // parameters
        NodeList pnodes = Tool.getChildNodesByTagName(rnode, "Parameter");
        for(int k = 0; k < pnodes.getLength(); k++) {
            Element param = (Element) pnodes.item(k);
            String name = param.getAttribute("name");
            String type = param.getAttribute("type");
            String pvalue = param.getAttribute("value");

	    if(type.equals("String")) {
		req.setParameter(name, pvalue);
	    }
	    else if(type.equals("Boolean")) {
		// Boolean.valueOf gives true only for "true" in any case; any other text gives false.
		req.setParameter(name, Boolean.valueOf(pvalue));
	    }
	    else if(type.equals("Integer")) {
		req.setParameter(name, Integer.valueOf(pvalue));
	    }
	    else if(type.equals("Double")) {
            req.setParameter(name, Double.valueOf(pvalue));
	    }
	    else if(type.equals("Integer")) {
		req.setParameter(name, Integer.valueOf(pvalue));
	    }
	    else if(type.equals("Date")) {
		try {
		    // Parsed with the yyyy-MM-dd pattern, so the result is midnight in the default time
		    // zone.
		    req.setParameter(name, dateFmt.parse(pvalue));
		}
		catch(Throwable ex) {
		    SreeLog.print(ex);
		}
	    }
	    else if(type.equals("Time")) {
		try {
		    // Parsed with HH:mm:ss; "08:30:00" becomes that time of day on the epoch day, wrapped
		    // as java.sql.Time.
		    req.setParameter(name,
			new Time(timeFmt.parse(pvalue).getTime()));
		}
		catch(Throwable ex) {
		    SreeLog.print(ex);
		}
	    }
	}
    }

    /**
     * Save the scheduler configuration into xml file.
     */
    public static void save(Enumeration tasks) throws IOException {
	// Tasks are written first; if that throws, the activity log is not saved, and an activity-log
	// failure is only logged.
	saveTasks(tasks);

	try {
	   ActivityLog.getActivityLog().save();
	}
	catch(Exception e) {
	   SreeLog.print(e);
	}
    }

    /**
     * Save the scheduled tasks into xml file.
     */
    private static void saveTasks(Enumeration tasks) throws IOException {
        File xmlFile = getTaskFile();

	// Same lock key as load, released in the finally block on every path.
	Common.lock(xmlFile.getAbsolutePath());

	try {
	    OutputStreamWriter writer =
		new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF8");
	    PrintWriter out = new PrintWriter(writer);

	    out.println("<?xml version=\"1.0\"?>");
	    out.println("<Schedule>");
            out.println("<Version>4.4</Version>");

            // Collects each enumerated task so the cache afterward holds exactly what was written;
            // the Enumeration is used up here.
            Vector tasklist = new Vector();

	    while(tasks.hasMoreElements()) {
		ScheduleTask task = (ScheduleTask) tasks.nextElement();
                tasklist.addElement(task);

                // Name and owner are escaped for attribute use; enabled is written as true or
                // false, which load reads back.
                out.println("<Task name=\"" + escapeXML(task.getName()) +
		   "\" owner=\"" + escapeXML(task.getOwner()) + "\" enabled=\"" +
		   task.isEnabled() + "\">");

                // conditions
               int ccnt = task.getConditionCount();
               // Only TimeCondition and CompletionCondition are written; other condition kinds are
               // not saved.
               for(int i = 0; i < ccnt; i++) {
                  ScheduleCondition cond = task.getCondition(i);
                  if(cond instanceof TimeCondition) {
                     ((TimeCondition) cond).writeXML(out);
                  }
                  else if(cond instanceof CompletionCondition) {
                     ((CompletionCondition) cond).writeXML(out);
                  }
               }

               // actions
               int acnt = task.getActionCount();
               for(int i = 0; i < acnt; i++) {
                  ScheduleAction action = task.getAction(i);
                  if(action instanceof RepletAction) {
                     ((RepletAction) action).writeXML(out);
                  }
                  else if(action instanceof UserAction) {
                     UserAction uaction = (UserAction) action;
                     // Only the class name is stored, so load can recreate the action only if that
                     // class can be loaded and has an accessible no-arg constructor.
                     out.println("<Action type=\"User\" class=\"" +
                        uaction.getClass().getName() + "\">");
                     writeRequest(out, uaction.getRepletRequest());
                     out.println("</Action>");
                  }
               }

               out.println("</Task>");
	    }

	    out.println("</Schedule>");
	    out.close();

	    // PrintWriter hides write errors, so checking after close is the only way a failed write
	    // surfaces; on failure the caches are left unchanged.
	    if(out.checkError()) {
		throw new IOException("Failed to write the scheduled tasks: " +
		   xmlFile);
	    }

            // keep the new modified time
            timemap.put(xmlFile, new Long(xmlFile.lastModified()));
            taskVmap.put(xmlFile, tasklist);
	}
	catch(IOException e) {
	    throw e;
	}
	finally {
	    Common.unlock(xmlFile.getAbsolutePath());
	}
   }

   /**
    * Write a replet request to a PrintWriter.
    */
   public static void writeRequest(PrintWriter out, RepletRequest req) {
       // A null request writes nothing, so on reload that action gets a fresh "create" request.
       if(req == null) {
           return;
       }

       out.println("<Request name=\"" + escapeXML(req.getRequestName()) + "\">");

       for(Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
           String key = (String) e.nextElement();

	   // Parameters whose names start with __service_ are never saved.
	   if(key.startsWith("__service_")) {
	       continue;
	   }

           Object obj = req.getParameter(key);

           // The type names written here match the branches in getRequest, so Boolean, Integer and
           // Double values come back as the same types.
           if(obj instanceof Boolean) {
               out.println("<Parameter name=\"" + escapeXML(key) +
                  "\" type=\"Boolean\" value=\"" + obj + "\"/>");
           }
	   else if(obj instanceof Integer) {
               out.println("<Parameter name=\"" + escapeXML(key) +
                  "\" type=\"Integer\" value=\"" + obj + "\"/>");
	   }
	   else if(obj instanceof Double) {
               out.println("<Parameter name=\"" + escapeXML(key) +
                  "\" type=\"Double\" value=\"" + obj + "\"/>");
	   }
           else if(obj instanceof Date) {
	       GregorianCalendar cal = new GregorianCalendar();
	       cal.setTime((Date) obj);

	       // A Date that falls on the epoch day in the default time zone is taken as a time of day
	       // and written with timeFmt, so a value parsed from "08:30:00" goes back out as a Time.
	       // Any other Date is written with dateFmt, which keeps only the day.
	       if(cal.get(Calendar.YEAR) == 1970 &&
		  cal.get(Calendar.MONTH) == 0 &&
		  cal.get(Calendar.DAY_OF_MONTH) == 1) {

		  out.println("<Parameter name=\"" + escapeXML(key) +
		     "\" type=\"Time\" value=\"" +
		     timeFmt.format((Date) obj) + "\"/>");
	       }
	       else {
		  out.println("<Parameter name=\"" + escapeXML(key) +
		     "\" type=\"Date\" value=\"" +
		     dateFmt.format((Date) obj) + "\"/>");
	       }
	   }
	   else {
               // Any other object is written as a String through String.valueOf, so a null value
               // is saved as the text "null".
               out.println("<Parameter name=\"" + escapeXML(key) +
                  "\" type=\"String\" value=\"" + escapeXML(obj) + "\"/>");
	   }
       }

       out.println("</Request>");
   }

   /**
    * Escape the special xml characters of a value written into an attribute.
    */
   private static String escapeXML(Object value) {
       // Escapes ampersand, angle brackets and double quotes for use inside double-quoted
       // attributes; apostrophes pass through. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
       String str = String.valueOf(value);
       StringBuffer buf = new StringBuffer();

       for(int i = 0; i < str.length(); i++) {
           char ch = str.charAt(i);

           switch(ch) {
           case '&': buf.append("&amp;"); break;
           case '<': buf.append("&lt;"); break;
           case '>': buf.append("&gt;"); break;
           case '"': buf.append("&quot;"); break;
           default: buf.append(ch);
           }
       }

       return buf.toString();
   }

   /**
    * Get the text values of the named child elements.
    */
    private static String[] getStrings(Element vnode, String cname) {
	// The array has one slot per matching direct child, each filled with that child's text from
	// Tool.getValue; with no matches it is empty.
	NodeList nodes = Tool.getChildNodesByTagName(vnode, cname);
	String[] vals = new String[nodes.getLength()];

	for(int i = 0; i < nodes.getLength(); i++) {
	    vals[i] = Tool.getValue(nodes.item(i));
	}

	return vals;
    }

    /**
     * Clearing both maps makes the next getScheduleTasks reread the file from disk.
     */
    public static void clearTasks() {
        timemap.clear();
        taskVmap.clear();
    }

    // cache the last loaded time for each task file
    static Hashtable timemap = new Hashtable();
    // cache task vector for each task file
    static Hashtable taskVmap = new Hashtable();

    /**
     * Shared by getRequest for parsing and writeRequest for formatting so dates come back as they
     * were saved; any time of day is lost.
     */
    static SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * A parsed time falls on the epoch day, which is the test writeRequest uses to tell times from
     * dates.
     */
    static SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss");
}
