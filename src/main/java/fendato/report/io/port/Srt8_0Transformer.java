package fendato.report.io.port;

import fendato.report.ReportEnv;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Converts a version 8.0 srt file to a well formed version 8.5 srt file.
 */
public class Srt8_0Transformer extends TemplateTransformer {
   /**
    * Constructor.
    */
   public Srt8_0Transformer() {
      processed = new HashSet();
   }

   /**
    * Get the version we are dealing with.
    * @return emetric version.
    */
   protected String getVersion() {
      return "8.0";
   }

   /**
    * Get the version we are attempting to transform.
    * @return emetric version.
    */
   protected String getNextVersion() {
      return "8.5";
   }

   /**
    * Method for tansforming an element attribute.
    *
    * @param e element object.
    */
   protected void processElement(Element e) throws Exception {
      // A nested ChartElement is reached once per enclosing ChartElement. This guard keeps each
      // one transformed only once per instance.
      if(processed.contains(e)) {
         return;
      }

      processed.add(e);

      if(e.getTagName().equalsIgnoreCase("ChartElement")) {
         processChart(e);
      }
      else if(e.getTagName().equalsIgnoreCase("ReportProperty")) {
         processReportProperty(e);
      }

      for(int ij = 0; ij < handles.length; ij++) {
         NodeList list = e.getElementsByTagName(handles[ij]);

         for(int ik = 0; ik < list.getLength(); ik++) {
            processElement((Element) list.item(ik));
         }
      }
   }

   private void processReportProperty(Element e) throws Exception {
      String name = e.getAttribute("Name");

      // A NONE value for these three format properties becomes an empty CDATA value. Other names
      // and values are left alone.
      if(("date.format".equals(name)
          || "time.format".equals(name)
          || "date.time.format".equals(name))
         && "NONE".equals(getValue(e)))
      {
         replaceCDATAValue(e, "");
      }
   }

   private void processChart(Element e) throws Exception {
      Element chart = getChildNodeByTagName(e, "ChartDescriptor");

      // An existing applyEffect is kept. Otherwise the report.chart.apply.effect setting is used,
      // defaulting to "true".
      if(chart != null && !chart.hasAttribute("applyEffect")) {
         String defaultApplyEffect =
            ReportEnv.getProperty("report.chart.apply.effect", "true");
         chart.setAttribute("applyEffect", defaultApplyEffect);
      }
   }

   /**
    * Elements handled by this transformer.
    */
   private static final String[] handles = { "ChartElement" };

   private Set processed;
}
