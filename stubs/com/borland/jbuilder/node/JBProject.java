/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.jbuilder.node;

import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A JBuilder project in a folder: its paths and its properties (such as
 * its run configuration), saved in project.jpx there.
 */
public class JBProject extends Project {
   /**
    * Create the project of a folder.
    */
   public JBProject(File dir) {
      super(new Url(dir));
      paths = new PathSet(dir);
   }

   /**
    * Get the paths of the project.
    */
   public PathSet getPaths() {
      return paths;
   }

   /**
    * Get a property of a category.
    */
   public String getProperty(String category, String name, String dflt) {
      return props.getProperty(category + "." + name, dflt);
   }

   /**
    * Set a property of a category.
    */
   public void setProperty(String category, String name, String value) {
      props.setProperty(category + "." + name, value);
   }

   /**
    * Read the project's state again (kept in memory here).
    */
   public void refresh() {
   }

   /**
    * Check the project's settings (nothing to check here).
    */
   public void check() {
   }

   /**
    * Save the properties to project.jpx in the project folder.
    */
   public void save() throws IOException {
      OutputStream out = new FileOutputStream(new File(getProjectPath().getFileObject(),
                                                       "project.jpx"));

      try {
         props.store(out, null);
      }
      finally {
         out.close();
      }
   }

   private PathSet paths;
   private Properties props = new Properties();
}
