package fendato.report.vbscript.parser;

public class VBStatementNodeSelectBlock extends VBStatementNode {
   /**
    * Child 0 must be the selector expression, so the block needs at least one child or elementAt
    * throws.
    */
   public String convertToJS() {
      String  finalCode = "switch (";
      int     size = children.size();

      // select case statement(s)
      finalCode += ((VBASTNode) children.elementAt(0)).convertToJS();

      // start of the select block
      finalCode += ") {\n";

      // case statements, default block and end select statement
      for(int index=1; index < size; index++) {
         finalCode += ((VBASTNode) children.elementAt(index)).convertToJS();
      }

      // end of switch block
      finalCode += "}\n";

      return finalCode;
   }
}
