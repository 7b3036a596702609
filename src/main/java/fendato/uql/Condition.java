package fendato.uql;

import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XSchema;
import fendato.util.Tool;
import java.io.PrintWriter;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Condition compares a value with the values of the condition, converted to
 * the type of the condition.
 */
public class Condition extends XCondition {
   /**
    * Create a condition on strings.
    */
   public Condition() {
      this("string");
   }

   /**
    * Create a condition on values of a type.
    */
   public Condition(String type) {
      setType(type);
   }

   /**
    * Create a condition on strings.
    * @param ignoreCase true to compare strings ignoring case.
    * @param wholeWord true to match contained strings only as whole words.
    */
   public Condition(boolean ignoreCase, boolean wholeWord) {
      this();
      this.ignoreCase = ignoreCase;
      this.wholeWord = wholeWord;
   }

   /**
    * Check if the value equal to the compared value passes a less than or
    * greater than condition.
    */
   public boolean isEqual() {
      return equal;
   }

   /**
    * Set if the value equal to the compared value passes a less than or
    * greater than condition.
    */
   public void setEqual(boolean equal) {
      this.equal = equal;
   }

   /**
    * Check if strings are compared ignoring case.
    */
   public boolean isIgnoreCase() {
      return ignoreCase;
   }

   /**
    * Set if strings are compared ignoring case.
    */
   public void setIgnoreCase(boolean ignoreCase) {
      this.ignoreCase = ignoreCase;
   }

   /**
    * Set if strings are compared with their case.
    */
   public void setCaseSensitive(boolean caseSensitive) {
      setIgnoreCase(!caseSensitive);
   }

   /**
    * Set if a contained string matches only as a whole word.
    */
   public void setWholeWord(boolean wholeWord) {
      this.wholeWord = wholeWord;
   }

   /**
    * Get the text form of a condition value.
    */
   public static String getValueString(Object val) {
      return Tool.getDataString(val);
   }

   /**
    * Get the value of a type from its text form.
    */
   public static Object getObject(String type, String val) {
      return Tool.getData(type, val);
   }

   /**
    * Set if the values are converted to the type of the condition when
    * added.
    */
   public void setConvertingType(boolean converting) {
      this.converting = converting;
   }

   /**
    * Get the variables the values refer to.
    */
   public UserVariable[] getAllVariables() {
      Vector vars = new Vector();

      for(int i = 0; i < values.size(); i++) {
         if(values.elementAt(i) instanceof UserVariable) {
            vars.addElement(values.elementAt(i));
         }
      }

      UserVariable[] arr = new UserVariable[vars.size()];
      vars.copyInto(arr);
      return arr;
   }

   /**
    * Replace the values that refer to variables by the values of the
    * variables in the table, converted to the type of the condition. A value
    * holding an array gives one value each.
    */
   public void replaceVariable(VariableTable vars) {
      Vector nvalues = new Vector();

      for(int i = 0; i < values.size(); i++) {
         Object val = values.elementAt(i);
         Object vval = null;

         try {
            vval = val instanceof UserVariable && vars != null ?
               vars.get(((UserVariable) val).getName()) : null;
         }
         catch(Exception ex) {
            // a table that can not give the value leaves it as it is
         }

         if(vval != null) {
            Object[] arr = vval instanceof Object[] ? (Object[]) vval : new Object[] {vval};

            for(int j = 0; j < arr.length; j++) {
               nvalues.addElement(convert(arr[j]));
            }
         }
         else {
            nvalues.addElement(val);
         }
      }

      values = nvalues;
   }

   /**
    * Add a value. A string is converted to the type of the condition.
    */
   public void addValue(Object val) {
      values.addElement(convert(val));
   }

   /**
    * Set the value at the index.
    */
   public void setValue(int idx, Object val) {
      values.setElementAt(convert(val), idx);
   }

   /**
    * Get the value at the index.
    */
   public Object getValue(int idx) {
      return values.elementAt(idx);
   }

   /**
    * Get the number of values.
    */
   public int getValueCount() {
      return values.size();
   }

   /**
    * Remove the values.
    */
   public void removeAllValues() {
      values.removeAllElements();
   }

   private Object convert(Object val) {
      if(converting && val instanceof String && !XSchema.STRING.equals(getType()) &&
         XSchema.isPrimitiveType(getType()))
      {
         Object data = Tool.getData(getType(), (String) val);
         return data == null ? val : data;
      }

      return val;
   }

   /**
    * Check if a value meets the condition.
    */
   @Override
   public boolean evaluate(Object value) {
      boolean result = evaluate0(value);
      return isNegated() ? !result : result;
   }

   private boolean evaluate0(Object value) {
      if(getOperation() == NULL) {
         return value == null || "".equals(value);
      }

      if(value == null || getValueCount() == 0) {
         return false;
      }

      value = convert(value);

      switch(getOperation()) {
      case ONE_OF:
         for(int i = 0; i < getValueCount(); i++) {
            if(compare(value, getValue(i)) == 0) {
               return true;
            }
         }

         return false;
      case LESS_THAN: {
         int c = compare(value, getValue(0));
         return c < 0 || equal && c == 0;
      }
      case GREATER_THAN: {
         int c = compare(value, getValue(0));
         return c > 0 || equal && c == 0;
      }
      case BETWEEN:
         return getValueCount() > 1 && compare(value, getValue(0)) >= 0 &&
            compare(value, getValue(1)) <= 0;
      case STARTING_WITH:
         return text(value).startsWith(text(getValue(0)));
      case CONTAINS:
         return contains(text(value), text(getValue(0)));
      default:
         return compare(value, getValue(0)) == 0;
      }
   }

   private boolean contains(String str, String sub) {
      if(!wholeWord) {
         return str.indexOf(sub) >= 0;
      }

      for(int idx = str.indexOf(sub); idx >= 0;
          idx = idx < str.length() ? str.indexOf(sub, idx + 1) : -1)
      {
         int end = idx + sub.length();

         if((idx == 0 || !Character.isLetterOrDigit(str.charAt(idx - 1))) &&
            (end == str.length() || !Character.isLetterOrDigit(str.charAt(end))))
         {
            return true;
         }
      }

      return false;
   }

   private String text(Object val) {
      String str = val == null ? "" : val.toString();
      return ignoreCase ? str.toLowerCase() : str;
   }

   private int compare(Object v1, Object v2) {
      if(v1 instanceof Number && v2 instanceof Number) {
         return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
      }

      if(v1 instanceof String || v2 instanceof String) {
         return ignoreCase ? text(v1).compareToIgnoreCase(text(v2)) :
            text(v1).compareTo(text(v2));
      }

      return Tool.compare(v1, v2);
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" equal=\"" + equal + "\" ignoreCase=\"" + ignoreCase +
         "\" wholeWord=\"" + wholeWord + "\"");
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      for(int i = 0; i < getValueCount(); i++) {
         writer.println("<value><![CDATA[" + Tool.getDataString(getValue(i)) +
            "]]></value>");
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      equal = "true".equals(Tool.getAttribute(elem, "equal"));
      ignoreCase = "true".equals(Tool.getAttribute(elem, "ignoreCase"));
      wholeWord = "true".equals(Tool.getAttribute(elem, "wholeWord"));
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      values.removeAllElements();
      NodeList list = Tool.getChildNodesByTagName(elem, "value");

      for(int i = 0; i < list.getLength(); i++) {
         addValue(Tool.getValue(list.item(i)));
      }
   }

   @Override
   public Object clone() {
      Condition cond = (Condition) super.clone();
      cond.values = (Vector) values.clone();
      return cond;
   }

   /**
    * Get the string form, e.g. "not greater than or equal to [10]".
    */
   @Override
   public String toString() {
      String[] names = {"", "equal to", "one of", "less than", "greater than", "between",
         "starting with", "contains", "null"};
      int op = getOperation();
      return (isNegated() ? "not " : "") +
         (op > 0 && op < names.length ? names[op] : "operation " + op) +
         (equal && (op == LESS_THAN || op == GREATER_THAN) ? " or equal to " : " ") + values;
   }

   private Vector values = new Vector();
   private boolean equal = false;
   private boolean ignoreCase = false;
   private boolean wholeWord = false;
   private boolean converting = true;
}
