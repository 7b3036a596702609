package fendato.sree;

import fendato.uql.schema.XTypeNode;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.Serializable;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * Class to contain parameters.
 */
public class RepletParameters implements Serializable, Cloneable {
   /**
    * Create parameters with the request dialog's name.
    */
   public RepletParameters(String name) {
      super();

      this.name = name;
   }

   /**
    * Get the name of this parameters.
    */
   public String getRequestName() {
      return name;
   }

   /**
    * Set the name of this repletparameters.
    */
   public void setRequestName(String name) {
      this.name = name;
   }

   /**
    * Set a user defined request dialog to override the default one.
    * The class must implement from RequestDialog interface.
    */
   public void setRequestDialogClass(String dialog) {
      reqDialog = dialog;
   }

   /**
    * Get the request dialog class.
    */
   public String getRequestDialogClass() {
      return reqDialog;
   }

   /**
    * Sets the html source to display the request dialog.
    */
   public void setRequestDialogHTML(String html) {
      this.reqHTML = html;
   }

   /**
    * Gets the request dialog html source.
    */
   public String getRequestDialogHTML() {
      return this.reqHTML;
   }

   /**
    * Sets the preferred size of the html request dialog.
    */
   public void setRequestDialogHTMLSize(Dimension size) {
      this.reqHTMLSize = size;
   }

   /**
    * Gets the preferred size of the html request dialog.
    */
   public Dimension getRequestDialogHTMLSize() {
      return this.reqHTMLSize;
   }

   /**
    * Set alias for a parameters. The alias is the display name
    * of the parameter. If not set, the name will be displayed
    * instead.
    * @param name the parameter name.
    * @param alias the parameter display alias.
    */
   public void setAlias(String name, String alias) {
      // An unknown name is silently ignored; the alias is not stored for later.
      Parameter param = getParameter(name);

      if(param != null) {
         param.setAlias(alias);
      }
   }

   /**
    * Set visibility for a parameter. If a parameter is not visible. It
    * will only be available in context programming.
    * @param name the parameter name.
    * @param visible whether the parameter is visible.
    */
   public void setVisible(String name, boolean visible) {
      // An unknown name is silently ignored.
      Parameter param = getParameter(name);

      if(param != null) {
         param.setVisible(visible);
      }
   }

   /**
    * Add parameter.
    * @param name parameter name.
    * @param value the default value. If the format is instanceof
    * <tt>NumberFormat</tt>, value can be a boolean.
    * @param format the format of the parameter value.
    * @return a simple parameter.
    */
   public Parameter addParameter(String name, Object value, Format format) {
      // Goes through addParameter(Parameter), so a parameter of the same name is replaced in place
      // rather than added twice.
      SimpleParameter param = new SimpleParameter(name, value, format);

      addParameter(param);
      return param;
   }

   /**
    * Add text area parameter.
    * @param name parameter name.
    * @param value the default value.
    * @param rows the number of rows.
    * @param cols the number of cols.
    * @return a parameter with textarea.
    */
   public Parameter addTextArea(String name, String value, int rows, int cols) {
      TextAreaParameter param = new TextAreaParameter(name, value, rows, cols);
      addParameter(param);
      return param;
   }

   /**
    * Add password parameter.
    * @param name parameter name.
    * @return a password parameter.
    */
   public Parameter addPassword(String name) {
      PasswordParameter param = new PasswordParameter(name);
      addParameter(param);
      return param;
   }

   /**
    * Add boolean parameter.
    * @param name parameter name.
    * @param value the default value.
    * @return a boolean parameter.
    */
   public Parameter addBoolean(String name, boolean value) {
      BooleanParameter param = new BooleanParameter(name, value);
      addParameter(param);
      return param;
   }

   /**
    * Add choice parameter.
    * @param name the parameter name.
    * @param selected the default value.
    * @param choices the available choices.
    * @param values the set of values corresponding to the choices.
    * @return a choice parameter.
    */
   public Parameter addChoice(String name, Object selected, Object[] choices,
                              Object[] values) {
      ChoiceParameter param = new ChoiceParameter(name, selected, choices,
                                                  values);
      addParameter(param);
      return param;
   }

   /**
    * Add choice parameter.
    * @param name the parameter name.
    * @param selected the default value.
    * @param choices the available choices.
    * @return a choice parameter.
    */
   public Parameter addChoice(String name, Object selected, Object[] choices) {
      // One array serves as both choices and values, so syncList finds nothing to copy and null
      // entries stay null.
      ChoiceParameter param = new ChoiceParameter(name, selected, choices,
                                                  choices);
      addParameter(param);
      return param;
   }

   /**
    * Add the list parameter.
    * @param name the parameter name.
    * @param selecteds the default values.
    * @param choices the available choices.
    * @param values the set of values corresponding to the choices.
    */
   public Parameter addList(String name, Object[] selecteds, Object[] choices,
      Object[] values)
   {
      ListParameter param = new ListParameter(name, selecteds, choices, values);
      addParameter(param);
      return param;
   }

   /**
    * Add the list parameter.
    * @param name the parameter name.
    * @param selecteds the default values.
    * @param choices the available choices.
    */
   public Parameter addList(String name, Object[] selecteds, Object[] choices) {
      // The same array is passed as choices and values; see addChoice.
      ListParameter param = new ListParameter(name, selecteds, choices,
                                               choices);
      addParameter(param);
      return param;
   }

   /**
    * Add the radio button parameter.
    * @param name the parameter name.
    * @param selected the default value.
    * @param choices the available choices.
    * @param values the set of values corresponding to the choices.
    */
   public Parameter addRadio(String name, Object selected, Object[] choices,
                             Object[] values)
   {
      RadioParameter param = new RadioParameter(name, selected, choices,
                                                values);
      addParameter(param);
      return param;
   }

   /**
    * Add the radio button parameter.
    * @param name the parameter name.
    * @param selected the default values.
    * @param choices the available choices.
    */
   public Parameter addRadio(String name, Object selected, Object[] choices) {
      RadioParameter param = new RadioParameter(name, selected, choices,
                                                choices);
      addParameter(param);
      return param;
   }

   /**
    * Add the check box parameter.
    * @param name the parameter name.
    * @param selecteds the default values.
    * @param choices the available choices.
    * @param values the set of values corresponding to the choices.
    */
   public Parameter addOption(String name, Object[] selecteds,
                              Object[] choices, Object[] values)
   {
      OptionParameter param = new OptionParameter(name, selecteds, choices,
                                                  values);
      addParameter(param);
      return param;
   }

   /**
    * Add the check box parameter.
    * @param name the parameter name.
    * @param selecteds the default values.
    * @param choices the available choices.
    */
   public Parameter addOption(String name, Object[] selecteds,
                              Object[] choices)
   {
      OptionParameter param = new OptionParameter(name, selecteds,
                                                  choices, choices);
      addParameter(param);
      return param;
   }

   /**
    * Add the date parameter.
    */
   public Parameter addDate(String name, Date date) {
      DateParameter param = new DateParameter(name, date);
      addParameter(param);
      return param;
   }

   /**
    * Add the date parameter.
    */
   public Parameter addDateTime(String name, Date date) {
      DateTimeParameter param = new DateTimeParameter(name, date);
      addParameter(param);
      return param;
   }

   /**
    * Add the time parameter.
    */
   public Parameter addTime(String name, Date date) {
      TimeParameter param = new TimeParameter(name, date);
      addParameter(param);
      return param;
   }

   /**
    * Add a parameter. If the parameter has the same name as pre-existing
    * parameter, the old parameter is replaced.
    */
   public void addParameter(Parameter param) {
      // Linear scan by name keeps names unique. A replaced parameter keeps its old position, so
      // display order is the order of first addition. Example: add a, b, then a new a; the order
      // stays a, b.
      int cnt = params.size();

      for(int i = 0; i < cnt; i++) {
         Parameter param2 = getParameter(i);

         if(param2.name.equals(param.name)) {
            params.setElementAt(param, i);
            return;
         }
      }

      params.addElement(param);
   }

   /**
    * Reset the definition to the beginning.
    */
   public void clear() {
      // Only the parameter list is reset; the request name and dialog settings are kept.
      params.removeAllElements();
   }

   /**
    * Check if contains a parameter.
    * @param name the parameter name.
    * @return <tt>true</tt> if it does, <tt>false</tt> otherwise.
    */
   public boolean containsParameter(String name) {
      int cnt = params.size();

      for(int i = 0; i < cnt; i++) {
         Parameter param = getParameter(i);

         // Names are compared case-sensitively with equals.
         if(param.name.equals(name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Remove parameter.
    * @param name parameter name.
    */
   public void removeParameter(String name) {
      int cnt = params.size();

      for(int i = 0; i < cnt; i++) {
         Parameter param = getParameter(i);

         if(param.name.equals(name)) {
            // Stops at the first match; addParameter keeps names unique, so at most one entry can
            // match.
            params.removeElementAt(i);
            break;
         }
      }
   }

   /**
    * Get parameter by name.
    */
   public Parameter getParameter(String name) {
      // Returns null when no parameter has this name; callers such as setAlias rely on that.
      int cnt = params.size();

      for(int i = 0; i < cnt; i++) {
         Parameter param = getParameter(i);

         if(param.name.equals(name)) {
            return param;
         }
      }

      return null;
   }

   /**
    * Get parameter by index.
    */
   public Parameter getParameter(int idx) {
      // Throws ArrayIndexOutOfBoundsException for an index outside 0 to getParameterCount() - 1.
      return (Parameter) params.elementAt(idx);
   }

   /**
    * Get the number of params.
    */
   public int getParameterCount() {
      return params.size();
   }

   /**
    * Get the number of visible parameters.
    */
   public int getVisibleParameterCount() {
      // Builds the full visible list just to count it, so this is linear in the number of
      // parameters.
      return getVisibleParameters().size();
   }

   /**
    * Get the set of visible parameters.
    */
   public Vector getVisibleParameters() {
      // This local vector hides the field of the same name. It is a new vector each call, so
      // changing it does not change the definition.
      Vector params = new Vector();
      int cnt = getParameterCount();

      for(int i = 0; i < cnt; i++) {
         Parameter param = getParameter(i);

         if(param.isVisible()) {
            params.add(param);
         }
      }

      return params;
   }

   /**
    * Get a string listing the name and all parameters.
    */
   public String toString() {
      StringBuffer str = new StringBuffer();

      str.append("RepletParameters " + name + "[");

      int len = getParameterCount();

      for(int i = 0; i < len; i++) {
         if(i != 0) {
            str.append(", ");
         }

         str.append(getParameter(i).toString());
      }

      str.append("]");

      return str.toString();
   }

   /**
    * Get the default object string.
    */
   public String toString2() {
      // Gives Object's class-and-hash string, for when the long listing from toString is not
      // wanted.
      return super.toString();
   }

   // base info class

   /**
    * Base class for all parameters.
    */
   public static abstract class Parameter implements Serializable {
      /**
       * Create a parameter with given name.
       * @param name the parameter name.
       */
      public Parameter(String name) {
         super();
         // Unlike the alias, the name cannot be changed after construction through a setter. It is
         // still a public field, though, and addParameter matches on it.
         this.name = name;
      }

      /**
       * Get the parameter name.
       * @return the parameter name.
       */
      public String getName() {
         return name;
      }

      /**
       * Set the parameter display alias.
       * @param alias the parameter display alias.
       */
      public void setAlias(String alias) {
         this.alias = alias;
      }

      /**
       * Get the parameter display alias.
       * @return the parameter display alias.
       */
      public String getAlias() {
         return alias;
      }

      /**
       * Set the parameter visibility.
       * @param visible <tt>true</tt> to show the parameter, <tt>false</tt>
       * otherwise.
       */
      public void setVisible(boolean visible) {
         this.visible = visible;
      }

      /**
       * Check if the parameter is visible.
       * @return <tt>true</tt> to show the parameter, <tt>false</tt>
       * otherwise.
       */
      public boolean isVisible() {
         return visible;
      }

      /**
       * Get default value.
       */
      public abstract Object getDefaultValue();

      /**
       * Set default value.
       */
      public abstract void setDefaultValue(Object defValue);

      /**
       * Get the parameter's type node.
       */
      public XTypeNode getTypeNode() {
         return tnode;
      }

      /**
       * Set the current parameter's type node.
       */
      public void setTypeNode(XTypeNode tnode) {
         this.tnode = tnode;
      }

      /**
       * Get a string describing the parameter.
       */
      public String toString() {
         StringBuffer sb = new StringBuffer();

         sb.append("Parameter[name: ").append(name);
         sb.append(", alias: ").append(alias);
         sb.append(", visible: ").append(visible);
         sb.append(", defaultValue:").append(getDefaultValue()).append(
            "]");

         return sb.toString();
      }

      public String name;
      private String alias;
      /**
       * Parameters are visible unless setVisible(false) is called.
       */
      private boolean visible = true;
      private XTypeNode tnode;
   }

   /**
    * Simple parameter.
    */
   public static class SimpleParameter extends Parameter {
      /**
       * Create a simple parameter.
       * @param name param name.
       * @param defaultValue the default value
       * @param format param value format.
       */
      public SimpleParameter(String name, Object defaultValue, Format format) {
         super(name);

         this.defaultValue = defaultValue;
         this.format = format;
      }

      public Object getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(Object defaultValue) {
         this.defaultValue = defaultValue;

         // With a NumberFormat, the strings "true" and "false" become a Boolean, which lets a
         // numeric parameter carry a boolean default.
         if(format instanceof NumberFormat && ("true".equals(defaultValue) ||
            "false".equals(defaultValue)))
         {
            this.defaultValue = Boolean.valueOf(defaultValue.toString());
         }
         else if(format != null && defaultValue != null && !(
            defaultValue instanceof Object[]) && !(defaultValue instanceof Boolean))
         {
            try {
               format.format(defaultValue);
            }
            catch(Exception ex) {
               try {
                  this.defaultValue = format.parseObject(defaultValue.toString());
               }
               catch(Exception exc) {
                  // When parsing also fails, the raw value set above is kept and the failure is
                  // only logged.
                  SreeLog.print("format:" + format + " val:" + defaultValue, SreeLog.DEBUG);
                  SreeLog.print(exc, SreeLog.WARNING);
               }
            }
         }
      }

      public Object parse(String val) throws ParseException {
         // With no format, the text is returned unparsed as a String.
         if(format == null) {
            return val;
         }

         if(format instanceof NumberFormat &&
            ("true".equals(val) || "false".equals(val)))
         {
            return Boolean.valueOf(val);
         }
         // if trying to populate a number format with no value, use zero
         else if(format instanceof NumberFormat && val.length() == 0) {
            return new Double(0.0);
         }

         // Throws ParseException when no leading part of the text can be parsed.
         return format.parseObject(val);
      }

      public Format format;
      // support default value
      public Object defaultValue;
   }

   /**
    * TextArea parameter.
    */
   public static class TextAreaParameter extends Parameter {
      /**
       * Create a text area parameter.
       */
      public TextAreaParameter(String name, String defaultValue, int rows,
                               int cols) {
         super(name);

         this.defaultValue = defaultValue;
         this.rows = rows;
         this.cols = cols;
      }

      public Object getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(Object defaultValue) {
         // Any object is stored by its toString(); null stays null.
         this.defaultValue = defaultValue == null ? null :
            defaultValue.toString();
      }

      public String defaultValue;
      public int rows;
      public int cols;
   }

   /**
    * Password parameter.
    */
   public static class PasswordParameter extends Parameter {
      /**
       * Create a password parameter.
       */
      public PasswordParameter(String name) {
         super(name);
      }

      /**
       * Create a password parameter.
       */
      public PasswordParameter(String name, String defaultValue) {
         this(name);

         this.defaultValue = defaultValue;
      }

      public Object getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(Object defaultValue) {
         this.defaultValue = defaultValue == null ? null :
            defaultValue.toString();
      }

      public String defaultValue;
   }

   /**
    * Boolean parameter.
    */
   public static class BooleanParameter extends Parameter {
      /**
       * Create a boolean parameter.
       */
      public BooleanParameter(String name, boolean defaultValue) {
         super(name);

         this.defaultValue = defaultValue;
      }

      public Object getDefaultValue() {
         // Boxes the primitive, so the result is never null.
         return new Boolean(defaultValue);
      }

      public void setDefaultValue(Object defaultValue) {
         // Null gives false and a Boolean gives its own value. Any other non-null object gives
         // true, unless its text is "false".
         this.defaultValue = defaultValue != null && (!(defaultValue instanceof Boolean) ?
            !"false".equalsIgnoreCase(defaultValue.toString()) :
            ((Boolean) defaultValue).booleanValue());
      }

      // support default value
      public boolean defaultValue;
   }

   /**
    * Choice parameter.
    */
   public static class ChoiceParameter extends Parameter {
      /**
       * Create a choice parameter.
       * @param name parameter name.
       * @param selected selected value.
       * @param choices available choices.
       * @param values available values.
       */
      public ChoiceParameter(String name, Object selected,
                             Object[] choices, Object[] values)
      {
         super(name);

         this.defaultValue = selected;
         this.choices = choices;
         this.values = values;

         // syncList writes into the caller's choices array, and that same array is kept here, so
         // the caller sees the change.
         syncList(choices, values);
      }

      public Object getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(Object defaultValue) {
         this.defaultValue = defaultValue;
      }

      public Object[] choices;
      public Object[] values;
      // support default value
      public Object defaultValue;
   }

   /**
    * List parameter.
    */
   public static class ListParameter extends Parameter {
      /**
       * Create a list parameter.
       */
      public ListParameter(String name, Object[] selected,
                           Object[] choices, Object[] values)
      {
         super(name);

         this.defaultValue = selected;
         this.choices = choices;
         this.values = values;

         // Fills empty choices from values; the arrays are kept without copying.
         syncList(choices, values);
      }

      public Object getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(Object defaultValue) {
         // The array is stored without copying. Null becomes an empty array, so getDefaultValue
         // never returns null after this call.
         if(defaultValue instanceof Object[]) {
            this.defaultValue = (Object[]) defaultValue;
         }
         else if(defaultValue == null) {
            this.defaultValue = new Object[0];
         }
         else {
            // A non-array value leaves the previous default unchanged.
            SreeLog.print("Default value ignored [not an array]: " +
               defaultValue, SreeLog.WARNING);
         }
      }

      public Object[] choices;
      public Object[] values;
      // support default value
      public Object[] defaultValue;
   }

   /**
    * Radio parameter.
    */
   public static class RadioParameter extends Parameter {
      /**
       * Create a radio parameter.
       * @param name parameter name.
       * @param selected selected value.
       * @param choices available choices.
       * @param values available values.
       */
      public RadioParameter(String name, Object selected,
                            Object[] choices, Object[] values)
      {
         super(name);

         this.defaultValue = selected;
         this.choices = choices;
         this.values = values;

         // Fills empty choices from values; the arrays are kept without copying.
         syncList(choices, values);
      }

      public Object getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(Object defaultValue) {
         this.defaultValue = defaultValue;
      }

      public Object[] choices;
      public Object[] values;
      // support default value
      public Object defaultValue;
   }

   /**
    * Check box parameter.
    */
   public static class OptionParameter extends Parameter {
      /**
       * Create a check box parameter.
       */
      public OptionParameter(String name, Object[] selected,
                             Object[] choices, Object[] values)
      {
         super(name);

         this.defaultValue = selected;
         this.choices = choices;
         this.values = values;

         // Fills empty choices from values; the arrays are kept without copying.
         syncList(choices, values);
      }

      public Object getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(Object defaultValue) {
         if(defaultValue instanceof Object[]) {
            this.defaultValue = (Object[]) defaultValue;
         }
         else if(defaultValue == null) {
            // Null becomes an empty array, never a null field.
            this.defaultValue = new Object[0];
         }
         else {
            // A non-array value leaves the previous default unchanged.
            SreeLog.print("Default value ignored [not an array]: " +
                          defaultValue, SreeLog.WARNING);
         }
      }

      public Object[] choices;
      public Object[] values;
      // support default value
      public Object[] defaultValue;
   }

   /**
    * Date parameter.
    */
   public static class DateParameter extends Parameter {
      /**
       * Create a date parameter.
       * @param name parameter name.
       * @param date default date value.
       */
      public DateParameter(String name, Date date) {
         super(name);

         this.defaultValue = date;
      }

      public Object getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(Object defaultValue) {
         if(defaultValue instanceof String) {
            // Strings are decoded first; only a Date result is stored, and a null result clears
            // the default.
            defaultValue = Tool.decodeParameter((String) defaultValue);
         }

         if(defaultValue != null && !(defaultValue instanceof Date)) {
            // Any other type is logged and the previous default is kept.
            SreeLog.print("Default value ignored [not a date]: " +
                          defaultValue, SreeLog.WARNING);
         }
         else {
            this.defaultValue = (Date) defaultValue;
         }
      }

      // support default value
      public Date defaultValue;
   }

   /**
    * Date/time parameter.
    */
   public static class DateTimeParameter extends Parameter {
      /**
       * Create a date parameter.
       * @param name parameter name.
       * @param date default date value.
       */
      public DateTimeParameter(String name, Date date) {
         super(name);

         this.defaultValue = date;
      }

      public Object getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(Object defaultValue) {
         if(defaultValue instanceof String) {
            // Same decoding rule as DateParameter.
            defaultValue = Tool.decodeParameter((String) defaultValue);
         }

         if(defaultValue != null && !(defaultValue instanceof Date)) {
            SreeLog.print("Default value ignored [not a date]: " +
                          defaultValue, SreeLog.WARNING);
         }
         else {
            this.defaultValue = (Date) defaultValue;
         }
      }

      // support default value
      public Date defaultValue;
   }

   /**
    * Time parameter.
    */
   public static class TimeParameter extends Parameter {
      /**
       * Create a time parameter.
       * @param name parameter name.
       * @param time default time value.
       */
      public TimeParameter(String name, Date time) {
         super(name);

         this.defaultValue = time;
      }

      public Object getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(Object defaultValue) {
         // Unlike the date parameters, Strings are not decoded here, so a String is logged and
         // ignored.
         if(defaultValue != null && !(defaultValue instanceof Date)) {
            SreeLog.print("Default value ignored [not a date]: " +
                          defaultValue, SreeLog.WARNING);
         }
         else {
            this.defaultValue = (Date) defaultValue;
         }
      }

      // support default value
      public Date defaultValue;
   }

   public RepletParameters clone(String name) {
      try {
         // The copy gets the given name, not this one's.
         RepletParameters nobj = new RepletParameters(name);

         // The vector is copied, but the Parameter objects and the Dimension are shared, so
         // changing an alias or a default on the copy also changes this instance.
         nobj.params = (Vector) params.clone();
         nobj.reqDialog = reqDialog;
         nobj.reqHTML = reqHTML;
         nobj.reqHTMLSize = reqHTMLSize;

         return nobj;
      }
      catch(Throwable ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return null;
      }
   }

   /**
    * Replace each null or empty choice with the corresponding value.
    */
   private static void syncList(Object[] choices, Object[] values) {
      // A null array on either side leaves the choices unchanged.
      if(choices == null || values == null) {
         return;
      }

      // Runs only to the shorter length; choices past the end of values keep their null or empty
      // entries.
      for(int i = 0; i < choices.length && i < values.length; i++) {
         // An empty choice label would show as a blank entry, so the value is shown in its place.
         if(choices[i] == null || choices[i].equals("")) {
            choices[i] = values[i];
         }
      }
   }

   public Object clone() {
      try {
         RepletParameters nparams = (RepletParameters) super.clone();

         // super.clone shares the field; the vector must be copied so that adding or removing on
         // the clone leaves the original alone. The elements are still shared.
         nparams.params = (Vector) params.clone();

         return nparams;
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return null;
      }
   }

   // definition
   private Vector params = new Vector();
   private String name;
   private String reqDialog = null; // dialog class name
   private String reqHTML = null; // html fragment source
   private Dimension reqHTMLSize = null;
}
