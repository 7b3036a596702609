package fendato.report.internal.olap;

import java.awt.Dimension;
import java.util.Map;

import fendato.report.Paintable;

/**
 * Renders the paintables of an OLAP binding in a viewer. The render
 * controller hands it the paintables and the areas of the row headers,
 * column headers and measures.
 */
public interface OlapRenderer {
   /**
    * Get the size of the area the binding is shown in; the report's
    * columns share its width.
    */
   public Dimension getVisibleSize();

   /**
    * Set how the binding is shown (table or chart).
    */
   public void setDisplayType(int type);

   /**
    * Set the binding rendered.
    */
   public void setBindingState(OlapBindingState state);

   /**
    * Set the paintables of the binding.
    */
   public void setPaintables(Paintable[] paintables);

   /**
    * Set the areas of the row headers.
    */
   public void setRowHeaderAreas(Map areas);

   /**
    * Set the areas of the column headers.
    */
   public void setColumnHeaderAreas(Map areas);

   /**
    * Set the areas of the measures.
    */
   public void setMeasureAreas(Map areas);
}
