package fendato.report.vbscript.parser;

/**
 * Translate the FormatDateTime function
 * 
 */
public class VBFunctionNodeFormatDate extends VBFunctionNode {
  public VBFunctionNodeFormatDate() 
  {
    super(83,
	  "FormatDateTime");
  }

  public String convertToJS() 
  {
    String result = "";
    String nmFmt = "";
    String nmHold = "0";
    
    /* The VB function has this form: 
     * FormatDateTime( DateExpression, NameFormat )
     * where DateExpression is a valid date or expression for a date (required)
     * NameFormat is a numeric flag for date format (optional, defaults to 0)
     *
     *  0: General Date Format
     *  1: Long Date Format
     *  2: Short Date Format (MM/DD/YY)
     *  3: Long Time Format (HH:MM:SS AM/PM)
     *  4: Short Time Format (HH:MM)
     *   
     * This will be translated to something like:
     * formatDate( DateExpression, MaskString )
     */

    result = "formatDate(";
    result += ((VBASTNode) children.elementAt(0)).convertToJS();
    // NameFormat is optional; without it, nmHold keeps "0".
    if(children.size()>1) {
      nmHold = ((VBASTNode) children.elementAt(1)).convertToJS();
    }
    // Only the trimmed literal text is compared, so an expression or named constant leaves the
    // mask empty; 0 and 2 share one mask.
    nmHold = nmHold.trim();
    nmHold = nmHold.toLowerCase();
    if(nmHold.equals("0")) {
      nmFmt = "MM/dd/yy";
    } else if(nmHold.equals("1")) {
      nmFmt = "EEEE, MMMM dd, yyyy";
    } else if(nmHold.equals("2")) {
      nmFmt = "MM/dd/yy";
    } else if(nmHold.equals("3")) {
      nmFmt = "h:mm:ss a";
    } else if(nmHold.equals("4")) {
      nmFmt = "H:mm";
    }
    // For example, FormatDateTime(d, 3) becomes formatDate(d, "h:mm:ss a").
    result = result + ", " + "\"" + nmFmt + "\")";
    return result;
  }
}
