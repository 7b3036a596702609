package fendato.report.internal;

import fendato.report.ParameterSheet;

/**
 * Where the parameter sheets of reports are kept by name.
 */
public interface ParameterSheetRepository {
   /**
    * Get a parameter sheet by name, or null.
    */
   public ParameterSheet getParameterSheet(String name);
}
