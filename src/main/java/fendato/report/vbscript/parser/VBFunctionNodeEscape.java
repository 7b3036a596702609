/*
 * Translates Escape and Unescape: type 101 becomes decodeURI and any other type encodeURI, wrapped
 * around the first argument's JavaScript text.
 */
package fendato.report.vbscript.parser;

/**
 * Translate the Escape and Unescape calls
 *
 */
public class VBFunctionNodeEscape extends VBFunctionNode {
    public VBFunctionNodeEscape(int type, String value) {
	super(type, value);
    }

    public String convertToJS() {
	String result = "";

	if(type == 101) {
	    result = "decodeURI(";
	}
	else {
	    result = "encodeURI(";
	}
	result += ((VBASTNode) children.elementAt(0)).convertToJS();
	result += ")";
        return result;
    }
}
