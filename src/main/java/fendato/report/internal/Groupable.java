package fendato.report.internal;

import fendato.report.TableLens;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.SummaryInfo;
import fendato.report.internal.dataview.DataViewAttr;

/**
 * An element whose data may be grouped and summarized again in a viewer (ad hoc).
 */
public interface Groupable extends BindableElement {
   /**
    * Get the data view of the element.
    */
   public DataViewAttr getDataViewAttr();

   /**
    * Set the data view of the element.
    */
   public void setDataViewAttr(DataViewAttr attr);

   /**
    * Check if the element may be changed in a viewer.
    */
   public boolean isAdhocEnabled();

   /**
    * Set whether the element may be changed in a viewer.
    */
   public void setAdhocEnabled(boolean enabled);

   /**
    * Get the table the element shows.
    */
   public TableLens getTable();

   /**
    * Get the table bound to the element, before its filters.
    */
   public TableLens getBaseTable();

   /**
    * Set the table of the element.
    */
   public void setTable(TableLens table);

   /**
    * Drop the derived tables.
    */
   public void resetFilter();

   /**
    * Get the summary info of the element's filter attributes, or null if
    * it has none.
    */
   public default SummaryInfo getSummaryInfo() {
      return null;
   }
}
