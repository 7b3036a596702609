package fendato.uql.asset;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A worksheet is a sheet of data assemblies (tables). One of its tables is
 * the primary assembly: the table a report or a viewsheet bound to the
 * worksheet takes its data from.
 */
public class Worksheet extends AbstractSheet {
   /**
    * Create an empty worksheet.
    */
   public Worksheet() {
      super();
   }

   /**
    * Get an assembly.
    * @param name the name of the assembly.
    * @return the assembly, or null if the worksheet holds none of the name.
    */
   public Assembly getAssembly(String name) {
      for(int i = 0; i < assemblies.size(); i++) {
         Assembly assembly = (Assembly) assemblies.get(i);

         if(assembly.getName().equals(name)) {
            return assembly;
         }
      }

      return null;
   }

   /**
    * Get all the assemblies, in the order they were added.
    */
   public Assembly[] getAssemblies() {
      Assembly[] arr = new Assembly[assemblies.size()];
      assemblies.copyInto(arr);
      return arr;
   }

   /**
    * Add an assembly, replacing the assembly of the same name.
    * @param assembly the assembly.
    */
   public void addAssembly(Assembly assembly) {
      Assembly old = getAssembly(assembly.getName());

      if(old != null) {
         assemblies.set(assemblies.indexOf(old), assembly);
      }
      else {
         assemblies.add(assembly);
      }
   }

   /**
    * Set the primary assembly.
    * @param name the name of the primary assembly.
    */
   public void setPrimaryAssembly(String name) {
      this.primary = name;
   }

   /**
    * Get the name of the primary assembly, or null if none is set.
    */
   public String getPrimaryAssemblyName() {
      return primary;
   }

   /**
    * Write the worksheet: its assemblies, each with its class name.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<worksheet");

      if(primary != null) {
         writer.print(" primary=\"" + Tool.escape(primary) + "\"");
      }

      writer.println(">");

      for(int i = 0; i < assemblies.size(); i++) {
         Assembly assembly = (Assembly) assemblies.get(i);
         writer.println("<assembly class=\"" + assembly.getClass().getName() + "\">");
         assembly.writeXML(writer);
         writer.println("</assembly>");
      }

      writer.println("</worksheet>");
   }

   /**
    * Read the worksheet written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      primary = Tool.getAttribute(elem, "primary");
      assemblies.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "assembly");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         Assembly assembly = (Assembly) Class.forName(Tool.getAttribute(node, "class"))
            .getDeclaredConstructor().newInstance();
         assembly.parseXML(Tool.getFirstChildNode(node));
         assemblies.add(assembly);
      }
   }

   /**
    * Clone the worksheet with clones of its assemblies.
    */
   @Override
   public Object clone() {
      Worksheet ws = (Worksheet) super.clone();
      ws.assemblies = new Vector();

      for(int i = 0; i < assemblies.size(); i++) {
         ws.assemblies.add(((Assembly) assemblies.get(i)).clone());
      }

      return ws;
   }

   private String primary;
   private Vector assemblies = new Vector();
}
