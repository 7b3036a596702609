package fendato.report.io.helper;

import fendato.report.filter.HighlightGroup;

import org.w3c.dom.Element;

/**
 * Report highlight group reader helper.
 * 
 */
public class HighlightGroupHelper extends ReportHelper {
   /**
    * Read highlight group from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      // A fresh group is made on every call; obj is unused and all content comes from elem.
      HighlightGroup highlight = new HighlightGroup();
      highlight.parseXML(elem);

      return highlight;
   }
}
