/*
 * Renders the scheduler activity admin page. It reads the schedule activity XML file from the
 * DataSpace, turns each Task element into an HTML table row, and substitutes those rows into a
 * page template. process first fills the shared vars table with the servlet URI and session ID. On
 * failure it records the error message and tries once more to render the page. The file read is
 * retried up to ten times with a short random pause, and the .bak copy is used when the main file
 * is absent.
 */
package fendato.sree.adm;

import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * TaskActivityController shows current task activity status.
 */
public class TaskActivityController extends AdmHandler {
   /**
    * uninitialized constructor
    */
   public TaskActivityController() {
      this(null,null);
   }

   /**
    * Construct task activity processer.
    */
   public TaskActivityController(Object ome, RepletRepository repository) {
   }

   public void process(HttpServletRequest request,
		       HttpServletResponse response) {
      try {
	 String action = request.getParameter("action");
   
	 initVars(request);
	 
	 // A missing or empty action, "tasks" and "activity" all show the activity table; any other
	 // action writes nothing.
	 if(action == null || action.equals("") ||
	    action.equals("tasks") ||
	    action.equals("activity")) {
	    actionActivity(request,response);
	 }	
      }
      catch(Exception errorException) {
	 SreeLog.print(errorException, SreeLog.WARNING);
	 String errorMsg = errorException.getMessage();

	 // Exceptions without a message get a generic text that includes the exception itself.
	 if(errorMsg == null || errorMsg.equals("")) {
	    errorMsg = "Unspecified Action" + errorException.toString() + ", see log file for details.";
	 }
	 
	 // The message is stored in vars before the second render so that the page displays it.
	 showErrorMsg(vars, errorMsg);

	 try {
	    actionActivity(request, response);
	    // ERROR is cleared after rendering because vars is an instance field, which keeps the
	    // message out of a later page built from the same table.
	    vars.put("ERROR", "");
	 }
	 catch(Exception e) {
	    SreeLog.print(e, SreeLog.ERROR);
	 }
      }
   }

   /**
    * Puts into vars the servlet URI and session ID that the page template receives.
    */
   void initVars(HttpServletRequest request) throws Exception {
      String requestCgi = request.getRequestURI();
      vars.put("SERVLET", requestCgi);
      vars.put("sessionID", HTMLUtil.getSessionID(request));
   }


   //Return date and time format from a time in long format
   private String formatDateTime(String time) {
      // The attribute holds epoch milliseconds as text; a non-numeric or empty value makes
      // Long.parseLong throw.
      long time_millis = Long.parseLong(time);

      // Zero or negative times render as a blank cell.
      if(time_millis <= 0) {
	 return "";
      }

      Date theDate = new Date(time_millis);
      return format.format(theDate);
   }


   public void actionActivity(HttpServletRequest request,
			      HttpServletResponse response)
			      throws Exception {
      String fname =
	 SreeEnv.getProperty("schedule.activity.file", "schedule-activity.xml");
      String bname = fname + ".bak";
      Document doc = null;
      DataSpace dfs = DataSpace.getDataSpace();
      Random ran = new Random();

      // At most ten attempts; the loop ends early when neither file exists, leaving doc null, or
      // when a parse succeeds.
      for(int i = 0; i < 10; i++) {
	 if(!dfs.exists(null, bname) && !dfs.exists(null, fname)) {
	    break;
	 }

	 // The main file is preferred, and the .bak copy is read only when the main file is missing.
	 String filename = (!dfs.exists(null, fname)) ? bname : fname;
	 InputStream input0 = null;

	 try {
	    input0 = dfs.getInputStream(null, filename);
	    doc = Tool.parseXML(input0);
	    break;
	 }
	 catch(Exception ex) {
	    SreeLog.print(ex, SreeLog.TRACE);

	    // The pause after a failed read is under one second and comes from a random number; on the
	    // first pass i is 0, so there is no pause.
	    Thread.sleep(Math.abs(i * ran.nextInt()) % 1000);
	 }
	 finally {
	    // The stream is released on every attempt, whether the parse succeeded or failed.
	    if(input0 != null) {
	       dfs.releaseInputStream(input0);
	    }
	 }
      }

      StringBuffer tasklist = new StringBuffer(10000);

      // Without a document task.list stays empty and the page shows no table rows.
      if(doc != null) {
	 tasklist.append("<tr class=\"greenrow\">\n");
	 tasklist.append(tagbeginG);
	 tasklist.append(" <b>Task</b>  ");
	 tasklist.append(tagend);
	 tasklist.append(tagbeginG);
	 tasklist.append(" <b>Last Run Status</b>  ");
	 tasklist.append(tagend);
	 tasklist.append(tagbeginG);
	 tasklist.append(" <b>Last Run Start</b>  ");
	 tasklist.append(tagend);
	 tasklist.append(tagbeginG);
	 tasklist.append(" <b>Last Run End</b>  ");
	 tasklist.append(tagend);
	 tasklist.append(tagbeginG);
	 tasklist.append(" <b>Next Run Status</b>  ");
	 tasklist.append(tagend);
	 tasklist.append(tagbeginG);
	 tasklist.append(" <b>Next Run Time</b>  ");
	 tasklist.append(tagend);
	 tasklist.append("<td class=\"greenrow\" align=\"left\">");
	 tasklist.append("&nbsp;<b>Message</b>  </td>\n");
	 tasklist.append("</tr>\n");

	 // Each Task element becomes one row in document order, with cells matching the seven header
	 // columns.
	 NodeList taskNodes = doc.getElementsByTagName("Task");

	 for(int i = 0; i < taskNodes.getLength(); i++) {
	    Element taskNode = (Element) taskNodes.item(i);

	    String taskName = taskNode.getAttribute("name");
	    String lastRunStatus = taskNode.getAttribute("lastRunStatus");
	    String lastRunTime = (taskNode.getAttribute("lastRunTime"));
	    lastRunTime = formatDateTime(lastRunTime);
	    String lastRunEndTime = (taskNode.getAttribute("lastRunEndTime"));
	    lastRunEndTime = formatDateTime(lastRunEndTime);
	    String nextRunStatus = taskNode.getAttribute("nextRunStatus");
	    String nextRunTime = (taskNode.getAttribute("nextRunTime"));
	    nextRunTime = formatDateTime(nextRunTime);
	    String message = taskNode.getAttribute("message");

	    // The literal text "null" in the message attribute is shown as a blank cell.
	    if(message.equals("null")) {
	       message = "";
	    }

	    tasklist.append("<tr class=\"whiterow\">\n");
	    tasklist.append(tagbeginW);
	    tasklist.append(taskName);
	    tasklist.append(tagend);
	    tasklist.append(tagbeginW);
	    tasklist.append(lastRunStatus);
	    tasklist.append(tagend);
	    tasklist.append(tagbeginW);
	    tasklist.append(lastRunTime);
	    tasklist.append(tagend);
	    tasklist.append(tagbeginW);
	    tasklist.append(lastRunEndTime);
	    tasklist.append(tagend);
	    tasklist.append(tagbeginW);
	    tasklist.append(nextRunStatus);
	    tasklist.append(tagend);
	    tasklist.append(tagbeginW);
	    tasklist.append(nextRunTime);
	    tasklist.append(tagend);
	    tasklist.append("<td class=\"whiterow\" align=\"left\">");
	    tasklist.append(message);
	    tasklist.append("</td>\n</tr>\n");
	 }
      }

      vars.put("task.list", tasklist);
      showPage("/fendato/sree/adm/markup/scheduler_activity.html",
	 response, vars);
   }

   /**
    * For each node, the identifying cell comes from the email attribute, else name, else path,
    * followed by a status cell; each node overwrites the cells of the one before it, so only the
    * last node's cells are wrapped in the returned row, and "" is returned as soon as a node has
    * neither an identifying attribute nor a status.
    */
   private String getActionTags(NodeList nodes, String actionType) {
      String action = "";

      for(int i = 0; i < nodes.getLength(); i++) {
	 NamedNodeMap map = nodes.item(i).getAttributes();
	 Node actionNode = map.getNamedItem("email");

	 if(actionNode == null) {
	    actionNode = map.getNamedItem("name");

	    if(actionNode == null) {
	       actionNode = map.getNamedItem("path");
	    }
	 }

	 if(actionNode != null) {
	    action = tagbeginW + actionType + tagend;
	    action += tagbeginW + actionNode.getNodeValue() + tagend;
	 }

	 Node statusNode = map.getNamedItem("status");

	 if(statusNode != null) {
	    action += tagbeginW + statusNode.getNodeValue() + tagend;
	 }
	 else {
	    action += tagbeginW + tagend;
	 }

	 // The trailing cell spans addColspan columns.
	 action += "<td class=\"whiterow\" align=\"left\" colspan=" + 
	    addColspan + ">;" + tagend;

	 if(actionNode == null & statusNode == null) {
	    return "";
	 }
      }

      return "<tr class=\"whiterow\">\n" + action + "</tr>\n";
   }

   /**
    *  hash table of variables to be substituted in the HTML templates.
    */
   Hashtable vars = new Hashtable();
   /**
    * Cell openers for white data rows and green header rows; tagend closes both.
    */
   private String tagbeginW = "<td class=\"whiterow\" align=\"left\">";
   private String tagbeginG = "<td class=\"greenrow\" align=\"left\">";
   private String tagend = "</td>\n";
   private int maxColspan = 6;
   private int addColspan = 3;
   /**
    * Date and time format used by formatDateTime for every time cell.
    */
   private SimpleDateFormat format = SUtil.getDateTimeFormat();
}
