/*
 * Terminal node holding a newline, always of type 22.
 */
package fendato.report.vbscript.parser;

public class VBTerminalNodeEOL extends VBTerminalNode {
   public VBTerminalNodeEOL() {
      super(22,"\n");
   }
}
