package fendato.report.vbscript.parser;

/**
 * VBTerminalNode represents a terminal node in the AST. Value is used only
 * by this class.
 */
public class VBTerminalNode extends VBRootNode {
   /**
    * Unlike the two-argument form, this does not set isTerminal.
    */
   public VBTerminalNode() {
      super();
   }

   public VBTerminalNode(int t, String val) {
      super(t, val);
      isTerminal = true;
   }
}
