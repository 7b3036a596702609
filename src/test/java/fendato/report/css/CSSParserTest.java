/*
 * Parses a two-rule style sheet, one rule for the Text type and one for the Text2 ID, and looks up
 * the styles of proxy report elements to check how the type and ID rules combine.
 */
package fendato.report.css;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportElement;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class CSSParserTest {
   /**
    * The proxy answers getType and getID with the given strings and returns null from every other
    * method.
    */
   private static ReportElement element(String type, String id) {
      return (ReportElement) Proxy.newProxyInstance(
         ReportElement.class.getClassLoader(), new Class[] {ReportElement.class},
         (proxy, m, args) -> m.getName().equals("getType") ? type :
            m.getName().equals("getID") ? id : null);
   }

   @Test
   void typeStylesUnderIdStyles() throws Exception {
      String text = "Text { color: red; font-family: Serif; font-size: 14pt; font-weight: bold }\n" +
         "#Text2 { color: rgb(0, 0, 255); background-color: #00ff00 }";
      CSSParser parser = new CSSParser();
      parser.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
      CSS css = parser.getStyleSheet();

      // Text1 matches only the type rule, so it gets red, no background and a bold 14-point Serif
      // font.
      CSSStyle one = css.getStyle(element("Text", "Text1"));
      assertEquals(Color.red, one.getForeground());
      assertNull(one.getBackground());
      assertEquals(new Font("Serif", Font.BOLD, 14), one.getFont());

      // the ID style wins where it sets a property, the type style fills in the rest
      CSSStyle two = css.getStyle(element("Text", "Text2"));
      assertEquals(Color.blue, two.getForeground());
      assertEquals(Color.green, two.getBackground());
      assertEquals(Font.BOLD, two.getFont().getStyle());

      // No rule names the Table type or the Table1 ID, so getStyle returns null rather than an
      // empty style.
      assertNull(css.getStyle(element("Table", "Table1")));
   }
}
