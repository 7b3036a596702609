package fendato.report.internal.binding.old;

import fendato.report.ReportElement;
import fendato.report.internal.binding.FilterAttrHolder;

/**
 * A filter attribute of the 4.4 template format: a flat set of properties,
 * mapped into the FilterAttrHolder of an element, the structure that holds
 * the filter attributes now.
 */
public interface FilterAttr4_4 {
   /**
    * Create the filter attribute holder of an element from the properties.
    * @param binding the element bound to the data.
    * @return the holder, or null if the element takes none.
    */
   public FilterAttrHolder createFilterAttrHolder(ReportElement binding);

   /**
    * Set a property of the attribute.
    */
   public void setProperty(String key, String value);

   /**
    * Get a property of the attribute, or null.
    */
   public String getProperty(String key);
}
