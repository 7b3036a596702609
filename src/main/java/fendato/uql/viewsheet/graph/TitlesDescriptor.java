package fendato.uql.viewsheet.graph;

import java.io.Serializable;

/**
 * TitlesDescriptor holds the titles of the x and y axes of a viewsheet
 * chart.
 */
public class TitlesDescriptor implements Cloneable, Serializable {
   /**
    * Get the title of the x axis.
    */
   public TitleDescriptor getXTitleDescriptor() {
      return xtitle;
   }

   /**
    * Get the title of the y axis.
    */
   public TitleDescriptor getYTitleDescriptor() {
      return ytitle;
   }

   /**
    * Clone the titles.
    */
   @Override
   public Object clone() {
      try {
         TitlesDescriptor desc = (TitlesDescriptor) super.clone();
         desc.xtitle = (TitleDescriptor) xtitle.clone();
         desc.ytitle = (TitleDescriptor) ytitle.clone();
         return desc;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private TitleDescriptor xtitle = new TitleDescriptor();
   private TitleDescriptor ytitle = new TitleDescriptor();
}
