package fendato.sree.schedule;

import fendato.sree.SreeLog;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.ReportArchive;

import java.security.Principal;

/**
 * The internal schedule action of the archive clean-up task: it applies the
 * archive rule of each path of the archive (removing the reports and versions
 * the rule no longer keeps).
 */
public class ArchiveAction implements ScheduleAction {
   /**
    * Constructor.
    */
   public ArchiveAction() {
   }

   /**
    * Apply the archive rules.
    */
   @Override
   public void run(Principal owner) throws Throwable {
      ReportArchive archive = ArchiveEngine.getReportArchive();
      String[] paths = archive.getRulePaths();

      for(int i = 0; paths != null && i < paths.length; i++) {
         ArchiveRule rule = archive.getArchiveRule(paths[i]);

         if(rule == null) {
            continue;
         }

         try {
            rule.process(archive, paths[i]);
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }
   }

   @Override
   public String toString() {
      return "ArchiveAction";
   }
}
