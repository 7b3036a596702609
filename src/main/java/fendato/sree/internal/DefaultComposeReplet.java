package fendato.sree.internal;

import fendato.report.ReportSheet;

/**
 * DefaultComposeReplet represents an intermediate replet object during composition.
 */
public class DefaultComposeReplet extends DefaultReplet {
   /**
    * Create a DefaultComposeReplet with blank report sheet.
    *
    * @see #DefaultComposeReplet(ReportSheet)
    */
   public DefaultComposeReplet() {
      super();

      // Clear-all is turned off for this intermediate composition replet. Both constructors must
      // set it the same way.
      setClearAll(false);
   }

   /**
    * Create a DefaultComposeReplet object with a report sheet object.
    *
    * @param report the report sheet object.
    */
   public DefaultComposeReplet(ReportSheet report) {
      super(report);

      setClearAll(false);
   }
}
