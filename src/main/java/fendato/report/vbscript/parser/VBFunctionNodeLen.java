/*
 * Translates Len(s) to (s).length; the parentheses keep an expression argument such as a + b
 * together before the property read.
 */
package fendato.report.vbscript.parser;

/**
 * Translate the Len function.
 * 
 */
public class VBFunctionNodeLen extends VBFunctionNode {
    public VBFunctionNodeLen()
    {
	super(71,"Len");
    }

    public String convertToJS()
    {
	String result = "";
	String tmpHold = "";
	tmpHold = ((VBASTNode) children.elementAt(0)).convertToJS();
	result = "(" + tmpHold + ").length";
	return result;
    } 
}
