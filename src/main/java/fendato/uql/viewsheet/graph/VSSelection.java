package fendato.uql.viewsheet.graph;

import fendato.uql.asset.AssetObject;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * VSSelection is a selection of the data points of a viewsheet chart, by
 * brushing or zooming. A point is given by the values of the fields that
 * identify it (field name to value, as text).
 */
public class VSSelection implements AssetObject {
   /**
    * Create an empty selection.
    */
   public VSSelection() {
      super();
   }

   /**
    * Add a point.
    * @param point the values of the fields of the point.
    */
   public void addPoint(Map point) {
      points.add(new LinkedHashMap(point));
   }

   /**
    * Get a point.
    */
   public Map getPoint(int idx) {
      return (Map) points.get(idx);
   }

   /**
    * Get the number of points.
    */
   public int getPointCount() {
      return points.size();
   }

   /**
    * Check if no point is selected.
    */
   public boolean isEmpty() {
      return points.isEmpty();
   }

   /**
    * Write the selection.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<VSSelection>");

      for(int i = 0; i < points.size(); i++) {
         writer.print("<point>");

         for(Iterator it = getPoint(i).entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            writer.print("<value field=\"" + Tool.escape((String) entry.getKey()) +
                         "\"><![CDATA[" + entry.getValue() + "]]></value>");
         }

         writer.println("</point>");
      }

      writer.println("</VSSelection>");
   }

   /**
    * Read the selection written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      points.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "point");

      for(int i = 0; i < list.getLength(); i++) {
         NodeList values = Tool.getChildNodesByTagName(list.item(i), "value");
         Map point = new LinkedHashMap();

         for(int j = 0; j < values.getLength(); j++) {
            Element node = (Element) values.item(j);
            point.put(Tool.getAttribute(node, "field"), Tool.getValue(node));
         }

         points.add(point);
      }
   }

   /**
    * Clone the selection with copies of its points.
    */
   @Override
   public Object clone() {
      try {
         VSSelection sel = (VSSelection) super.clone();
         sel.points = new ArrayList();

         for(int i = 0; i < points.size(); i++) {
            sel.points.add(new LinkedHashMap(getPoint(i)));
         }

         return sel;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Two selections are equal when they hold the same points.
    */
   public boolean equals(Object obj) {
      return obj instanceof VSSelection && points.equals(((VSSelection) obj).points);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return points.hashCode();
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "VSSelection" + points;
   }

   private List points = new ArrayList();
}
