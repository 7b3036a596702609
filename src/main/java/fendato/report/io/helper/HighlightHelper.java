package fendato.report.io.helper;

import fendato.report.filter.ColumnHighlight;
import fendato.report.filter.TextHighlight;
import fendato.util.Tool;

import org.w3c.dom.Element;

/**
 * Report highlight reader helper.
 * 
 */
public class HighlightHelper extends ReportHelper {
   /**
    * Read highlight from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      String name = Tool.getAttribute(elem, "name");

      // Highlights with no name attribute are skipped by returning null.
      if(name == null) {
         return null;
      }

      // Only the type decides which class is built; the name above is just a presence test.
      String t = Tool.getAttribute(elem, "type");

      // compare case-insensitively to accept variants like "TABLE", "Table"
      if("table".equalsIgnoreCase(t)) {
         ColumnHighlight highlight = new ColumnHighlight();
         highlight.parseXML(elem);

         return highlight;
      }

      // it is definitely a text highlight.
      TextHighlight highlight = new TextHighlight();
      highlight.parseXML(elem);

      return highlight;
   }
}
