/*
 * Translates IsNumeric into a call to isNumber, a name different from the VBScript one, on the
 * first argument's JavaScript text.
 */
package fendato.report.vbscript.parser;

/**
 * Translate the IsNumeric call
 *
 */
public class VBFunctionNodeIsNumeric extends VBFunctionNode {
    public VBFunctionNodeIsNumeric() {
        super(45, "IsNumeric");
    }

    public String convertToJS() {
        String result = "";
        String tmpHold = "";

        tmpHold = ((VBASTNode) children.elementAt(0)).convertToJS();
        result = "isNumber(" + tmpHold + ")";
        return result;
    }
}
