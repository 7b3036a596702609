package fendato.report.design.binding;

/**
 * SummaryPaneHolder is a pane holder which handles the dependency relation
 * and currently visible pane automatically.
 */
public class SummaryPaneHolder extends PaneHolder {
   /**
    * Get the current SummaryPane
    */
   public SummaryPane currentPane() {
      return getSummaryPane(current);
   }

   protected void setIndex(int current) {
      super.setIndex(current);
      // Switching panes always repopulates the newly current one.
      currentPane().populate();
   }

   public void ready() {
      super.ready();
   }

   public SummaryPane getSummaryPane(int index) {
      // An out-of-range index, such as -1, yields the shared pseudo pane instead of throwing.
      return index < 0 || index >= size() ? PseudoSummaryPane.
      getPseudoSummaryPane() :
      (SummaryPane) holder.elementAt(index);
   }

   protected boolean sync() {
      // Commits the current pane, then revalidates every later pane in order, since each depends
      // on its predecessor's columns.
      currentPane().update();

      for(int i = current + 1; i < size(); i++) {
         getSummaryPane(i).validate(getSummaryPane(i - 1).getColumnInfo());
         getSummaryPane(i).populate();
      }

      return true;
   }
}
