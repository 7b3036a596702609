/*
 * Translates VBScript math functions that have no direct JavaScript counterpart into inline
 * JavaScript expressions. The constructor's type code picks the formula in the switch, and every
 * formula is built from Math calls on the first child's JavaScript text. Because that text is
 * pasted in several times, the argument expression is evaluated once for each place it appears in
 * the output.
 */
package fendato.report.vbscript.parser;

/**
 * Translate the VBScript functions that don't have direct one-to-one
 * translation to javascript functions
 *
 */
public class VBFunctionNodeDerivedMath extends VBFunctionNode {
    public VBFunctionNodeDerivedMath(int type) {
	super(type, "");
    }

    public String convertToJS() {
	String result = "1";
        // Wrapping the argument in parentheses keeps operators inside it, such as a + b, from
        // binding to the surrounding formula.
        String tmpHold = "(" + ((VBASTNode) children.elementAt(0)).convertToJS() + ")";
	String sign = "";
	// sign is JavaScript text yielding -1, 0 or 1 for the argument's sign; signMinus1 does the
	// same for the argument minus 1.
	sign = "(((" + tmpHold + ") < 0) ? -1 : (((" + tmpHold + ") > 0) ? 1 : 0))";
	String signMinus1 = "((((" + tmpHold + ") - 1) < 0) ? -1 : ((((" + tmpHold + ") - 1) > 0) ? 1 : 0))";

	// Any type code outside 115 to 135 matches no case, leaving the constant 1 from the initial
	// assignment.
	switch(type) {
	case 115: // Sec
	    result = "1/Math.cos(" + tmpHold + ")";
	    break;
	case 116: // Cosec
	    result = "1/Math.sin(" + tmpHold + ")";
	    break;
	case 117: // Cot
	    result = "1/Math.tan(" + tmpHold + ")";
	    break;
	case 118: // Arcsin
	    result = "Math.atan(" + tmpHold + " / Math.sqrt(-Math.pow(" + tmpHold + ", 2) + 1))";
	    break;
	case 119: // Arccos
	    // 2 * Math.atan(1) is π/2, added because arccos x equals π/2 minus arcsin x.
	    result = "Math.atan(-" + tmpHold + " / Math.sqrt(-Math.pow(" + tmpHold + ", 2) + 1)) + 2 * Math.atan(1)";
	    break;
	case 120: // Arcsec
	    result = "Math.atan(" + tmpHold + " / Math.sqrt(Math.pow(" + tmpHold + ", 2) - 1)) + " 
		+ signMinus1 + " * (2 * Math.atan(1))";
	    break;
	case 121: // Arccosec
	    result = "Math.atan(" + tmpHold + " / Math.sqrt(Math.pow(" + tmpHold + ", 2) - 1)) + " 
		+ "(" + sign + " - 1) * (2 * Math.atan(1))";
	    break;    
	case 122: // Arccot
	    result = "Math.atan(" + tmpHold + ") + 2 * Math.atan(1)";
	    break;
	case 123: // Sinh
	    result = "(Math.exp(" + tmpHold + ") - Math.exp(-" + tmpHold + ")) / 2";
	    break;
	case 124: // Cosh
	    result = "(Math.exp(" + tmpHold + ") + Math.exp(-" + tmpHold + ")) / 2";
	    break;
	case 125: // Tanh
	    result = "(Math.exp(" + tmpHold + ") - Math.exp(-" + tmpHold + ")) / (Math.exp(" + tmpHold + ") +"
		+ " Math.exp(-" + tmpHold + "))";
	    break;
	case 126: // Sech
	    result = "2 / (Math.exp(" + tmpHold + ") + Math.exp(-" + tmpHold + "))";
	    break;
	case 127: // Cosech
	    result = "2 / (Math.exp(" + tmpHold + ") - Math.exp(-" + tmpHold + "))";
	    break;                                                             
	case 128: // Coth
	    result = "(Math.exp(" + tmpHold + ") + Math.exp(-" + tmpHold + ")) / (Math.exp(" + tmpHold + ") -"
		+ " Math.exp(-" + tmpHold + "))";
	    break;
	case 129: // Arcsinh
	    result = "Math.log(" + tmpHold + " + Math.sqrt(Math.pow(" + tmpHold + ", 2) + 1))";
	    break;
	case 130: // Arccosh
	    result = "Math.log(" + tmpHold + " + Math.sqrt(Math.pow(" + tmpHold + ", 2) - 1))";
	    break;
	case 131: // Arctanh
	    result = "Math.log((1 + " + tmpHold + ") / (1 - " + tmpHold + ")) / 2";
	    break;
	case 132: // Arcsech
	    result = "Math.log((Math.sqrt(-Math.pow(" + tmpHold + ", 2) + 1) + 1) / " + tmpHold + ")";
	    break;
	case 133: // Arccosech
	    result = "Math.log((" + sign + " * Math.sqrt(Math.pow(" + tmpHold + ", 2) + 1) + 1) / " + tmpHold + ")";
	    break;
	case 134: // Arccoth
	    result = "Math.log((" + tmpHold + " + 1) / (" + tmpHold + " - 1)) / 2";
	    break;
	case 135: // LogN
	    // LogN reads a second child as the base, so LogN(8, 2) becomes Math.log((8)) /
	    // Math.log(2), which evaluates to 3.
	    String base = ((VBASTNode) children.elementAt(1)).convertToJS();
	    result = "Math.log(" + tmpHold + ") / Math.log(" + base + ")";
	    break;
	}
	return result;
    }   
}
