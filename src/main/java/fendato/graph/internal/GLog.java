package fendato.graph.internal;

import fendato.report.ReportLog;

/**
 * The log of the graph classes: messages go to the report log.
 */
public class GLog {
   /**
    * Log an exception at a level of ReportLog.
    */
   public static void print(Throwable ex, int level) {
      ReportLog.print(ex, level);
   }
}
