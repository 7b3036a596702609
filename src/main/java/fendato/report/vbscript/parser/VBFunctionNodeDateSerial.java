package fendato.report.vbscript.parser;

/**
 * Translate the DateSerial() function
 */
public class VBFunctionNodeDateSerial extends VBFunctionNode {
  public VBFunctionNodeDateSerial()
  {
    super(107,"DateSerial");
    returnType = 8;
  }
  /**
   * Needs three children, copied in year, month, day order into the Date constructor with no
   * adjustment.
   */
  public String convertToJS()
  {
    String result = "";

    // Convert from DateSerial( year expr, month expr, day expr ) to
    // new Date(year expr, (month expr) - 1, day expr)

    result = "new Date(";
	    
    //year expr
    result = result + ((VBASTNode) children.elementAt(0)).convertToJS();
	    
    result = result + ", ";
	    
    //month expr (VBScript months count from 1, JavaScript months from 0)
    result = result + "(" + ((VBASTNode) children.elementAt(1)).convertToJS() + ") - 1";

    result = result + ", " ;
    
    //day expr
    result = result + ((VBASTNode) children.elementAt(2)).convertToJS();
    
    result = result + ")";

    return result;
  }
}
