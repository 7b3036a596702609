package fendato.report.composition.command;

import fendato.report.composition.DateRangeProvider;
import fendato.report.composition.WSContext;

/**
 * <tt>RefreshDateRangeCommand</tt> refresh all date range providers
 * with given date range providers.
 *
 */
public class RefreshDateRangeCommand extends WorksheetCommand {
   /**
    * Create a new instance of <tt>RefreshDateRangeCommand</tt>.
    */
   public RefreshDateRangeCommand() {
   }

   /**
    * Create a new instance of <tt>RefreshDateRangeCommand</tt>.
    * @param provider initial <tt>DateRangeProvider</tt>.
    */
   public RefreshDateRangeCommand(DateRangeProvider provider) {
      this();
      // The provider is stored as an object, not a string.
      put("provider", provider);
   }

   /**
    * Reload all date range providers in the pool.
    * @param pool the specified <tt>WSContext</tt>.
    */
   public void execute(WSContext pool) {
      // A missing provider makes the calls below throw a NullPointerException.
      DateRangeProvider provider = (DateRangeProvider) get("provider");

      // Refreshes the date range providers in the pool from the given provider's builtin
      // conditions and date range assemblies.
      pool.refreshDateRangeProvider(provider.getBuiltinDateConditions(),
                                    provider.getDateRangeAssemblies());
   }
}
