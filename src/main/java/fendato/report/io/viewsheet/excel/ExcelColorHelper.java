/*
 * Maps AWT colors to indexes of one HSSF palette: getIndex reuses an exact palette match,
 * otherwise writes the color into the next custom slot through addColor, and once slots run out
 * uses findSimilarColor to pick the nearest color already added. indexTop and colors are the state
 * these methods share.
 */
package fendato.report.io.viewsheet.excel;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.util.HSSFColor;

/**
 * Color adviser for newer Excel format.  Maximum number of colors is 64.
 */
public class ExcelColorHelper {

    private HSSFPalette hpalette;

    /**
     * Highest palette index in use.
     */
    private short indexTop = 7;

    private Map colors;

    public ExcelColorHelper(HSSFPalette aHpalette)
    {
        this.hpalette = aHpalette;
        colors = new HashMap();
    }

    private short addColor(Color color)
    {
        // Slots written are 8 to 63, since indexTop starts at 7.
        indexTop ++;

        hpalette.setColorAtIndex(indexTop, (byte)color.getRed(),
                (byte)color.getGreen(), (byte)color.getBlue());
        colors.put(new Short(indexTop), color);

        return indexTop;
    }

    /**
     * Get color index in palette.
     *
     * @param color Color to search   
     * @return excel color index for the color,
     * -1 if the color is null.
     */
    public short getIndex(Color color)
    {
        int noIndex = -1;

        if (color == null) return (short)noIndex; 

        HSSFColor hec =  hpalette.findColor((byte)color.getRed(),
              (byte)color.getGreen(), (byte)color.getBlue());
        short off = 0;

        // A match above indexTop is a slot not yet claimed, which a later addColor may overwrite,
        // so it is not reused.
        if (hec == null || hec.getIndex() > indexTop) {
            // With indexTop at 63 the next new color falls back to the nearest added one.
            if (indexTop + 2 > 64)
				return findSimilarColor(color.getRed(), color.getGreen(), color.getBlue());
            else
				off = addColor(color);
        }
        else
          off = hec.getIndex();

        return off;
    }

	public short findSimilarColor(int r, int g, int b) {
		Short out = null;
		int mindistance = Integer.MAX_VALUE;

		for(Iterator itr = colors.keySet().iterator(); itr.hasNext();) {
			Short ele = (Short) itr.next();
			Color color = (Color) colors.get(ele);
			// Squared RGB distance, e.g. (10,0,0) against (0,0,0) gives 100.
			int distance = (r - color.getRed()) * (r - color.getRed()) + 
				(g - color.getGreen()) * (g - color.getGreen()) + 
				(b - color.getBlue()) * (b - color.getBlue());

			if(distance < mindistance) {
				out = ele;
				mindistance = distance;
			}
		}

		return out;
	}
}
