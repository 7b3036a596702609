package fendato.uql.viewsheet.graph;

import fendato.report.chart.PlotDescriptor;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * ChartDescriptor holds the display settings of a viewsheet chart: its
 * legends and the preferred size of its content.
 */
public class ChartDescriptor implements Cloneable, Serializable {
   /**
    * Get the settings of the legends.
    */
   public LegendsDescriptor getLegendsDescriptor() {
      return legends;
   }

   /**
    * Get the titles of the axes.
    */
   public TitlesDescriptor getTitlesDescriptor() {
      return titles;
   }

   /**
    * Get the settings of the plot (values shown...).
    */
   public PlotDescriptor getPlotDescriptor() {
      return plot;
   }

   /**
    * Get the preferred size of the content, null if not known yet.
    */
   public Dimension getPreferredSize() {
      return psize;
   }

   /**
    * Set the preferred size of the content.
    */
   public void setPreferredSize(Dimension psize) {
      this.psize = psize;
   }

   /**
    * Write the settings as a chartDescriptor element.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<chartDescriptor");

      if(psize != null) {
         writer.print(" width=\"" + psize.width + "\" height=\"" + psize.height + "\"");
      }

      writer.println(">");
      legends.writeXML(writer);
      titles.writeXML(writer);
      plot.writeXML(writer);
      writer.println("</chartDescriptor>");
   }

   /**
    * Read the settings from a chartDescriptor element.
    */
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "width");
      psize = val == null ? null :
         new Dimension(Integer.parseInt(val), Integer.parseInt(Tool.getAttribute(elem, "height")));
      Element node = Tool.getChildNodeByTagName(elem, "legendsDescriptor");
      legends = new LegendsDescriptor();

      if(node != null) {
         legends.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "titlesDescriptor");
      titles = new TitlesDescriptor();

      if(node != null) {
         titles.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "plotDescriptor");
      plot = new PlotDescriptor();

      if(node != null) {
         plot.parseXML(node);
      }
   }

   /**
    * Clone the settings.
    */
   @Override
   public Object clone() {
      try {
         ChartDescriptor desc = (ChartDescriptor) super.clone();
         desc.legends = (LegendsDescriptor) legends.clone();
         desc.titles = (TitlesDescriptor) titles.clone();
         desc.plot = (PlotDescriptor) plot.clone();
         desc.psize = psize == null ? null : (Dimension) psize.clone();
         return desc;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private LegendsDescriptor legends = new LegendsDescriptor();
   private TitlesDescriptor titles = new TitlesDescriptor();
   private Dimension psize;
   private PlotDescriptor plot = new PlotDescriptor();
}
