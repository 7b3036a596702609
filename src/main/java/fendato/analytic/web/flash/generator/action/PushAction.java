/*
 * Builds a push record (code 0x96) whose payload is one type byte, then the value encoded as that
 * type requires. The value's class must match the cast used for its type, or the constructor
 * throws ClassCastException.
 */
package fendato.analytic.web.flash.generator.action;

import fendato.analytic.web.flash.generator.FlashOutputStream;

import java.io.IOException;

public class PushAction extends AbstractActionRecord {
   public PushAction(byte type, Object value) throws IOException {
      super((byte) 0x96);

      FlashOutputStream stream = getOutputStream();
      stream.writeUI8(type);

      // Types not listed, such as 2 or 3, add nothing after the type byte, so the value is
      // ignored.
      switch(type) {
         case 0: //String
            stream.writeString((String) value, "UTF-8");
            break;
         case 1: //32-bit float
            stream.writeUI32(Float.floatToIntBits(((Number) value).floatValue()));
            break;
         case 4: //register number
            stream.writeUI8(((Number) value).byteValue());
            break;
         case 5: //boolean value
            stream.writeUI8(((Boolean) value).booleanValue() ? 1 : 0);
            break;
         case 6: //64-bit float
            // The double's 64 bits go out high word first: 1.0 has bits 0x3FF0000000000000,
            // written as 0x3FF00000 and then 0.
            long bits = Double.doubleToLongBits(((Number) value).doubleValue());
            stream.writeUI32((int) (bits >>> 32));
            stream.writeUI32((int) bits);
            break;
         case 7: //32-bit integer
            stream.writeUI32(((Number) value).intValue());
            break;
         case 8: //8-bit constant lookup
            stream.writeUI8(((Number) value).byteValue());
            break;
         case 9: //16-bit constant lookup
            stream.writeUI16(((Number) value).intValue());
            break;
         default: //nothing to do
      }
   }
}
