package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.ColumnInfo;

import javax.swing.JPanel;

/**
 * BindingPane, abstract binding panel for all data panel.
 */
abstract class BindingPane extends JPanel {
   /**
    * Handle the filter context changed or filterattr changed.
    */
   public abstract void setContext(DesignFilterContext context);
   /**
    * Validate the page if other pages changed.
    */
   public abstract void validate(ColumnInfo info);
   /**
    * Get the column info at the moment.
    */
   public abstract ColumnInfo getColumnInfo();
   /**
    *  Handle the controller event at first time.
    */
   public abstract void populate();
   /**
    *  Handle the controller event before move to other pages.
    *  @return true if data validated.
    */
   public abstract boolean update();

   /**
    * Check if the bound columns are blank.
    */
   public boolean isColumnBlank() {
      // Null columns count as not blank.
      return columns != null && columns.isBlank();
   }

   /**
    * Starts as an empty ColumnInfo, so isColumnBlank works before validate supplies the bound
    * columns.
    */
   protected ColumnInfo columns = new ColumnInfo();
   protected DesignFilterContext context;
}
