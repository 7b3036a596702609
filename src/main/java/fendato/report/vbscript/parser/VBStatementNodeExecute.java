/*
 * Wraps the first child's JavaScript in eval(translate(...)); with no children it yields
 * eval(translate()).
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeExecute extends VBRootNode {
  public VBStatementNodeExecute() {
    super(VBParserTokenTypes.EXECUTE, "");
  }

  public String convertToJS() {
    String retVal = "eval(translate(";
    if (children.size() > 0) {
      retVal += ((VBASTNode)children.elementAt(0)).convertToJS();
    }
    // A trailing line ending is dropped so the closing parentheses stay on the same line.
    retVal = removeTrailingNewline(retVal) + "))";
    return retVal;
	}
}
