/*
 * Parses the -installdir and -url options, checks that the install directory holds one of two jars
 * and a Tomcat subdirectory, then starts an embedded Tomcat that serves the sree web application
 * as the root context on the URL's host and port. A shutdown hook, registered through reflection,
 * stops the server and notifies the class monitor. The launcher then opens a browser at the URL,
 * and the main thread waits on that same monitor until the hook wakes it.
 */
package fendato.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.logger.FileLogger;
import org.apache.catalina.startup.Embedded;

public class SreeLauncher {
   public static void main(String[] args) {
      String installDir = null;
      String url = null;

      try {
         // Each option that takes a value reads the next argument with ++i, so an option given
         // last makes args[++i] throw and the catch below prints usage. Any unrecognized argument
         // also prints usage.
         for(int i = 0; i < args.length; i++) {
            if(args[i].equals("-help")) {
               usage();
               return;
            }
            else if(args[i].equals("-installdir")) {
               installDir = args[++i];
            }
            else if(args[i].equals("-url")) {
               url = args[++i];
            }
            else {
               usage();
               return;
            }
         }
      }
      catch(Exception e) {
         usage();
         return;
      }

      // Both options are required, and -help is the only optional one.
      if(installDir == null || url == null) {
         usage();
         return;
      }

      File installDirFile = new File(installDir);

      if(!installDirFile.isDirectory()) {
         System.out.println("The installation directory specified does not " +
                            "exist.");
         return;
      }

      File ee = new File(installDir + File.separator + "sree_pro.jar");
      File config = new File(installDir + File.separator + "sree_lite.jar");
      // Either jar counts as an installation; only when both are absent does the launcher stop.
      if(!ee.exists() && !config.exists()) {
         System.out.println("Style Report is not installed in the specified " +
                            "directory");
         return;
      }

      File tomcatDir = new File(installDir + File.separator + "Tomcat");

      if(!tomcatDir.isDirectory()) {
         System.out.println("The embedded Tomcat server has not been installed.");
         return;
      }

      URL urlObject = null;

      try {
         urlObject = new URL(url);
      }
      catch(MalformedURLException e) {
         System.out.println("The URL must be well formed.");
         return;
      }

      Embedded server = null;

      try {
         String home =
            installDirFile.getAbsolutePath() + File.separator + "Tomcat";

         // Tomcat finds its home through catalina.home, so this is set before the server is
         // created and started.
         System.setProperty("catalina.home", home);

         server = new Embedded();

         server.setDebug(0);

         FileLogger l = new FileLogger();
         l.setDirectory(home + File.separator + "logs");
         l.setPrefix("stylereport");
         l.setSuffix(".log");

         server.setLogger(l);

         Engine engine = server.createEngine();
         // The URL's host names both the engine's default host and its only virtual host, so
         // requests for that host reach the context below.
         engine.setDefaultHost(urlObject.getHost());

         Host host = server.createHost(urlObject.getHost(),
                                       home + File.separator + "webapps");
         engine.addChild(host);

         host.addChild(server.createContext(
            "", home + File.separator + "webapps" + File.separator + "sree"));

         server.addEngine(engine);

         int portNum = urlObject.getPort();

         if(portNum < 0) {
            portNum = 80;
         }

         // A null address makes the connector listen on all local addresses, and false makes it a
         // plain, non-secure connector.
         server.addConnector(server.createConnector((String) null, portNum, false));

         server.start();
      }
      catch(Exception e) {
         System.out.println("Unable to start tomcat server:");
         e.printStackTrace(System.out);
         return;
      }

      // This final copy lets the anonymous hook class capture the server.
      final Embedded tomcat = server;

      try {
         // The method is looked up by reflection; if the lookup or the call fails, the exception
         // is swallowed and the server runs without a hook.
         Method m = Runtime.class.getMethod("addShutdownHook",
                                            new Class[] { Thread.class });

         Thread t = new GroupedThread() {
            public void run() {
               if(tomcat != null) {
                  try {
                     tomcat.stop();
                  }
                  catch(Exception e) {
                     System.out.println("Error occured while stopping " +
                                        "Tomcat:");
                     e.printStackTrace(System.out);
                  }

                  // This wakes the main thread blocked in wait at the end of main, so that main
                  // can return.
                  synchronized(SreeLauncher.class) {
                     SreeLauncher.class.notify();
                  }
               }
            }
         };

         m.invoke(Runtime.getRuntime(), new Object[] { t });
      }
      catch(Exception e) {
         // the shutdown hook could not be registered
      }

      try {
         // A browser failure is only reported, and the server keeps running.
         BrowserControl.displayURL(urlObject.toExternalForm());
      }
      catch(Exception e) {
         System.out.println("Unable to launch browser:");
         e.printStackTrace(System.out);
      }

      // This blocks the main thread until the shutdown hook calls notify. An interrupt ends the
      // wait with a printed stack trace.
      synchronized(SreeLauncher.class) {
         try {
            SreeLauncher.class.wait();
         }
         catch(Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Prints help to standard output for -help and for unknown or incomplete arguments.
    */
   public static void usage() {
      System.out.println("Usage: java fendato.util.SreeLauncher [-help] " +
                         "-installdir dir -url url");
      System.out.println("Starts the Style Report/EE server and browser.");
      System.out.println("\n\t-help\t\tShow this message.");
      System.out.println("\t-installdir dir\tDirectory in which Style " +
                         "Report is installed.");
      System.out.println("\t-url url\tURL of the replet repository or " +
                         "enterprise manager.");

      System.out.println("\nNote that the classpath should be set properly " +
                         "in the CLASSPATH environment");
      System.out.println("variable or passed to the JVM using the -classpath " +
                         "option.");
   }
}
