/*
 * Starts, stops, restarts and probes a repository cluster over RMI. The cluster has a master,
 * launched here as a child JVM, and slaves, which are started or stopped through an Activator
 * remote object looked up on each slave host. Every URL is built with SUtil.getServerURL from
 * SreeEnv properties, and each operation first calls initRMI on the target URL before any lookup
 * or unbind. The masterProcess field is shared by the start, stop and restart methods: a start
 * fills it and polls a ping method until the child answers or exits, and a stop unbinds the name,
 * destroys the process and clears the field. Before a slave is started, its configuration files
 * are pushed to its Activator.
 */
package fendato.sree.adm;

import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.ProcessReader;
import fendato.sree.internal.RMICallThread;
import fendato.sree.internal.SUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

/**
 * Holds one child process handle, so an instance tracks at most one launched JVM at a time;
 * startRMI and startMaster both write the same field.
 */
public class ClusterManager {
   public ClusterManager() {
   }

   /**
    * Returns true only when a RepletRepository comes back from the master URL within 2.5 seconds.
    * A null lookup is turned into an exception so that both failure paths return false.
    */
   public boolean pingRMI() {
      int c = 0;
      String mURL = SUtil.getServerURL(SreeEnv.getProperty("replet.repository.url"), SreeEnv.getProperty("server.type"), false);
      initRMI(mURL);

      try {
         RepletRepository rr = (RepletRepository)new RMICallThread().lookup(mURL, 2500L);

         if (rr == null) {
            throw new Exception();
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public boolean pingMaster() {
      int c = 0;
      // Unlike pingRMI, this falls back to rmi_cluster as the server type when server.type is
      // unset.
      String mURL = SUtil.getServerURL(SreeEnv.getProperty("replet.repository.url"), SreeEnv.getProperty("server.type", "rmi_cluster"), false);
      initRMI(mURL);

      try {
         RepletRepository rr = (RepletRepository)new RMICallThread().lookup(mURL, 2500L);

         if (rr == null) {
            throw new Exception();
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public boolean pingSlave(String slave) {
      // The slave host string is turned into a URL with the type fixed to rmi_cluster, whatever
      // server.type says.
      String sURL = SUtil.getServerURL(slave, "rmi_cluster", true);
      initRMI(sURL);

      try {
         RepletRepository rr = null;
         rr = (RepletRepository)new RMICallThread().lookup(sURL, 2500L);

         if (rr == null) {
            throw new Exception();
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public void restartMaster() throws Exception {
      // The stop step runs only when a handle is held. With masterProcess null, startMaster
      // launches a new process even if a master is already answering.
      if (this.masterProcess != null) {
         this.stopMaster();
      }

      try {
         this.startMaster();
      } catch (Exception e) {
         // Rewrapping keeps only the message, which is how startMaster's outcome text reaches the
         // caller; the original stack trace is dropped.
         throw new Exception(e.getMessage());
      }
   }

   public void restartRMI() {
      // Same pattern as restartMaster, but for the plain RemoteRepository and without any slave
      // handling.
      if (this.masterProcess != null) {
         this.stopRMI();
      }

      this.startRMI();
   }

   /**
    * Unlike startSlave, this sends no configuration files and fixes the slave type to rmi_cluster.
    * It throws when no Activator answers within 5 seconds, but returns false when the Activator
    * call itself fails.
    */
   public boolean restartSlave(String slave, String license) throws Exception {
      boolean started = false;
      String sURL = SUtil.getServerURL(slave, "rmi_cluster", true);
      String mURL = SUtil.getServerURL(SreeEnv.getProperty("replet.repository.url"), SreeEnv.getProperty("server.type"), false);
      initRMI(sURL);
      String slaveURL = SUtil.getURLCore(sURL);
      // The Activator is bound under the slave's URL core with /Activator appended, which is the
      // same naming startSlave and stopSlave use.
      slaveURL = slaveURL + "/Activator";
      ActivatorInterface ai = null;
      ai = (ActivatorInterface)new RMICallThread().lookup(slaveURL, 5000L);
      if (ai == null) {
         throw new Exception("Activator not found at " + slaveURL + "\n");
      } else {
         if (ai != null) {
            try {
               ai.restartSlaveRuntimeProcess(mURL, sURL, license);
               started = true;
            } catch (Exception e) {
               SreeLog.print("Activator could not start slave : " + sURL);
               started = false;
            }
         }

         return started;
      }
   }

   public void startRMI() {
      String mURL = SUtil.getServerURL(SreeEnv.getProperty("replet.repository.url"), SreeEnv.getProperty("server.type"), false);
      SreeLog.print("Binding to : " + mURL);
      String sreeHome = SreeEnv.getProperty("sree.home");
      if (sreeHome == null) {
         sreeHome = ".";
      } else if (sreeHome.equals("")) {
         sreeHome = ".";
      }

      // When sree.home is unset or empty, the child gets "." and so resolves paths against this
      // JVM's working directory.
      String cl = "java -Dsree.home=" + sreeHome + " fendato.sree.rmi.RemoteRepository -url " + mURL;

      try {
         // A launch happens only when no handle is held or the held process no longer answers at
         // the master URL.
         if (this.masterProcess == null || !this.pingRMI()) {
            this.masterProcess = this.runTime.exec(cl);
            new ProcessReader(this.masterProcess).read();
            Thread.currentThread();
            boolean is_running = true;

            // wait until the repository answers or the process has exited
            while(!this.pingRMI()) {
               try {
                  // exitValue throws IllegalThreadStateException while the child is still running,
                  // so reaching the next line means the child has exited. Otherwise the loop
                  // retries every 500 ms.
                  this.masterProcess.exitValue();
                  is_running = false;
                  break;
               } catch (Exception e) {
                  Thread.sleep(500L);
                  Thread.yield();
               }
            }

            if (!is_running) {
               throw new Exception("Unable to bind RemoteRepository");
            }
         }
      } catch (Exception e) {
         // Every failure, including the bind failure thrown above, is only logged, so the caller
         // gets no signal either way.
         SreeLog.print("ClusterManager.startMaster exception: " + e);
      }

   }

   /**
    * Launches the master, pauses, then starts every slave listed in repository.slave.hosts. Each
    * slave gets the license at the same position in repository.slave.licenses.
    */
   public void startMaster() throws Exception {
      String unableToStart = "";
      String mURL = SUtil.getServerURL(SreeEnv.getProperty("replet.repository.url"), SreeEnv.getProperty("server.type"), false);
      String sreeHome = SreeEnv.getProperty("sree.home");
      if (sreeHome == null) {
         sreeHome = ".";
      } else if (sreeHome.equals("")) {
         sreeHome = ".";
      }

      String cl = "java -Dsree.home=" + sreeHome + " fendato.sree.cluster.MasterRepository -url " + mURL;
      SreeLog.print("Executing : " + cl);

      try {
         if (this.masterProcess == null || !this.pingMaster()) {
            this.masterProcess = this.runTime.exec(cl);
            Thread.currentThread();
            boolean is_running = true;
            new ProcessReader(this.masterProcess).read();

            // wait until the master answers or the process has exited
            while(!this.pingMaster()) {
               try {
                  this.masterProcess.exitValue();
                  is_running = false;
                  break;
               } catch (Exception e) {
                  Thread.sleep(500L);
                  Thread.yield();
               }
            }

            if (!is_running) {
               throw new Exception("Unable to bind MasterRepository");
            }
         }
      } catch (Exception e) {
         // A failed master launch is only logged, and the slave pass still runs.
         SreeLog.print("Start Master Failed for Host : " + e);
      }

      Thread.currentThread();
      // This fixed 15-second pause is taken even when the master was already answering and nothing
      // was launched.
      Thread.sleep(15000L);
      int i = 0;
      String msg = "Start Slave Failed";
      String storedMessage = "Cluster Started Successfully";
      String fail = "";
      String hosts = SreeEnv.getProperty("repository.slave.hosts");
      String hostLicenses = SreeEnv.getProperty("repository.slave.licenses");
      if (hosts == null) {
         hosts = "";
      }

      if (hostLicenses == null) {
         hostLicenses = "";
      }

      if (hosts != null || !hosts.equals("")) {
         StringTokenizer st = new StringTokenizer(hosts, ",", false);
         // Licenses are matched by position, and StringTokenizer skips empty fields. Example:
         // hosts a,b,c with licenses x,,y pairs a with x and b with y, and c gets an empty
         // license.
         StringTokenizer stLicense = new StringTokenizer(hostLicenses, ",", false);

         while(st.hasMoreTokens()) {
            String slave = st.nextToken();
            String license = "";
            if (stLicense.hasMoreTokens()) {
               license = stLicense.nextToken();
            }

            try {
               // A false return from startSlave (the Activator call failed) is not recorded. Only
               // a thrown exception, such as a missing Activator, adds the host to unableToStart.
               this.startSlave(slave, license);
            } catch (Exception e) {
               if (unableToStart.length() > 0) {
                  unableToStart = unableToStart + ",";
               }

               unableToStart = unableToStart + slave;
               SreeLog.print(e);
            }
         }
      }

      if (unableToStart.length() >= 1) {
         // Example: if slaves b and c throw, the message is "Start Slave Failed for Hosts : b,c.
         // Activator possibly not running."
         storedMessage = msg + " for Hosts : " + unableToStart + ". Activator possibly not running.";
      }

      // the result is always reported to the caller as an exception message
      throw new Exception(storedMessage);
   }

   /**
    * Both the slave and master URLs use server.type here. Returns false when the Activator rejects
    * the start, and throws when no Activator is found within 15 seconds.
    */
   public boolean startSlave(String slave, String license) throws Exception {
      boolean started = false;
      String tps = SreeEnv.getProperty("server.type");
      String sURL = SUtil.getServerURL(slave, tps, true);
      String mURL = SUtil.getServerURL(SreeEnv.getProperty("replet.repository.url"), tps, false);
      String slaveURL = SUtil.getURLCore(sURL);
      slaveURL = slaveURL + "/Activator";
      // Files are sent before initRMI runs for the slave, and each sendFile performs its own
      // 15-second Activator lookup.
      this.sendConfigFilesToSlave(slaveURL);
      ActivatorInterface ai = null;
      this.initRMI(sURL);
      ai = (ActivatorInterface)new RMICallThread().lookup(slaveURL, 15000L);
      if (ai == null) {
         throw new Exception("Activator not found in rmiregistry : " + slaveURL + "\n");
      } else {
         if (ai != null) {
            try {
               ai.startSlaveRuntimeProcess(mURL, sURL, license);
               started = true;
            } catch (Exception e) {
               // With false returned instead of an exception, startMaster does not list this host
               // as failed.
               SreeLog.print("Activator could not start slave : " + sURL);
               started = false;
            }
         }

         return started;
      }
   }

   /**
    * Unbinds the master name, then destroys the held process whether or not the unbind succeeded.
    * Clearing the field lets a later start launch afresh.
    */
   public void stopRMI() {
      boolean unbound = false;
      String mURL = SUtil.getServerURL(SreeEnv.getProperty("replet.repository.url"), SreeEnv.getProperty("server.type"), false);
      this.initRMI(mURL);

      try {
         unbound = new RMICallThread().unbind(mURL, 20000L);
         if (!unbound) {
            throw new Exception("Unable to unbind " + mURL);
         }
      } catch (Exception e) {
         SreeLog.print("Exception : ");
         SreeLog.print(e);
      }

      if (this.masterProcess != null) {
         this.masterProcess.destroy();
      }

      this.masterProcess = null;
      // gc is only a request to the JVM to collect.
      this.runTime.gc();
   }

   /**
    * Stops each listed slave through its Activator before unbinding and destroying the master, so
    * the slaves are told to stop while the master is still bound.
    */
   public void stopMaster() {
      boolean unbound = false;
      String mURL = SUtil.getServerURL(SreeEnv.getProperty("replet.repository.url"), SreeEnv.getProperty("server.type"), false);
      this.initRMI(mURL);
      String exc = "";
      String hosts = SreeEnv.getProperty("repository.slave.hosts");
      if (hosts == null) {
         hosts = "";
      }

      StringTokenizer st = new StringTokenizer(hosts, ",", false);

      while(st.hasMoreTokens()) {
         String slave = st.nextToken();

         try {
            // A failure on one slave is logged and the loop moves on to the next.
            this.stopSlave(slave);
         } catch (Exception e) {
            SreeLog.print(e);
         }
      }

      try {
         unbound = new RMICallThread().unbind(mURL, 20000L);
         if (!unbound) {
            throw new Exception("Unable to unbind " + mURL);
         }
      } catch (Exception e) {
         SreeLog.print("Exception : ");
         SreeLog.print(e);
      }

      if (this.masterProcess != null) {
         this.masterProcess.destroy();
      }

      this.masterProcess = null;
      this.runTime.gc();
   }

   /**
    * Asks the slave's Activator, found within 15 seconds, to stop the runtime for this master and
    * slave URL pair. Every failure is logged and never thrown.
    */
   public void stopSlave(String slave) {
      String mURL = SreeEnv.getProperty("replet.repository.url");
      String tps = SreeEnv.getProperty("server.type");
      mURL = SUtil.getServerURL(mURL, tps, false);
      String sURL = SUtil.getServerURL(slave, tps, true);
      this.initRMI(sURL);
      String slaveURL = SUtil.getURLCore(sURL);
      slaveURL = slaveURL + "/Activator";
      ActivatorInterface ai = null;

      try {
         ai = (ActivatorInterface)new RMICallThread().lookup(slaveURL, 15000L);
         if (ai == null) {
            throw new Exception("Unable to find Activator at " + slaveURL);
         }

         if (ai != null) {
            try {
               ai.stopSlaveRuntimeProcess(mURL, sURL);
            } catch (Exception ex) {
               SreeLog.print("Exception : " + ex);
            }
         }
      } catch (Exception e) {
         SreeLog.print(e);
      }

   }

   /**
    * Handles up to seven files, one per property key, and sends each only when its key is set. A
    * failure on one key is logged and the remaining keys are still tried.
    */
   private void sendConfigFilesToSlave(String slaveURL) {
      String key = null;

      try {
         key = "sree.properties";
         // Because the property is checked first, sendFile resolves the file from the property
         // path in these calls.
         if (SreeEnv.getProperty(key) != null) {
            this.sendFile(key, slaveURL);
         }
      } catch (IOException e) {
         SreeLog.print("File " + key + "not found");
         SreeLog.print((Exception)e);
      }

      try {
         key = "security.password.file";
         if (SreeEnv.getProperty(key) != null) {
            this.sendFile(key, slaveURL);
         }
      } catch (IOException e) {
         SreeLog.print("File " + key + "not found");
         SreeLog.print((Exception)e);
      }

      try {
         key = "security.acl.file";
         if (SreeEnv.getProperty(key) != null) {
            this.sendFile(key, slaveURL);
         }
      } catch (IOException e) {
         SreeLog.print("File " + key + "not found");
         SreeLog.print((Exception)e);
      }

      try {
         key = "replet.repository.file";
         if (SreeEnv.getProperty(key) != null) {
            this.sendFile(key, slaveURL);
         }
      } catch (IOException e) {
         SreeLog.print("File " + key + "not found");
         SreeLog.print((Exception)e);
      }

      try {
         key = "datasource.registry.file";
         if (SreeEnv.getProperty(key) != null) {
            this.sendFile(key, slaveURL);
         }
      } catch (IOException e) {
         SreeLog.print("File " + key + "not found");
         SreeLog.print((Exception)e);
      }

      try {
         key = "query.registry.file";
         if (SreeEnv.getProperty(key) != null) {
            this.sendFile(key, slaveURL);
         }
      } catch (IOException e) {
         SreeLog.print("File " + key + "not found");
         SreeLog.print((Exception)e);
      }

      try {
         key = "schedule.task.file";
         if (SreeEnv.getProperty(key) != null) {
            this.sendFile(key, slaveURL);
         }
      } catch (IOException e) {
         SreeLog.print("File " + key + "not found");
         SreeLog.print((Exception)e);
      }

   }

   /**
    * The file is looked up in order: the property's path, sree.home plus the key, each class path
    * entry (key, then fendato/sree/key), and finally a file chooser. Only a missing file raises
    * IOException. Lookup and transfer errors are logged and swallowed.
    */
   private void sendFile(String key, String slaveURL) throws IOException {
      Object ret = null;
      File file = null;
      String name = SreeEnv.getProperty(key);
      if (name != null) {
         // A relative path is taken in sree.home. File does not check existence. A missing path
         // surfaces from FileInputStream and is caught below.
         file = new File(SreeEnv.getPath(name));
      }

      if (file == null) {
         String sreeHome = SreeEnv.getProperty("sree.home");
         if (sreeHome != null) {
            file = new File(sreeHome + File.separator + key);
         }
      }

      // search the class path for the file
      if (file == null) {
         String classPathList = System.getProperty("java.class.path");
         String sepStr = System.getProperty("path.separator");
         StringTokenizer st = new StringTokenizer(classPathList, sepStr);

         // The do-while moves to the next class path entry only when neither candidate exists.
         // Running out of entries leaves file null.
         searchLoop:
         while(true) {
            File f1;
            String cls;
            do {
               if (!st.hasMoreTokens()) {
                  break searchLoop;
               }

               cls = st.nextToken();
               f1 = new File(cls, key);
               if (f1.exists()) {
                  file = f1;
                  break searchLoop;
               }

               f1 = new File(cls, "fendato/sree/" + key);
            } while(!f1.exists());

            file = f1;
            break searchLoop;
         }
      }

      if (file == null) {
         JFileChooser browser = new JFileChooser();
         // 0 is JFileChooser.APPROVE_OPTION. Cancelling leaves file null, which leads to the
         // IOException below.
         if (browser.showSaveDialog(null) == 0) {
            file = browser.getSelectedFile();
         }
      }

      if (file == null) {
         throw new IOException(key + " file not found");
      } else {
         ActivatorInterface ai = null;

         try {
            // A failed lookup leaves ai null, so nothing is sent and no exception reaches the
            // caller.
            ai = (ActivatorInterface)new RMICallThread().lookup(slaveURL, 15000L);
         } catch (Exception e) {
            SreeLog.print("Warning: Trying to copy file described by property: " + key + "\nto the slave but no property entry for " + "the file was found\nor the file was not found on the " + "Master");
            SreeLog.print(e);
         }

         try {
            if (ai != null) {
               FileInputStream fin = new FileInputStream(file);

               StringBuffer fcontents;
               int av;
               byte[] buf;
               // Reads in chunks sized by available() until it reports 0, decoding each chunk with
               // the platform charset. The concatenated text is sent together with the File
               // object.
               for(fcontents = new StringBuffer(); (av = fin.available()) != 0; fcontents.append(new String(buf))) {
                  buf = new byte[av];
                  fin.read(buf);
               }

               ai.setConfigFile(file, fcontents.toString());
            }
         } catch (Exception e) {
            SreeLog.print("Warning: Trying to copy file described by property: " + key + "\nto the slave but no property entry for the file was found" + "\nor the file was not found on the Master");
            SreeLog.print(e);
         }

      }
   }

   /**
    * Parses the host and port from a URL and checks that an RMI registry answers there within 15
    * seconds. A missing registry is logged only, so callers go on to their own lookups.
    */
   public static void initRMI(String up) {
      String host = "localhost";
      String port = "1099";
      int idx = up.indexOf("//");
      if (idx >= 0) {
         up = up.substring(idx + 2);
      }

      // 47 and 58 are the character codes of '/' and ':'.
      idx = up.indexOf(47);
      if (idx >= 0) {
         up = up.substring(0, idx);
      }

      idx = up.indexOf(58);
      if (idx > 0) {
         host = up.substring(0, idx);
         port = up.substring(idx + 1);
      }

      // A non-numeric port makes parseInt throw NumberFormatException, which escapes because it
      // sits outside the try.
      int portnum = Integer.parseInt(port);

      try {
         Object regis = new RMICallThread().getRegistry(host, portnum, 15000L);
         if (regis == null) {
            throw new Exception("Unable to find the RMI registry on " + host + ", port" + String.valueOf(portnum));
         }
      } catch (Exception e) {
         SreeLog.print("Cannot Locate 'rmiregistry'");
         SreeLog.print(e);
      }

   }

   /**
    * Logs each line until the end of the stream, blocking while the stream is open and has no line
    * ready.
    */
   private void logOutput(InputStream err) throws IOException {
      BufferedReader input = new BufferedReader(new InputStreamReader(err));
      String line = null;

      while((line = input.readLine()) != null) {
         SreeLog.print(line);
      }

   }

   /**
    * Handle of the child JVM last launched by startRMI or startMaster. It is null when nothing has
    * been launched or after a stop.
    */
   private Process masterProcess = null;
   /**
    * The JVM's Runtime, used here for exec and gc.
    */
   private Runtime runTime = Runtime.getRuntime();
}
