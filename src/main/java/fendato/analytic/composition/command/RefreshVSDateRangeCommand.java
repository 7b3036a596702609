package fendato.analytic.composition.command;

import fendato.report.composition.DateRangeProvider;

/**
 * RefreshVSDateRangeCommand is used to notify a client that the
 * date range has been changed.
 *
 *
 */
public class RefreshVSDateRangeCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public RefreshVSDateRangeCommand() {
      super();
   }

   /**
    * Constructor.
    * @param info the date range info.
    */
   public RefreshVSDateRangeCommand(DateRangeProvider info) {
      this();
      // The provider is stored as given under "provider"; this class has no getData.
      put("provider", info);
   }
}
