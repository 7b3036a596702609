package fendato.uql.viewsheet.graph;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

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
    * Write the titles as a titlesDescriptor element.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<titlesDescriptor");

      if(xtitle.getTitle() != null) {
         writer.print(" xtitle=\"" + Tool.escape(xtitle.getTitle()) + "\"");
      }

      if(ytitle.getTitle() != null) {
         writer.print(" ytitle=\"" + Tool.escape(ytitle.getTitle()) + "\"");
      }

      writer.println("/>");
   }

   /**
    * Read the titles from a titlesDescriptor element.
    */
   public void parseXML(Element elem) {
      xtitle.setTitle(Tool.getAttribute(elem, "xtitle"));
      ytitle.setTitle(Tool.getAttribute(elem, "ytitle"));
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
