package fendato.report.vbscript.parser;

public class VBStatementNodeWhileBlock extends VBStatementNode {
   /**
    * Convert While block to JavaScript and "while - wend - do while" statements
    */
   public String convertToJS() {
      String finalCode = "while (";
      int size = children.size();

      // loop through children nodes
      finalCode += ((VBASTNode) children.elementAt(0)).convertToJS();
      finalCode += ") {\n";

      // The children after the condition form the body. No closing brace is added here, so it must
      // come from a child.
      for(int index = 1; index < size; index++) {
         finalCode += ((VBASTNode) children.elementAt(index)).convertToJS();
      }

      return finalCode;
   }
}
