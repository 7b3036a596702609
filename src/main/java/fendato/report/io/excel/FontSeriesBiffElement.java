package fendato.report.io.excel;

import fendato.report.StyleFont;

import java.awt.Color;
import java.util.Vector;

/**
 * The font table. The public addElement is a no-op, so the list grows only through addFont, which
 * keeps the indexes in step with ccv.
 */
public class FontSeriesBiffElement extends MultiBiffElement {
  FontSeriesBiffElement() {
    super(49);
    // for the base font
    FontBiffElement fbe = FontBiffElement.createFontBiffElement(new StyleFont("dialog", 0, 10), 0);
    fbe.setFontRate(FontBiffElement.DEFAULT_FONT_RATE);
    super.addElement(fbe);
    fbe = FontBiffElement.createFontBiffElement(new StyleFont("dialog", 0, 12), 1);
    fbe.setFontRate(FontBiffElement.DEFAULT_FONT_RATE);
    super.addElement(fbe);
    fbe = FontBiffElement.createFontBiffElement(new StyleFont("dialog", 0, 9), 2);
    fbe.setFontRate(FontBiffElement.DEFAULT_FONT_RATE);
    super.addElement(fbe);
    fbe = FontBiffElement.createFontBiffElement(new StyleFont("dialog", 0, 16), 3);
    fbe.setFontRate(FontBiffElement.DEFAULT_FONT_RATE);
    super.addElement(fbe);
    fbe = FontBiffElement.createFontBiffElement(new StyleFont("dialog", 1, 12), 5);
    fbe.setFontRate(FontBiffElement.DEFAULT_FONT_RATE);
    super.addElement(fbe);
    ccv = 6;
  }

  /**
   * add a font to the lists
   * @param font the StyleFont will be added
   * @return the id of the added font, if have the same font, return the same
   * id.
   */
  public int addFont(StyleFont font) {
    Vector v = super.getElements();

    if(font == null) {
      return 0;
    }

    for(int i=0; i<v.size(); i++) {
      FontBiffElement fbe = (FontBiffElement) v.elementAt(i);

      // Only an entry with the default color index matches. The same font with another color gets
      // its own entry.
      if(fbe.equals(font, FontBiffElement.DEFAULT_COLORIDX)) {
        return fbe.getIndex();
      }
    }

    super.addElement(FontBiffElement.createFontBiffElement(font, ccv));
    ccv++;

    // Returns the index just given to the new element.
    return (ccv-1 < 0) ? 0 : (ccv-1);
  }

  /**
   * add a font to the lists
   * @param font the StyleFont will be added
   * @return the id of the added font, if have the same font, return the same
   * id.
   */
  public int addFont(StyleFont font, Color color, PaletteBiffElement palette) {
    Vector v = super.getElements();
    // Equality here needs both the font and this palette index to match.
    int idx = palette.getColorIndex(color);

    for(int i=0; i<v.size(); i++) {
      FontBiffElement fbe = (FontBiffElement) v.elementAt(i);

      if(fbe.equals(font, idx)) {
        return fbe.getIndex();
      }
    }

    super.addElement(FontBiffElement.createFontBiffElement(font, idx, ccv));
    ccv++;

    return (ccv-1 < 0) ? 0 : (ccv-1);
  }

  /**
   * Ignored so that callers cannot add records whose indexes bypass ccv.
   */
  public void addElement(BiffElement be) {
    return;
  }

  private int ccv = 0;
}
