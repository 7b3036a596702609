/*
 * Serializes a chart element's size, its chart descriptor and a flat set of chart settings to XML,
 * and reads them back into the same element info and descriptor. The constructor takes the
 * descriptor and the data-set count from the element info; the write methods emit size attributes,
 * then the descriptor's own XML followed by a chart tag built from the descriptor's coordinate and
 * plot sub-descriptors. Parsing runs in the reverse order: size attributes first, then the
 * descriptor, then the chart tag, whose values are applied last and so replace what the descriptor
 * XML set.
 */
package fendato.analytic.adhoc.info;

import fendato.report.Size;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.PlotDescriptor;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.info.ChartElementInfo;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ChartProperties stores all the properties of a chart element
 * no matter what style a chart is.
 *
 */
public class ChartProperties extends BaseElementProperties {
   /**
    * Constructor.
    */
   public ChartProperties(ChartElementInfo info) {
      super(info);

      // The data-set count stays 0 when there is no binding; otherwise it is the number of column
      // headers of the summary, which is cast to a crosstab attribute.
      BindingAttr attr = info.getBindingAttr();
      dataSets = 0;

      if(attr != null) {
	 dataSets = ((CrosstabAttr)attr.getSummaryAttr()).getColHeaderCount();
      }

      descriptor = info.getChartDescriptor();
   }

   public String getTagName() {
      return "chartProperties";
   }

   /**
    * Converts degrees to radians, for example 90 becomes PI/2, about 1.5708.
    */
   public double degreeToPi(double deg) {
      return deg*Math.PI/180d;
   }

   /**
    * Inverse of degreeToPi: PI/2 radians becomes 90.
    */
   public double piToDegree(double pi) {
      return pi*180./Math.PI;
   }

   /**
    * Write the attributes of the element.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      ChartElementInfo ChartInfo = (ChartElementInfo)info;

      // A null size means the chart sizes itself, so only the autosize flag is written instead of
      // width and height.
      if(ChartInfo.getSize()!=null) {
	 writer.print(" width =\"" + ChartInfo.getSize().width + "\"");
	 writer.print(" height =\"" + ChartInfo.getSize().height + "\"");
      }
      else {
	 writer.print(" autosize =\"true\"");
      }
   }

   /**
    * Write the contents.
    */
   protected void writeContents(PrintWriter writer) {
      // The full descriptor XML goes first; the chart tag after it repeats selected values as
      // plain attributes.
      descriptor.writeXML(writer);

      CoordDescriptor cd = descriptor.getCoordDescriptor();
      PlotDescriptor pd = descriptor.getPlotDescriptor();
      writer.write("<chart ");
      writer.write("style=\""+descriptor.getChartStyle()+"\" ");

      if (cd.getMaximum() != null)
	 writer.write("maximum=\""+cd.getMaximum()+"\" ");
      if (cd.getMinimum() != null)
	 writer.write("minimum=\""+cd.getMinimum()+"\" ");

      // Builds a comma list of the styles of data sets 0 to 7, giving eight values whatever the
      // real data-set count is.
      String stylesStr = "";

      // styles of the first eight data sets, comma separated
      for( int i=0; i<8; i++) {
	 if(stylesStr.length()>0) { stylesStr += ","; }
	 stylesStr += descriptor.getChartStyle(i);
      }

      writer.write("styles=\""+stylesStr+"\" ");
      writer.write("datasets=\""+dataSets+"\" ");

      if (cd.getIncrement() != null)
	 writer.write("increment=\""+cd.getIncrement()+"\" ");
      if (cd.getMinorIncrement() != null)
	 writer.write("minorIncrement=\""+cd.getMinorIncrement()+"\" ");
      if (descriptor.getXTitle() != null)
	 writer.write("xTitle=\"" +
		      Tool.escape(descriptor.getXTitle()) + "\" ");
      if (descriptor.getYTitle() != null)
	 writer.write("yTitle=\"" +
		      Tool.escape(descriptor.getYTitle()) + "\" ");

      // showValue and legendPosition are always written, unlike the axis and title attributes,
      // which are left out when null.
      writer.write("showValue=\"" + pd.isShowValue() + "\" ");
      writer.write("legendPosition=\"" +
		   descriptor.getLegendPosition() + "\" ");
      writer.write("></chart>");
   }

   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      ChartElementInfo ChartInfo = (ChartElementInfo)info;
      String attr = "";

      // Any autosize attribute, whatever its value, clears the size and sets grow to true; without
      // it both width and height must be present and numeric or Float.parseFloat throws.
      if( (attr=Tool.getAttribute(elem, "autosize")) != null ) {
	 ChartInfo.setSize(null);
	 ChartInfo.setProperty("grow", "true");
      }
      else {
	 float width = Float.parseFloat(
	    Tool.getAttribute(elem, "width"));
	 float height = Float.parseFloat(
	    Tool.getAttribute(elem, "height"));

	 ChartInfo.setSize(new Size(width, height));
	 ChartInfo.setProperty("grow", "false");
      }
   }

   protected void parseContents(Element elem) throws Exception {
      // parse the descriptor
      Element descNode = Tool.getChildNodeByTagName(elem, "chartDescriptor");

      // Without a chartDescriptor child the existing descriptor is kept and only the chart tag's
      // attributes are applied.
      if(descNode != null) {
	 descriptor.parseXML(descNode);
      }

      CoordDescriptor cd = descriptor.getCoordDescriptor();
      PlotDescriptor pd = descriptor.getPlotDescriptor();
      Object obj = null;
      // getElementsByTagName searches all descendants and takes the first chart element in
      // document order; if none exists the descriptor is left as parsed.
      Element chartNode = (Element) (elem.getElementsByTagName("chart")).item(0);

      // parse the chart attribute
      if(chartNode != null) {
	 String str = Tool.getAttribute(chartNode, "style");

	 if ( null != str) {
	    // Each attribute below is parsed in its own try block, so an unparsable value leaves that
	    // setting unchanged and parsing goes on with the next one.
	    try {
	       descriptor.setChartStyle(Integer.parseInt(str));
	    }
	    catch (Exception ex) {}
	 }
	 if ((str=Tool.getAttribute(chartNode, "maximum")) != null)
	    try {
	       cd.setMaximum(Double.valueOf(str));
	    }
	    catch (Exception ex) {}
	 if ((str=Tool.getAttribute(chartNode, "minimum")) != null)
	    try {
	       cd.setMinimum(Double.valueOf(str));
	    }
	    catch (Exception ex) {}

	 // Unlike the other attributes, the style list has no try block: a non-integer entry throws
	 // out of parseContents; entry i sets the style of data set i, so "1,2" sets data sets 0 and
	 // 1.
	 if ((str=Tool.getAttribute(chartNode, "styles")) != null) {
	    String stylesArr[] = Tool.split(str, ",");

	    for( int i=0; i<(stylesArr.length); i++) {
	       int temp = Integer.parseInt(stylesArr[i]);
	       descriptor.setChartStyle(i, temp);
	    }
	 }

	 if ((str=Tool.getAttribute(chartNode, "increment")) != null)
	    try {
	       cd.setIncrement(Double.valueOf(str));
	    }
	    catch (Exception ex) {}
	 if ((str=Tool.getAttribute(chartNode, "minorIncrement")) != null)
	    try {
	       cd.setMinorIncrement(Double.valueOf(str));
	    }
	    catch (Exception ex) {}
	 if ((str=Tool.getAttribute(chartNode, "xTitle")) != null)
	    try {
	       descriptor.setXTitle(str);
	    }
	    catch (Exception ex) {}
	 if ((str=Tool.getAttribute(chartNode, "yTitle")) != null)
	    try {
	       descriptor.setYTitle(str);
	    }
	    catch (Exception ex) {}
	 if ((str=Tool.getAttribute(chartNode, "showValue")) != null)
	    try {
	       // Only the exact lowercase string "true" turns value display on; any other value turns
	       // it off.
	       pd.setShowValue("true".equals(str));
	    }
	    catch (Exception ex) {}
	 if ((str=Tool.getAttribute(chartNode, "legendPosition")) != null)
	    try {
	       descriptor.setLegendPosition(Integer.parseInt(str));
	    }
	    catch (Exception ex) {}
      }
   }

   /**
    * Get chart descriptor.
    */
   public ChartDescriptor getChartDescriptor() {
      return descriptor;
   }

   /**
    * Descriptor taken from the element info at construction; write and parse both work on this
    * same object.
    */
   private ChartDescriptor descriptor;
   /**
    * Number of data sets, written to XML for the client; parsing never reads it back.
    */
   private int dataSets = 0;
}
