package fendato.report.filter;

import fendato.uql.schema.UserVariable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The named highlights of a value, a cell or a map layer, in the order they
 * were defined. Highlights are kept by level (a map layer name); those of
 * text and tables stand in the default level. Saved as a HighlightGroup tag
 * holding one HighlightAttr tag per highlight.
 */
public class HighlightGroup implements XMLSerializable, Cloneable,
   Serializable
{
   /**
    * The level of highlights that name no level.
    */
   public static final String DEFAULT_LEVEL = "";

   /**
    * Get the names of the levels that hold highlights.
    */
   public String[] getLevels() {
      return (String[]) levels.keySet().toArray(new String[levels.size()]);
   }

   /**
    * Get the highlight names of the default level.
    */
   public String[] getNames() {
      return getNames(DEFAULT_LEVEL);
   }

   /**
    * Get the highlight names of a level.
    */
   public String[] getNames(String level) {
      Vector list = getList(level);
      String[] names = new String[list.size()];

      for(int i = 0; i < names.length; i++) {
         names[i] = ((Highlight) list.elementAt(i)).getName();
      }

      return names;
   }

   /**
    * Get a highlight of the default level by name.
    */
   public Highlight getHighlight(String name) {
      return getHighlight(DEFAULT_LEVEL, name);
   }

   /**
    * Get a highlight of a level by name, null if none.
    */
   public Highlight getHighlight(String level, String name) {
      Vector list = getList(level);

      for(int i = 0; i < list.size(); i++) {
         Highlight hl = (Highlight) list.elementAt(i);

         if(Tool.equals(hl.getName(), name)) {
            return hl;
         }
      }

      return null;
   }

   /**
    * Get the number of highlights of a level.
    */
   public int getHighlightCount(String level) {
      return getList(level).size();
   }

   /**
    * Remove the highlights of a level.
    */
   public void removeHighlights(String level) {
      levels.remove(level);
   }

   /**
    * Get the variables used in the conditions of all highlights.
    */
   public UserVariable[] getAllVariables() {
      Vector vars = new Vector();

      for(Enumeration e = levels.elements(); e.hasMoreElements();) {
         Vector list = (Vector) e.nextElement();

         for(int i = 0; i < list.size(); i++) {
            UserVariable[] arr = ((Highlight) list.elementAt(i)).getAllVariables();

            for(int j = 0; j < arr.length; j++) {
               vars.addElement(arr[j]);
            }
         }
      }

      UserVariable[] arr = new UserVariable[vars.size()];
      vars.copyInto(arr);
      return arr;
   }

   /**
    * Write the group as a HighlightGroup tag.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<HighlightGroup>");

      for(Enumeration e = levels.keys(); e.hasMoreElements();) {
         String level = (String) e.nextElement();
         Vector list = getList(level);

         for(int i = 0; i < list.size(); i++) {
            ((Highlight) list.elementAt(i)).writeXML(writer,
               DEFAULT_LEVEL.equals(level) ? null : level);
         }
      }

      writer.println("</HighlightGroup>");
   }

   /**
    * Read the group from a HighlightGroup tag; a HighlightAttr of type
    * "table" is a column highlight, any other a text highlight.
    */
   public void parseXML(Element tag) throws Exception {
      levels.clear();
      NodeList nodes = Tool.getChildNodesByTagName(tag, "HighlightAttr");

      for(int i = 0; i < nodes.getLength(); i++) {
         Element node = (Element) nodes.item(i);
         Highlight hl = "table".equalsIgnoreCase(Tool.getAttribute(node, "type")) ?
            (Highlight) new ColumnHighlight() : new TextHighlight();
         hl.parseXML(node);
         String level = Tool.getAttribute(node, "level");
         level = level == null ? DEFAULT_LEVEL : level;
         Vector list = (Vector) levels.get(level);

         if(list == null) {
            list = new Vector();
            levels.put(level, list);
         }

         list.addElement(hl);
      }
   }

   /**
    * Make a copy; the highlights are copied too.
    */
   @Override
   public Object clone() {
      try {
         HighlightGroup group = (HighlightGroup) super.clone();
         group.levels = new Hashtable();

         for(Enumeration e = levels.keys(); e.hasMoreElements();) {
            Object level = e.nextElement();
            Vector list = (Vector) levels.get(level);
            Vector list2 = new Vector();

            for(int i = 0; i < list.size(); i++) {
               list2.addElement(((Highlight) list.elementAt(i)).clone());
            }

            group.levels.put(level, list2);
         }

         return group;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private Vector getList(String level) {
      Vector list = (Vector) levels.get(level == null ? DEFAULT_LEVEL : level);
      return list == null ? new Vector() : list;
   }

   private Hashtable levels = new Hashtable();
}
