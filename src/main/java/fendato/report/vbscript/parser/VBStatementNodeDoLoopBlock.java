/*
 * Emits a JavaScript do block whose body is children 1 onward.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeDoLoopBlock extends VBStatementNode {
  public String convertToJS() {
    int numChildren = children.size();
    String retVal = "do {\n";
    // The output of child 0, the loop test, is placed after the closing brace, so the body runs
    // once before the first test.
    String cond = ((VBASTNode)children.elementAt(0)).convertToJS();
    for(int i=1; i<numChildren; i++) {
      retVal += ((VBASTNode)children.elementAt(i)).convertToJS();
    }
    retVal += "} " + cond;
    return retVal;
	}
}
