/*
 * Combines the crosstab option and style panes into one summary editor and starts it with a fresh
 * CrosstabSummaryInfo.
 */
package fendato.report.design.binding;

import fendato.report.internal.binding.CrosstabSummaryInfo;

class CrosstabOptionAttrPane extends SummaryInfoPane {
   public CrosstabOptionAttrPane() {
      super(new SummaryPane[] {
               new CrosstabOptionPane(),
               new CrosstabStylePane()
            });
      setSummaryInfo(new CrosstabSummaryInfo());
   }
}
