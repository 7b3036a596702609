package fendato.report.io.helper;

import fendato.report.internal.binding.OrderInfo;

import org.w3c.dom.Element;

/**
 * Reads the sort order of a group (a groupSort tag) into an OrderInfo.
 */
public class OrderInfoHelper extends ReportHelper {
   /**
    * Read the order of a group.
    * @param elem the groupSort tag, or null if the group has none.
    * @param obj the order (an Integer) the group takes without a groupSort
    * tag, or null for ascending.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      OrderInfo info = obj instanceof Integer ?
         new OrderInfo(((Integer) obj).intValue()) : new OrderInfo();

      if(elem != null) {
         info.parseXML(elem);
      }

      return info;
   }
}
