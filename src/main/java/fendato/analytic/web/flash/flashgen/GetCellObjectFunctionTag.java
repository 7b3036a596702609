package fendato.analytic.web.flash.flashgen;

import java.io.IOException;

/**
 * This is the class for generating the ActionScript for GetCellObject function.
 */
public class GetCellObjectFunctionTag implements Tag {
   public GetCellObjectFunctionTag() {
   }

   /**
    * Write the tag to a Flash file.
    * @param writer the property that represents the Flash file.
    * @throws IOException if any error occurs.
    */
   public void write(FlashWriter writer) throws IOException {
      byte[] name = FlashWriter.encodeText("getCellObject", "UTF-8");
      byte[] rowb = FlashWriter.encodeText("row", "UTF-8");
      byte[] colb = FlashWriter.encodeText("col", "UTF-8");
      byte[] boxb = FlashWriter.encodeText("box", "UTF-8");
      byte[] _b = FlashWriter.encodeText("_", "UTF-8");

      // 64 is the exact length for these fixed names: a 3-byte action header, a 26-byte function
      // record, a 34-byte body and the end flag. Changing any name string means recomputing it.
      writer.writeHeader(0x000c, 64);
      //DefineFunction
      writer.writeByte((byte)155);
      // This is the name and both parameter names plus their three terminators, the parameter
      // count and the body size word (7).
      writer.writeWord(name.length + rowb.length + colb.length + 7);

      //name
      writer.writeBytes(name);
      writer.writeByte((byte)0);

      //number of params
      writer.writeWord(2);
      writer.writeBytes(rowb);
      writer.writeByte((byte)0);
      writer.writeBytes(colb);
      writer.writeByte((byte)0);

      //function body size
      int len = _b.length + boxb.length + rowb.length + colb.length + 24;
      // The body size must equal the bytes up to Return: 34 here, which is 1+3+3+3 string bytes
      // plus 24 bytes of opcodes, lengths, type bytes and terminators.
      writer.writeWord(len);
      //push "box" and "row"
      writer.writeByte((byte)150); //push
      writer.writeWord(boxb.length + rowb.length + 4);
      
      // Type 0 marks an inline zero-terminated string.
      writer.writeByte((byte)0); //string "box"
      writer.writeBytes(boxb);
      writer.writeByte((byte)0);      
      writer.writeByte((byte)0); //string "row"
      writer.writeBytes(rowb);
      writer.writeByte((byte)0);     
      
      //get the row param and add it to "box"
      writer.writeByte((byte)0x1C); //GetVariable
      writer.writeByte((byte)71); //Add2
      
      //push "_"
      writer.writeByte((byte)150); //push
      writer.writeWord(_b.length + 2);
      
      writer.writeByte((byte)0); //string "_"
      writer.writeBytes(_b);
      writer.writeByte((byte)0);      
      writer.writeByte((byte)71); //Add2
      
      //push "col"
      writer.writeByte((byte)150); //push
      writer.writeWord(colb.length + 2);
      
      writer.writeByte((byte)0); //string "col"
      writer.writeBytes(colb);
      writer.writeByte((byte)0);      
      
      //get the col param, concatenate and return the named variable
      writer.writeByte((byte)0x1C); //GetVariable
      writer.writeByte((byte)71); //Add2
      writer.writeByte((byte)0x1C); //GetVariable
      // The function returns the variable named "box" + row + "_" + col, so row 2 and col 5 reads
      // box2_5.
      writer.writeByte((byte)62); //Return

      // This ActionEndFlag lies outside the function body and is not counted in len.
      writer.writeByte((byte)0);
   }

}
