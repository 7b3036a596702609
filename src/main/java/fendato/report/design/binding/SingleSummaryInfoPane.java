/*
 * Wraps one SummaryPane: it fills the centre inside an etched border, is registered alone in a
 * SummaryPaneHolder that becomes panes, and the given SummaryInfo is then applied through
 * setSummaryInfo.
 */
package fendato.report.design.binding;

import fendato.report.internal.binding.SummaryInfo;

import java.awt.BorderLayout;

import javax.swing.border.EtchedBorder;

/**
 * Summary info pane with just one layer of summary pane.
 */
class SingleSummaryInfoPane extends SummaryInfoPane {
   public SingleSummaryInfoPane(SummaryPane summaryPane, SummaryInfo info) {
      setLayout(new BorderLayout());
      setBorder(new EtchedBorder());
      panes = prepareSummaryPanes(summaryPane);
      add(summaryPane, BorderLayout.CENTER);
      setSummaryInfo(info);
   }

   protected SummaryPaneHolder prepareSummaryPanes(SummaryPane pane) {
      SummaryPaneHolder panes = new SummaryPaneHolder();
      panes.add(pane);
      panes.ready();

      return panes;
   }
}
