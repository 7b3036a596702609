package fendato.report.io.excel;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * BIFF element for<b>palette</b> record.
 *
 */
public class PaletteBiffElement extends MultiBiffElement {
   /**
    * Constructor.
    */
   PaletteBiffElement(Vector palet) {
      // The fixed part is 6 bytes. write() computes the real length from the color count.
      super(146);
      setLength(6);

      for(int i = 0; i < palet.size(); i++)
         addColor(((ColorElem) palet.elementAt(i)).getColorValue());
   }

   /**
    * Write the colors.
    */
   public void write(DataOutput data) throws IOException {
      Vector elems = getElements();

      // An empty palette writes no record at all.
      if(!elems.isEmpty()) { // should has color
         data.writeShort(getType());
         // 2 bytes of count plus 4 bytes per color, e.g. 3 colors give 14.
         data.writeShort(2 + 4*ccv);

         data.writeShort(ccv);

         for(int i = 0; i < elems.size(); i++)
            ((ColorElem) elems.elementAt(i)).write(data);
      }
   }

   // return the color index
   public int getColorIndex(Color color) {
      Vector elems = getElements();

      if(color == null)
         return FontBiffElement.DEFAULT_COLORIDX;

      for(int i = 0; i < elems.size(); i++) {
         ColorElem elem = (ColorElem) elems.elementAt(i);
         if(elem.equals(color))
            return elem.getIndex() + 0x08;
      }

      return FontBiffElement.DEFAULT_COLORIDX;// not in the palette, use the default
   }

   private int addColor(int color) {
      super.addElement(new ColorElem(color, ccv));

      ccv++;
      // ccv was just incremented, so this is the new color's index, starting at 0.
      return ccv - 1 < 0 ? 0 : ccv - 1;// if no color exists return the first ordinal color.
   }

   // override, elements are only added through addColor
   public void addElement(BiffElement b) {
   }

   /**
    * Also the index given to the next ColorElem.
    */
   private int ccv = 0;                   // total number of colors
}
