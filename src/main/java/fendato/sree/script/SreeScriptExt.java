package fendato.sree.script;

import fendato.report.ReportSheet;
import fendato.sree.RepletRequest;

/**
 * The server's extension of report scripts for the designer: a report run
 * in the designer's own VM sees the "request" and "parameter" objects that
 * a replet gives its report on the server, so its scripts run the same.
 */
public class SreeScriptExt {
   /**
    * Create the extension, once; the designer calls it on a thread of its
    * own when it starts.
    */
   public static synchronized void init() {
      if(ext == null) {
         ext = new SreeScriptExt();
      }
   }

   /**
    * Get the extension.
    */
   public static SreeScriptExt getScriptExt() {
      init();
      return ext;
   }

   /**
    * Give a report run in the designer the request objects of a replet: a
    * "create" request with no parameters, unless the report has them.
    */
   public void initDesignScope(ReportSheet report) {
      RepletRequest req = new RepletRequest("create");

      if(report.getScriptObject("request") == null) {
         report.addScriptObject("request", new RepletRequestScriptable(req));
      }

      if(report.getScriptObject("parameter") == null) {
         report.addScriptObject("parameter", new RepletRequestScriptable(req));
      }
   }

   private static SreeScriptExt ext;
}
