package fendato.report.vbscript.parser;

/**
 * Translate the FormatNumber function
 * 
 * The type is passed in via a constructor. Besides FormatNumber it can be
 * FormatCurrency (82), which prefixes "$" and shows at least two decimals,
 * or FormatPercent (85), which appends "%".
 * The arguments used are the expression, the number of decimal places,
 * UseLeadingZero and UseParentheses. Thousands separators are not used.
 * 
 */
public class VBFunctionNodeFormatNumber extends VBFunctionNode {
    /**
     * type picks the plain, currency (82) or percent (85) variant; value is left empty.
     */
    public VBFunctionNodeFormatNumber(int type) {
	super(type,"");
    }

    public String convertToJS() 
    {
    	String result = "";
    	String numberMask = "";
        String currencyMask = "";
    	String decimalsHold = "";
    	String leadingZeroHold = "";
    	String parenHold = "";
    	result = "formatNumber(";
    	result += ((VBASTNode) children.elementAt(0)).convertToJS(); //this is already a String
    	int kids = children.size();

    	//number of decimal places
    	if(kids > 1) {
            decimalsHold = ((VBASTNode) children.elementAt(1)).convertToJS();
    	}
    	if(kids > 2) {
            leadingZeroHold = ((VBASTNode) children.elementAt(2)).convertToJS();
    	}
        if(kids > 3) {
            parenHold = ((VBASTNode) children.elementAt(3)).convertToJS(); 
    	}
    	if(this.type == 82) {
    	   currencyMask += "$";
    	}
    	// VB True is -1, so either "-1" or "true" turns on the leading zero, and the mask starts
    	// with "0." rather than ".".
    	if(leadingZeroHold.equals("-1") || leadingZeroHold.toLowerCase().equals("true")) {
    	   numberMask += currencyMask + "0.";
    	} else {
    	   numberMask += currencyMask + ".";
    	}
    	// Decimals must be an integer literal; for currency the first two places are "0" and the
    	// rest "#", so 3 gives "$.00#".
    	try {
    		int tmpInt = Integer.parseInt(decimalsHold);
    		for(int i = 0; i < tmpInt; i++) {
    		    if(i < 2 && this.type == 82) {
    			numberMask += "0";
    		    } else {
    			numberMask += "#";
    		    }
    		}
    	} catch (Exception ex) {
            // When decimals are absent or not a literal, currency falls back to two places and the
            // other variants drop the period; for example, FormatNumber(x) gives "".
            if(this.type == 82) {
    		numberMask += "00";
    	    } else {
    		//strip off period at the end.
    		numberMask = numberMask.substring(0, numberMask.length() - 1);
    	    }
    	}
    	if(type == 85) {
    	   numberMask += "%";
    	}
    	if(parenHold.equals("-1") || parenHold.toLowerCase().equals("true")) {
	   // An empty mask becomes "0", so the negative section is "(0)" and not "()".
	   if(numberMask.equals("")) {
    	      numberMask = "0";
    	   }
    	   // For example, "$0.00" becomes "$0.00;($0.00)".
    	   numberMask += ";(" + numberMask + ")";
    	}
    	result += ", " + "\"" + numberMask + "\")";
        return result;
    } 
}
