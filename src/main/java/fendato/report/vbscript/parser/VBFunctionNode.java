package fendato.report.vbscript.parser;

/**
 * VBFunctionNode is the node of a VBScript function call. Its children are
 * the arguments; each subclass writes the JavaScript of its function.
 */
public class VBFunctionNode extends VBRootNode {
   /**
    * Create a function node.
    * @param t the token type of the function.
    * @param v the function name.
    */
   public VBFunctionNode(int t, String v) {
      super(t, v);
   }

   /**
    * The VarType code of the function's result (8 for a date), 0 if it
    * isn't known.
    */
   protected int returnType = 0;
}
