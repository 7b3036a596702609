/*
 * Defines a named function (code 0x9B) whose child actions form its body, written after the
 * header.
 */
package fendato.analytic.web.flash.generator.action;

import fendato.analytic.web.flash.generator.FlashOutputStream;

import java.io.IOException;

public class DefineFunctionAction extends ActionRecordContainer {
   public DefineFunctionAction(String name, String[] parameters) {
      super((byte) 0x9B);
      this.name = name;
      this.parameters = parameters;
   }

   /**
    * The header is the name, the parameter count, each parameter name, then the body's byte size,
    * so f(a, b) with a 10-byte body writes f, 2, a, b, 10.
    */
   protected void writeHeader() throws IOException {
      FlashOutputStream stream = getOutputStream();
      stream.writeString(name, "UTF-8");
      stream.writeUI16(parameters.length);

      for(int i = 0; i < parameters.length; i++) {
         stream.writeString(parameters[i], "UTF-8");
      }

      stream.writeUI16(getChildrenLength());
   }

   private String name;
   private String[] parameters;
}
