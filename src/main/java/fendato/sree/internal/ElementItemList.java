/*
 * Holds report elements as six-slot rows and writes each as a reportElement tag inside a tag named
 * by the list. addElement and writeXML share the row layout by position; parseXML reads nothing,
 * so rows only come from addElement.
 */
package fendato.sree.internal;

import fendato.report.internal.binding.BindingAttr;
import fendato.util.ItemList;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ElementItemList, a list of the element items.
 */
public class ElementItemList extends ItemList {
   /**
    * Constructor.
    */
   public ElementItemList(String name) {
      super(name);
   }

   /**
    * Add an element.
    */
   public void addElement(String name, ItemList list, boolean crosstab,
			  boolean tableGroupable, BindingAttr attr, String type)
   {
      // Slot order must match the casts in writeXML, or it fails with a ClassCastException.
      Object[] row = new Object[6];
      row[0] = name;
      row[1] = list;
      row[2] = new Boolean(crosstab);
      row[3] = new Boolean(tableGroupable);
      row[4] = attr;
      row[5] = type;
      items.add(row);
   }

   /**
    * Write this object content to the specified writer.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<" + name + ">");

      for(int i = 0; i < items.size(); i++) {
	 Object[] obj = (Object[]) items.get(i);

	 String name = (String) obj[0];
	 ItemList list = (ItemList) obj[1];
	 boolean ctab = ((Boolean) obj[2]).booleanValue();
	 boolean tableGroupable = ((Boolean) obj[3]).booleanValue();
	 BindingAttr attr = (BindingAttr) obj[4];
	 // A null type throws here, since toString is called on it.
	 String type = obj[5].toString();

	 writer.print("<reportElement name=\"" + name + "\"");

	 if(ctab) {
	    writer.print(" type=\"crosstab\"");
	 }
	 else {
	    writer.print(" type=\"regular\"");
	 }

	 if(tableGroupable) {
	    writer.print(" tableGroupable=\"true\"");
	 }
	 else {
	    writer.print(" tableGroupable=\"false\"");
	 }

	 // the element type
	 writer.print(" elemType=\"" + type + "\"");

	 writer.print(">");
	 // The row's item list and binding attribute must both be non-null.
	 list.writeXML(writer);
	 attr.writeXML(writer);
	 writer.print("</reportElement>");
      }

      // The loop-local name is out of scope, so this closes with the list's own name.
      writer.print("</" + name + ">");
   }

   /**
    * Parse the model XML text. Does nothing.
    */
   public void parseXML(Element tag) throws Exception {
   }
}
