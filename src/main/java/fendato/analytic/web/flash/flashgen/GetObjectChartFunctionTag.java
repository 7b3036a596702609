/*
 * Writes one fixed action block: a one-entry constant pool holding "clicked", a definition of a
 * two-parameter function getObject whose body pushes a value, looks up that variable and returns
 * it, then a top-level push and lookup whose result is popped.
 */
package fendato.analytic.web.flash.flashgen;

import java.io.IOException;

public class GetObjectChartFunctionTag implements Tag {
   public GetObjectChartFunctionTag() {
   }
   
   public void write(FlashWriter writer) throws IOException {
      
      byte[] function_name = FlashWriter.encodeText("getObject", "UTF-8");
      byte[] xpos = FlashWriter.encodeText("xpos", "UTF-8");
      byte[] ypos = FlashWriter.encodeText("ypos", "UTF-8");
      byte[] clicked = FlashWriter.encodeText("clicked", "UTF-8");
      
      // The 55 matches the bytes written below: 13 for the constant pool record, 27 for the
      // function header, 7 for its body and 8 for the trailing actions and end byte.
      writer.writeHeader(12, 55);
      writer.writeByte((byte) -120);
      writer.writeWord(10);
      writer.writeByte((byte) 1);
      writer.writeByte((byte) 0);
      writer.writeBytes(clicked);
      writer.writeByte((byte) 0);
      
      //  0x9b - ActionDefineFunction
      writer.writeByte((byte) -101);
      
      // 24 covers the name and terminator, the parameter count word, both parameter names with
      // terminators and the body length word; the body itself is the 7 bytes after that.
      writer.writeWord(24);
      writer.writeBytes(function_name);
      writer.writeByte((byte) 0);
      writer.writeWord(2);
      writer.writeBytes(xpos);
      writer.writeByte((byte) 0);
      writer.writeBytes(ypos);
      writer.writeByte((byte) 0);
      writer.writeWord(7);
      writer.writeByte((byte) -106); // 0x96 ActionPush
      writer.writeWord(2); // push bytes
      writer.writeByte((byte) 8); 
      writer.writeByte((byte) 0);
      //  0x1c - ActionGetVariable
      writer.writeByte((byte) 28);
      //  0x3e - ActionReturn
      writer.writeByte((byte) 62); 
      writer.writeByte((byte) -106); 
      writer.writeWord(2); // push bytes
      writer.writeByte((byte) 8); 
      writer.writeByte((byte) 0);
      //0x1c - ActionGetVariable
      writer.writeByte((byte) 28);
      //0x17 - ActionPop - pop's the returned value of the function
      writer.writeByte((byte) 23);
      writer.writeByte((byte) 0); //end action
   }
}
