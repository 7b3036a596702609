/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.jbuilder.runtime;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * JBuilder's run actions.
 */
public class RuntimeActionPool {
   /** Run the project's run configuration (runtime.0). */
   public static final BrowserAction ACTION_RunProject = new BrowserAction("Run Project", 'R') {
      public void actionPerformed(Browser browser) {
         run((JBProject) browser.getActiveProject());
      }
   };
   /** The toolbar button of Run Project. */
   public static final BrowserAction ACTION_RunProjectButton = ACTION_RunProject;

   /**
    * Start the application class of the project's run configuration in a
    * new VM, with this VM's class path and the project's.
    */
   static void run(JBProject project) {
      String cls = project.getProperty("runtime.0", "application.class", null);

      if(cls == null) {
         return;
      }

      List cmd = new ArrayList();
      StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
      Url[] paths = project.getPaths().getFullClassPath();

      for(int i = 0; i < paths.length; i++) {
         cp.append(File.pathSeparator).append(paths[i].getFileObject().getPath());
      }

      cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
      split(cmd, project.getProperty("runtime.0", "application.vmparameters", ""));
      cmd.add("-cp");
      cmd.add(cp.toString());
      cmd.add(cls);
      split(cmd, project.getProperty("runtime.0", "application.parameters", ""));

      try {
         new ProcessBuilder(cmd).directory(project.getProjectPath().getFileObject()).
            inheritIO().start();
      }
      catch(Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Add the words of a parameter line, a quoted word as one.
    */
   private static void split(List list, String line) {
      java.util.regex.Matcher m =
         java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);

      while(m.find()) {
         list.add(m.group(1) != null ? m.group(1) : m.group(2));
      }
   }
}
