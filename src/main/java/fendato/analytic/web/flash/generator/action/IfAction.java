/*
 * Conditional action (code 0x9D) whose only header field is the byte length of its children.
 */
package fendato.analytic.web.flash.generator.action;

import java.io.IOException;

public class IfAction extends ActionRecordContainer {
   public IfAction() {
      super((byte) 0x9D);
   }

   protected void writeHeader() throws IOException {
      getOutputStream().writeUI16(getChildrenLength());
   }
}
