package fendato.report.vbscript.parser;

public class VBUnaryOperatorNode extends VBRootNode {
   public VBUnaryOperatorNode() {
      super();
   }

   public VBUnaryOperatorNode(int t, String val) {
      super(t, val);
   }

   /**
    * Convert unary operator followed by a parameter in parentheses to JS
    */
   public String convertToJS() {
      int size;
      // The value goes directly before the parenthesis and the children are joined with no
      // separator, so - with child a gives -(a).
      String finalCode = value + "(";

      // loop through children nodes
      size = children.size();

      for(int x = 0; x < size; x++) {
         finalCode += ((VBASTNode) children.elementAt(x)).convertToJS();
      }

      finalCode += ")";

      return finalCode;
   }
}
