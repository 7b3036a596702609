package fendato.report.vbscript.parser;

/**
 * Translate the DatePart function.
 * 
 */
public class VBFunctionNodeDatePart extends VBFunctionNode {
  /**
   * Type 106 is DatePart itself; any other type is a one-argument shortcut named by value.
   */
  public VBFunctionNodeDatePart(int type, String value) 
  {
    super(type,value);
    if(type != 106) {
      //the function name may still carry its opening parenthesis; strip it
      if(value.endsWith("(")) {
	this.value = value.substring(0,value.length() - 1);
      }
    }
  }

  public String convertToJS() 
  {
    String result = "";
    String interval = "";
    String tmpHold = "";
    
    /* The VB function has this form: 
     * DatePart( interval, date_variable )
     * where interval is a String representing D, Y, M, 
     * W, WW, Q, etc == the part of the date to return.
     * date_variable is the date to read it from, ie 01-11-2001 ...
     * Day, Hour, Minute, Month, Second and Year take only the date
     * and are mapped to a fixed interval.
     * 
     * This will be translated to:
     * datePart( interval, date_variable )
     */

    if(type == 106) { 
      interval = ((VBASTNode) children.elementAt(0)).convertToJS();
      tmpHold = ((VBASTNode) children.elementAt(1)).convertToJS();
    } else {
      // A shortcut's only argument is the date, so Month(d) becomes datePart("m", d).
      tmpHold = ((VBASTNode) children.elementAt(0)).convertToJS();
      // Lowercasing makes the name match regardless of how the script cased it.
      String intervalName = value.toLowerCase();
      if(intervalName.equals("day")) {
	interval = "\"d\"";
      } else if(intervalName.equals("hour")) {
	interval = "\"h\"";
      } else if(intervalName.equals("minute")) {
	interval = "\"n\"";
      } else if(intervalName.equals("month")) {
	interval = "\"m\"";
      } else if(intervalName.equals("second")) {
	interval = "\"s\"";
      } else if(intervalName.equals("year")) {
	interval = "\"yyyy\"";
      }
    }
    result = "datePart(" + interval + ", " + tmpHold + ")";
    return result;
  }
}
