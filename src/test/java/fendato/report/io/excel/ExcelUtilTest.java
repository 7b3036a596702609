package fendato.report.io.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.apache.poi.hssf.record.LinkedDataRecord;
import org.apache.poi.util.LittleEndian;
import org.junit.jupiter.api.Test;

class ExcelUtilTest {
   /**
    * A chart series link is written as a LinkedData record with a direct reference and an empty
    * formula.
    */
   @Test
   void writesDirectLinkedData() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ExcelUtil.writeLinkedData(new DataOutputStream(bytes), (byte) 1);
      byte[] rec = bytes.toByteArray();

      assertEquals(LinkedDataRecord.sid, LittleEndian.getShort(rec, 0));
      assertEquals(rec.length - 4, LittleEndian.getShort(rec, 2));
      assertEquals(1, rec[5], "direct reference");
      assertEquals(0, LittleEndian.getShort(rec, rec.length - 2), "no formula tokens");
   }
}
