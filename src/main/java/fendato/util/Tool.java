package fendato.util;

import fendato.report.ReportEnv;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Common functions used across the product: XML access, string splitting
 * and replacing, the URL, header and HTML encodings, data type conversion,
 * file and cache helpers, images and colors, and the licence check of the
 * optional components.
 */
public class Tool {
   /**
    * Type name of string data.
    */
   public static final String STRING = "string";
   /**
    * Type name of boolean data.
    */
   public static final String BOOLEAN = "boolean";
   /**
    * Type name of float data.
    */
   public static final String FLOAT = "float";
   /**
    * Type name of double data.
    */
   public static final String DOUBLE = "double";
   /**
    * Type name of character data.
    */
   public static final String CHAR = "char";
   /**
    * Type name of byte data.
    */
   public static final String BYTE = "byte";
   /**
    * Type name of short data.
    */
   public static final String SHORT = "short";
   /**
    * Type name of integer data.
    */
   public static final String INTEGER = "integer";
   /**
    * Type name of long data.
    */
   public static final String LONG = "long";
   /**
    * Type name of time instant (date and time) data.
    */
   public static final String TIME_INSTANT = "timeInstant";
   /**
    * Type name of date data.
    */
   public static final String DATE = "date";
   /**
    * Type name of time data.
    */
   public static final String TIME = "time";

   /**
    * Pattern of the date data string.
    */
   public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
   /**
    * Pattern of the time data string.
    */
   public static final String DEFAULT_TIME_PATTERN = "HH:mm:ss";
   /**
    * Pattern of the time instant data string.
    */
   public static final String DEFAULT_DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

   // ------------------------------------------------------------------ XML

   /**
    * Parse an XML document from a stream.
    */
   public static Document parseXML(InputStream input) throws Exception {
      return getDocumentBuilder().parse(new InputSource(input));
   }

   /**
    * Parse an XML document from a stream in the given encoding.
    */
   public static Document parseXML(InputStream input, String encoding)
      throws Exception
   {
      return parseXML(new InputStreamReader(input, encoding));
   }

   /**
    * Parse an XML document from a reader.
    */
   public static Document parseXML(Reader reader) throws Exception {
      return getDocumentBuilder().parse(new InputSource(reader));
   }

   private static DocumentBuilder getDocumentBuilder() throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      return factory.newDocumentBuilder();
   }

   /**
    * Release a parsed node. The DOM is left to the garbage collector.
    */
   public static void freeNode(Node node) {
      // nothing is held besides the node itself
   }

   /**
    * Get an attribute of an element, or null if the attribute is not
    * defined.
    */
   public static String getAttribute(Element elem, String name) {
      if(elem == null) {
         return null;
      }

      Node attr = elem.getAttributeNode(name);
      return attr == null ? null : attr.getNodeValue();
   }

   /**
    * Get the first child element with the tag name. If the node is a
    * document, its document element is returned if it has the name.
    */
   public static Element getChildNodeByTagName(Node node, String name) {
      if(node == null) {
         return null;
      }

      if(node instanceof Document) {
         Element root = ((Document) node).getDocumentElement();
         return root != null && name.equals(root.getTagName()) ? root : null;
      }

      NodeList list = node.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         Node child = list.item(i);

         if(child instanceof Element &&
            name.equals(((Element) child).getTagName()))
         {
            return (Element) child;
         }
      }

      return null;
   }

   /**
    * Get the child elements with the tag name.
    */
   public static NodeList getChildNodesByTagName(Node node, String name) {
      final Vector nodes = new Vector();

      if(node instanceof Document) {
         Element root = ((Document) node).getDocumentElement();

         if(root != null && name.equals(root.getTagName())) {
            nodes.addElement(root);
         }
      }
      else if(node != null) {
         NodeList list = node.getChildNodes();

         for(int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);

            if(child instanceof Element &&
               name.equals(((Element) child).getTagName()))
            {
               nodes.addElement(child);
            }
         }
      }

      return new NodeList() {
         public Node item(int index) {
            return index >= 0 && index < nodes.size() ?
               (Node) nodes.elementAt(index) : null;
         }

         public int getLength() {
            return nodes.size();
         }
      };
   }

   /**
    * Get the first child element of a node.
    */
   public static Element getFirstChildNode(Node node) {
      return getNthChildNode(node, 0);
   }

   /**
    * Get the n-th (0 based) child element of a node.
    */
   public static Element getNthChildNode(Node node, int n) {
      if(node == null) {
         return null;
      }

      NodeList list = node.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         if(list.item(i) instanceof Element) {
            if(n == 0) {
               return (Element) list.item(i);
            }

            n--;
         }
      }

      return null;
   }

   /**
    * Find the first child element of an element.
    */
   public static Element findChildElement(Element elem) {
      return getFirstChildNode(elem);
   }

   /**
    * Get the text value of a node: the text held in its CDATA sections, or
    * if it holds none, its text nodes. Null if the node holds no text.
    */
   public static String getValue(Node node) {
      return getValue(node, false, false);
   }

   /**
    * Get the text value of a node.
    * @param multiline true to keep all the text pieces of the node; false
    * to give back the CDATA or text pieces alone as {@link #getValue(Node)}.
    */
   public static String getValue(Node node, boolean multiline) {
      return getValue(node, multiline, false);
   }

   /**
    * Get the text value of a node.
    * @param multiline true to join all the text pieces of the node.
    * @param trim true to trim the result.
    */
   public static String getValue(Node node, boolean multiline, boolean trim) {
      if(node == null) {
         return null;
      }

      if(node.getNodeType() == Node.TEXT_NODE ||
         node.getNodeType() == Node.CDATA_SECTION_NODE ||
         node.getNodeType() == Node.ATTRIBUTE_NODE)
      {
         String val = node.getNodeValue();
         return trim && val != null ? val.trim() : val;
      }

      NodeList list = node.getChildNodes();
      StringBuilder text = null;
      StringBuilder cdata = null;

      for(int i = 0; i < list.getLength(); i++) {
         Node child = list.item(i);

         if(child.getNodeType() == Node.CDATA_SECTION_NODE) {
            cdata = cdata == null ? new StringBuilder() : cdata;
            cdata.append(child.getNodeValue());
         }
         else if(child.getNodeType() == Node.TEXT_NODE) {
            text = text == null ? new StringBuilder() : text;
            text.append(child.getNodeValue());
         }
      }

      String val;

      if(multiline && cdata != null && text != null &&
         text.toString().trim().length() > 0)
      {
         val = text.toString() + cdata;
      }
      else if(cdata != null) {
         val = cdata.toString();
      }
      else {
         val = text == null ? null : text.toString();
      }

      return trim && val != null ? val.trim() : val;
   }

   /**
    * Escape the XML special characters of a string (for attribute values
    * and text). Null gives back null.
    */
   public static String escape(String str) {
      if(str == null) {
         return null;
      }

      StringBuilder buf = new StringBuilder(str.length());

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         switch(c) {
         case '&':
            buf.append("&amp;");
            break;
         case '<':
            buf.append("&lt;");
            break;
         case '>':
            buf.append("&gt;");
            break;
         case '"':
            buf.append("&quot;");
            break;
         case '\'':
            buf.append("&apos;");
            break;
         default:
            buf.append(c);
         }
      }

      return buf.toString();
   }

   /**
    * Encode a string for XML text: the special characters are escaped and
    * control characters XML cannot hold are dropped.
    */
   public static String encodeXML(String str) {
      if(str == null) {
         return null;
      }

      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         if(c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
            continue;
         }

         buf.append(c);
      }

      return escape(buf.toString());
   }

   /**
    * Decode a text that was written in a CDATA section: the CDATA end
    * marker, which such a section cannot hold, is written escaped.
    */
   public static String decodeCDATA(String str) {
      return str == null ? null : replaceAll(str, "]]&gt;", "]]>");
   }

   /**
    * Parse a two dimensional string array written by writeArray2DXML.
    */
   public static String[][] parseArray2DXML(Element elem) {
      if(elem == null) {
         return null;
      }

      Element arr = "array2D".equals(elem.getTagName()) ? elem :
         getChildNodeByTagName(elem, "array2D");

      if(arr == null) {
         return null;
      }

      NodeList rows = getChildNodesByTagName(arr, "array");
      String[][] result = new String[rows.getLength()][];

      for(int i = 0; i < result.length; i++) {
         NodeList items = getChildNodesByTagName(rows.item(i), "value");
         result[i] = new String[items.getLength()];

         for(int j = 0; j < result[i].length; j++) {
            result[i][j] = "true".equals(
               getAttribute((Element) items.item(j), "null")) ?
               null : byteDecode(getValue(items.item(j)));

            if(result[i][j] == null && !"true".equals(
               getAttribute((Element) items.item(j), "null")))
            {
               result[i][j] = "";
            }
         }
      }

      return result;
   }

   /**
    * Write a two dimensional string array as XML.
    */
   public static void writeArray2DXML(PrintWriter writer, String[][] arr) {
      if(arr == null) {
         return;
      }

      writer.println("<array2D>");

      for(int i = 0; i < arr.length; i++) {
         writer.print("<array>");

         for(int j = 0; arr[i] != null && j < arr[i].length; j++) {
            if(arr[i][j] == null) {
               writer.print("<value null=\"true\"/>");
            }
            else {
               writer.print("<value><![CDATA[" + byteEncode(arr[i][j]) +
                            "]]></value>");
            }
         }

         writer.println("</array>");
      }

      writer.println("</array2D>");
   }

   // ------------------------------------------------------------- strings

   /**
    * Split a string at each occurrence of a character.
    */
   public static String[] split(String str, char delim) {
      return split(str, String.valueOf(delim), false);
   }

   /**
    * Split a string at each occurrence of a separator string. An empty or
    * null string gives back an empty array.
    */
   public static String[] split(String str, String delim) {
      return split(str, delim, false);
   }

   /**
    * Split a string at each occurrence of a separator string.
    * @param trim true to trim each item.
    */
   public static String[] split(String str, String delim, boolean trim) {
      if(str == null || str.length() == 0) {
         return new String[0];
      }

      Vector items = new Vector();

      if(delim == null || delim.length() == 0) {
         items.addElement(str);
      }
      else {
         int start = 0;
         int idx;

         while((idx = str.indexOf(delim, start)) >= 0) {
            items.addElement(str.substring(start, idx));
            start = idx + delim.length();
         }

         items.addElement(str.substring(start));
      }

      String[] arr = new String[items.size()];
      items.copyInto(arr);

      for(int i = 0; trim && i < arr.length; i++) {
         arr[i] = arr[i].trim();
      }

      return arr;
   }

   /**
    * Split a string at a separator that is not quoted by the escape
    * character. The escape character is removed from the items.
    */
   public static String[] splitWithQuote(String str, String delim, char quote) {
      if(str == null || str.length() == 0) {
         return new String[0];
      }

      Vector items = new Vector();
      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         if(c == quote && i + 1 < str.length()) {
            buf.append(str.charAt(++i));
         }
         else if(str.startsWith(delim, i)) {
            items.addElement(buf.toString());
            buf = new StringBuilder();
            i += delim.length() - 1;
         }
         else {
            buf.append(c);
         }
      }

      items.addElement(buf.toString());
      String[] arr = new String[items.size()];
      items.copyInto(arr);
      return arr;
   }

   /**
    * Find the first separator in a string that is neither inside single or
    * double quotes nor escaped by the escape character.
    * @return the index, or -1 if none.
    */
   public static int indexOfWithQuote(String str, String delim, char quote) {
      char inquote = 0;

      for(int i = 0; str != null && i < str.length(); i++) {
         char c = str.charAt(i);

         if(c == quote) {
            i++;
         }
         else if(inquote != 0) {
            inquote = c == inquote ? 0 : inquote;
         }
         else if(c == '"' || c == '\'') {
            inquote = c;
         }
         else if(str.startsWith(delim, i)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Replace all occurrences of a string.
    */
   public static String replaceAll(String str, String old, String news) {
      if(str == null || old == null || old.length() == 0) {
         return str;
      }

      StringBuilder buf = new StringBuilder();
      int start = 0;
      int idx;

      while((idx = str.indexOf(old, start)) >= 0) {
         buf.append(str.substring(start, idx));
         buf.append(news == null ? "" : news);
         start = idx + old.length();
      }

      buf.append(str.substring(start));
      return buf.toString();
   }

   /**
    * Replace all occurrences of a string.
    */
   public static String replace(String str, String old, String news) {
      return replaceAll(str, old, news);
   }

   /**
    * Replace each item equal to a value in an array by another value.
    * @return a new array.
    */
   public static String[] replace(String[] arr, String old, String news) {
      if(arr == null) {
         return null;
      }

      String[] narr = new String[arr.length];

      for(int i = 0; i < arr.length; i++) {
         narr[i] = equals(arr[i], old) ? news : arr[i];
      }

      return narr;
   }

   /**
    * Remove every occurrence of a character from a string.
    */
   public static String remove(String str, char c) {
      return str == null ? null : replaceAll(str, String.valueOf(c), "");
   }

   /**
    * Convert a value to a string. Whole numbers are written without a
    * fraction; arrays list their items separated by commas; null gives "".
    */
   public static String toString(Object val) {
      if(val == null) {
         return "";
      }

      if(val instanceof Double || val instanceof Float) {
         double d = ((Number) val).doubleValue();

         if(d == Math.rint(d) && !Double.isInfinite(d) &&
            Math.abs(d) < 1e15)
         {
            return Long.toString((long) d);
         }

         return val.toString();
      }

      if(val.getClass().isArray()) {
         return arrayToString(val);
      }

      return val.toString();
   }

   /**
    * Convert a number to a string with at most the number of fraction
    * digits.
    */
   public static String toString(Object val, int precision) {
      if(val instanceof Number && !(val instanceof Integer) &&
         !(val instanceof Long) && precision >= 0)
      {
         BigDecimal dec = BigDecimal.valueOf(((Number) val).doubleValue());
         dec = dec.setScale(precision, BigDecimal.ROUND_HALF_UP);
         return toString(Double.valueOf(dec.doubleValue()));
      }

      return toString(val);
   }

   /**
    * Join the items of an array (or collection) separated by commas.
    */
   public static String arrayToString(Object arr) {
      return arrayToString(arr, ",");
   }

   /**
    * Join the items of an array (or collection) with a separator.
    */
   public static String arrayToString(Object arr, String delim) {
      if(arr == null) {
         return "";
      }

      if(arr instanceof Collection) {
         arr = ((Collection) arr).toArray();
      }

      if(!arr.getClass().isArray()) {
         return arr.toString();
      }

      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < Array.getLength(arr); i++) {
         if(i > 0) {
            buf.append(delim);
         }

         Object item = Array.get(arr, i);
         buf.append(item == null ? "" : toString(item));
      }

      return buf.toString();
   }

   /**
    * Join strings with a separator.
    */
   public static String concat(String[] arr, char delim) {
      return arrayToString(arr, String.valueOf(delim));
   }

   /**
    * Get the items of an array localized in the current catalog.
    */
   public static String[] getInterString(String[] arr) {
      if(arr == null) {
         return null;
      }

      Catalog catalog = Catalog.getCatalog();
      String[] result = new String[arr.length];

      for(int i = 0; i < arr.length; i++) {
         result[i] = catalog.getString(arr[i]);
      }

      return result;
   }

   /**
    * Check if a string is a valid identifier.
    * @param str the identifier.
    * @param extra characters allowed beside letters, digits and '_', or
    * null for none.
    * @param allowEmpty true if an empty string is valid.
    */
   public static boolean isValidIdentifier(String str, String extra,
                                           boolean allowEmpty)
   {
      if(str == null || str.length() == 0) {
         return allowEmpty;
      }

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         if(!Character.isLetterOrDigit(c) && c != '_' &&
            (extra == null || extra.indexOf(c) < 0))
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Turn a name into a Java identifier: characters that may not stand in
    * an identifier become '_'.
    */
   public static String toIdentifier(String str) {
      if(str == null || str.length() == 0) {
         return "_";
      }

      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);
         boolean ok = i == 0 ? Character.isJavaIdentifierStart(c) :
            Character.isJavaIdentifierPart(c);
         buf.append(ok ? c : '_');
      }

      return buf.toString();
   }

   /**
    * Turn a name into a file name: characters that may not stand in a file
    * name become '_'.
    */
   public static String toFileName(String str) {
      StringBuilder buf = new StringBuilder();

      for(int i = 0; str != null && i < str.length(); i++) {
         char c = str.charAt(i);
         buf.append("\\/:*?\"<>| ".indexOf(c) >= 0 || c < 0x20 ? '_' : c);
      }

      return buf.toString();
   }

   /**
    * Check if the brackets ( [ { of a string are paired.
    */
   public static boolean isBracketPaired(String str) {
      Vector stack = new Vector();

      for(int i = 0; str != null && i < str.length(); i++) {
         char c = str.charAt(i);

         if(c == '(' || c == '[' || c == '{') {
            stack.addElement(Character.valueOf(c));
         }
         else if(c == ')' || c == ']' || c == '}') {
            char open = c == ')' ? '(' : (c == ']' ? '[' : '{');

            if(stack.isEmpty() ||
               ((Character) stack.lastElement()).charValue() != open)
            {
               return false;
            }

            stack.removeElementAt(stack.size() - 1);
         }
      }

      return stack.isEmpty();
   }

   /**
    * Check if a value names a variable, written as $(name).
    */
   public static boolean isVariable(String str) {
      return str != null && str.startsWith("$(") && str.endsWith(")") &&
         str.length() > 3;
   }

   // ------------------------------------------------------------ encoding

   /**
    * Encode a string so that it passes as a URL parameter, an HTML
    * attribute or a JavaScript string unchanged: letters, digits, '_',
    * '.', '-' and space stay, every other character is written as '~' and
    * four hex digits. Null gives back null.
    */
   public static String byteEncode(String str) {
      return byteEncode(str, false);
   }

   /**
    * Encode a string as {@link #byteEncode(String)}.
    * @param all true to encode every character but letters and digits.
    */
   public static String byteEncode(String str, boolean all) {
      if(str == null) {
         return null;
      }

      StringBuilder buf = new StringBuilder(str.length());

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         if(c < 128 && (Character.isLetterOrDigit(c) ||
            (!all && (c == '_' || c == '.' || c == '-' || c == ' '))))
         {
            buf.append(c);
         }
         else {
            appendCode(buf, c);
         }
      }

      return buf.toString();
   }

   /**
    * Encode a string for an HTTP header: printable ASCII characters stay,
    * others (and '~') are written as '~' and four hex digits. Decoded by
    * {@link #byteDecode(String)}.
    */
   public static String byteEncode2(String str) {
      if(str == null) {
         return null;
      }

      StringBuilder buf = new StringBuilder(str.length());

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         if(c >= 0x20 && c < 0x7f && c != '~') {
            buf.append(c);
         }
         else {
            appendCode(buf, c);
         }
      }

      return buf.toString();
   }

   private static void appendCode(StringBuilder buf, char c) {
      String hex = Integer.toHexString(c);
      buf.append('~');

      for(int k = hex.length(); k < 4; k++) {
         buf.append('0');
      }

      buf.append(hex);
   }

   /**
    * Decode a string encoded by byteEncode or byteEncode2. Text that was
    * not encoded comes back as is; null gives back null.
    */
   public static String byteDecode(String str) {
      if(str == null || str.indexOf('~') < 0) {
         return str;
      }

      StringBuilder buf = new StringBuilder(str.length());

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         if(c == '~' && isHex(str, i + 1, 4)) {
            buf.append((char) Integer.parseInt(str.substring(i + 1, i + 5), 16));
            i += 4;
         }
         else {
            buf.append(c);
         }
      }

      return buf.toString();
   }

   private static boolean isHex(String str, int start, int len) {
      if(start + len > str.length()) {
         return false;
      }

      for(int i = start; i < start + len; i++) {
         if(Character.digit(str.charAt(i), 16) < 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Encode a string as a URL parameter value (UTF-8).
    */
   public static String encodeURL(String str) {
      if(str == null) {
         return "";
      }

      try {
         return URLEncoder.encode(str, "UTF-8");
      }
      catch(Exception ex) {
         return str;
      }
   }

   /**
    * Encode a parameter value with its type, so that decodeParameter gives
    * back a value of the same type. Strings are written as they are.
    */
   public static String encodeParameter(Object val) {
      if(val == null) {
         return "^null^";
      }

      if(val instanceof String) {
         String str = (String) val;
         return str.startsWith("^") ? "^" + str : str;
      }

      String type = getDataType(val);

      if(STRING.equals(type)) {
         return encodeParameter(val.toString());
      }

      return "^" + type + "^" + getDataString(val);
   }

   /**
    * Decode a parameter value written by encodeParameter.
    */
   public static Object decodeParameter(String str) {
      if(str == null || !str.startsWith("^")) {
         return str;
      }

      if(str.startsWith("^^")) {
         return str.substring(1);
      }

      if(str.equals("^null^")) {
         return null;
      }

      int idx = str.indexOf('^', 1);

      if(idx < 0) {
         return str;
      }

      return getData(str.substring(1, idx), str.substring(idx + 1));
   }

   /**
    * Encode the HTML special characters of a string.
    */
   public static String encodeHTML(String str) {
      return encodeHTML(str, false);
   }

   /**
    * Encode the HTML special characters of a string.
    * @param newline true to write line breaks as &lt;br&gt;, and the markup
    * brackets escaped with a backslash (a wrapped text's \&lt;br\&gt;) as
    * they are.
    */
   public static String encodeHTML(String str, boolean newline) {
      if(str == null) {
         return null;
      }

      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         if(c == '&') {
            buf.append("&amp;");
         }
         else if(c == '<') {
            buf.append("&lt;");
         }
         else if(c == '>') {
            buf.append("&gt;");
         }
         else if(c == '"') {
            buf.append("&quot;");
         }
         else if(c == '\n' && newline) {
            buf.append("<br>");
         }
         else if(c == '\\' && newline && i + 1 < str.length() &&
                 (str.charAt(i + 1) == '<' || str.charAt(i + 1) == '>'))
         {
            buf.append(str.charAt(++i));
         }
         else {
            buf.append(c);
         }
      }

      return buf.toString();
   }

   /**
    * Encode a string for an HTML attribute value.
    */
   public static String encodeHTMLAttribute(String str) {
      if(str == null) {
         return null;
      }

      return replaceAll(encodeHTML(str), "'", "&#39;");
   }

   /**
    * Encode a string for an HTML attribute that holds JavaScript code: the
    * HTML special characters and the JavaScript quotes are escaped.
    */
   public static String encodeJavaHTMLAttribute(String str) {
      return encodeHTMLAttribute(escapeJavascript(str));
   }

   /**
    * Escape a string for a JavaScript string literal.
    */
   public static String escapeJavascript(String str) {
      if(str == null) {
         return null;
      }

      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         switch(c) {
         case '\\':
            buf.append("\\\\");
            break;
         case '\'':
            buf.append("\\'");
            break;
         case '"':
            buf.append("\\\"");
            break;
         case '\n':
            buf.append("\\n");
            break;
         case '\r':
            buf.append("\\r");
            break;
         case '\t':
            buf.append("\\t");
            break;
         default:
            buf.append(c);
         }
      }

      return buf.toString();
   }

   /**
    * Make a string a constant in a JavaScript string literal delimited by
    * the quote: the backslash, the quote and line breaks are escaped.
    */
   public static String toConstantInJavaScript(String str, String quote) {
      if(str == null) {
         return "";
      }

      str = replaceAll(str, "\\", "\\\\");
      str = replaceAll(str, quote, "\\" + quote);
      str = replaceAll(str, "\r", "\\r");
      return replaceAll(str, "\n", "\\n");
   }

   /**
    * Re-read a request parameter, decoded by the container as ISO-8859-1,
    * in the given character encoding.
    */
   public static String getEncodeString(String str, String encoding) {
      return getEncodeString(str, "ISO8859_1", encoding);
   }

   /**
    * Re-read a string written in one character encoding in another.
    */
   public static String getEncodeString(String str, String from, String to) {
      if(str == null || from == null || to == null || from.equals(to)) {
         return str;
      }

      try {
         return new String(str.getBytes(from), to);
      }
      catch(Exception ex) {
         return str;
      }
   }

   /**
    * Hash a password for storing in a property or sending as a header. The
    * hash is reversible by unhashPassword.
    */
   public static String hashPassword(String pass) {
      if(pass == null) {
         return null;
      }

      byte[] bytes = pass.getBytes(StandardCharsets.UTF_8);
      StringBuilder buf = new StringBuilder(HASH_PREFIX);

      for(int i = 0; i < bytes.length; i++) {
         int b = (bytes[i] ^ HASH_MASK[i % HASH_MASK.length]) & 0xff;
         buf.append(Character.forDigit(b >> 4, 16));
         buf.append(Character.forDigit(b & 0xf, 16));
      }

      return buf.toString();
   }

   /**
    * Get back the password from a hash made by hashPassword. A value that
    * is not such a hash is given back as it is.
    */
   public static String unhashPassword(String hash) {
      if(hash == null || !hash.startsWith(HASH_PREFIX) ||
         (hash.length() - HASH_PREFIX.length()) % 2 != 0 ||
         !isHex(hash, HASH_PREFIX.length(), hash.length() - HASH_PREFIX.length()))
      {
         return hash;
      }

      String hex = hash.substring(HASH_PREFIX.length());
      byte[] bytes = new byte[hex.length() / 2];

      for(int i = 0; i < bytes.length; i++) {
         int b = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
         bytes[i] = (byte) (b ^ HASH_MASK[i % HASH_MASK.length]);
      }

      return new String(bytes, StandardCharsets.UTF_8);
   }

   // ------------------------------------------------ comparing, collections

   /**
    * Check if two values are equal; null equals null, and arrays are
    * compared by their items.
    */
   public static boolean equals(Object v1, Object v2) {
      if(v1 == v2) {
         return true;
      }

      if(v1 == null || v2 == null) {
         return false;
      }

      if(v1.getClass().isArray() && v2.getClass().isArray()) {
         int len = Array.getLength(v1);

         if(len != Array.getLength(v2)) {
            return false;
         }

         for(int i = 0; i < len; i++) {
            if(!equals(Array.get(v1, i), Array.get(v2, i))) {
               return false;
            }
         }

         return true;
      }

      return v1.equals(v2);
   }

   /**
    * Check if two objects have the same content: ContentObjects are compared
    * by equalsContent, others by equals. Null equals null.
    */
   public static boolean equalsContent(Object v1, Object v2) {
      if(v1 == v2) {
         return true;
      }

      if(v1 == null || v2 == null) {
         return false;
      }

      if(v1 instanceof ContentObject) {
         return ((ContentObject) v1).equalsContent(v2);
      }

      return equals(v1, v2);
   }

   /**
    * Compare two values, case sensitively. Null sorts first.
    */
   public static int compare(Object v1, Object v2) {
      return compare(v1, v2, true);
   }

   /**
    * Compare two values. Numbers compare by value, dates by time, strings
    * by text, others by their string forms. Null sorts first.
    * @param caseSensitive false to compare strings ignoring case.
    */
   public static int compare(Object v1, Object v2, boolean caseSensitive) {
      if(v1 == v2) {
         return 0;
      }

      if(v1 == null) {
         return -1;
      }

      if(v2 == null) {
         return 1;
      }

      if(v1 instanceof Number && v2 instanceof Number) {
         return Double.compare(((Number) v1).doubleValue(),
                               ((Number) v2).doubleValue());
      }

      if(v1 instanceof Date && v2 instanceof Date) {
         long t1 = ((Date) v1).getTime();
         long t2 = ((Date) v2).getTime();
         return t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
      }

      if(v1 instanceof Boolean && v2 instanceof Boolean) {
         return ((Boolean) v1).compareTo((Boolean) v2);
      }

      String s1 = v1.toString();
      String s2 = v2.toString();
      return caseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
   }

   /**
    * Sort an array with quick sort.
    * @param asc true for ascending order.
    */
   public static void qsort(Object[] arr, boolean asc) {
      if(arr != null) {
         qsort(arr, 0, arr.length - 1, asc, null);
      }
   }

   /**
    * Sort a part of an array with quick sort.
    * @param lo first index.
    * @param hi last index (inclusive).
    * @param asc true for ascending order.
    * @param comp the comparer, or null to use {@link #compare(Object,Object)}.
    */
   public static void qsort(Object[] arr, int lo, int hi, boolean asc,
                            Comparer comp)
   {
      if(arr == null || lo >= hi) {
         return;
      }

      Object pivot = arr[(lo + hi) >>> 1];
      int i = lo;
      int j = hi;

      while(i <= j) {
         while(cmp(arr[i], pivot, asc, comp) < 0) {
            i++;
         }

         while(cmp(arr[j], pivot, asc, comp) > 0) {
            j--;
         }

         if(i <= j) {
            Object t = arr[i];
            arr[i] = arr[j];
            arr[j] = t;
            i++;
            j--;
         }
      }

      qsort(arr, lo, j, asc, comp);
      qsort(arr, i, hi, asc, comp);
   }

   private static int cmp(Object v1, Object v2, boolean asc, Comparer comp) {
      int rc = comp == null ? compare(v1, v2) : comp.compare(v1, v2);
      return asc ? rc : -rc;
   }

   /**
    * Remove the item at an index from an array.
    */
   public static <T> T[] remove(T[] arr, int idx) {
      if(arr == null || idx < 0 || idx >= arr.length) {
         return arr;
      }

      T[] narr = (T[]) Array.newInstance(arr.getClass().getComponentType(),
                                         arr.length - 1);
      System.arraycopy(arr, 0, narr, 0, idx);
      System.arraycopy(arr, idx + 1, narr, idx, arr.length - idx - 1);
      return narr;
   }

   /**
    * Remove every item equal to a value from an array.
    */
   public static <T> T[] remove(T[] arr, Object val) {
      if(arr == null) {
         return null;
      }

      Vector items = new Vector();

      for(int i = 0; i < arr.length; i++) {
         if(!equals(arr[i], val)) {
            items.addElement(arr[i]);
         }
      }

      T[] narr = (T[]) Array.newInstance(arr.getClass().getComponentType(),
                                         items.size());
      items.copyInto(narr);
      return narr;
   }

   /**
    * Join two arrays; the result has the component type of the first.
    */
   public static Object[] mergeArray(Object[] arr1, Object[] arr2) {
      if(arr1 == null) {
         return arr2;
      }

      if(arr2 == null) {
         return arr1;
      }

      Object[] arr = (Object[]) Array.newInstance(
         arr1.getClass().getComponentType(), arr1.length + arr2.length);
      System.arraycopy(arr1, 0, arr, 0, arr1.length);
      System.arraycopy(arr2, 0, arr, arr1.length, arr2.length);
      return arr;
   }

   /**
    * Merge two maps into a new one; entries of the second replace those of
    * the first.
    */
   public static Hashtable mergeMap(Map map1, Map map2) {
      Hashtable map = new Hashtable();

      if(map1 != null) {
         map.putAll(map1);
      }

      if(map2 != null) {
         map.putAll(map2);
      }

      return map;
   }

   /**
    * Get the keys of a map as strings.
    * @param sort true to sort them.
    */
   public static String[] getHashtableNames(Map map, boolean sort) {
      if(map == null) {
         return new String[0];
      }

      String[] names = new String[map.size()];
      int i = 0;

      for(Iterator it = map.keySet().iterator(); it.hasNext();) {
         names[i++] = String.valueOf(it.next());
      }

      if(sort) {
         qsort(names, true);
      }

      return names;
   }

   /**
    * Get an empty enumeration.
    */
   public static Enumeration emptyEnumeration() {
      return Collections.enumeration(Collections.EMPTY_LIST);
   }

   /**
    * Get an enumeration over the items of an array.
    */
   public static Enumeration enumerate(Object[] arr) {
      if(arr == null) {
         return emptyEnumeration();
      }

      Vector items = new Vector(arr.length);

      for(int i = 0; i < arr.length; i++) {
         items.addElement(arr[i]);
      }

      return items.elements();
   }

   /**
    * Clone a collection and its cloneable items.
    */
   public static Collection deepCloneCollection(Collection coll) {
      if(coll == null) {
         return null;
      }

      Collection ncoll;

      try {
         ncoll = (Collection) coll.getClass().getDeclaredConstructor().newInstance();
      }
      catch(Exception ex) {
         ncoll = new ArrayList();
      }

      for(Iterator it = coll.iterator(); it.hasNext();) {
         ncoll.add(cloneObject(it.next()));
      }

      return ncoll;
   }

   /**
    * Clone a map and its cloneable values.
    */
   public static Map deepCloneMap(Map map) {
      if(map == null) {
         return null;
      }

      Map nmap;

      try {
         nmap = (Map) map.getClass().getDeclaredConstructor().newInstance();
      }
      catch(Exception ex) {
         nmap = new Hashtable();
      }

      for(Iterator it = map.entrySet().iterator(); it.hasNext();) {
         Map.Entry entry = (Map.Entry) it.next();
         nmap.put(entry.getKey(), cloneObject(entry.getValue()));
      }

      return nmap;
   }

   private static Object cloneObject(Object obj) {
      if(obj instanceof Cloneable) {
         try {
            Method method = obj.getClass().getMethod("clone");
            return method.invoke(obj);
         }
         catch(Exception ex) {
            // not publicly cloneable
         }
      }

      return obj;
   }

   /**
    * Flatten a two dimensional int array into one.
    */
   public static int[] flatten(int[][] arr) {
      int len = 0;

      for(int i = 0; arr != null && i < arr.length; i++) {
         len += arr[i] == null ? 0 : arr[i].length;
      }

      int[] result = new int[len];
      int k = 0;

      for(int i = 0; arr != null && i < arr.length; i++) {
         for(int j = 0; arr[i] != null && j < arr[i].length; j++) {
            result[k++] = arr[i][j];
         }
      }

      return result;
   }

   // ---------------------------------------------------- data types, dates

   /**
    * Get the number value of an object, or the default if it is not a
    * number.
    */
   public static double doubleValue(Object val, double def) {
      if(val instanceof Number) {
         return ((Number) val).doubleValue();
      }

      if(val instanceof String) {
         try {
            return Double.parseDouble((String) val);
         }
         catch(NumberFormatException ex) {
            // not a number
         }
      }

      return def;
   }

   /**
    * Get the data type name of a class.
    */
   public static String getDataType(Class cls) {
      if(cls == null) {
         return STRING;
      }

      if(Boolean.class.isAssignableFrom(cls) || cls == boolean.class) {
         return BOOLEAN;
      }
      else if(Float.class.isAssignableFrom(cls) || cls == float.class) {
         return FLOAT;
      }
      else if(Double.class.isAssignableFrom(cls) || cls == double.class ||
              BigDecimal.class.isAssignableFrom(cls))
      {
         return DOUBLE;
      }
      else if(Character.class.isAssignableFrom(cls) || cls == char.class) {
         return CHAR;
      }
      else if(Byte.class.isAssignableFrom(cls) || cls == byte.class) {
         return BYTE;
      }
      else if(Short.class.isAssignableFrom(cls) || cls == short.class) {
         return SHORT;
      }
      else if(Integer.class.isAssignableFrom(cls) || cls == int.class) {
         return INTEGER;
      }
      else if(Long.class.isAssignableFrom(cls) || cls == long.class ||
              BigInteger.class.isAssignableFrom(cls))
      {
         return LONG;
      }
      else if(Timestamp.class.isAssignableFrom(cls)) {
         return TIME_INSTANT;
      }
      else if(Time.class.isAssignableFrom(cls)) {
         return TIME;
      }
      else if(java.sql.Date.class.isAssignableFrom(cls)) {
         return DATE;
      }
      else if(Date.class.isAssignableFrom(cls)) {
         return TIME_INSTANT;
      }

      return STRING;
   }

   /**
    * Get the data type name of a value.
    */
   public static String getDataType(Object val) {
      if(val instanceof Class) {
         return getDataType((Class) val);
      }

      return val == null ? STRING : getDataType(val.getClass());
   }

   /**
    * Get the class of a data type name.
    */
   public static Class getDataClass(String type) {
      if(BOOLEAN.equals(type)) {
         return Boolean.class;
      }
      else if(FLOAT.equals(type)) {
         return Float.class;
      }
      else if(DOUBLE.equals(type)) {
         return Double.class;
      }
      else if(CHAR.equals(type)) {
         return Character.class;
      }
      else if(BYTE.equals(type)) {
         return Byte.class;
      }
      else if(SHORT.equals(type)) {
         return Short.class;
      }
      else if(INTEGER.equals(type)) {
         return Integer.class;
      }
      else if(LONG.equals(type)) {
         return Long.class;
      }
      else if(TIME_INSTANT.equals(type)) {
         return Timestamp.class;
      }
      else if(DATE.equals(type)) {
         return java.sql.Date.class;
      }
      else if(TIME.equals(type)) {
         return Time.class;
      }

      return String.class;
   }

   /**
    * Get the data string of a value: dates as yyyy-MM-dd, times as
    * HH:mm:ss, time instants as yyyy-MM-dd HH:mm:ss, others by toString.
    */
   public static String getDataString(Object val) {
      return getDataString(val, getDataType(val));
   }

   /**
    * Get the data string of a value as the given data type.
    */
   public static String getDataString(Object val, String type) {
      if(val == null) {
         return "";
      }

      if(val instanceof Date) {
         String pattern = DATE.equals(type) ? DEFAULT_DATE_PATTERN :
            (TIME.equals(type) ? DEFAULT_TIME_PATTERN : DEFAULT_DATETIME_PATTERN);
         return createDateFormat(pattern).format((Date) val);
      }

      if(val.getClass().isArray()) {
         return arrayToString(val);
      }

      return val.toString();
   }

   /**
    * Get a value of a data type from its data string. A string that can't
    * be parsed gives back null.
    */
   public static Object getData(String type, Object val) {
      if(val == null) {
         return null;
      }

      if(!(val instanceof String)) {
         return val;
      }

      String str = ((String) val).trim();

      if(type == null || STRING.equals(type)) {
         return val;
      }

      if(CHAR.equals(type)) {
         return ((String) val).length() == 0 ? null :
            Character.valueOf(((String) val).charAt(0));
      }

      if(BOOLEAN.equals(type)) {
         return Boolean.valueOf(str);
      }

      try {
         if(FLOAT.equals(type)) {
            return Float.valueOf(str);
         }
         else if(DOUBLE.equals(type)) {
            return Double.valueOf(str);
         }
         else if(BYTE.equals(type)) {
            return Byte.valueOf((byte) Double.parseDouble(str));
         }
         else if(SHORT.equals(type)) {
            return Short.valueOf((short) Double.parseDouble(str));
         }
         else if(INTEGER.equals(type)) {
            return Integer.valueOf((int) Double.parseDouble(str));
         }
         else if(LONG.equals(type)) {
            return Long.valueOf((long) Double.parseDouble(str));
         }
         else if(TIME_INSTANT.equals(type)) {
            Date date = parseDateTime(str);
            return date == null ? null : new Timestamp(date.getTime());
         }
         else if(DATE.equals(type)) {
            Date date = parseDate(str);
            return date == null ? null : new java.sql.Date(date.getTime());
         }
         else if(TIME.equals(type)) {
            Date date = parseTime(str);
            return date == null ? null : new Time(date.getTime());
         }
      }
      catch(NumberFormatException ex) {
         return null;
      }

      return val;
   }

   /**
    * Create a date format with the default date pattern.
    */
   public static SimpleDateFormat createDateFormat() {
      return createDateFormat(DEFAULT_DATE_PATTERN);
   }

   /**
    * Create a date format with a pattern.
    */
   public static SimpleDateFormat createDateFormat(String pattern) {
      return new SimpleDateFormat(pattern);
   }

   /**
    * Create a date format with a pattern and locale.
    */
   public static SimpleDateFormat createDateFormat(String pattern,
                                                   Locale locale)
   {
      return locale == null ? new SimpleDateFormat(pattern) :
         new SimpleDateFormat(pattern, locale);
   }

   /**
    * Get the short date format of a locale.
    */
   public static SimpleDateFormat getDateFormat(Locale locale) {
      return (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT,
         locale == null ? Locale.getDefault() : locale);
   }

   /**
    * Get the short date and time format of a locale.
    */
   public static SimpleDateFormat getDateTimeFormat(Locale locale) {
      return (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
         locale == null ? Locale.getDefault() : locale);
   }

   /**
    * Get the time format of a locale.
    */
   public static SimpleDateFormat getTimeFormat(Locale locale) {
      return (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM,
         locale == null ? Locale.getDefault() : locale);
   }

   /**
    * Parse a date string (yyyy-MM-dd); null if it is not one.
    */
   public static Date parseDate(String str) {
      return parse(str, DEFAULT_DATE_PATTERN);
   }

   /**
    * Parse a date and time string (yyyy-MM-dd HH:mm:ss, or a date alone);
    * null if it is not one.
    */
   public static Date parseDateTime(String str) {
      Date date = parse(str, DEFAULT_DATETIME_PATTERN);
      return date == null ? parseDate(str) : date;
   }

   /**
    * Parse a time string (HH:mm:ss); null if it is not one.
    */
   public static Date parseTime(String str) {
      return parse(str, DEFAULT_TIME_PATTERN);
   }

   private static Date parse(String str, String pattern) {
      if(str == null) {
         return null;
      }

      try {
         SimpleDateFormat fmt = createDateFormat(pattern);
         fmt.setLenient(false);
         return fmt.parse(str.trim());
      }
      catch(ParseException ex) {
         return null;
      }
   }

   /**
    * Format a date as yyyy-MM-dd.
    */
   public static String formatDate(Date date) {
      return date == null ? "" : createDateFormat(DEFAULT_DATE_PATTERN).format(date);
   }

   /**
    * Format a date as yyyy-MM-dd HH:mm:ss.
    */
   public static String formatDateTime(Date date) {
      return date == null ? "" :
         createDateFormat(DEFAULT_DATETIME_PATTERN).format(date);
   }

   /**
    * Format a time as HH:mm:ss.
    */
   public static String formatTime(Date date) {
      return date == null ? "" : createDateFormat(DEFAULT_TIME_PATTERN).format(date);
   }

   // --------------------------------------------- files, cache, zip, locks

   /**
    * Copy a stream to another. Neither is closed.
    */
   public static void copyTo(InputStream in, OutputStream out)
      throws IOException
   {
      byte[] buf = new byte[8192];
      int cnt;

      while((cnt = in.read(buf)) > 0) {
         out.write(buf, 0, cnt);
      }

      out.flush();
   }

   /**
    * Copy a text stream to another, replacing each $(name) by the value of
    * name in the parameters. Neither stream is closed.
    */
   public static void copyTo(InputStream in, OutputStream out, Map params)
      throws IOException
   {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      copyTo(in, buf);
      String text = new String(buf.toByteArray(), "UTF-8");

      for(Iterator it = params.entrySet().iterator(); it.hasNext();) {
         Map.Entry entry = (Map.Entry) it.next();
         text = replaceAll(text, "$(" + entry.getKey() + ")",
                           String.valueOf(entry.getValue()));
      }

      out.write(text.getBytes("UTF-8"));
      out.flush();
   }

   /**
    * Copy a stream to another and close both.
    * @return false if either stream is null and nothing was copied.
    */
   public static boolean fileCopy(InputStream in, OutputStream out)
      throws IOException
   {
      if(in == null || out == null) {
         return false;
      }

      try {
         copyTo(in, out);
      }
      finally {
         in.close();
         out.close();
      }

      return true;
   }

   /**
    * Copy a file.
    * @return true if it succeeded.
    */
   public static boolean fileCopy(String from, String to) {
      try(FileInputStream in = new FileInputStream(from)) {
         fileCopy(in, new FileOutputStream(to));
         return true;
      }
      catch(IOException ex) {
         return false;
      }
   }

   /**
    * Copy a file.
    */
   public static void fileCopy(File from, File to) throws IOException {
      try(FileInputStream in = new FileInputStream(from)) {
         fileCopy(in, new FileOutputStream(to));
      }
   }

   /**
    * Delete a file, or a directory with its contents.
    * @return true if it is gone.
    */
   public static boolean deleteFile(File file) {
      if(file == null) {
         return false;
      }

      File[] files = file.listFiles();

      for(int i = 0; files != null && i < files.length; i++) {
         deleteFile(files[i]);
      }

      return file.delete() || !file.exists();
   }

   /**
    * Get the length of the data of a stream, read to its end.
    */
   public static long getInputstreamLength(InputStream in) throws IOException {
      byte[] buf = new byte[8192];
      long len = 0;
      int cnt;

      while((cnt = in.read(buf)) > 0) {
         len += cnt;
      }

      return len;
   }

   /**
    * Find a file by its path, in the file system or on the class path.
    * @return the absolute path, or null if not found.
    */
   public static String findFileInClasspath(String path) {
      return findFileInClasspath(path, true);
   }

   /**
    * Find a file by its path.
    * @param classpath true to look on the class path too.
    * @return the absolute path, or null if not found.
    */
   public static String findFileInClasspath(String path, boolean classpath) {
      if(path == null) {
         return null;
      }

      File file = new File(path);

      if(file.exists()) {
         return file.getAbsolutePath();
      }

      String[] dirs = split(System.getProperty("java.class.path", ""),
                            File.pathSeparator);

      for(int i = 0; i < dirs.length; i++) {
         File cand = new File(dirs[i], path);

         if(cand.exists()) {
            return cand.getAbsolutePath();
         }
      }

      if(classpath) {
         URL url = Tool.class.getResource(path.startsWith("/") ? path : "/" + path);

         if(url != null && "file".equals(url.getProtocol())) {
            try {
               return new File(url.toURI()).getAbsolutePath();
            }
            catch(URISyntaxException ex) {
               return new File(url.getPath()).getAbsolutePath();
            }
         }
      }

      return null;
   }

   /**
    * Get the directory of the cache files: the replet.cache.directory
    * setting, else a directory in the temporary directory.
    */
   public static String getCacheDirectory() {
      String dir = ReportEnv.getProperty("replet.cache.directory");
      File file = dir == null || dir.length() == 0 ?
         new File(System.getProperty("java.io.tmpdir"), "fendato_cache") : new File(dir);
      file.mkdirs();
      return file.getAbsolutePath();
   }

   /**
    * Create a new file name in the cache directory.
    */
   public static File getCacheTempFile(String prefix, String ext) {
      synchronized(Tool.class) {
         File file;

         do {
            file = new File(getCacheDirectory(), prefix + System.currentTimeMillis() +
                            "_" + (tempCounter++) + "." + ext);
         }
         while(file.exists());

         return file;
      }
   }

   /**
    * Remove the files in the cache directory.
    */
   public static void clearCacheFiles() {
      File[] files = new File(getCacheDirectory()).listFiles();

      for(int i = 0; files != null && i < files.length; i++) {
         deleteFile(files[i]);
      }
   }

   /**
    * Zip a directory into a file.
    * @return true if it succeeded.
    */
   public static boolean zipDirectory(String dir, String zipfile) {
      return zipDirectory(dir, zipfile, true);
   }

   /**
    * Zip a directory into a file.
    * @param includeDir true to put the directory's own name in the paths.
    * @return true if it succeeded.
    */
   public static boolean zipDirectory(String dir, String zipfile,
                                      boolean includeDir)
   {
      File root = new File(dir);

      try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile))) {
         String prefix = includeDir ? root.getName() + "/" : "";
         zipFile(out, root, prefix, new File(zipfile).getAbsoluteFile());
         return true;
      }
      catch(IOException ex) {
         return false;
      }
   }

   /**
    * Zip a directory into a stream. The stream is finished, not closed.
    * @param includeDir true to put the directory's own name in the paths.
    * @return true if it succeeded.
    */
   public static boolean zipDirectory(String dir, OutputStream output,
                                      boolean includeDir)
   {
      File root = new File(dir);

      try {
         ZipOutputStream out = new ZipOutputStream(output);
         zipFile(out, root, includeDir ? root.getName() + "/" : "", null);
         out.finish();
         return true;
      }
      catch(IOException ex) {
         return false;
      }
   }

   private static void zipFile(ZipOutputStream out, File file, String path,
                               File skip) throws IOException
   {
      if(skip != null && file.getAbsoluteFile().equals(skip)) {
         return;
      }

      if(file.isDirectory()) {
         File[] files = file.listFiles();

         for(int i = 0; files != null && i < files.length; i++) {
            zipFile(out, files[i], path + (files[i].isDirectory() ?
               files[i].getName() + "/" : ""), skip);
         }
      }
      else {
         out.putNextEntry(new ZipEntry(path + file.getName()));

         try(InputStream in = new FileInputStream(file)) {
            copyTo(in, out);
         }

         out.closeEntry();
      }
   }

   /**
    * Zip files into a file.
    * @return true if it succeeded.
    */
   public static boolean zipFiles(String[] files, String zipfile) {
      return zipFiles(files, zipfile, false);
   }

   /**
    * Zip files (or directories) into a file.
    * @param fullPath true to keep the paths of the files in the entries.
    * @return true if it succeeded.
    */
   public static boolean zipFiles(String[] files, String zipfile,
                                  boolean fullPath)
   {
      try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile))) {
         for(int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            String path = "";

            if(fullPath && file.getParent() != null) {
               path = file.getParent().replace('\\', '/') + "/";

               while(path.startsWith("/")) {
                  path = path.substring(1);
               }
            }

            zipFile(out, file, file.isDirectory() ?
                    path + file.getName() + "/" : path,
                    new File(zipfile).getAbsoluteFile());
         }

         return true;
      }
      catch(IOException ex) {
         return false;
      }
   }

   /**
    * Get a lock on a name in this VM, waiting until it is free.
    */
   public static void lock(String name) {
      lock(name, 0);
   }

   /**
    * Get a lock on a name in this VM. A lock held by another thread longer
    * than the time out is taken over.
    * @param timeout the time out in milliseconds, 0 to wait forever.
    */
   public static void lock(String name, long timeout) {
      Thread thread = Thread.currentThread();
      boolean interrupted = false;

      synchronized(locks) {
         while(true) {
            Object[] lock = (Object[]) locks.get(name);

            if(lock == null || lock[0] == thread || (timeout > 0 &&
               System.currentTimeMillis() - ((Long) lock[1]).longValue() > timeout))
            {
               int cnt = lock != null && lock[0] == thread ?
                  ((Integer) lock[2]).intValue() + 1 : 1;
               locks.put(name, new Object[] {thread,
                  Long.valueOf(System.currentTimeMillis()), Integer.valueOf(cnt)});

               if(interrupted) {
                  thread.interrupt();
               }

               return;
            }

            try {
               locks.wait(timeout > 0 ? timeout : 1000);
            }
            catch(InterruptedException ex) {
               interrupted = true;
            }
         }
      }
   }

   /**
    * Release a lock on a name.
    */
   public static void unlock(String name) {
      synchronized(locks) {
         Object[] lock = (Object[]) locks.get(name);

         if(lock != null) {
            int cnt = ((Integer) lock[2]).intValue() - 1;

            if(cnt <= 0 || lock[0] != Thread.currentThread()) {
               locks.remove(name);
            }
            else {
               lock[2] = Integer.valueOf(cnt);
            }
         }

         locks.notifyAll();
      }
   }

   /**
    * Check if an exception tells of a connection closed by the client.
    */
   public static boolean isBrokenPipeException(Throwable ex) {
      for(Throwable t = ex; t != null; t = t.getCause()) {
         String name = t.getClass().getName();
         String msg = t.getMessage() == null ? "" : t.getMessage().toLowerCase();

         if(name.endsWith("ClientAbortException") || msg.indexOf("broken pipe") >= 0 ||
            msg.indexOf("connection reset") >= 0 ||
            msg.indexOf("connection abort") >= 0)
         {
            return true;
         }

         if(t.getCause() == t) {
            break;
         }
      }

      return false;
   }

   // ------------------------------------------------------- AWT and images

   /**
    * Show a window: it is packed if it has no size yet, centered on the
    * screen and brought to the front.
    */
   public static void show(Window win) {
      if(win.getWidth() <= 0 || win.getHeight() <= 0) {
         win.pack();
      }

      win.setLocationRelativeTo(null);
      win.setVisible(true);
      win.toFront();
   }

   /**
    * Get the AWT toolkit.
    */
   public static Toolkit getToolkit() {
      return Toolkit.getDefaultToolkit();
   }

   /**
    * Wait until an image is loaded.
    */
   public static void waitForImage(Image img) {
      if(img == null || img instanceof BufferedImage) {
         return;
      }

      MediaTracker tracker = new MediaTracker(trackerComponent);
      tracker.addImage(img, 0);

      try {
         tracker.waitForAll();
      }
      catch(InterruptedException ex) {
         // give back what is loaded
      }

      tracker.removeImage(img);
   }

   /**
    * Read an image from a stream. The stream is not closed.
    */
   public static Image getImage(InputStream input) {
      if(input == null) {
         return null;
      }

      try {
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         copyTo(input, buf);
         Image img = getToolkit().createImage(buf.toByteArray());
         waitForImage(img);
         return img;
      }
      catch(IOException ex) {
         return null;
      }
   }

   /**
    * Read an image: a resource relative to an object's class (or a class),
    * else a file on the server (relative paths are in sree.home).
    * @return the image, or null if there is none.
    */
   public static Image getImage(Object obj, String name) {
      Class cls = obj instanceof Class ? (Class) obj :
         (obj == null ? Tool.class : obj.getClass());
      InputStream input = cls.getResourceAsStream(name);

      try {
         if(input == null) {
            File file = new File(name);

            if(!file.isAbsolute()) {
               file = new File(ReportEnv.getProperty("sree.home", "."), name);
            }

            if(!file.isFile()) {
               return null;
            }

            input = new FileInputStream(file);
         }

         return getImage(input);
      }
      catch(IOException ex) {
         return null;
      }
      finally {
         try {
            if(input != null) {
               input.close();
            }
         }
         catch(IOException ex) {
            // nothing to do
         }
      }
   }

   /**
    * Create an off screen image.
    * @param transparent true for an image with an alpha channel.
    */
   public static Image createImage(int width, int height, boolean transparent) {
      return new BufferedImage(Math.max(1, width), Math.max(1, height),
         transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
   }

   /**
    * Convert a color to an HTML color string (rrggbb, callers add the "#");
    * null gives "".
    */
   public static String colorToHTMLString(Color color) {
      if(color == null) {
         return "";
      }

      String hex = Integer.toHexString(color.getRGB() & 0xffffff);

      while(hex.length() < 6) {
         hex = "0" + hex;
      }

      return hex;
   }

   /**
    * Get a color from a hex string (#rrggbb, 0xrrggbb or rrggbb); null if
    * it is not one.
    */
   public static Color getColorFromHexString(String str) {
      if(str == null) {
         return null;
      }

      str = str.trim();

      if(str.startsWith("#")) {
         str = str.substring(1);
      }
      else if(str.startsWith("0x") || str.startsWith("0X")) {
         str = str.substring(2);
      }

      try {
         return new Color(Integer.parseInt(str, 16));
      }
      catch(NumberFormatException ex) {
         return null;
      }
   }

   /**
    * Get the color at an index of the default color palette.
    */
   public static Color getColor(int idx) {
      return COLORS[Math.abs(idx) % COLORS.length];
   }

   /**
    * Get a fill pattern (one of 28: 7 kinds of hatching, each in 4
    * densities). The same index gives the same object.
    */
   public static Paint getPaint(int idx) {
      synchronized(PATTERNS) {
         idx = Math.abs(idx) % PATTERNS.length;

         if(PATTERNS[idx] == null) {
            int kind = idx % 7;
            int gap = 2 + idx / 7 * 2;
            int size = gap * 2;
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);

            for(int x = 0; x < size; x++) {
               for(int y = 0; y < size; y++) {
                  boolean on =
                     kind == 0 ? y % gap == 0 :
                     kind == 1 ? x % gap == 0 :
                     kind == 2 ? (x + y) % gap == 0 :
                     kind == 3 ? (x - y + size) % gap == 0 :
                     kind == 4 ? x % gap == 0 || y % gap == 0 :
                     kind == 5 ? (x + y) % gap == 0 || (x - y + size) % gap == 0 :
                     x % gap == 0 && y % gap == 0;
                  img.setRGB(x, y, on ? 0x000000 : 0xffffff);
               }
            }

            PATTERNS[idx] = new java.awt.TexturePaint(img,
               new java.awt.geom.Rectangle2D.Double(0, 0, size, size));
         }

         return PATTERNS[idx];
      }
   }

   /**
    * Get the value of a StyleConstants field by name (or a number).
    */
   public static int getStyleConstantsFromString(String name) {
      if(name == null) {
         return 0;
      }

      try {
         return Integer.parseInt(name.trim());
      }
      catch(NumberFormatException ex) {
         // a constant name
      }

      Integer val = (Integer) getStyleConstants().get(name.trim());
      return val == null ? 0 : val.intValue();
   }

   /**
    * Get the name of a line style constant.
    */
   public static String getLineStyleName(int style) {
      Map map = getStyleConstants();

      for(Iterator it = map.entrySet().iterator(); it.hasNext();) {
         Map.Entry entry = (Map.Entry) it.next();
         String name = (String) entry.getKey();

         if(((Integer) entry.getValue()).intValue() == style &&
            (name.endsWith("_LINE") || name.equals("NO_BORDER")))
         {
            return name;
         }
      }

      return "NO_BORDER";
   }

   /**
    * Get the alignment name (left, center, right) of an alignment
    * constant.
    */
   public static String getAlignmentString(int align) {
      Map map = getStyleConstants();
      String[] names = {"left", "center", "right"};

      for(int i = 0; i < names.length; i++) {
         Integer val = (Integer) map.get("H_" + names[i].toUpperCase());

         if(val != null && val.intValue() == align) {
            return names[i];
         }
      }

      return "left";
   }

   /**
    * Get the alignment constant of an alignment name (left, center, right).
    */
   public static int getAlignment(String name) {
      Integer val = name == null ? null :
         (Integer) getStyleConstants().get("H_" + name.trim().toUpperCase());
      return val == null ? getStyleConstantsFromString(name) : val.intValue();
   }

   private static synchronized Map getStyleConstants() {
      if(styleConstants == null) {
         styleConstants = new Hashtable();

         try {
            Class cls = Class.forName("fendato.report.StyleConstants");
            Field[] fields = cls.getFields();

            for(int i = 0; i < fields.length; i++) {
               if(Modifier.isStatic(fields[i].getModifiers()) &&
                  fields[i].getType() == int.class)
               {
                  styleConstants.put(fields[i].getName(),
                     Integer.valueOf(fields[i].getInt(null)));
               }
            }
         }
         catch(Exception ex) {
            // no style constants
         }
      }

      return styleConstants;
   }

   // ------------------------------------------------------------- threads

   /**
    * Run a task in a thread of a thread group and wait until it is done,
    * so that the task finds the key and catalog set for the group. The
    * thread works for the user of the calling thread. What the task throws
    * is thrown to the caller.
    */
   public static void invokeThread(ThreadGroup group, final Runnable task) {
      final Throwable[] error = new Throwable[1];
      Thread thread = new GroupedThread(group, new Runnable() {
         public void run() {
            try {
               task.run();
            }
            catch(Throwable ex) {
               error[0] = ex;
            }
         }
      });
      thread.start();

      try {
         thread.join();
      }
      catch(InterruptedException ex) {
         Thread.currentThread().interrupt();
      }

      if(error[0] instanceof RuntimeException) {
         throw (RuntimeException) error[0];
      }
      else if(error[0] instanceof Error) {
         throw (Error) error[0];
      }
      else if(error[0] != null) {
         throw new RuntimeException(error[0]);
      }
   }

   // ----------------------------------------- licence, environment, others

   /**
    * Check if a component of the product is licensed: "Report" if a valid
    * licence key is installed; the others (Dashboard, DataWorksheet, Olap,
    * Alert, Adhoc) if the installed keys include them.
    */
   public static boolean isComponentAvailable(String name) {
      if(name == null) {
         return false;
      }

      try {
         Class cls = Class.forName("fendato.report.internal.KeyUtil");
         String keys = (String) cls.getMethod("getLicenseKeys").invoke(null);

         if(keys == null || keys.length() == 0 || ((Integer) cls.getMethod(
            "verify", String.class).invoke(null, keys)).intValue() == 0)
         {
            return false;
         }

         if(name.equals("Report")) {
            return true;
         }

         return ((Boolean) cls.getMethod("isComponentLicensed", String.class)
            .invoke(null, name.toLowerCase())).booleanValue();
      }
      catch(Throwable ex) {
         return false;
      }
   }

   /**
    * Check if this Java version is supported (1.5 or later).
    */
   public static boolean passesMinimumSupportedJVM() {
      return Runtime.version().feature() >= 5;
   }

   /**
    * Get the message shown when the Java version is not supported.
    */
   public static String getJVMUpgradeMessage() {
      return "Java version " + System.getProperty("java.version") +
         " is not supported, please upgrade to Java 1.5 or later.";
   }

   /**
    * Check if this program is the report server (not the designer).
    */
   public static boolean isServer() {
      return !ReportEnv.isDesignTime();
   }

   /**
    * Get the build number of the product (the build.number property of
    * fendato/util/build.properties, or "0").
    */
   public static String getBuildNumber() {
      try(InputStream input = Tool.class.getResourceAsStream("build.properties")) {
         if(input != null) {
            java.util.Properties prop = new java.util.Properties();
            prop.load(input);
            return prop.getProperty("build.number", "0");
         }
      }
      catch(IOException ex) {
         // no build number
      }

      return "0";
   }

   /**
    * Check if names are compared case sensitively (the
    * string.compare.casesensitive setting, true by default).
    */
   public static boolean isCaseSensitive() {
      return !"false".equals(ReportEnv.getProperty("string.compare.casesensitive", "true"));
   }

   private static final String HASH_PREFIX = "\\";
   private static final int[] HASH_MASK = {
      0x5a, 0x13, 0x77, 0x2c, 0x61, 0x3e, 0x48, 0x0f};
   private static final Color[] COLORS = {
      new Color(0x6699cc), new Color(0xff9933), new Color(0x99cc66),
      new Color(0xcc6666), new Color(0x9966cc), new Color(0xcccc33),
      new Color(0x33cccc), new Color(0xff66cc), new Color(0x666699),
      new Color(0x996633), new Color(0x339966), new Color(0xcc3333),
      new Color(0x3366ff), new Color(0xffcc00), new Color(0x66cc99),
      new Color(0x993399), new Color(0x999999), new Color(0x336666),
      new Color(0xcc9966), new Color(0x003399)};
   private static final Paint[] PATTERNS = new Paint[28];
   private static final Component trackerComponent = new Component() {
   };
   private static final Hashtable locks = new Hashtable();
   private static Map styleConstants = null;
   private static long tempCounter = 0;
}
