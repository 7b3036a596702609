/*
 * Keeps the query registry in step with a team server through TeamClient exchanges. At design time
 * the constructor schedules a recurring timed task: its heartbeat calls refresh, which runs init.
 * init sends the timestamp of the loaded registry, and when the server answers with a different
 * one it replaces all queries from the returned registry element. save streams the local registry
 * to the server and adopts the timestamp the server returns. init, save and teardown are
 * synchronized, so a heartbeat refresh and a save on one instance do not overlap.
 */
package fendato.uql.service;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.util.TimedQueue;
import fendato.util.Tool;
import fendato.util.gui.DesignEnv;
import fendato.util.team.TeamClient;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Query registry that retrieves the queries from the report server.
 *
 */
public class RemoteQueryRegistry extends QueryRegistry {
   /**
    * Instantiate the query registry.
    */
   protected RemoteQueryRegistry() throws Exception {
      super();

      // Outside design time no heartbeat task is scheduled, and runnable stays null.
      if(!ReportEnv.isDesignTime()) {
         return;
      }

      // The period comes from the team.heartbeat.period property, defaulting to 8000; a
      // non-numeric value makes parseInt throw, so the constructor fails.
      int period = Integer.parseInt(DesignEnv.getProperty("team.heartbeat.period", "8000"));

      runnable = new TimedQueue.TimedRunnable(period) {
         @Override
         public void run() {
            heartbeat();
         }

         @Override
         public boolean isRecurring() {
            return true;
         }
      };

      TimedQueue.add(runnable);
   }

   /**
    * Initialize query registry. This retrieves the shared queries from the
    * server and fires a change event only if event is true. This is used by
    * the class initialization code and is not intended to be called by
    * applications.
    */
   @Override
   protected synchronized void init(boolean event) {
      url = DesignEnv.getProperty("team.remote.url",
                                  "http://localhost:8080/sree/team");
      user = DesignEnv.getProperty("team.remote.user", "admin");
      pass = DesignEnv.getProperty("team.remote.pass", Tool.hashPassword("admin"));

      // The timestamp of the registry now loaded is sent so the server can tell whether anything
      // changed since then.
      final long ots = ts;
      String err = "Query refresh error: ";
      TeamClient client = new TeamClient(url, user, pass, "query", "refresh");

      // inError limits a failing connection to one log entry; the flag is cleared only after a
      // later exchange succeeds.
      if(!client.isOK()) {
         if(!inError) {
            inError = true;
            ReportLog.print(err + client.getError(), ReportLog.ERROR);
         }

         return;
      }

      PrintWriter writer = client.getWriter();
      client.printXMLHeader();
      writer.println("<refresh ts=\"" + ots + "\"/>");
      client.sendReceive();

      if(!client.isOK()) {
         ReportLog.print(err + client.getError(), ReportLog.ERROR);
         client.close();
         return;
      }

      inError = false;

      try {
         Element elem = Tool.parseXML(client.getInputStream()).getDocumentElement();
         // A missing or non-numeric ts attribute makes parseLong throw before ts is assigned, so
         // the catch below logs it and the loaded queries stay as they were.
         ts = Long.parseLong(Tool.getAttribute(elem, "ts"));

         // Only a changed timestamp triggers a reload. All queries are removed before the registry
         // element is parsed, so the result mirrors the server's copy rather than merging into the
         // old one.
         if(ts != ots) {
            Element reg = Tool.getChildNodeByTagName(elem, "registry");
            removeAllQueries();
            parseXML(reg);

            // fireEvent is given the timestamp that was current before this refresh.
            if(event) {
               fireEvent(ots);
            }
            else {
               ts = ots;
            }
         }
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         // Once the request has been sent, the client is closed on every path, including parse
         // failures.
         client.close();
      }
   }

   /**
    * Refresh query registry.
    */
   @Override
   public void refresh(boolean fire) {
      init(fire);
   }

   /**
    * Tear down the query registry.
    */
   @Override
   protected synchronized void teardown() {
      super.teardown();

      // runnable is null when the instance was built outside design time, so there is nothing to
      // remove.
      if(runnable != null) {
         TimedQueue.remove(runnable);
      }
   }

   /**
    * Heartbeat for global query selection refresh.
    */
   @Override
   protected void heartbeat() {
      // Each heartbeat refreshes with events enabled, so listeners hear about changes made on the
      // server.
      refresh(true);
   }

   /**
    * Save query registry.
    */
   @Override
   public synchronized void save() {
      String err = "Query save error: ";
      // Uses the url, user and pass values read by the most recent init.
      TeamClient client = new TeamClient(url, user, pass, "query", "save");

      if(!client.isOK()) {
         ReportLog.print(err + client.getError(), ReportLog.ERROR);
         return;
      }

      try {
         save(client.getOutputStream());
         client.sendReceive();

         if(!client.isOK()) {
            ReportLog.print(err + client.getError(), ReportLog.ERROR);
            return;
         }

         long ots = ts;
         Element elem = Tool.parseXML(client.getInputStream()).getDocumentElement();
         // The timestamp in the reply becomes the baseline sent by the next refresh, so the
         // registry just saved is not reloaded when the server reports that same timestamp.
         ts = Long.parseLong(Tool.getAttribute(elem, "ts"));
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         client.close();
      }
   }

   private String url;
   private String user;
   private String pass;
   private TimedQueue.TimedRunnable runnable;
   /**
    * Set after a failed connection in init to suppress repeated log entries.
    */
   private boolean inError = false;
}
