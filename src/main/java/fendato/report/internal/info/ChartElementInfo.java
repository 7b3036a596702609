/*
 * Holds what a chart element needs: a chart descriptor, a binding attribute, a data view attribute
 * and an adhoc flag, on top of the painter element info. XML writing and parsing run in matching
 * pairs. Attributes carry the adhoc flag and either width and height or an autosize marker.
 * Contents hold the descriptor's own XML, a flat chart element with axis, style and title
 * attributes, and then the binding and data view XML. When the chart element is parsed, the
 * descriptor must already exist, so parseContents reads chartDescriptor first. clone gives the
 * copy its own copies of the three nested objects.
 */
package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.Size;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.PlotDescriptor;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ChartElementInfo, contains information that needed to render a chart.
 */

public class ChartElementInfo
   extends PainterElementInfo
   implements GroupableInfo
{
   /**
    * Get the chart descriptor info.
    */
   public ChartDescriptor getChartDescriptor()
   {
      return descriptor;
   }
   
   /**
    * Set the chart descriptor info.
    */
   public void setChartDescriptor(ChartDescriptor descriptor)
   {
      this.descriptor = descriptor;
   }
   
   /**
    * Set the BindingAttr of this element info.
    * @param attr
    */
   public void setBindingAttr(BindingAttr attr)
   {
      this.filters = attr;
   }
  
   /**
    * Get the BindingAttr of this element info.
    * @return BindingAttr attribute
    */
   public BindingAttr getBindingAttr()
   {
      return filters;
   }

   /**
    * Set the DataViewAttr of this element info.
    * @param attr
    */
   public void setDataViewAttr(DataViewAttr attr)
   {
      dataViewAttr = attr;
   }
  
   /**
    * Get the DataViewAttr of this element info.
    */
   public DataViewAttr getDataViewAttr()
   {
      return dataViewAttr;
   }

   /**
    * Check whether enabled adhoc attribute.
    */
   public boolean isAdhocEnabled()
   {
      return adhoc;
   }

   /**
    * Set the adhoc attribute of this vs element info.
    */
   public void setAdhocEnabled(boolean adhoc)
   {
      this.adhoc = adhoc;
   }

   /**
    * Get clone of this object.
    * @return  clone of this object.
    */
   public Object clone()
   {
      try
      {
         // super.clone copies fields shallowly, so each nested object that is present is replaced
         // by its own clone, and edits to the copy do not reach this instance.
         ChartElementInfo info = (ChartElementInfo) super.clone();
         
         if(filters != null)
         {
            info.setBindingAttr((BindingAttr) filters.clone());
         }
         
         if(dataViewAttr != null)
         {
            info.setDataViewAttr((DataViewAttr) dataViewAttr.clone());
         }

         if(descriptor != null)
         {
            info.setChartDescriptor((ChartDescriptor) descriptor.clone());
         }
         
         return info;
      }
      catch(Exception ex)
      {
         // Any failure is logged at INFO level and the caller gets null instead of an exception.
         ReportLog.print(ex, ReportLog.INFO);
         return null;
      }
   }
   
   /**
    * Get the tag name of this element info class.
    */
   public String getTagName()
   {
      return "chartElementInfo";
   }

   /**
    * Convert degree to pi.
    */
   public double degreeToPi(double degree)
   {
      // For example, 180 degrees gives Math.PI and 90 gives Math.PI / 2.
      return degree * Math.PI / 180;
   }

   /**
    * Convert pi to degree.
    */
   public double piToDegree(double pi)
   {
      return pi * 180 / Math.PI;
   }

   /**
    * Write attributes of this xml element.
    */
   protected void writeAttributes(PrintWriter writer)
   {
      super.writeAttributes(writer);
      writer.write(" adhoc =\"" + isAdhocEnabled() + "\"");
      // A null size is written as autosize instead of width and height. parseAttributes turns that
      // back into a null size with grow set to true.
      if(getSize() != null)
      {
         writer.print(" width =\"" + getSize().width + "\"");
         writer.print(" height =\"" + getSize().height + "\"");
      }
      else
      {
         writer.print(" autosize =\"true\"");
      }
   }

   /**
    * Write contents of this xml element.
    */
   protected void writeContents(PrintWriter writer)
   {
      // descriptor must be set before writing. Its coord and plot descriptors are used below
      // without null checks.
      descriptor.writeXML(writer);
      CoordDescriptor cdesc = descriptor.getCoordDescriptor();
      PlotDescriptor pdesc = descriptor.getPlotDescriptor();

      writer.write("<chart ");
      writer.write("style=\"" + descriptor.getChartStyle() + "\" ");
      if(cdesc.getMaximum() != null)
      {
         writer.write("maximum=\"" + cdesc.getMaximum() + "\" ");
      }
      if(cdesc.getMinimum() != null)
      {
         writer.write("minimum=\"" + cdesc.getMinimum() + "\" ");
      }

      String styles = "";

      // Joins the eight per-index chart styles, with a comma before every entry after the first.
      // For example, styles 1 through 8 give "1,2,3,4,5,6,7,8".
      for(int i = 0; i < 8; i++)
      {
         if(styles.length() > 0)
         {
            styles += ",";
         }

         styles += descriptor.getChartStyle(i);
      }

      // dataSets is reset only when the summary is a crosstab, taking its column header count.
      // Otherwise the value left by an earlier write is reused, starting at 0.
      if(filters != null && filters.getSummaryAttr() instanceof CrosstabAttr)
      {
         dataSets = ((CrosstabAttr) filters.getSummaryAttr())
            .getColHeaderCount();
      }

      writer.write("styles=\"" + styles + "\" ");
      writer.write("datasets=\"" + dataSets + "\" ");
      if(cdesc.getIncrement() != null)
      {
         writer.write("increment=\"" + cdesc.getIncrement() + "\" ");
      }
      if(cdesc.getMinorIncrement() != null)
      {
         writer.write("minorIncrement=\"" + cdesc.getMinorIncrement() + "\" ");
      }
      if(descriptor.getXTitle() != null)
      {
         // Only the titles go through Tool.escape. The other attributes are numbers or booleans
         // and are written as they are.
         writer.write("xTitle=\"" +
                     Tool.escape(descriptor.getXTitle()) + "\" ");
      }
      if(descriptor.getYTitle() != null)
      {
         writer.write("yTitle=\"" +
                     Tool.escape(descriptor.getYTitle()) + "\" ");
      }
      writer.write("showValue=\"" + pdesc.isShowValue() + "\" ");
      writer.write("legendPosition=\"" + descriptor.getLegendPosition() + "\" ");
      writer.write("></chart>");

      // Binding and data view XML follow the chart element, and parseContents finds them by tag
      // name.
      if(filters != null)
      {
         filters.writeXML(writer);
      }

      if(dataViewAttr != null)
      {
         dataViewAttr.writeXML(writer);
      }
   }

   /**
    * Parse the attribute of the xml element.
    */
   protected void parseAttributes(Element elem)
      throws Exception
   {
      super.parseAttributes(elem);
      String str = Tool.getAttribute(elem, "adhoc");

      // If there is no adhoc attribute, the current flag is kept, which defaults to true. Only the
      // exact text "true" turns it on.
      if(str != null)
      {
         setAdhocEnabled(str.equals("true"));
      }

       String as;
       // Only the presence of autosize counts, not its value. Otherwise both width and height must
       // be present and numeric. A missing one or bad text makes Float.parseFloat throw, and the
       // exception leaves this method.
       if((as = Tool.getAttribute(elem, "autosize")) != null)
       {
           setSize(null);
           setProperty("grow", "true");
       }
       else
       {
           float width = Float.parseFloat(Tool.getAttribute(elem, "width"));
           float height = Float.parseFloat(Tool.getAttribute(elem, "height"));
           setSize(new Size(width, height));
           setProperty("grow", "false");
       }
   }
   
   /**
    * Parse the contents of the xml element.
    */
   protected void parseContents(Element elem)
      throws Exception
   {
      // Only a direct child is used. It is parsed into the existing descriptor, or into a new one
      // if none is set.
      Element ele = Tool.getChildNodeByTagName(elem, "chartDescriptor");
      
      if(ele != null)
      {
         if(descriptor == null)
         {
            descriptor = new ChartDescriptor();
         }
         
         descriptor.parseXML(ele);
      }

      // From here on, descriptor must not be null. It was either set before parsing or created
      // from a chartDescriptor child above.
      CoordDescriptor cdesc = descriptor.getCoordDescriptor();
      PlotDescriptor pdesc = descriptor.getPlotDescriptor();

      // getElementsByTagName searches every level below elem, so the first chart element in
      // document order is used, wherever it sits.
      NodeList nl = elem.getElementsByTagName("chart");
      Element chart = (Element) nl.item(0);
      String val = null;

      if(chart != null)
      {
         val = Tool.getAttribute(chart, "style");

         if(val != null)
         {
            // An unparseable style is ignored, and the previous style stays in place.
            try
            {
               descriptor.setChartStyle(Integer.parseInt(val));
            }
            catch(Exception ex)
            {
            }
         }

         // A missing maximum clears the value to null, while a malformed one keeps the previous
         // value. The minimum and both increments follow the same rule.
         val = Tool.getAttribute(chart, "maximum");

         if(val != null)
         {
            try
            {
               cdesc.setMaximum(Double.valueOf(val));
            }
            catch(Exception ex)
            {
            }
         }
         else
         {
            cdesc.setMaximum(null);
         }

         val = Tool.getAttribute(chart, "minimum");

         if(val != null)
         {
            try
            {
               cdesc.setMinimum(Double.valueOf(val));
            }
            catch(Exception ex)
            {
            }
         }
         else
         {
            cdesc.setMinimum(null);
         }

         // These entries are not wrapped in try blocks, so a non-integer entry throws out of
         // parseContents. Entries map by position, so "4,5" sets only styles 0 and 1.
         val = Tool.getAttribute(chart, "styles");

         if(val != null)
         {
            String[] styles = Tool.split(val, ",");
            int x;

            for(int i = 0; i < styles.length; i++)
            {
               x = Integer.parseInt(styles[i]);
               descriptor.setChartStyle(i, x);
            }
         }

         val = Tool.getAttribute(chart, "increment");

         if(val != null)
         {
            try
            {
               cdesc.setIncrement(Double.valueOf(val));
            }
            catch(Exception ex)
            {
            }
         }
         else
         {
            cdesc.setIncrement(null);
         }

         val = Tool.getAttribute(chart, "minorIncrement");

         if(val != null)
         {
            try
            {
               cdesc.setMinorIncrement(Double.valueOf(val));
            }
            catch(Exception ex)
            {
            }
         }
         else
         {
            cdesc.setMinorIncrement(null);
         }

         val = Tool.getAttribute(chart, "xTitle");

         if(val != null)
         {
            try
            {
               descriptor.setXTitle(val);
            }
            catch(Exception ex)
            {
            }
         }

         val = Tool.getAttribute(chart, "applyEffect");

         if(val != null)
         {
            try
            {
               // Boolean.valueOf gives true only for "true" in any letter case. Other text gives
               // false.
               descriptor.setApplyEffect(Boolean.valueOf(val));
            }
            catch(Exception ex)
            {
            }
         }

         val = Tool.getAttribute(chart, "yTitle");

         if(val != null)
         {
            try
            {
               descriptor.setYTitle(val);
            }
            catch(Exception ex)
            {
            }
         }

         val = Tool.getAttribute(chart, "showValue");

         if(val != null)
         {
            try
            {
               // Only the exact lowercase "true" turns on value display.
               pdesc.setShowValue("true".equals(val));
            }
            catch(Exception ex)
            {
            }
         }

         val = Tool.getAttribute(chart, "showValue");

         if(val != null)
         {
            try
            {
               pdesc.setShowValue("true".equals(val));
            }
            catch(Exception ex)
            {
            }
         }

         val = Tool.getAttribute(chart, "legendPosition");

         if(val != null)
         {
            try
            {
               // A non-integer position is ignored, and the previous legend position stays.
               descriptor.setLegendPosition(Integer.parseInt(val));
            }
            catch(Exception ex)
            {
            }
         }
      }
      
      // As with chart, the first bindingAttr found at any depth is used. It is parsed into the
      // existing filters, or into a new BindingAttr when none is set.
      nl = elem.getElementsByTagName("bindingAttr");
      ele = (Element) nl.item(0);

      if(ele != null) {
         if(filters == null) {
            filters = new BindingAttr();
         }

         filters.parseXML(ele);
      }

      nl = elem.getElementsByTagName("dataViewAttr");

      // If no dataViewAttr element exists, dataViewAttr keeps its current value, which may be
      // null.
      if((ele = (Element) nl.item(0)) != null) {
         if(dataViewAttr == null) {
            dataViewAttr = new DataViewAttr();
         }

         dataViewAttr.parseXML(ele);
      }
   }

   /**
    * Set only while writing contents, from the crosstab column header count. Parsing never
    * restores it.
    */
   private int dataSets = 0;
   private ChartDescriptor descriptor;
   private BindingAttr filters;
   private DataViewAttr dataViewAttr = null;
   private boolean adhoc = true;
}
