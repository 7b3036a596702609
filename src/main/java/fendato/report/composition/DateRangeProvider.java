package fendato.report.composition;

import fendato.uql.asset.DateCondition;
import fendato.uql.asset.DateRangeAssembly;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DateRangeProvider holds the date ranges a condition may name: the built-in
 * date conditions, and the date range assemblies of the worksheets in use.
 */
public class DateRangeProvider implements XMLSerializable, Serializable {
   /**
    * Create an empty provider, to be read from XML.
    */
   public DateRangeProvider() {
      this(new DateCondition[0], new DateRangeAssembly[0]);
   }

   /**
    * Create a provider.
    * @param builtin the built-in date conditions.
    * @param ranges the date range assemblies.
    */
   public DateRangeProvider(DateCondition[] builtin, DateRangeAssembly[] ranges) {
      this.builtin = builtin;
      this.ranges = ranges;
   }

   /**
    * Get the built-in date conditions.
    */
   public DateCondition[] getBuiltinDateConditions() {
      return builtin;
   }

   /**
    * Get the date range assemblies.
    */
   public DateRangeAssembly[] getDateRangeAssemblies() {
      return ranges;
   }

   /**
    * Write the provider: its built-in conditions, then its ranges.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<dateRangeProvider class=\"" + getClass().getName() + "\">");
      writer.println("<builtin>");

      for(int i = 0; i < builtin.length; i++) {
         builtin[i].writeXML(writer);
      }

      writer.println("</builtin>");
      writer.println("<ranges>");

      for(int i = 0; i < ranges.length; i++) {
         ranges[i].writeXML(writer);
      }

      writer.println("</ranges>");
      writer.println("</dateRangeProvider>");
   }

   /**
    * Read the provider written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      NodeList list = getConditions(elem, "builtin");
      builtin = new DateCondition[list.getLength()];

      for(int i = 0; i < builtin.length; i++) {
         builtin[i] = (DateCondition) createCondition((Element) list.item(i));
      }

      list = getConditions(elem, "ranges");
      ranges = new DateRangeAssembly[list.getLength()];

      for(int i = 0; i < ranges.length; i++) {
         ranges[i] = (DateRangeAssembly) createCondition((Element) list.item(i));
      }
   }

   private static NodeList getConditions(Element elem, String tag) {
      return Tool.getChildNodesByTagName(Tool.getChildNodeByTagName(elem, tag), "condition");
   }

   private static Object createCondition(Element node) throws Exception {
      XMLSerializable cond = (XMLSerializable) Class.forName(Tool.getAttribute(node, "class"))
         .getDeclaredConstructor().newInstance();
      cond.parseXML(node);
      return cond;
   }

   private DateCondition[] builtin;
   private DateRangeAssembly[] ranges;
}
