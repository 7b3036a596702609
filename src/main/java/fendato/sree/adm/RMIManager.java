package fendato.sree.adm;

import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.ProcessReader;
import fendato.sree.internal.RMICallThread;
import fendato.sree.internal.SUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * RMIManager contains methods for starting and stopping
 * the RemoteRepository RMI service.
 */
public class RMIManager {

   /**
    * Ping the RMI registry for the configured repository URL.
    * @return true if the repository is bound, false otherwise.
    */
   public boolean pingRMI() {

      String url = SreeEnv.getProperty("replet.repository.url");
      String type = SreeEnv.getProperty("server.type");
      // From here type holds the resolved server URL, not the server type.
      type = SUtil.getServerURL(url, type, false);

      // locate the registry
      initRMI(type);

     /**
      * Ping the registry
      */
      try {
         RepletRepository localhost =
            (RepletRepository)new RMICallThread().lookup(type, 2500L);

         if (localhost == null) {
            throw new Exception();
         }

         return true;
      }
      catch (Exception ex) {
         // Any failure, including a timeout or null stub, counts as not bound.
         return false;
      }
   }
   
   /**
    * Restart the RMI server if needed
    */
   public void restartRMI() {
      // Only a process started by this manager is stopped first.
      if (masterProcess != null) {
		stopRMI();
      }
      startRMI();
   }

   /**
    * Start the RemoteRepository process and wait until it is
    * bound to the RMI registry.
    */
   public void startRMI() {
      String serverURL = SreeEnv.getProperty("replet.repository.url");
      String serverType = SreeEnv.getProperty("server.type");
      serverURL = SUtil.getServerURL(serverURL, serverType, false);
      SreeLog.print("Binding to : " + serverURL, SreeLog.INFO);
      String sreeHome = SreeEnv.getProperty("sree.home");

      if (sreeHome == null) {
	 sreeHome = ".";
      }
	  else if (sreeHome.equals("")) {
		 sreeHome = ".";
	  }

      // exec splits this string on whitespace, so sree.home and the URL must not contain spaces.
      String command = "java -Dsree.home=" + sreeHome +
	      " fendato.sree.rmi.RemoteRepository -url " + serverURL;

     /**
      * Bind RemoteRepository to the RMI Registry
      */
      try {
        // A new process is spawned only when none was started or the existing one does not answer.
        if (masterProcess == null || !pingRMI()) {
           if (masterProcess != null) {
              masterProcess.destroy();
           }
           masterProcess = runTime.exec(command);
		   // log output stream
		   new ProcessReader(masterProcess).read();
           boolean up = true;
		   Thread.currentThread();
           // Polls until bound or the process exits. There is no overall time limit; each pass
           // costs up to 2.5 s of lookup plus 500 ms of sleep.
           while (!pingRMI()) {
              try {
                  /**
                   * exitValue() only returns once the process has
                   * terminated, so reaching here means it died.
                   */
                  masterProcess.exitValue();
                  up = false;
                  break;
              }
              catch (Exception ex) {
                /**
                 * Make sure we give process time to boot up
                 */
                 Thread.sleep(500L);
                 Thread.yield();
			  }
           }

          if (!up) {
             throw new Exception("Unable to bind RemoteRepository");
          }
        }
      }
      catch (Exception ex) {
		  // Failures are only logged; the caller is not told startup failed.
		  SreeLog.print("RMIManager.startMaster exception: " + ex, SreeLog.ERROR);
      }
   }

   /**
    * Unbind the RemoteRepository and stop its process.
    */
   public void stopRMI() {

      String url = SreeEnv.getProperty("replet.repository.url");
      String type = SreeEnv.getProperty("server.type");
      type = SUtil.getServerURL(url, type, false);

     /**
      * Ask registry to unbind.
      */
      initRMI(type);

      try {
         // The unbind waits up to 20 s; on failure the process is still destroyed below.
         if (!new RMICallThread().unbind(type, 20000L)) {
            throw new Exception("Unable to unbind " + type);
         }
      }
      catch (Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

     /**
      * Destroy the repository process.
      */
      if (masterProcess != null) {
        masterProcess.destroy();
      }
      // Cleared even without a process so the next start always spawns one.
      masterProcess = null;
   }

   public static void initRMI(String type) {
      String server = "localhost";
      String port = "1099";

      // verify an rmi registry is reachable at the server's host and port
      int k = type.indexOf("//");
      if (k >= 0) {
		  type = type.substring(k + 2);
      }
      k = type.indexOf('/');

      if (k >= 0) {
		  type = type.substring(0, k);
      }
      k = type.indexOf(':');

      if (k > 0) {
		  server = type.substring(0, k);
		  port = type.substring(k + 1);
      }

      // A non-numeric port throws NumberFormatException out of this method, since the parse is
      // outside the try.
      k = Integer.parseInt(port);

      try {
         // Waits up to 15 s; a missing registry is only logged and callers go on.
         Object regObj = new RMICallThread().getRegistry(server, k, 15000L);

         if (regObj == null) {
            throw new Exception("Unable to find the RMI registry on " +
                                server + ", port" + String.valueOf(k));
         }
      }
      catch(Exception ext) {
         SreeLog.print("Cannot Locate 'rmiregistry'", SreeLog.ERROR);
         SreeLog.print(ext, SreeLog.ERROR);
      }
   }

   private void logOutput(InputStream strm) throws IOException {
      BufferedReader br = new BufferedReader(new InputStreamReader(strm));
      String s = null;
      while ((s = br.readLine()) != null) {
          SreeLog.print(s, SreeLog.INFO);
      }
   }

   private Process masterProcess = null;
   private Runtime runTime = Runtime.getRuntime();
}
