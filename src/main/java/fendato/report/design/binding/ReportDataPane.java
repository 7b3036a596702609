/*
 * Lists chart data sources in the tree: for each ChartElement in the report that holds the
 * context's element, two keys are added under prefix, one tagged chart and one rchart. An element
 * with ID c1 gives chart/chart::c1 and chart/rchart::c1; other elements are skipped.
 */
package fendato.report.design.binding;

import fendato.report.ChartElement;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.BaseElement;
import fendato.report.internal.FilterContext;
import fendato.uql.util.Config;

import java.awt.Image;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Pane that shows the chart data in the report.
 */
class ReportDataPane extends TreePane {
   public ReportDataPane() {
      layoutPane();
   }

   protected void initTree() {
      // The listener is off while keys are added and restored at the end.
      qtree.removeItemListener(selListener);

      ReportSheet report = ((BaseElement) ((FilterContext) context).
	 getReportElement()).getReport();
      Vector elems = report.getAllElements();
      Image dicon = Config.getQueryIcon();

      for(int i=0; i<elems.size(); i++) {
	 ReportElement elem = (ReportElement) elems.elementAt(i);

	 if(!(elem instanceof ChartElement)) {
	    continue;
	 }

	 String[] ptags = {"chart", "rchart"};

	 for(int j=0; j<ptags.length; j++) {
	    String key = prefix + "/" + ptags[j] + "::" + elem.getID();
	    qtree.add(key);

	    if(dicon != null) {
	       qtree.setIcon(key, new ImageIcon(dicon));
	    }
	 }
      }

      qtree.addItemListener(selListener);
   }

   String prefix = "chart";
}
