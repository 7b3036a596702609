/*
 * Single-line If form, with output identical to the block form: an if on child 0, then the
 * remaining children, with no closing brace added.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeIfElseLine extends VBStatementNode {
  public String convertToJS() {
    String retVal = "if(";
    int numChildren = children.size();
    retVal += ((VBASTNode)children.elementAt(0)).convertToJS();
    retVal += ") {\n";
    for(int i=1; i<numChildren; i++) {
      retVal += ((VBASTNode)children.elementAt(i)).convertToJS();
    }
    return retVal;
	}
}
