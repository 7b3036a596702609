package fendato.report.io.helper;

import fendato.report.internal.dataview.DataView;

import org.w3c.dom.Element;

/**
 * Report data view reader helper.
 * 
 */
public class DataViewHelper extends ReportHelper {
   /**
    * Read data view from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      // Constructed with an empty string argument; all of its state then comes from parseXML.
      DataView dataView = new DataView("");
      dataView.parseXML(elem);

      return dataView;
   }
}
