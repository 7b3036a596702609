/*
 * Writes a CSS file with a Text rule and a Table rule to a temporary directory, points a
 * StyleSheet at it, and checks that CSSProcessor.applyCSS sets each element's colors and font from
 * the rule for its type.
 */
package fendato.report.css;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportElement;
import fendato.report.StyleSheet;
import fendato.report.lens.DefaultTableLens;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSSProcessorTest {
   @Test
   void stylesOfTheReportsCSSAreAppliedToItsElements(@TempDir File dir) throws Exception {
      File css = new File(dir, "report.css");
      Files.write(css.toPath(), ("Text { color: red; font-size: 20pt }\n" +
         "Table { background-color: #00ff00 }\n").getBytes("UTF-8"));

      StyleSheet report = new StyleSheet();
      ReportElement text = report.getElement(report.addText("Title"));
      ReportElement table = report.getElement(report.addTable(
         new DefaultTableLens(new Object[][] {{"a", "b"}, {"1", "2"}})));
      // The location is a plain file path; both elements already exist when applyCSS runs.
      report.setCSSLocation(css.getPath());

      new CSSProcessor().applyCSS(report);

      assertEquals(Color.red, text.getForeground());
      assertEquals(20, text.getFont().getSize());
      assertEquals(Color.green, table.getBackground());
      // The Table rule sets only the background, so the Text rule's red is expected not to reach
      // the table.
      assertNotEquals(Color.red, table.getForeground());
   }
}
