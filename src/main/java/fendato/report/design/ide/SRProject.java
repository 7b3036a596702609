package fendato.report.design.ide;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.util.KeyRing;

/**
 * A report project of an IDE: the folder it lives in, which is the home
 * (sree.home) of the reports and replets it registers.
 */
public class SRProject {
   /**
    * The message logged before the name of a replet that is already
    * registered when registries are merged.
    */
   protected static final String CONFLICT_MSG = "Replet already registered, skipped: ";

   /**
    * Create a project.
    * @param projectRoot the project folder.
    */
   public SRProject(String projectRoot) {
      this.root = projectRoot;
   }

   /**
    * Get the project folder.
    */
   public String getProjectRoot() {
      return root;
   }

   /**
    * Make a folder the home of the report engine and the server: the key
    * ring and sree.home are set to it.
    */
   public static void initEnv(String home) {
      KeyRing.setDefaultKey(home);
      ReportEnv.setProperty("sree.home", home);
      SreeEnv.setProperty("sree.home", home);
   }

   /**
    * The project folder.
    */
   protected String root;
}
