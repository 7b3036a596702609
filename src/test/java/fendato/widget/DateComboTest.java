package fendato.widget;

import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class DateComboTest {
   /**
    * A typed date is parsed with the combo's format; an empty text is no date
    * and a text the format can't read keeps the date set last.
    */
   @Test
   void typedTextIsParsedWithTheFormat() throws Exception {
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
      DateCombo combo = new DateCombo();
      Date set = fmt.parse("2024-01-15");

      combo.setFormat(fmt);
      combo.setDate(set);
      assertEquals("2024-01-15", combo.getText());

      combo.setText("2024-02-29");
      assertEquals(fmt.parse("2024-02-29"), combo.getDate());

      combo.setText("not a date");
      assertEquals(set, combo.getDate());

      combo.setText(" ");
      assertNull(combo.getDate());
   }
}
