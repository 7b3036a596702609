/*
 * Node that renders its children as a parenthesised JavaScript argument list.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeArgList extends VBStatementNode {
  public VBStatementNodeArgList() {
  }

  public String convertToJS() {
    String retVal = "(";
    int numChildren = children.size();
    // Separators go only between items: children a, b, c give "(a, b, c)", and no children give
    // "()".
    for(int i=0; i<numChildren; i++) {
      retVal += ((VBASTNode)children.elementAt(i)).convertToJS();
      if(i < numChildren - 1) {
        retVal += ", ";
      }
    }
    retVal += ")";
    return retVal;
	}
}
