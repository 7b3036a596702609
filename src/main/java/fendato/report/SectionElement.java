package fendato.report;

/**
 * An element of section bands repeated for the rows of a table.
 */
public interface SectionElement extends ReportElement {
   /**
    * Get the section bands.
    */
   public SectionLens getSection();

   /**
    * Get the table the section is bound to.
    */
   public TableLens getTable();

   /**
    * Set the table the section is bound to.
    */
   public void setTable(TableLens table);

   /**
    * Find an element in the bands by its ID, null if none.
    */
   public ReportElement getElement(String id);
}
