/*
 * Converts a function node into a JavaScript function header and body, declaring ret_var first.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeFunctionBlock extends VBStatementNode {
  public VBStatementNodeFunctionBlock(String v) {
    type = VBParserTokenTypes.FUNCTION;
    value = v;
  }

  public String convertToJS() {
    String retVal = "function " + value;
    int numChildren = children.size();
    int start = 0;
    String ret_var = "ret_var";

    // The shared function flag and name stay set only while the children convert, so nested nodes
    // can read them; both are reset afterwards.
    super.setFunctionBlock(true);
    super.setFunctionName(value);

    // An argument list, if present, must be child 0; with no children at all, elementAt(0) throws.
    if(children.elementAt(0) instanceof VBStatementNodeArgList) {
      retVal += ((VBASTNode)children.elementAt(0)).convertToJS();
      start = 1;
    }
    else {
      retVal += "()";
    }

    retVal += " {\n";

	  retVal += "var " + ret_var + "\n";

    for(int i=start; i<numChildren; i++) {
      retVal += ((VBASTNode)children.elementAt(i)).convertToJS();
    }

    super.setFunctionBlock(false);
    super.setFunctionName("");

    return retVal;
	}
}
