/*
 * Turns chart settings held in three maps into XML. The maps are set through the setters and share
 * one key set. writeXML writes an opening tag, then four parallel item lists whose entries line up
 * by position, then the closing tag. Nothing is read back, since parseXML leaves the object
 * unchanged.
 */
package fendato.report.internal.info;

import fendato.util.ItemList;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

public class ChartConfigInfo implements Cloneable, Serializable, XMLSerializable
{
   public String getTagName()
   {
      return "chartConfigInfo";
   }

   /**
    * set coords
    */
   public void setCoords(HashMap coords)
   {
      this.coords = coords;
   }

   /**
    * set displayNames
    */
   public void setDisplayNames(HashMap displayNames)
   {
      this.displayNames = displayNames;
   }

   /**
    * set effect3Ds
    */
   public void setEffect3Ds(HashMap effect3Ds)
   {
      this.effect3Ds = effect3Ds;
   }

   public void writeXML(PrintWriter writer)
   {
      writer.print("<" + getTagName());
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.println("</" + getTagName() + ">");
   }

   private void writeAttributes(PrintWriter writer)
   {
   }

   private void writeContents(PrintWriter writer)
   {
      // Nothing is written when coords is null or empty. Otherwise every coords key is also looked
      // up in displayNames and effect3Ds, so both of those maps must be set first.
      if(coords != null && coords.size() > 0)
      {
         Iterator itr = coords.keySet().iterator();
         ItemList styleList = new ItemList("styles");
         ItemList coordList = new ItemList("coords");
         ItemList displayNameList = new ItemList("displayNames");
         ItemList effect3DList = new ItemList("effect3Ds");
         // Keys come in the iteration order of coords, and each list gets one item per key.
         // Position n in every list therefore belongs to the same key, and a key missing from the
         // other maps adds a null at that position.
         while(itr.hasNext())
         {
            Object key = itr.next();
            styleList.addItem(key);
            coordList.addItem(coords.get(key));
            displayNameList.addItem(displayNames.get(key));
            effect3DList.addItem(effect3Ds.get(key));
         }
         styleList.writeXML(writer);
         coordList.writeXML(writer);
         displayNameList.writeXML(writer);
         effect3DList.writeXML(writer);
      }
   }

   public void parseXML(Element tag)
         throws Exception
   {}

   private HashMap coords = null;
   private HashMap displayNames = null;
   private HashMap effect3Ds = null;
}
