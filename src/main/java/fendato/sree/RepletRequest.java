package fendato.sree;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RepletRequest is a named request sent to a replet, such as "create" or
 * "init", with parameters. Parameter values may be strings, numbers,
 * booleans, dates or arrays of these. Hints carry information for the
 * server that isn't a parameter of the replet.
 */
public class RepletRequest implements Serializable, Cloneable {
   /**
    * Create a request.
    * @param name the request name.
    */
   public RepletRequest(String name) {
      this.name = name;
   }

   /**
    * Get the request name.
    */
   public String getRequestName() {
      return name;
   }

   /**
    * Set the request name.
    */
   public void setRequestName(String name) {
      this.name = name;
   }

   /**
    * Set a parameter. A null value removes it.
    */
   public void setParameter(String name, Object value) {
      if(value == null) {
         remove(name);
         return;
      }

      if(!params.containsKey(name)) {
         order.addElement(name);
      }

      params.put(name, value);
   }

   /**
    * Get a parameter value, or null if not set.
    */
   public Object getParameter(String name) {
      return params.get(name);
   }

   /**
    * Check if a parameter is set.
    */
   public boolean contains(String name) {
      return params.containsKey(name);
   }

   /**
    * Remove a parameter.
    */
   public void remove(String name) {
      params.remove(name);
      order.removeElement(name);
   }

   /**
    * Get the parameter names, in the order they were set.
    */
   public Enumeration getParameterNames() {
      return ((Vector) order.clone()).elements();
   }

   /**
    * Get the number of parameters.
    */
   public int getParameterCount() {
      return params.size();
   }

   /**
    * Copy all parameters of another request into this one; a null request
    * copies nothing.
    */
   public void setParameters(RepletRequest req) {
      if(req == null) {
         return;
      }

      Enumeration names = req.getParameterNames();

      while(names.hasMoreElements()) {
         String key = (String) names.nextElement();
         setParameter(key, req.getParameter(key));
      }
   }

   /**
    * Remove the parameters that are set in another request.
    */
   public void removeParameters(RepletRequest req) {
      Enumeration names = req.getParameterNames();

      while(names.hasMoreElements()) {
         remove((String) names.nextElement());
      }
   }

   /**
    * Check if a parameter is one the server uses for itself and not a
    * parameter of the replet: its name starts and ends with "__", or it is
    * disableParameterSheet.
    */
   public boolean isInternalParameter(String name) {
      return name != null &&
         (name.startsWith("__") && name.endsWith("__") && name.length() > 3 ||
          name.equals("disableParameterSheet"));
   }

   /**
    * Get a parameter as a string, or an empty string if not set. Of a
    * parameter posted more than once (an array), the first value counts, as
    * in a servlet request.
    */
   public String getString(String name) {
      Object val = getParameter(name);

      if(val instanceof Object[]) {
         val = ((Object[]) val).length == 0 ? null : ((Object[]) val)[0];
      }

      return val == null ? "" : val.toString();
   }

   /**
    * Get a parameter as a boolean. A string is true if it is "true".
    */
   public boolean getBoolean(String name) {
      Object val = getParameter(name);

      if(val instanceof Boolean) {
         return ((Boolean) val).booleanValue();
      }

      return val != null && val.toString().equalsIgnoreCase("true");
   }

   /**
    * Get a parameter as an int, 0 if not set or not a number.
    */
   public int getInt(String name) {
      return (int) getDouble(name);
   }

   /**
    * Get a parameter as a long, 0 if not set or not a number.
    */
   public long getLong(String name) {
      Object val = getParameter(name);

      if(val instanceof Number) {
         return ((Number) val).longValue();
      }

      try {
         return val == null ? 0L : Long.parseLong(val.toString().trim());
      }
      catch(NumberFormatException ex) {
         return (long) getDouble(name);
      }
   }

   /**
    * Get a parameter as a double, 0 if not set or not a number.
    */
   public double getDouble(String name) {
      Object val = getParameter(name);

      if(val instanceof Number) {
         return ((Number) val).doubleValue();
      }

      try {
         return val == null ? 0 : Double.parseDouble(val.toString().trim());
      }
      catch(NumberFormatException ex) {
         return 0;
      }
   }

   /**
    * Get a parameter as a date, or null if it isn't a date.
    */
   public Date getDate(String name) {
      Object val = getParameter(name);

      if(val instanceof Date || val == null) {
         return (Date) val;
      }

      Object date = Tool.getData(Tool.DATE, val.toString());
      return date instanceof Date ? (Date) date : null;
   }

   /**
    * Get a parameter as an array. A single value is an array of one, an
    * unset parameter an empty array.
    */
   public Object[] getArray(String name) {
      Object val = getParameter(name);

      if(val == null) {
         return new Object[0];
      }
      else if(val instanceof Object[]) {
         return (Object[]) val;
      }

      return new Object[] {val};
   }

   /**
    * Get the data type of a parameter value as a page script takes it: the
    * data type name (string for null), or for an array the script of an
    * array of the data type names of its items.
    */
   public String getParameterValueDataType(Object value) {
      if(!(value instanceof Object[])) {
         return Tool.getDataType(value);
      }

      Object[] arr = (Object[]) value;
      StringBuilder buf = new StringBuilder("new Array(");

      for(int i = 0; i < arr.length; i++) {
         buf.append(i > 0 ? ", '" : "'").append(Tool.getDataType(arr[i])).append("'");
      }

      return buf.append(")").toString();
   }

   /**
    * Get the data string of a parameter value as a page script takes it
    * (empty for null), or for an array the script of an array of the data
    * strings of its items.
    */
   public String getParameterValueString(Object value) {
      if(!(value instanceof Object[])) {
         return value == null ? "" : Tool.getDataString(value);
      }

      Object[] arr = (Object[]) value;
      StringBuilder buf = new StringBuilder("new Array(");

      for(int i = 0; i < arr.length; i++) {
         String str = arr[i] == null ? "" : Tool.getDataString(arr[i]);
         buf.append(i > 0 ? ", '" : "'").append(Tool.escapeJavascript(str)).append("'");
      }

      return buf.append(")").toString();
   }

   /**
    * Set a hint, information for the server that isn't a replet parameter.
    * A null value removes it.
    */
   public void setHint(String name, Object value) {
      if(value == null) {
         hints.remove(name);
      }
      else {
         hints.put(name, value);
      }
   }

   /**
    * Get a hint, or null if not set.
    */
   public Object getHint(String name) {
      return hints.get(name);
   }

   /**
    * Write the request as a Request element: each parameter is a Parameter
    * element with its name, type (String, Boolean, Integer, Double, Date or
    * Time) and value; an array parameter holds its items as Parameter
    * elements of its own.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<Request name=\"" + Tool.escape(name) + "\">");
      Enumeration names = getParameterNames();

      while(names.hasMoreElements()) {
         String key = (String) names.nextElement();
         Object val = getParameter(key);

         if(val instanceof Object[]) {
            Object[] arr = (Object[]) val;
            writer.println("<Parameter name=\"" + Tool.escape(key) +
                           "\" type=\"Array\">");

            for(int i = 0; i < arr.length; i++) {
               writeParameter(writer, "", arr[i]);
            }

            writer.println("</Parameter>");
         }
         else {
            writeParameter(writer, key, val);
         }
      }

      writer.println("</Request>");
   }

   private static void writeParameter(PrintWriter writer, String key,
                                      Object val)
   {
      String type = "String";
      String str = String.valueOf(val);

      if(val instanceof Boolean) {
         type = "Boolean";
      }
      else if(val instanceof Integer) {
         type = "Integer";
      }
      else if(val instanceof Double) {
         type = "Double";
      }
      else if(val instanceof java.sql.Time) {
         type = "Time";
         str = new SimpleDateFormat(TIME_FORMAT).format((Date) val);
      }
      else if(val instanceof Date) {
         type = "Date";
         str = new SimpleDateFormat(DATE_FORMAT).format((Date) val);
      }

      writer.println("<Parameter name=\"" + Tool.escape(key) + "\" type=\"" +
                     type + "\"" + (val == null ? "" :
                     " value=\"" + Tool.escape(str) + "\"") + "/>");
   }

   /**
    * Read the request from a Request element.
    */
   public void parseXML(Element elem) throws Exception {
      String str = Tool.getAttribute(elem, "name");

      if(str != null) {
         name = str;
      }

      NodeList list = Tool.getChildNodesByTagName(elem, "Parameter");

      for(int i = 0; i < list.getLength(); i++) {
         Element pnode = (Element) list.item(i);
         String key = Tool.getAttribute(pnode, "name");

         if("Array".equals(Tool.getAttribute(pnode, "type"))) {
            NodeList items = Tool.getChildNodesByTagName(pnode, "Parameter");
            Object[] arr = new Object[items.getLength()];

            for(int j = 0; j < arr.length; j++) {
               arr[j] = readParameter((Element) items.item(j));
            }

            setParameter(key, arr);
         }
         else {
            setParameter(key, readParameter(pnode));
         }
      }
   }

   private static Object readParameter(Element elem) throws Exception {
      String type = Tool.getAttribute(elem, "type");
      String val = Tool.getAttribute(elem, "value");

      if(val == null) {
         return null;
      }
      else if("Boolean".equals(type)) {
         return Boolean.valueOf(val);
      }
      else if("Integer".equals(type)) {
         return Integer.valueOf(val);
      }
      else if("Double".equals(type)) {
         return Double.valueOf(val);
      }
      else if("Date".equals(type)) {
         return new SimpleDateFormat(DATE_FORMAT).parse(val);
      }
      else if("Time".equals(type)) {
         return new java.sql.Time(
            new SimpleDateFormat(TIME_FORMAT).parse(val).getTime());
      }

      return val;
   }

   /**
    * Copy the request.
    */
   public Object clone() {
      try {
         RepletRequest req = (RepletRequest) super.clone();
         req.params = (Hashtable) params.clone();
         req.order = (Vector) order.clone();
         req.hints = (Hashtable) hints.clone();
         return req;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Copy the request under another name.
    */
   public RepletRequest clone(String name) {
      RepletRequest req = (RepletRequest) clone();
      req.setRequestName(name);
      return req;
   }

   public String toString() {
      return "RepletRequest[" + name + ": " + params + "]";
   }

   private static final String DATE_FORMAT = "yyyy-MM-dd";
   private static final String TIME_FORMAT = "HH:mm:ss";
   private String name;
   private Hashtable params = new Hashtable();
   private Vector order = new Vector();
   private Hashtable hints = new Hashtable();
   private static final long serialVersionUID = 1L;
}
