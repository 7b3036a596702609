package fendato.report.internal.binding;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The binding of a map element: the source, the conditions and the column
 * selection as for any element, and in place of a grouping the map
 * attribute, which gathers the rows by the features of the map's layers.
 */
public class MapBindingAttr extends BindingAttr {
   /**
    * Create a map binding without layers.
    */
   public MapBindingAttr() {
      super();
      setType(3);
   }

   /**
    * Get the map attribute.
    */
   public MapAttr getMapAttr() {
      return map;
   }

   /**
    * Set the map attribute.
    */
   public void setMapAttr(MapAttr map) {
      this.map = map;
   }

   /**
    * Get the steps before the post binding: the conditions, then the map.
    */
   @Override
   protected Enumeration getAttrs(boolean executing) {
      Vector steps = new Vector();

      for(Enumeration e = super.getAttrs(executing); e.hasMoreElements();) {
         steps.addElement(e.nextElement());
      }

      if(map != null) {
         steps.addElement(map);
      }

      return steps.elements();
   }

   /**
    * Write the steps of the binding and the map attribute.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(map != null) {
         map.writeXML(writer);
      }
   }

   /**
    * Read the steps of the binding; the filter of the map class is the map
    * attribute.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      NodeList list = elem.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         if(list.item(i) instanceof Element &&
            ((Element) list.item(i)).getTagName().equals("filter") &&
            MapAttr.class.getName().equals(DataAttr.getQualifiedClassName(
               ((Element) list.item(i)).getAttribute("class"))))
         {
            map = new MapAttr();
            map.parseXML((Element) list.item(i));
         }
      }
   }

   /**
    * Copy the binding and its map attribute.
    */
   @Override
   public Object clone() {
      MapBindingAttr attr = (MapBindingAttr) super.clone();

      if(attr != null && map != null) {
         attr.map = (MapAttr) map.clone();
      }

      return attr;
   }

   private MapAttr map = new MapAttr();
}
