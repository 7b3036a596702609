package fendato.sree.composer;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.StyleConstants;
import fendato.report.StyleFont;

import java.awt.Font;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ComposerUtilTest {
   /**
    * A bold italic font is named once with its style, and a baseline
    * alignment selects the baseline choices of the format page.
    */
   @Test
   void boldItalicFontAndBaselineAlignment() {
      Hashtable params = new Hashtable();
      ComposerUtil.setFont(new StyleFont("Serif", Font.BOLD | Font.ITALIC, 12), params);
      ComposerUtil.setAlignment(StyleConstants.H_LEFT | StyleConstants.V_BASELINE, params);
      ComposerUtil.setTextAlignment(StyleConstants.V_BASELINE, params);

      assertEquals("Serif-12-Bold-Italic", params.get("textFont"));
      assertEquals("Bold-Italic", params.get("fontStyle"));
      assertEquals("selected", params.get("baseline"));
      assertEquals("", params.get("top"));
      assertEquals("selected", params.get("tBaseline"));
   }
}
