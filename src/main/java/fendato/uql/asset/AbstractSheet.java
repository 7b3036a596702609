package fendato.uql.asset;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AbstractSheet is the base of the sheets an asset repository stores
 * (worksheets, viewsheets): named assemblies. A sheet is stored as XML.
 */
public abstract class AbstractSheet implements XMLSerializable, Cloneable {
   /**
    * Get an assembly.
    * @param name the name of the assembly.
    * @return the assembly, or null if the sheet holds none of the name.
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
    * Check if the sheet holds an assembly of the name of another.
    */
   public boolean containsAssembly(Assembly assembly) {
      return getAssembly(assembly.getName()) != null;
   }

   /**
    * Get the time the sheet was last modified, in milliseconds.
    */
   public long getLastModified() {
      return modified;
   }

   /**
    * Set the time the sheet was last modified, in milliseconds.
    */
   public void setLastModified(long modified) {
      this.modified = modified;
   }

   /**
    * Get the description of the sheet, null if it has none.
    */
   public String getDescription() {
      return description;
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
    * Remove an assembly.
    * @param name the assembly name.
    */
   public void removeAssembly(String name) {
      Assembly old = getAssembly(name);

      if(old != null) {
         assemblies.remove(old);
      }
   }

   /**
    * Get the address of the sheet object: the same for the same object,
    * different for another sheet even of equal content.
    */
   public String addr() {
      return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
   }

   /**
    * Write the assemblies, each with its class name.
    */
   protected void writeAssemblies(PrintWriter writer) {
      for(int i = 0; i < assemblies.size(); i++) {
         Assembly assembly = (Assembly) assemblies.get(i);
         writer.println("<assembly class=\"" + assembly.getClass().getName() + "\">");
         assembly.writeXML(writer);
         writer.println("</assembly>");
      }
   }

   /**
    * Read the assemblies written by writeAssemblies.
    */
   protected void parseAssemblies(Element elem) throws Exception {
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
    * Clone the sheet with clones of its assemblies.
    */
   @Override
   public Object clone() {
      try {
         AbstractSheet sheet = (AbstractSheet) super.clone();
         sheet.assemblies = new Vector();

         for(int i = 0; i < assemblies.size(); i++) {
            sheet.assemblies.add(((Assembly) assemblies.get(i)).clone());
         }

         return sheet;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private Vector assemblies = new Vector();
   private long modified;
   private String description;
}
