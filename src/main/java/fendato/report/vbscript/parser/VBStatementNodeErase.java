/*
 * Turns an Erase of the variable named by value into assigning it a new empty JavaScript array.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeErase extends VBRootNode {
  public VBStatementNodeErase(int type, String value) {
    super(type, value);
  }

  public String convertToJS() {
    return value + " = new Array()";
	}
}
