/*
 * Checks that analyze keeps quoted text literal in Excel format codes: date pattern letters are
 * escaped one by one, and decimal text is double-quoted.
 */
package fendato.report.io.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class FormatBiffElementTest {
   @Test
   void quotedTextStaysLiteralInTheExcelFormat() {
      FormatBiffElement elem = new FormatBiffElement("General", 164);

      assertEquals("\\D\\a\\y dd", elem.analyze(new SimpleDateFormat("'Day' dd")));
      assertEquals("\"Total \"#,##0", elem.analyze(new DecimalFormat("'Total' #,##0")));
   }
}
