/*
 * Emits an if whose condition is child 0, followed by the other children's output; it adds no
 * closing brace.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeIfElseBlock extends VBStatementNode {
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
