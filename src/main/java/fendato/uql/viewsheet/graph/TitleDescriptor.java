package fendato.uql.viewsheet.graph;

import java.io.Serializable;

/**
 * TitleDescriptor holds the title of an axis of a viewsheet chart.
 */
public class TitleDescriptor implements Cloneable, Serializable {
   /**
    * Get the title, null for none set.
    */
   public String getTitle() {
      return title;
   }

   /**
    * Set the title, null for none.
    */
   public void setTitle(String title) {
      this.title = title;
   }

   /**
    * Clone the title.
    */
   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String title;
}
