package fendato.report;

import java.text.Format;

/**
 * An element that shows a table.
 */
public interface TableElement extends ReportElement {
   /**
    * Get the table.
    */
   public TableLens getTable();

   /**
    * Set the table.
    */
   public void setTable(TableLens table);

   /**
    * Set the format of the values of a class.
    */
   public void addFormat(Class type, Format format);

   /**
    * Set the presenter of the values of a class.
    */
   public void addPresenter(Class type, Presenter presenter);

   /**
    * Get the freehand layout, null if none.
    */
   public FreehandLayout getFreehandLayout();

   /**
    * Set the freehand layout.
    */
   public void setFreehandLayout(FreehandLayout layout);

   /**
    * Get the cells (x the column, y the row) whose click runs the element's onClick script, or
    * null for none.
    */
   public java.awt.Point[] getOnClickRange();

   /**
    * Get the number of times the columns of a narrow table are repeated
    * side by side on a page.
    */
   public int getMultiColumn();
}
