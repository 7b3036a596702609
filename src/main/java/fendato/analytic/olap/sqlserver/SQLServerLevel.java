package fendato.analytic.olap.sqlserver;

import fendato.uql.XCubeMember;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Implementation of a level of a dimension.
 */
public class SQLServerLevel implements XCubeMember {
   /**
    * Create an empty level.
    */
   public SQLServerLevel() {
   }

   /**
    * Create a level with the given name.
    */
   public SQLServerLevel(String name) {
      this();
      this.name= name;
   }

   /**
    * Get level name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the level name.
    */
   public void setName(String name) {
      this.name= name;
   }

   /**
    * Get unique level name.
    */
   public String getUniqueName() {
      return uniqueName;
   }

   /**
    * Set the unique level name.
    */
   public void setUniqueName(String uniqueName) {
      this.uniqueName= uniqueName;
   }

   /**
    * Get level scope.
    */
   public int getNumber() {
      return number;
   }

   /**
    * Set level scope.
    */
   public void setNumber(int number) {
      this.number = number;
   }

   /**
    * Get the level data reference.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set the level data reference.
    */
   public void setDataRef(DataRef ref) {
      this.ref= ref;
   }

   /**
    * Get the level scope type.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the level scope type.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * A level has no folder, so this always returns null.
    */
   public String getFolder() {
      return null;
   }

   /**
    * Write the dimension level into print writer.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<Level name=\"");
      writer.print(Tool.escape(getName()));
      writer.print("\" uniqueName=\"");
      writer.print(Tool.escape(uniqueName));
      writer.print("\" number=\"");
      // The number is always written because an int cannot be null. An unset level writes 0.
      writer.print(number);
      writer.print("\" type=\"");
      writer.print(Tool.escape(type));
      writer.println("\">");

      writer.println("</Level>");
   }

   /**
    * Parse the dimension level.
    */
   public void parseXML(Element element) throws DOMException {
      String attr= null;

      if((attr = Tool.getAttribute(element,"name")) != null) {
         setName(attr);
      }

      if((attr = Tool.getAttribute(element,"uniqueName")) != null) {
         setUniqueName(attr);
      }

      if((attr = Tool.getAttribute(element,"type")) != null) {
         setType(attr);
      }

      if((attr = Tool.getAttribute(element,"number")) != null) {
         // The text must parse as an int, or NumberFormatException is thrown. When the attribute
         // is absent, the number stays at its current value, which is 0 for a new level.
         setNumber(Integer.valueOf(attr).intValue());
      }
   }

   @Override
   public Object clone() {
      SQLServerLevel level = new SQLServerLevel();
      level.setName(name);
      level.setUniqueName(uniqueName);

      // The data reference is copied through its own clone. It is neither written nor parsed as
      // XML, so it does not survive a write and read.
      if(ref != null) {
         level.setDataRef((DataRef) ref.clone());
      }

      level.setNumber(number);
      level.setType(type);

      return level;
   }

   private String name= null;
   private String uniqueName= null;
   private int number;
   private DataRef ref= null;
   private String type= null;
}
