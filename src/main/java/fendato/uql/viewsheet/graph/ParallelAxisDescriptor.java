/*
 * Extends the base axis descriptor with a map of titles, keyed and valued by strings, and carries
 * that map through content equality, XML output, XML parsing and cloning. Writing puts a titles
 * element after the base contents, with one title element per entry holding a key and a value in
 * CDATA. Parsing fills the map from the first and second child nodes of each title element.
 */
package fendato.uql.viewsheet.graph;

import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParallelAxisDescriptor extends AxisDescriptor {
   public ParallelAxisDescriptor() {
      super();
      // The map starts empty, so parseContents can add entries without a null check.
      this.titles = new HashMap();
   }

   /**
    * Get the titles map.
    * @return the titles map.
    */
   public Map getTitlesMap() {
      return this.titles;
   }

   /**
    * Check if the content is equal.
    * @return <tt>true</tt> if equal, <tt>false</tt> otherwise.
    */
   @Override
   public boolean equalsContent(Object obj) {
      // The base comparison runs first, and any object that is not a ParallelAxisDescriptor is
      // unequal even if the base fields match.
      if(!super.equalsContent(obj) || !(obj instanceof ParallelAxisDescriptor)) {
         return false;
      }

      final ParallelAxisDescriptor descriptor = (ParallelAxisDescriptor) obj;

      if(!Tool.equals(this.titles, descriptor.getTitlesMap())) {
         return false;
      }
      
      return true;
   }

   /**
    * Write out the XML representation for this object.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<parallelAxisDescriptor ");
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.println("</parallelAxisDescriptor>");
   }

   /**
    * Parse contents of this element.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      Element tchild = Tool.getChildNodeByTagName(elem, "titles");
      Element telem;
      String tvalue;
      String tvalue2;

      if(tchild != null) {
         NodeList tlist = Tool.getChildNodesByTagName(tchild, "title");

         for(int i=0; i < tlist.getLength(); i++) {
            telem = (Element) tlist.item(i);
            tvalue = Tool.getValue(Tool.getNthChildNode(telem, 0));
            tvalue2 = Tool.getValue(Tool.getNthChildNode(telem, 1));

            // A repeated key overwrites the earlier entry, and entries already in the map are
            // kept, not cleared.
            this.titles.put(tvalue, tvalue2);
         }
      }
   }

   /**
    * Write contents of this element.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // The titles element is written even when the map is null or empty, so the output always
      // holds it.
      writer.print("<titles>");

      if(this.titles != null) {
         for(Object key : this.titles.keySet()) {
            String val = (String) this.titles.get(key);

            writer.print("<title>");
            writer.print("<key>");
            writer.print("<![CDATA[" + key + "]]>");
            writer.println("</key>");
            writer.print("<value>");
            writer.print("<![CDATA[" + val + "]]>");
            writer.println("</value>");
            writer.print("</title>");
         }
      }

      writer.print("</titles>");
   }

   @Override
   public Object clone() {
      try {
         final ParallelAxisDescriptor desc = (ParallelAxisDescriptor) super.clone();

         if(this.titles != null) {
            // Replaces the titles field the copy got from super.clone with the map returned by
            // Tool.deepCloneMap.
            desc.titles = Tool.deepCloneMap(this.titles);
         }

         return desc;
      }
      catch(Exception ex) {
         // Any failure while cloning is logged, and the caller gets null instead of a copy.
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private Map titles;
}
