/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.jbuilder.paths;

import com.borland.primetime.vfs.Url;

import java.io.File;

/**
 * The paths of a project: its class path, source path and working folder
 * (classes, src and the project folder by default).
 */
public class PathSet {
   public PathSet(File dir) {
      workdir = new Url(dir);
      classpath = new Url[] {new Url(new File(dir, "classes"))};
      sourcepath = new Url[] {new Url(new File(dir, "src"))};
   }

   /**
    * Get the class path, with the libraries'.
    */
   public Url[] getFullClassPath() {
      return classpath;
   }

   /**
    * Set the class path.
    */
   public void setClassPath(Url[] classpath) {
      this.classpath = classpath;
   }

   /**
    * Get the source folders.
    */
   public Url[] getSourcePath() {
      return sourcepath;
   }

   /**
    * Get the working folder of the project's runs.
    */
   public Url getWorkingDirectory() {
      return workdir;
   }

   /**
    * Save the paths (they are kept with the project here).
    */
   public void save() {
   }

   private Url workdir;
   private Url[] classpath;
   private Url[] sourcepath;
}
