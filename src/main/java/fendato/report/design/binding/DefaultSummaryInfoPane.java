package fendato.report.design.binding;

/**
 * Default summary info holder.
 */
class DefaultSummaryInfoPane extends SummaryInfoPane {
   /**
    * Initalize the default info pane.
    */
   public DefaultSummaryInfoPane() {
      this(false);
   }

   /**
    * Initalize the default info pane.
    */
   public DefaultSummaryInfoPane(boolean xref) {
      // GroupPane comes before TopNPane; xref reaches only GroupPane. The no-argument constructor
      // uses false.
      super(new SummaryPane[] {
	 new GroupPane(xref),
	 new TopNPane()
      });
   }
}
