package fendato.analytic.web.flash.flashgen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This is the class for function row and cols pass in row and col position
 * to the array in the ScriptAction.
 */
public class DefinePositionsFunctionTag implements Tag {
   /**
    * Both arrays must be non-null. Empty arrays still define empty cols and rows variables.
    */
   public DefinePositionsFunctionTag(int[] rowPositions, int[] colPositions) {
      this.rowPositions = rowPositions;
      this.colPositions = colPositions;
   }

   /**
    * Write the tag to a Flash file.
    * @param writer the property that represents the Flash file.
    * @throws IOException if any error occurs.
    */
   public void write(FlashWriter writer) throws IOException {
      byte[] colsb = FlashWriter.encodeText("cols", "UTF-8");
      byte[] arrayb = FlashWriter.encodeText("Array","UTF-8");
      byte[] pushb = FlashWriter.encodeText("push","UTF-8");
      byte[] rowsb = FlashWriter.encodeText("rows","UTF-8");

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      FlashWriter flashWriter = new FlashWriter(out);

      // ConstantPool
      flashWriter.writeByte((byte)136);
      // The pool size counts the string bytes, one terminator per string and the two-byte count:
      // 4+5+4+4+6 = 23. The entries are indexed 0 cols, 1 Array, 2 push, 3 rows, and the pushes
      // below refer to them by these indexes.
      flashWriter.writeWord(colsb.length + arrayb.length + pushb.length + rowsb.length + 6);
      flashWriter.writeWord(4);
      flashWriter.writeBytes(colsb);
      flashWriter.writeByte((byte)0); // name

      flashWriter.writeBytes(arrayb);
      flashWriter.writeByte((byte)0);

      flashWriter.writeBytes(pushb);
      flashWriter.writeByte((byte)0);

      flashWriter.writeBytes(rowsb);
      flashWriter.writeByte((byte)0);

      //push
      flashWriter.writeByte((byte)150);
      // These 13 bytes are the pool ref to cols (2), the double 0.0 argument count (9) and the
      // pool ref to Array (2). NewObject then builds an empty Array, and DefineLocal stores it in
      // cols.
      flashWriter.writeWord(13);

      flashWriter.writeByte((byte)8);
      flashWriter.writeByte((byte)0);

      flashWriter.writeByte((byte)6); //double 0
      flashWriter.writeLongWord(0);
      flashWriter.writeLongWord(0);

      flashWriter.writeByte((byte)8); //constant pool
      flashWriter.writeByte((byte)1);

      // NewObject, DefineLocal
      flashWriter.writeByte((byte)64);
      flashWriter.writeByte((byte)60);

      // Each position becomes cols.push(pos), so the array keeps the input order.
      for(int i = 0; i < colPositions.length; i++) {
         arrayPush(flashWriter, colPositions[i],true);
      }

      //push "row array"
      flashWriter.writeByte((byte)150); //push
      // This is the same sequence as for cols, but it stores into rows (pool index 3).
      flashWriter.writeWord(13);

      flashWriter.writeByte((byte)8);
      flashWriter.writeByte((byte)0x03);

      flashWriter.writeByte((byte)6); //double 0
      flashWriter.writeLongWord(0);
      flashWriter.writeLongWord(0);

      flashWriter.writeByte((byte)8); //constant pool
      flashWriter.writeByte((byte)1);

      // NewObject, DefineLocal
      flashWriter.writeByte((byte)64);
      flashWriter.writeByte((byte)60);

      for(int i = 0; i < rowPositions.length; i++) {
         arrayPush(flashWriter, rowPositions[i],false);
      }

      // ActionEndFlag closes the action list.
      flashWriter.writeByte((byte)0);
      // Closing emits the held-back last byte so the length below is complete.
      flashWriter.close();

      // 0x0c is the DoAction tag code.
      writer.writeHeader(0x000c, out.toByteArray().length);
      writer.writeBytes(out.toByteArray());
   }

   private void arrayPush(FlashWriter flashWriter, int pos, boolean isCol) throws IOException
   {
      //push the position, the argument count and the array name
      flashWriter.writeByte((byte)150); //push
      // These 12 bytes are two typed 4-byte integers (10) and a pool reference (2).
      flashWriter.writeWord(12);

      flashWriter.writeByte((byte)7); //integer
      flashWriter.writeLongWord(pos);

      flashWriter.writeByte((byte)7); //integer
      flashWriter.writeLongWord(1);

      flashWriter.writeByte((byte)8); // constant pool

      if(isCol)
         flashWriter.writeByte((byte)0); // index of cols
      else
         flashWriter.writeByte((byte)0x03); // index of rows

      flashWriter.writeByte((byte)0x1C); //GetVariable

      //push the method name "push"
      flashWriter.writeByte((byte)150);
      flashWriter.writeWord(2);

      flashWriter.writeByte((byte)8); // constant pool
      flashWriter.writeByte((byte)2); // index of push

      // CallMethod pops the method name, the object, the argument count and then the argument,
      // which sets the push order above. Pop discards the value returned by push.
      flashWriter.writeByte((byte)0x52); //CallMethod
      flashWriter.writeByte((byte)0x17); //Pop
   }

   int[] rowPositions, colPositions ;
}
