package fendato.util;

/**
 * FileVersions, contains versions for certain format of files.
 * versions.
 */
public class FileVersions {
   // ************** Important Reminder ********************
   // When changes are needed to any file, update the xxx_VSERSION,
   // add the old version to HIS_XXX_VERSION. These versions are not
   // required to be sequential or one-to-one related to the
   // application version.

   /** The version of report file format. */
   public static final String REPORT       = "9.5";
   /** Historical versions when format of report file is changed.*/
   public static final String[] HIS_REPORT = new String[] {"9.1", "8.0", "5.1",
      "5.0", "4.5", "4.4"};

   /** The version of asset repository file format. */
   public static final String ASSET         = "10.0";
   /** Historical versions when format of asset repository file is changed.*/
   public static final String[] HIS_ASSET   = new String[] {"8.0"};

   /** The version of page format. */
   public static final String PAGE         = "4.4";
   /** Historical versions when page is changed. */
   public static final String[] HIS_PAGE   = new String[] {};

   /** The version of datasource format. */
   public static final String DATASOURCE = "6.0";

   /** The version of Dashboard Configuration format */
   public static final String DASHBOARD_CONFIGURATION = "9.5";

   /**
    * version for dashboard registry
    */
   public static final String DASHBOARD_REGISTRY = "9.5";

   /** The version of query format. */
   public static final String QUERY         = "4.4";
   /** Historical versions when format of query is changed.*/
   public static final String[] HIS_QUERY   = new String[] {};

   /** The version of schedule repository file format. */
   public static final String REPOSITORY     = "6.5";
   /**
    * An empty history means the format has not changed since tracking began. When REPOSITORY is
    * bumped, "6.5" belongs here.
    */
   public static final String[]  HIS_REPOSITORY = new String[] {};

   /** The version of schedule file format. */
   public static final String SCHEDULE       = "9.0";
   /**
    * Schedule files have one earlier format, "4.4"; the current one is "9.0".
    */
   public static final String[]  HIS_SCHEDULE = new String[] {"4.4"};

   /** The version of cycle file format. */
   public static final String CYCLE       = "9.0";
   /**
    * When CYCLE moves past "9.0", add "9.0" here. Entries need not be in sequence.
    */
   public static final String[]  HIS_CYCLE = new String[] {};

   /** The version of activity log file format. */
   public static final String ACTIVITY_LOG = "4.4";
   /**
    * Activity log format has stayed at "4.4" throughout.
    */
   public static final String[]  HIS_ACTIVITY_LOG = new String[] {};

   /** The version of security file format. */
   public static final String SECURITY     = "9.0";
   /**
    * Adding an entry is the signal that files in that older security format exist.
    */
   public static final String[]  HIS_SECURITY = new String[] {};

   /** The version of portal repository file format. */
   public static final String PORTAL_REPOSITORY = "4.4";
   /**
    * Portal repository format is unchanged at "4.4".
    */
   public static final String[]  HIS_PORTAL_REPOSITORY = new String[] {};

   /** The version of portal themes repository file format. */
   public static final String PORTAL_THEMES = "9.0";
   /**
    * Bumping PORTAL_THEMES means adding "9.0" here.
    */
   public static final String[]  HIS_PORTAL_THEMES = new String[] {};

   /** The version of portal skin repository file format. */
   public static final String PORTAL_SKIN = "4.4";
   /**
    * Portal skin format is unchanged at "4.4".
    */
   public static final String[]  HIS_PORTAL_SKIN = new String[] {};
   
   /** The version of global file index file format. */
   public static final String FILE_INDEX   = "7.0";
   /**
    * The file index went from "4.4" to "7.0", so "4.4" is kept as history.
    */
   public static final String[]  HIS_FILE_INDEX = new String[] {"4.4"};

   /** The version of adhoc wizard file format. */
   public static final String ADHOC_WIZARD   = "4.4";
   /**
    * These versions are not tied to the application version.
    */
   public static final String[]  HIS_ADHOC_WIZARD = new String[] {};

   /** The version of quota file format. */
   public static final String QUOTA   = "9.0";
   /**
    * Bumping QUOTA means adding "9.0" here.
    */
   public static final String[]  HIS_QUOTA = new String[] {};
}
