package fendato.uql.util.dsm;

import fendato.report.ReportEnv;
import fendato.uql.service.XEngine;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * DataSourceModifier, an ant task to update datasource definition
 * at report build time.
 * it supports modifing jdbc, corba, xml, text, ejb and soap datasources.
 * 
 * <report>
 *   ...
 *   <datasourcemodify> <!-- restore="true" dsfile="**" -->
 *     <ds_jdbc .../>
 *     <ds_corba .../>
 *     <ds_xml .../>
 *     <ds_text .../>
 *     <ds_ejb .../>
 *     <ds_soap .../>
 *   </datasourcemodify>
 *   ...
 * </report>
 * 
 * here is datasource registry file location:
 * $(basedir)/datasource.xml if attribute dsfile is not specified
 * 
 * if restore attribute is set true, after all tasks are runned
 * the datasource definitions will be restored to what it was before modify task
 * ran. the default value of restore is false.
 *
 */
public class DataSourceModifier extends Task {
   /**
    * do some initialization routines.
    * setup environment for the report to run
    */
   protected void initEnv() throws BuildException {
      // The project must be set first, because setupRestorer stores its backup paths as user
      // properties on it.
      this.project = getOwningTarget().getProject();

      // With no dsfile attribute, the path is basedir plus datasource.xml, or "." plus
      // datasource.xml when basedir is unset. For example, basedir /work gives
      // /work/datasource.xml.
      if (dsfile == null) {
         dsfile = project.getProperty("basedir");
         if (dsfile == null) {
            dsfile = ".";
         }

         dsfile = dsfile + File.separator + "datasource.xml";
      }

      File fo = new File(dsfile);

      // A missing path or a directory fails the build before any data source is touched.
      if (!fo.exists() || fo.isDirectory()) {
         throw new BuildException("file " + fo.getAbsolutePath() + " not found!");
      }

      // The backup is named datasource.<current millis> and sits in the registry file's own
      // directory. An existing file with that name is never overwritten.
      if (restore) {
         File to = new File(fo.getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator + 
                            "datasource." + System.currentTimeMillis());

         if (to.exists()) {
            throw new BuildException("file " + to.getAbsolutePath() + " exists!");
         }

         // The backup is taken before any element runs, so it holds the definitions as they were
         // before this task.
         setupRestorer(fo, to);
      }

      // The registry path is published before execute creates the XEngine that the elements
      // modify.
      ReportEnv.setProperty("datasource.registry.file", dsfile);
   }

   /**
    * run the build target
    */
   public void execute() 
      throws BuildException
   {
      initEnv();

      try {
         XEngine engine = new XEngine();

         // Elements run in declaration order. The first failure stops the rest, and changes
         // already saved stay unless restore is on.
         for (int i=0; i<dss.size(); i++) {
            DataSourceElement de = (DataSourceElement) dss.get(i);
            de.modify(engine);
         }
      }
      catch (Exception e) {
         // BuildExceptions from elements, such as a missing name, pass through unchanged. Any
         // other exception is wrapped using its toString.
         if (e instanceof BuildException) {
            throw (BuildException) e;
         }

         e.printStackTrace();
         throw new BuildException(e.toString());
      }
   }

   /**
    * back up the datasource file and register a listener that
    * restores it when the build finishes
    */
   protected void setupRestorer(File fo, File to) 
      throws BuildException
   {
      try {
         String org = fo.getCanonicalPath();

         // A file already backed up in this build keeps its first backup, which holds the original.
         if (project.getUserProperty("datasource.tmp." + org) != null) {
            return;
         }

         FileInputStream fin = new FileInputStream(fo);
         FileOutputStream fout = new FileOutputStream(to);

         Tool.copyTo(fin, fout);

         fin.close();
         fout.close();

         // Canonical paths go into user properties so the listener can read them when it is
         // created.
         project.setUserProperty("datasource.org", org);
         project.setUserProperty("datasource.tmp", to.getCanonicalPath());
         project.setUserProperty("datasource.tmp." + org, to.getCanonicalPath());
         project.addBuildListener(new DataSourceRestorer());
      }
      catch (IOException e) {
         e.printStackTrace();
         throw new BuildException(e.toString());
      }
   }

   /**
    * listener for restoring datasource file
    */
   class DataSourceRestorer implements BuildListener {
      private final String ofname = project.getUserProperty("datasource.org");
      private final String tfname = project.getUserProperty("datasource.tmp");

      public void buildStarted(BuildEvent event) {
      }

      /**
       * This runs when the build finishes, whether it failed or not. It copies the backup over the
       * registry file and then deletes the backup. On an IOException the delete is skipped, so the
       * backup remains.
       */
      public void buildFinished(BuildEvent event) {
         try {
            FileInputStream fin = new FileInputStream(tfname);
            FileOutputStream fout = new FileOutputStream(ofname);

            Tool.copyTo(fin, fout);

            fin.close();
            fout.close();

            new File(tfname).delete();
         }
         catch (IOException e) {
            e.printStackTrace();
         }
      }

      public void targetStarted(BuildEvent event) {
      }

      public void targetFinished(BuildEvent event) {
      }

      public void taskStarted(BuildEvent event) {
      }

      public void taskFinished(BuildEvent event) {
      }

      public void messageLogged(BuildEvent event){
      }
   }

   /**
    * set value for restore attribute
    */
   public void setRestore(boolean rs) {
      // The restore attribute is false unless set.
      this.restore = rs;
   }

   public boolean isRestore() {
      return restore;
   }

   /**
    * set value for dsfile attribute
    */
   public void setDsfile(String dsf) {
      this.dsfile = dsf;
   }

   public String getDsfile() {
      return dsfile;
   }

   /**
    * add a configure datasource.
    */
   public void addConfiguredDs_jdbc(JDBCDataSourceElement ds) {
      // Ant calls addConfiguredDs_xxx for each nested <ds_xxx> element, after that element's
      // attributes and children are set.
      addDataSource(ds);
   }
   public void addConfiguredDs_corba(CorbaDataSourceElement ds) {
      addDataSource(ds);
   }
   public void addConfiguredDs_xml(XMLDataSourceElement ds) {
      addDataSource(ds);
   }
   public void addConfiguredDs_text(TextDataSourceElement ds) {
      addDataSource(ds);
   }
   public void addConfiguredDs_ejb(EJBDataSourceElement ds) {
      addDataSource(ds);
   }
   public void addConfiguredDs_soap(SoapDataSourceElement ds) {
      addDataSource(ds);
   }

   /**
    * add datasource configuration element
    */
   protected void addDataSource(DataSourceElement ds) {
      this.dss.add(ds);
   }

   /**
    * get datasources
    */
   public List getDss() {
      return dss;
   }

   Project project;
   boolean restore;
   String dsfile;
   ArrayList dss = new ArrayList();
}
