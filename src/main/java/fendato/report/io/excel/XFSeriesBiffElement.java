package fendato.report.io.excel;

import java.util.Vector;

/**
 * The XF table of the workbook: the 21 built-in formats (15 styles, the
 * default cell format at 15 and the five number styles the STYLE records
 * name) followed by the cell formats of the sheet, each written once.
 */
public class XFSeriesBiffElement extends MultiBiffElement {
   /**
    * Create the table with its built-in formats.
    * @param biffs the tables of the workbook, whose fonts, formats and
    * palette the formats refer to.
    */
   public XFSeriesBiffElement(BiffElementsHolder biffs) {
      super(0xE0);
      int[] formats = {43, 41, 44, 42, 9};

      for(int i = 0; i < 21; i++) {
         XFElem xf = new XFElem(biffs, i == 15 ? XFElem.CELLXF : XFElem.STYLEXF);

         if(i > 15) {
            xf.setFormatIdx(formats[i - 16]);
         }
         else if(i > 0 && i < 5) {
            xf.setFontIdx(i < 3 ? 1 : 2);
         }

         add(xf);
      }
   }

   /**
    * Add a cell format, unless an equal one is in the table.
    * @return the index of the format in the table.
    */
   public int addXF(XFElem xf) {
      Vector elems = getElements();

      for(int i = BUILTIN; i < elems.size(); i++) {
         XFBiffElement elem = (XFBiffElement) elems.elementAt(i);

         if(elem.getXFElem().equals(xf)) {
            return elem.getIndex();
         }
      }

      return add(new XFElem(xf));
   }

   private int add(XFElem xf) {
      int idx = getElements().size();
      XFBiffElement elem;

      if(BiffConstants.getVersion() == BiffConstants.BIFF8) {
         elem = new XFBiffElement(xf, 20, idx);
      }
      else if(xf.getType() == XFElem.CELLXF) {
         elem = new XFCellBiffElement(xf, idx);
      }
      else {
         elem = new XFBiffElement(xf, 16, idx);
      }

      addElement(elem);
      return idx;
   }

   private static final int BUILTIN = 21;
}
