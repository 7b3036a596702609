package fendato.sree.web.jsp;

import fendato.util.Tool;

import java.text.DateFormat;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag will add a parameter to a report. It must be the child of a
 * CreateTag.
 */
public class ParameterTag extends TagSupport {
   /**
    * Process start tag.
    * @exception JspException thrown to cause immediate termination of the page.
    */
   public int doStartTag() throws JspException {
      Object obj = null;
      int result = SKIP_BODY;

      // Only the direct parent is checked, so a parameter tag nested in another tag inside a
      // create tag is rejected.
      if(this.getParent() != null &&
         (this.getParent() instanceof CreateTag)) {
         String val = value.toString();

         try {
            if(type != null) {
               if(type.equals(NUMBER_TYPE)) {
                  // A '.' selects Double, otherwise Long: "3" gives Long 3 and "3.5" gives Double
                  // 3.5. "1e5" fails as a Long and surfaces as JspException.
                  if(val.indexOf('.') >= 0) {
                     obj = Double.valueOf(val);
                  }
                  else {
                     obj = Long.valueOf(val);
                  }
               }
               else if(type.equals(DATE_TYPE)) {
                  DateFormat df = null;

                  if(format != null) {
                     df = Tool.createDateFormat(format);
                  }
                  else {
                     // Without a format the default locale's date-time style is used.
                     df = DateFormat.getDateTimeInstance();
                  }

                  obj = df.parse(val);
               }
               else if(type.equals(BOOLEAN_TYPE)) {
                  // Only "true", ignoring case, gives TRUE. Any other text gives FALSE.
                  obj = Boolean.valueOf(val);
               }
            }

            // For a null type, "string" or an unknown type, the original value is passed
            // unchanged.
            if(obj == null) {
               obj = value;
            }
         }
         catch(Exception e) {
            // Parse errors are rethrown with the message only and the cause dropped.
            throw new JspException(e.getMessage());
         }

         ((CreateTag) (getParent())).addParameter(name, obj);
      }
      else {
         throw new JspException("A sree:parameter tag must be the child " +
                                "of a sree:create tag.");
      }

      return result;
   }

   /**
    * Process end tag.
    * @exception JspException thrown to cause immediate termination of the page.
    */
   public int doEndTag() throws JspException {
      return EVAL_PAGE;
   }

   /**
    * Let the state be reclaimed by GC.
    */
   public void release() {
      name = null;
      type = null;
      value = null;
      format = null;

      super.release();
   }

   /**
    * Get the name of this tag.
    * @return the name of this sree:param tag.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the name of this tag.
    * @param name the name of this sree:param tag.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the type of value of this tag.
    * @return the type of value.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the type of value of this tag.
    * @param type the type of value.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * Get the value of this tag.
    * @return the value of this sree:param tag.
    */
   public Object getValue() {
      return value;
   }

   /**
    * Set the value of this tag.
    * @param value the value of this sree:param tag.
    */
   public void setValue(Object value) {
      this.value = value;
   }

   /**
    * Get the date format of this tag.
    * @return the date format of this tag.
    */
   public String getFormat() {
      return format;
   }

   /**
    * Set the date format of this tag.
    * @param format the date format of this sree:param tag.
    */
   public void setFormat(String format) {
      this.format = format;
   }

   private String name = null;
   private String type = null;
   private Object value = null;
   private String format = null;

   static final String STRING_TYPE = "string";
   static final String NUMBER_TYPE = "number";
   static final String DATE_TYPE = "date";
   static final String BOOLEAN_TYPE = "boolean";
}
