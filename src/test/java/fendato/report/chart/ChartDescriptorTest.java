/*
 * Writes a ChartDescriptor as XML, parses the text back into a new descriptor, and checks that a
 * legend label and a plot target come through unchanged, the whole descriptor included.
 */
package fendato.report.chart;

import static org.junit.jupiter.api.Assertions.*;

import fendato.util.Tool;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ChartDescriptorTest {
   /**
    * A saved chart reads back with its legend labels and its targets, a
    * target without a value or a label included.
    */
   @Test
   void savedChartReloads() throws Exception {
      ChartDescriptor desc = new ChartDescriptor();
      // The label contains "]]>", the sequence that closes a CDATA section.
      desc.setLegendLabel(0, "a]]>b");
      // The target has no value and no label, both null.
      desc.getPlotDescriptor().addTarget(new ChartTarget(null, null, 1, Color.red));

      StringWriter out = new StringWriter();
      PrintWriter writer = new PrintWriter(out);
      desc.writeXML(writer);
      writer.flush();

      ChartDescriptor desc2 = new ChartDescriptor();
      desc2.parseXML(Tool.parseXML(new StringReader(out.toString())).getDocumentElement());

      assertEquals("a]]>b", desc2.getLegendLabel(0));
      ChartTarget target = desc2.getPlotDescriptor().getTargetAt(0);
      assertNull(target.getValue());
      assertNull(target.getLabel());
      // Equality and a matching hash show that the whole descriptor, not just the fields checked
      // above, survived the round trip.
      assertEquals(desc, desc2);
      assertEquals(desc.hashCode(), desc2.hashCode());
   }
}
