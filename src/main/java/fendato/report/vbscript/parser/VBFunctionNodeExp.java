/*
 * Translates Exp to a Math.exp call on the first argument's JavaScript text, passed through
 * removeTrailingNewline before the closing parenthesis is added.
 */
package fendato.report.vbscript.parser;

/**
 * Translate the VBScript function Exp
 *
 */
public class VBFunctionNodeExp extends VBFunctionNode {
    public VBFunctionNodeExp() {
        super(52, "Exp");
    }

    public String convertToJS() {
	String result = "";
        result = "Math.exp(";
        result += ((VBASTNode) children.elementAt(0)).convertToJS();
	result = removeTrailingNewline(result);
        result += ")";
        return result;
    }
}
