package fendato.report.internal.info;

import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.dataview.DataViewAttr;

/**
 * The info of an element that groups and summarizes the data of its binding
 * (table, section, chart, map).
 */
public interface GroupableInfo extends BindableInfo {
   /**
    * Get the data view of the binding.
    */
   public DataViewAttr getDataViewAttr();

   /**
    * Set the data view of the binding.
    */
   public void setDataViewAttr(DataViewAttr attr);

   /**
    * Check if the element may be changed ad hoc in the viewer.
    */
   public boolean isAdhocEnabled();

   /**
    * Set whether the element may be changed ad hoc in the viewer.
    */
   public void setAdhocEnabled(boolean adhoc);

   /**
    * Copy the info.
    */
   public Object clone();
}
