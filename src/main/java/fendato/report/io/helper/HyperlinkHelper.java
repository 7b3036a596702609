package fendato.report.io.helper;

import fendato.report.Hyperlink;

import org.w3c.dom.Element;

/**
 * Report hyperlink reader helper.
 * 
 */
public class HyperlinkHelper extends ReportHelper {
   /**
    * Read hyperlink from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      // obj is unused; parseXML builds the hyperlink entirely from elem.
      Hyperlink hyperlink = new Hyperlink();
      hyperlink.parseXML(elem);

      return hyperlink;
   }
}
