package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.CrosstabSummaryInfo;
import fendato.report.internal.binding.NormalSummaryInfo;
import fendato.report.internal.binding.SummaryInfo;
import fendato.report.internal.binding.TableSummaryAttr;
import fendato.util.Catalog;

import java.awt.BorderLayout;

/**
 * TableSummaryPane is the binding pane for summary information of a table
 * report element, corresponding to {@link fendato.report.internal.binding.TableSummaryAttr TableSummaryAttr}.
 * It provides summary and grouping information.
 *
 * @see fendato.report.internal.binding.TableSummaryAttr
 */
class TableSummaryPane extends FilterPane {
   /**
    * Create a new TableSummaryPane.
    */
   public TableSummaryPane() {
      setLayout(new BorderLayout());
      preparePanes();
      prepareTab();
      add(tab, BorderLayout.CENTER);
   }

   /**
    * Get the name of this pane.
    */
   public String getName() {
      return Catalog.getString("Grouping & Summary");
   }

   /**
    * Populate the gui button states according to current binding info.
    */
   public void populate() {
      TableSummaryAttr attr = (TableSummaryAttr) this.attr;

      // The tab index is the summary type: 0 for a normal table, 1 for a crosstab.
      tab.setSelectedIndex(attr.getType());
      // Only the current pane receives the attribute's summary info. The other pane keeps its own
      // default.
      getCurrentPane().setSummaryInfo(attr.getSummaryInfo());
      getCurrentPane().populate();
   }

   /**
    * Update the attribute.
    *
    * @param check is used to notify whether this method should
    * call the current pane's isValid() method to check the validity
    * of the settings.
    *
    * @return <code>true</code> if successfully update the binding info,
    * <code>false</code> otherwise.
    */
   protected boolean update(boolean check) {
      // With check false, the settings are stored even if the pane would report them invalid.
      if(check && !getCurrentPane().isValid()) {
         return false;
      }

      // getSummaryInfo updates the sub panes first, so the stored info reflects the GUI.
      SummaryInfo summary = getCurrentPane().getSummaryInfo();

      ((TableSummaryAttr) attr).setSummaryInfo(summary);

      return true;
   }

   /**
    * Validate the pane with the query info.
    *
    * @param columns the query.
    */
   public void validate(ColumnInfo columns) {
      this.columns = columns;

      for(int i = 0; i < treepanes.length; i++) {
	 // Every sub pane is validated against the same query columns, not chained.
	 treepanes[i].validate(columns);
      }
   }

   /**
    * Set the context to this pane.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;

      for(int i = 0; i < treepanes.length; i++) {
	 treepanes[i].setContext(context);
      }
   }

   /**
    * Clone the pane.
    */
   public Object clone() {
      return new TableSummaryPane();
   }

   // create sub panes
   private void preparePanes() {
      // The array index defines the summary type that populate selects by.
      treepanes = new SummaryInfoPane[2];
      names = new String[2];
      treepanes[0] = new DefaultSummaryInfoPane();
      treepanes[1] = new SingleSummaryInfoPane(
	 new CrosstabPane(), new CrosstabSummaryInfo());
      names[0] = NORMAL;
      names[1] = CROSSTAB;

      // Each pane starts with its own empty summary of the matching kind.
      treepanes[0].setSummaryInfo(new NormalSummaryInfo());
      treepanes[1].setSummaryInfo(new CrosstabSummaryInfo());
   }

   // create tab pane, to add sub panes
   private void prepareTab() {
      tab = new RadioCardPane(treepanes, names);
   }

   private SummaryInfoPane getCurrentPane() {
      return (SummaryInfoPane) tab.getSelectedComponent();
   }

   static String CROSSTAB = Catalog.getString("Crosstab");
   static String NORMAL = Catalog.getString("Normal Table");
   private RadioCardPane tab;
   private SummaryInfoPane[] treepanes;
   private String[] names;
}
