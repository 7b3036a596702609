/*
 * Writes each sample number through RKBiffElement into a byte buffer, then reads the record back
 * field by field. The header, row, column and format index are checked, and the local decode
 * helper turns the 32-bit RK word back into a double to compare with the input.
 */
package fendato.report.io.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class RKBiffElementTest {
   // decode an RK value as a reader of the record does
   private static double decode(int rk) {
      // Bit 1 marks a 30-bit signed integer in the upper bits, so -7 stored as (-7 << 2) | 2
      // shifts back to -7. Otherwise the word with its flag bits cleared is the high half of a
      // double.
      double val = (rk & 0x02) != 0 ? (double) (rk >> 2) :
         Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
      return (rk & 0x01) != 0 ? val / 100 : val;
   }

   @Test
   void numbersKeepTheirValueInTheRKRecord() throws Exception {
      double[] values = {5, -7, 1.25, -0.5, 1024.0 * 1024 * 1024, 0};

      for(double value : values) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         new RKBiffElement(3, 4, 15, value).write(new DataOutputStream(bytes));
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

         assertEquals(0x027E, in.readShort());
         // The body is row, column and format index at 2 bytes each plus the 4-byte RK word: 10
         // bytes.
         assertEquals(10, in.readShort());
         assertEquals(3, in.readShort());
         assertEquals(4, in.readShort());
         assertEquals(15, in.readShort());
         assertEquals(value, decode(in.readInt()), 1e-12, "value " + value);
      }
   }
}
