/*
 * Carries a chart area, a content size, a legends size and chart assembly info to the client, each
 * set through its own setter before serialization. writeContents2 builds the binary form: a null
 * flag before each value, then, for the chart info, two flags for whether the zoom and brush
 * selections hold points, followed by the info's XML text with those selections removed.
 * writeContents builds the XML form, with one element per non-null value and the chart area as
 * hex-encoded bytes inside CDATA. parseContents only delegates to the superclass.
 */
package fendato.analytic.composition.command;

import fendato.graph.region.ChartArea;
import fendato.report.ReportLog;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Encoder;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.dom.Element;

/**
 * SetChartAreaCommand is  reusable component to set chart area to related
 * viewsheet object.
 *
 *
 */
public class SetChartAreaCommand extends ViewsheetCommand {
   /**
    * Set chart area.
    */
   public void setChartArea(ChartArea carea) {
      this.chartArea = carea;
   }

   /**
    * Set chart info.
    */
   public void setVSAssemblyInfo(VSAssemblyInfo info) {
      this.chartInfo = info;
   }

   /**
    * Set content size.
    */
   public void setContentSize(Dimension csize) {
      this.contentSize = csize;
   }

   /**
    * Set legends size.
    */
   public void setLegendsSize(Dimension lsize) {
      this.legendsSize = lsize;
   }

   /**
    * Write data to a data output stream.
    * @param output target output stream.
    */
   protected void writeContents2(DataOutputStream output) {
      super.writeContents2(output);

      try {
         // Each value is preceded by a boolean that is true when the value is absent, so a reader
         // must check this flag before reading the value's bytes.
         output.writeBoolean(chartArea == null);

         if(chartArea != null) {
            chartArea.writeData(output);
         }

         output.writeBoolean(contentSize == null);

         if(contentSize != null) {
            // Width and height are written as two doubles, so a 300x200 size takes 16 bytes after
            // its flag.
            output.writeDouble(contentSize.getWidth());
            output.writeDouble(contentSize.getHeight());
         }

         output.writeBoolean(legendsSize == null);

         if(legendsSize != null) {
            output.writeDouble(legendsSize.getWidth());
            output.writeDouble(legendsSize.getHeight());
         }

         // write chart info
         output.writeBoolean(chartInfo == null);

         if(chartInfo != null) {
            StringWriter writer = new StringWriter();
            // The cast requires any non-null chart info to be a ChartVSAssemblyInfo; any other
            // type throws ClassCastException, which the IOException handler below does not catch.
            ChartVSAssemblyInfo binfo = (ChartVSAssemblyInfo) chartInfo;
            output.writeBoolean(binfo.getZoomSelection() != null &&
               binfo.getZoomSelection().getPointCount() > 0);
            output.writeBoolean(binfo.getBrushSelection() != null &&
               binfo.getBrushSelection().getPointCount() > 0);

            // When either selection is set, a clone with both selections cleared is serialized, so
            // the stored info keeps its selections and the XML carries none; the two flags above
            // only say whether points exist.
            if(binfo.getZoomSelection() != null ||
               binfo.getBrushSelection() != null)
            {
               binfo = (ChartVSAssemblyInfo) chartInfo.clone();
               binfo.setZoomSelection(null);
               binfo.setBrushSelection(null);
            }

            binfo.writeXML(new PrintWriter(writer));
            // writeUTF limits the encoded text to 65535 bytes; a longer string throws
            // UTFDataFormatException, which is logged at INFO after the earlier values have
            // already been written.
            output.writeUTF(writer.toString());
         }
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.INFO);
      }
   }

   /**
    * Get the XML corresponding to this object.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // The chart area is buffered as bytes first so it can be emitted as ASCII hex inside CDATA;
      // if the write fails, the error is logged and whatever was buffered is still emitted.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      try {
         if(chartArea != null) {
            chartArea.writeData(dout);
         }
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      if(chartArea != null) {
         writer.println("<ChartArea>");
         writer.print("<![CDATA[");
         Encoder.writeAsciiHex(writer, bout.toByteArray());
         writer.println("]]>");
         writer.println("</ChartArea>");
      }

      if(contentSize != null) {
         writer.println("<contentSize>");
         writer.print("<![CDATA[");
         // The size is written from the double getters as width, then "x", then height, for
         // example 300.0x200.0.
         writer.print(contentSize.getWidth() + "x" + contentSize.getHeight());
         writer.println("]]>");
         writer.println("</contentSize>");
      }

      if(legendsSize != null) {
         writer.println("<legendsSize>");
         writer.print("<![CDATA[");
         writer.print(legendsSize.getWidth() + "x" +
            legendsSize.getHeight());
         writer.println("]]>");
         writer.println("</legendsSize>");
      }

      if(chartInfo != null) {
         writer.println("<chartInfo>");
         chartInfo.writeXML(writer);
         writer.println("</chartInfo>");
      }
   }

   /**
    * Parse the xml element it self.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
   }

   private ChartArea chartArea;
   private Dimension contentSize;
   private Dimension legendsSize;
   private VSAssemblyInfo chartInfo;
}
