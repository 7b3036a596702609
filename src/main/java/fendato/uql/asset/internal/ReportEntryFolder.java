package fendato.uql.asset.internal;

import fendato.report.ReportLog;
import fendato.uql.asset.AssetObject;
import fendato.uql.asset.ReportEntry;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ReportEntryFolder represents a set of report entries.
 */
public class ReportEntryFolder implements AssetObject {
   /**
    * Create a report entry folder from XML.
    * @param elem the element containing the XML.
    * @return the report entry folder.
    */
   public static ReportEntryFolder ReportEntryFolder(Element elem) throws Exception {
      ReportEntryFolder folder = new ReportEntryFolder();
      folder.parseXML(elem);
      return folder;
   }

   /**
    * Get the report entries in this folder.
    *
    * @return the report entries.
    */
   public ReportEntry[] getEntries() {
      ReportEntry[] entry = new ReportEntry[entries.size()];
      return (ReportEntry[]) entries.toArray(entry);
   }

   /**
    * Check if this folder contains an entry.
    *
    * @param entry the specified entry.
    *
    * @return <tt>true</tt> if it contains the entry; <tt>false</tt> otherwise.
    */
   public boolean containsEntry(ReportEntry entry) {
      return entries.contains(entry);
   }

   /**
    * Add an entry to this folder.
    *
    * @param entry the specified entry.
    *
    * @return <tt>true</tt> if this entry is successfully added;
    * <tt>false</tt> otherwise.
    */
   public boolean addEntry(ReportEntry entry) {
      return entries.add(entry);
   }

   /**
    * Remove an entry from this folder.
    *
    * @param entry the specified entry.
    *
    * @return <tt>true</tt> if the entry is found and removed;
    * <tt>false</tt> otherwise.
    */
   public boolean removeEntry(ReportEntry entry) {
      return entries.remove(entry);
   }

   /**
    * Remove all entries from this folder.
    */
   public void clear() {
      entries.clear();
   }

   /**
    * Get the string representation of this entry folder.
    * @return the string representation.
    */
   public String toString() {
      return "ReportEntryFolder: " + entries;
   }

   /**
    * Write the entry as XML to a PrintWriter stream.
    * @param output a PrintWriter stream that receives the XML output.
    */
   public void writeXML(PrintWriter output) {
      output.println("<reportEntryFolder>");

      ReportEntry entry;
      Iterator iterator = entries.iterator();

      while(iterator.hasNext()) {
         entry = (ReportEntry) iterator.next();
         entry.writeXML(output);
      }

      output.println("</reportEntryFolder>");
   }

   /**
    * Invoked when parsing the XML element.
    * @param tag the XML element tag.
    */
   public void parseXML(Element tag) throws Exception {
      NodeList nodes = Tool.getChildNodesByTagName(tag, "reportEntry");

      for(int i = 0; i < nodes.getLength(); i++) {
         Element elem = (Element) nodes.item(i);
         String cls =
            Tool.getAttribute(elem, "class");
         ReportEntry entry =
            (ReportEntry) Class.forName(cls == null ?
               "fendato.uql.asset.ReportEntry" : cls).newInstance();
         entry.parseXML(elem);

         entries.add(entry);
      }
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
         ReportEntryFolder obj = (ReportEntryFolder) super.clone();
         obj.entries = (HashSet) entries.clone();
         return obj;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return null;
      }
   }

   private HashSet entries = new HashSet();
}
