/*
 * Lists report entries on the server for one named user or, when the user is null, for every known
 * user plus a leading null slot, and answers whether a given entry is a known replet. Two outer
 * enumerations hold that user list and lazily open one inner enumeration per user: one over
 * replets in the user's registry, the other over archived ".xgm" files found by a recursive folder
 * walk. The outer hasMoreElements moves past inner enumerations that yield nothing, so each
 * nextElement call must follow a true hasMoreElements. Setup failures are logged and leave the
 * enumerations empty.
 */
package fendato.sree.internal;

import fendato.sree.RepletRegistry;
import fendato.sree.ServerReportEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.ReportArchive;
import fendato.uql.asset.ReportEntry;
import fendato.uql.asset.ReportManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * ServerReportManager implements the ReportManager interface
 * for the reports in server.
 */
public class ServerReportManager implements ReportManager {
   /**
    * Create a server report manager.
    */
   public ServerReportManager(String user) {
      // A null user means all users plus the null slot; a non-null user narrows the lists to that
      // user alone.
      this.user = user;
   }

   /**
    * Get all the report entries managed by this report manager.
    */
   public Enumeration getReportEntries() {
      return new ServerReportManagerEnumeration(user);
   }

   /**
    * Get all the generated report entries managed by this report manager.
    */
   public Enumeration getArchiveEntries() {
      return new GeneratedReportManagerEnumeration(user);
   }

   /**
    * Checks if the report manager contains a report.
    * @param entry the report.
    * @return <tt>true<tt> if contained, <tt>false<tt> otherwise.
    */
   public boolean contains(ReportEntry entry) {
      // Entries being edited count as contained without any registry lookup.
      if(entry.isEditing()) {
         return true;
      }
      try {
         // Looks up the registry of the entry's own user, not this manager's user.
         return RepletRegistry.getRegistry(entry.getUser())
         .isReplet(entry.getPath());
      }
      catch(Exception ex) {
         // Any lookup failure is logged and reported as not contained.
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return false;
   }

   private String user;

   private static class ServerReportManagerEnumeration implements Enumeration {
      public ServerReportManagerEnumeration(String user) {
         try {
            SecurityEngine engine = SecurityEngine.getSecurity();
            SecurityProvider provider = engine.getSecurityProvider();
            // When this property is "true" (any case), the user list is empty, so a named user
            // yields nothing and a null user leaves only the leading null slot.
            String prop = SreeEnv.getProperty("replet.myreports.disabled",
               "false");
            String[] tusers;

            if(prop.equalsIgnoreCase("true")) {
               tusers = new String[0];
            }
            else {
               // Without a security provider, "anonymous" is the only user.
               tusers = provider == null ? new String[] {"anonymous"} :
                  engine.getUsers();
            }

            // A named user missing from the known users leaves users null, so hasMoreEnumerations
            // is false and nothing is returned.
            if(user != null) {
               for(int i = 0; i < tusers.length; i++) {
                  if(tusers[i].equals(user)) {
                     users = new String[] {user};
                     break;
                  }
               }
            }
            else {
               // the leading null entry stands for the global templates
               users = new String[tusers.length + 1];
               System.arraycopy(tusers, 0, users, 1, tusers.length);
            }

            // If an exception is thrown before this, users stays null and the enumeration is
            // empty.
            uindex = 0;
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      /**
       * Tests if this enumeration contains more elements.
       */
      public boolean hasMoreElements() {
         // Loops until it finds a non-empty inner enumeration; for example, users {null, a, b}
         // where a has no replets moves straight from the templates to b. This call sets renum,
         // which nextElement relies on.
         while(renum == null || !renum.hasMoreElements()) {
            if(!hasMoreEnumerations()) {
               return false;
            }

            renum = nextEnumeration();
         }

         return true;
      }

      /**
       * Returns the next element of this enumeration.
       */
      public Object nextElement() {
         // Without a preceding true hasMoreElements, renum may be null or exhausted.
         return renum.nextElement();
      }

      private boolean hasMoreEnumerations() {
         return users != null && uindex < users.length;
      }

      private Enumeration nextEnumeration() {
         // The post-increment opens each user's enumeration exactly once.
         return new RepletRegistryEnumeration(users[uindex++]);
      }

      private String users[];
      private int uindex;
      private Enumeration renum;
   }

   private static class RepletRegistryEnumeration implements Enumeration {
      public RepletRegistryEnumeration(String user) {
         try {
            this.user = user;
            this.registry = RepletRegistry.getRegistry(this.user);
            this.replets = registry.getAllReplets();

            // For the null slot, only template replets are kept; for example, replets {a, b, c}
            // where only b is a template become {b}.
            if(user == null) {
               List list = new ArrayList();

               for(int i = 0; i < replets.length; i++) {
                  if(registry.isTemplate(replets[i])) {
                     list.add(replets[i]);
                  }
               }

               replets = new String[list.size()];
               list.toArray(replets);
            }

            // If the registry lookup throws, replets stays null and hasMoreElements returns false.
            rindex = 0;
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      /**
       * Tests if this enumeration contains more elements.
       */
      public boolean hasMoreElements() {
         return replets != null && rindex < replets.length;
      }

      /**
       * Returns the next element of this enumeration.
       */
      public Object nextElement() {
         String replet = replets[rindex++];
         // The entry carries this enumeration's user, which is null for templates.
         return new ServerReportEntry(replet, user);
      }

      private String user;
      private RepletRegistry registry;
      private String replets[];
      private int rindex;
   }

   private static class GeneratedReportManagerEnumeration implements Enumeration {
      public GeneratedReportManagerEnumeration(String user) {
         try {
            SecurityEngine engine = SecurityEngine.getSecurity();
            SecurityProvider provider = engine.getSecurityProvider();
            // Unlike the replet listing, this ignores the myreports property, so archived reports
            // are still listed when it is "true".
            String[] tusers = provider == null ? new String[] {"anonymous"} :
               engine.getUsers();

            // Uses the same matching rule: an unknown named user leaves users null and the
            // enumeration empty.
            if(user != null) {
               for(int i = 0; i < tusers.length; i++) {
                  if(tusers[i].equals(user)) {
                     users = new String[] {user};
                     break;
                  }
               }
            }
            else {
               users = new String[tusers.length + 1];
               System.arraycopy(tusers, 0, users, 1, tusers.length);
            }

            uindex = 0;
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      /**
       * Tests if this enumeration contains more elements.
       */
      public boolean hasMoreElements() {
         // Uses the same skipping loop as the replet enumeration: users with no archived reports
         // are passed over.
         while(renum == null || !renum.hasMoreElements()) {
            if(!hasMoreEnumerations()) {
               return false;
            }

            renum = nextEnumeration();
         }

         return true;
      }

      /**
       * Returns the next element of this enumeration.
       */
      public Object nextElement() {
         return renum.nextElement();
      }

      private boolean hasMoreEnumerations() {
         return users != null && uindex < users.length;
      }

      private Enumeration nextEnumeration() {
         return new GeneratedReportEnumeration(users[uindex++]);
      }

      private String users[];
      private int uindex;
      private Enumeration renum;
   }

   private static class GeneratedReportEnumeration implements Enumeration {
      public GeneratedReportEnumeration(String user) {
         try {
            this.user = user;
            // The null slot is passed through as a null user to the archive lookup.
            this.archive = ArchiveEngine.getReportArchive(user);
            this.archivepaths = getAllGeneratedReportPath();
            aindex = 0;
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      private String[] getAllGeneratedReportPath() {
         List paths = new ArrayList();
         // The walk starts at the archive root "/".
         getGeneratedReportPath("/", paths);
         String[] archivepaths = new String[paths.size()];
         paths.toArray(archivepaths);
         return archivepaths;
      }

      private void getGeneratedReportPath(String filter, List paths) {
         // With no archive, the path list stays empty rather than failing.
         if(archive == null) {
            return;
         }

         String[] files = archive.getFiles(filter, false);

         for(int i = 0; i < files.length; i++) {
            // Only ".xgm" files count as generated reports. Each folder's own files are added
            // before its subfolders are visited, so paths come out depth-first.
            if(files[i].endsWith(".xgm")) {
               paths.add(files[i]);
            }
         }

         String[] folders = archive.getFolders(filter, false);

         for(int i = 0; i < folders.length; i++) {
            // Recursion through the folders returned at each level reaches nested folders.
            getGeneratedReportPath(folders[i], paths);
         }
      }

      /**
       * Tests if this enumeration contains more elements.
       */
      public boolean hasMoreElements() {
         // A null archivepaths, left when the constructor throws, reads as empty.
         return archivepaths != null && aindex < archivepaths.length;
      }

      /**
       * Returns the next element of this enumeration.
       */
      public Object nextElement() {
         String archivepath = archivepaths[aindex++];
         // Each entry pairs the archive path with this enumeration's user.
         return new ServerReportEntry(archivepath, user);
      }

      private String user;
      private ReportArchive archive;
      private String archivepaths[];
      private int aindex;
   }
}
