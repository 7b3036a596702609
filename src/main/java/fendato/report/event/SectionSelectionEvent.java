package fendato.report.event;

/**
 * The selection of a section element: the row of the section's table that
 * the clicked band shows.
 */
public class SectionSelectionEvent extends SelectionEvent {
   /**
    * Create a section selection event.
    * @param row the row of the section's table.
    */
   public SectionSelectionEvent(Object source, String eid, Object item,
                                int clicks, Object data, int row) {
      super(source, eid, item, clicks, data);
      this.row = row;
   }

   /**
    * Get the row of the section's table.
    */
   public int getRow() {
      return row;
   }

   private int row;
}
