package fendato.uql.asset.internal;

import fendato.uql.asset.AssetEntry;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AssetFolder is a folder of an asset repository as it is stored: the
 * entries of the assets and folders it holds.
 */
public class AssetFolder implements XMLSerializable, Cloneable {
   /**
    * Read a folder from its XML element.
    */
   public static AssetFolder createAssetFolder(Element elem) throws Exception {
      AssetFolder folder = new AssetFolder();
      folder.parseXML(elem);
      return folder;
   }

   /**
    * Get the entries the folder holds.
    */
   public AssetEntry[] getEntries() {
      AssetEntry[] arr = new AssetEntry[entries.size()];
      entries.copyInto(arr);
      return arr;
   }

   /**
    * Get the entry the folder holds that equals an entry, with its
    * properties, or null.
    */
   public AssetEntry getEntry(AssetEntry entry) {
      int idx = entries.indexOf(entry);
      return idx < 0 ? null : (AssetEntry) entries.get(idx);
   }

   /**
    * Check if the folder holds an entry.
    */
   public boolean containsEntry(AssetEntry entry) {
      return entries.contains(entry);
   }

   /**
    * Add an entry; an equal entry is replaced.
    */
   public void addEntry(AssetEntry entry) {
      entries.remove(entry);
      entries.add(entry);
   }

   /**
    * Remove an entry.
    */
   public void removeEntry(AssetEntry entry) {
      entries.remove(entry);
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<assetFolder>");

      for(int i = 0; i < entries.size(); i++) {
         ((AssetEntry) entries.get(i)).writeXML(writer);
      }

      writer.println("</assetFolder>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      entries.clear();
      NodeList list = elem.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         if(list.item(i) instanceof Element) {
            AssetEntry entry = new AssetEntry();
            entry.parseXML((Element) list.item(i));
            entries.add(entry);
         }
      }
   }

   @Override
   public Object clone() {
      try {
         AssetFolder folder = (AssetFolder) super.clone();
         folder.entries = (Vector) entries.clone();
         return folder;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Folders of the same entries are equal.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof AssetFolder && entries.equals(((AssetFolder) obj).entries);
   }

   @Override
   public int hashCode() {
      return entries.hashCode();
   }

   private Vector entries = new Vector();
}
