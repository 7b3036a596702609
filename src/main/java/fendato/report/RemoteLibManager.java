/*
 * Keeps a library in step with a remote team server while in design time, by polling it from a
 * recurring timed task and pushing local changes back on save. The constructor schedules
 * heartbeat, which calls refresh and then init, and init sends the last known timestamp and
 * reloads the library only when the server answers with a different one. save uploads the library
 * and adopts the server's returned timestamp. The shared ts field, the inError flag and the
 * connection settings are guarded by synchronized methods.
 */
package fendato.report;

import fendato.util.TimedQueue;
import fendato.util.Tool;
import fendato.util.gui.DesignEnv;
import fendato.util.team.TeamClient;

import java.io.InputStream;
import java.util.Properties;

/**
 * Use RemoteLibManager to connect to a remote LibManager through the
 * team server. The library is refreshed periodically at design time.
 */
public class RemoteLibManager extends LibManager {
   /**
    * Constructor.
    */
   protected RemoteLibManager() {
      super();

      // Outside design time nothing is scheduled and runnable stays null, which tearDown checks
      // for.
      if(!ReportEnv.isDesignTime()) {
	 return;
      }

      // A value of team.heartbeat.period that is not a number makes parseInt throw here, inside
      // the constructor.
      int heartbeatperiod = Integer.parseInt(
         DesignEnv.getProperty("team.heartbeat.period", "" + 8000));

      runnable = new TimedQueue.TimedRunnable(heartbeatperiod) {
	    public void run() {
	       heartbeat();
	    }

	    // Returning true keeps TimedQueue running the task each period until tearDown removes it.
	    public boolean isRecurring() {
	       return true;
	    }
	 };

      TimedQueue.add(runnable);
   }

   /**
    * Initialize to load first.
    */
   protected synchronized void init(boolean firedErrors) {
      url = DesignEnv.getProperty("team.remote.url",
				  "http://localhost:8080/sree/team");
      user = DesignEnv.getProperty("team.remote.user", "admin");
      pass = DesignEnv.getProperty("team.remote.pass",
				   Tool.hashPassword("admin"));

      // The ts header tells the server which version is held locally.
      long prevTS = this.ts;
      Properties headers = new Properties();
      headers.setProperty("ts", prevTS + "");

      TeamClient client = new TeamClient(
	 url, user, pass, "libmanager", "refresh", headers, false);

      // The inError flag logs only the first of a run of failed connections, so a server that
      // stays down does not flood the log every heartbeat.
      if(!client.isOK()) {
	 // only report the first of consecutive connection errors
	 if(!inError) {
	    ReportLog.print("LibManager refresh error: " + client.getError(),
			    ReportLog.ERROR);
	    inError = true;
	 }

	 return;
      }

      client.sendReceive();

      if(!client.isOK()) {
	 ReportLog.print("LibManager refresh error: " + client.getError(),
			 ReportLog.ERROR);
	 return;
      }

      // Clearing the flag lets the next connection failure be logged again.
      inError = false;

      try {
	 this.ts = Long.parseLong(client.getRespHeader("ts"));

	 // For example, if ts 100 is sent and 100 comes back, nothing changes; if 105 comes back, the
	 // library is cleared, reloaded and an event is fired with 100.
	 if(this.ts != prevTS) {
	    InputStream is = client.getInputStream();
	    removeAllElements();
	    loadLibrary(is);

	    if(firedErrors) {
	       fireEvent(prevTS);
	    }
	    else {
	       this.ts = prevTS;
	    }
	 }
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
      }
      finally {
	 client.close();
      }
   }

   /**
    * Refresh the repository library.
    */
   public synchronized void refresh(boolean firedErrors) {
      init(firedErrors);
   }
   
   /**
    * Tear down this object and stop the heartbeat.
    */
   protected synchronized void tearDown() {
      super.tearDown();

      if(runnable != null) {
	 TimedQueue.remove(runnable);
      }
   }

   /**
    * Periodic refresh from the remote repository.
    */
   protected synchronized void heartbeat() {
      refresh(true);
   }

   /**
    * Update local library to the remote repository.
    */
   public synchronized void save() {
      TeamClient client = new TeamClient(url, user, pass, "libmanager",
					 "save", null, false);
      if(!client.isOK()) {
	 ReportLog.print("LibManager save error: " + client.getError(),
			 ReportLog.ERROR);
	 return;
      }

      try {
	 // The library is written into the client's output stream before sendReceive exchanges it with
	 // the server.
	 save(client.getOutputStream());
	 client.sendReceive();

	 if(!client.isOK()) {
	    ReportLog.print("LibManager save error: " + client.getError(),
			    ReportLog.ERROR);
	    return;
	 }

	 long prevTS = this.ts;
	 // Adopting the server's timestamp means the next heartbeat compares against the saved version
	 // rather than the older one.
	 this.ts = Long.parseLong(client.getRespHeader("ts"));
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
      }
      finally {
	 client.close();
      }
   }

   private String url;
   private String user;
   private String pass;
   private TimedQueue.TimedRunnable runnable;
   private boolean inError = false;
}
