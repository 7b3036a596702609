/*
 * Translates Left(s, n) to (s).substring(0, n), keeping the first n characters: Left("abcde", 2)
 * becomes ("abcde").substring(0, 2), which yields "ab".
 */
package fendato.report.vbscript.parser;

/**
 * Translate the Left function.
 * 
 */
public class VBFunctionNodeLeft extends VBFunctionNode {
  public VBFunctionNodeLeft() 
  {
    super(89,"Left");
  }
  public String convertToJS() 
  {
    String result = "";
    String tmpHold = "";
    tmpHold =  ((VBASTNode) children.elementAt(0)).convertToJS();
    result = "(" + tmpHold + ").substring(0, ";
    tmpHold =  ((VBASTNode) children.elementAt(1)).convertToJS();
    result = result +  tmpHold + ")";    
    return result;
  }
}
