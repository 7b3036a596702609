package fendato.uql.schema;

import fendato.util.Tool;
import java.util.Hashtable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XSchema holds the type definitions read from a schema element, and names
 * the primitive types.
 */
public class XSchema {
   public static final String STRING = "string";
   public static final String BOOLEAN = "boolean";
   public static final String FLOAT = "float";
   public static final String DOUBLE = "double";
   public static final String CHAR = "char";
   public static final String CHARACTER = "character";
   public static final String BYTE = "byte";
   public static final String SHORT = "short";
   public static final String INTEGER = "integer";
   public static final String LONG = "long";
   public static final String TIME_INSTANT = "timeInstant";
   public static final String DATE = "date";
   public static final String TIME = "time";
   public static final String USER_DEFINED = "userDefined";

   /**
    * Read the type definitions, the type children of the element, as written
    * by XTypeNode.writeTreeXML.
    */
   public XSchema(Element elem) {
      NodeList list = Tool.getChildNodesByTagName(elem, "type");

      for(int i = 0; list != null && i < list.getLength(); i++) {
         XTypeNode type = parseType((Element) list.item(i));
         types.put(type.getName(), type);
      }
   }

   /**
    * Get a type definition by name.
    */
   public XTypeNode getTypeNode(String name) {
      return name == null ? null : (XTypeNode) types.get(name);
   }

   private static XTypeNode parseType(Element elem) {
      String name = Tool.getAttribute(elem, "name");
      String type = Tool.getAttribute(elem, "type");
      XTypeNode node = isPrimitiveType(type) ?
         createPrimitiveType(name, type) : new XTypeNode(name);
      String val = Tool.getAttribute(elem, "minOccurs");

      if(val != null) {
         node.setMinOccurs(Integer.parseInt(val));
      }

      val = Tool.getAttribute(elem, "maxOccurs");

      if(val != null) {
         node.setMaxOccurs(Integer.parseInt(val));
      }

      node.setFormat(Tool.getAttribute(elem, "format"));
      NodeList list = Tool.getChildNodesByTagName(elem, "attribute");

      for(int i = 0; list != null && i < list.getLength(); i++) {
         Element anode = (Element) list.item(i);
         String aname = Tool.getAttribute(anode, "name");
         node.setAttributeType(aname,
            createPrimitiveType(aname, Tool.getAttribute(anode, "type")));
      }

      list = Tool.getChildNodesByTagName(elem, "element");

      for(int i = 0; list != null && i < list.getLength(); i++) {
         node.addChild(parseType((Element) list.item(i)));
      }

      return node;
   }

   /**
    * Check if a type name is one of the primitive types.
    */
   public static boolean isPrimitiveType(String type) {
      return type != null && getTypeClass(type) != null;
   }

   /**
    * Check if a type is a number type.
    */
   public static boolean isNumberType(String type) {
      return FLOAT.equals(type) || DOUBLE.equals(type) || BYTE.equals(type) ||
         SHORT.equals(type) || INTEGER.equals(type) || LONG.equals(type);
   }

   /**
    * Check if a type is a date, time or time instant type.
    */
   public static boolean isDateType(String type) {
      return DATE.equals(type) || TIME.equals(type) || TIME_INSTANT.equals(type);
   }

   /**
    * Create an unnamed type node of a primitive type.
    */
   public static XTypeNode createPrimitiveType(String type) {
      return createPrimitiveType(null, type);
   }

   /**
    * Create a type node of a primitive type. An unknown type gives a string
    * type.
    */
   public static XTypeNode createPrimitiveType(String name, String type) {
      if(!isPrimitiveType(type) || STRING.equals(type)) {
         return new StringType(name);
      }
      else if(BOOLEAN.equals(type)) {
         return new BooleanType(name);
      }
      else if(DOUBLE.equals(type)) {
         return new DoubleType(name);
      }
      else if(DATE.equals(type)) {
         return new DateType(name);
      }
      else if(TIME.equals(type)) {
         return new TimeType(name);
      }
      else if(TIME_INSTANT.equals(type)) {
         return new TimeInstantType(name);
      }

      return new PrimitiveType(name, intern(type));
   }

   /**
    * Create a type node of the primitive type of a java class. A class that
    * is not of a primitive type gives a string type.
    */
   public static XTypeNode createPrimitiveType(String name, Class cls) {
      String type = STRING;

      for(int i = 0; i < NAMES.length; i++) {
         Class tcls = getTypeClass(NAMES[i]);

         if(tcls == cls || cls.isPrimitive() && tcls.getName().toLowerCase().
            startsWith("java.lang." + cls.getName()))
         {
            type = NAMES[i];
            break;
         }
      }

      return createPrimitiveType(name, type);
   }

   /**
    * Get the java class of the values of a primitive type, or null if the
    * type is not primitive.
    */
   public static Class getTypeClass(String type) {
      if(type == null) {
         return null;
      }

      switch(type) {
      case STRING: return String.class;
      case BOOLEAN: return Boolean.class;
      case FLOAT: return Float.class;
      case DOUBLE: return Double.class;
      case CHAR: case CHARACTER: return Character.class;
      case BYTE: return Byte.class;
      case SHORT: return Short.class;
      case INTEGER: return Integer.class;
      case LONG: return Long.class;
      case TIME_INSTANT: return java.sql.Timestamp.class;
      case DATE: return java.sql.Date.class;
      case TIME: return java.sql.Time.class;
      default: return null;
      }
   }

   private static String intern(String type) {
      for(int i = 0; i < NAMES.length; i++) {
         if(NAMES[i].equals(type)) {
            return NAMES[i];
         }
      }

      return type;
   }

   private static final String[] NAMES = {STRING, BOOLEAN, FLOAT, DOUBLE, CHAR,
      CHARACTER, BYTE, SHORT, INTEGER, LONG, TIME_INSTANT, DATE, TIME};
   private Hashtable types = new Hashtable();
}
