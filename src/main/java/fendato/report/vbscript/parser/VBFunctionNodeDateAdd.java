package fendato.report.vbscript.parser;

/**
 * Translate the DateAdd function.
 * 
 */
public class VBFunctionNodeDateAdd extends VBFunctionNode {
  public VBFunctionNodeDateAdd() 
  {
    super(105,"DateAdd");
  }
  
  /**
   * Needs three children and keeps the VB argument order, so DateAdd(i, n, d) becomes dateAdd(i,
   * n, d); extra children are ignored.
   */
  public String convertToJS() 
  {
    String result = "";
    
    /* The VB function has this form: 
     * DateAdd( interval, number, date_variable )
     * where interval is a String representing D, Y, M, 
     * W, WW, Q, etc == the interval to add by.
     * number is the # of intervals to add, ie from 1-12
     * date_variable is the item to add it to, ie 01-11-2001 ...
     * 
     * This will be translated to:
     * dateAdd( interval, number, date_variable )
     */

    //interval
    result = result + "dateAdd("; 
    result = result + ((VBASTNode) children.elementAt(0)).convertToJS();
	    
    result = result + ", ";
	    
    //number
    result = result + ((VBASTNode) children.elementAt(1)).convertToJS();

    result = result + ", " ;
    
    //date_variable
    result = result + ((VBASTNode) children.elementAt(2)).convertToJS();
    
    result = result + ")";
    return result;
  }
}
