/*
 * Draws a border that puts a title at its top-left and a horizontal rule from the end of the title
 * to the right edge. The rule takes its look from the look-and-feel's TitledBorder border. Insets
 * reserve the text height plus 4 pixels at the top and 2 pixels on the other sides.
 */
package fendato.util.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

/** 
 * A border that draws a title followed by a single horizontal line.
 */
public class SimpleTitledBorder implements Border
{
	/**
	 * Constructor.
	 */
	public SimpleTitledBorder(String title) {
		this.title = title;
	}
	
	/**
     * The border is not opaque.
     */
	public boolean isBorderOpaque() {
		return false;
	}

	/**
     * Get the insets of this border.
     * 
     * @param c the component for which this border insets value applies
     */
	public Insets getBorderInsets(Component c) {
		FontMetrics fm = c.getFontMetrics(getFont(c));
		// With ascent 11 and descent 3, the top inset is 18.
		return new Insets(fm.getAscent()+fm.getDescent()+4, 2,2,2);
	}

	/**
     * Paints the border for the specified component.
     */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Font font = getFont(c);
		FontMetrics fm = g.getFontMetrics(font);
		Font oldFont = g.getFont();
		Color oldColor = g.getColor();
		String title = this.title;

		g.setFont(font);
		g.setColor(UIManager.getColor("TitledBorder.titleColor"));

		// Each pass drops four characters and appends "...", a net loss of one. "Summary" becomes
		// "Sum..." and then "Su..." until it fits within width minus 8. Titles of 3 characters or
		// fewer are never shortened.
		while(fm.stringWidth(title) > width-8 && title.length() > 3){
			title = title.substring(0, title.length()-4)+"...";
		}

		// The title's top sits 2 pixels below y.
		g.drawString(title, x+6, y+2+fm.getAscent());

		Border border = UIManager.getBorder("TitledBorder.border");

		int xl = x + 2, xr = x + width-4;
		// The rule is centered on the text height.
		int textY = y + 2+(fm.getAscent()+fm.getDescent()) / 2;
		
		if(border instanceof EtchedBorder)
		{
			// A lowered etch draws the shadow line above the highlight line, and a raised etch
			// draws the reverse.
			int etchtype = ((EtchedBorder)border).getEtchType();
			Color sc = ((EtchedBorder)border).getShadowColor(c);
			Color hc = ((EtchedBorder)border).getHighlightColor(c);

			g.setColor(etchtype == EtchedBorder.LOWERED ? sc : hc);
			// xl plus 4 equals the title's x of x+6, so the rule starts right at the title's end.
			g.drawLine(xl + fm.stringWidth(title) + 4, textY, xr, textY);
			g.setColor(etchtype == EtchedBorder.LOWERED ? hc : sc);
			g.drawLine(xl + fm.stringWidth(title) + 4, textY + 1, xr, textY + 1);
		}
		else if(border instanceof LineBorder)
		{
			g.setColor(((LineBorder)border).getLineColor());
			g.drawLine(xl + fm.stringWidth(title) + 4, textY, xr, textY);
		}
		else
		{
			g.setColor(c.getBackground().darker());
			g.drawLine(xl + fm.stringWidth(title) + 4, textY, xr, textY);
		}

		// The font and color are restored because the Graphics may be reused by other painting.
		g.setFont(oldFont);
		g.setColor(oldColor);
	}
	
	/**
	 * Get a font.
	 */
	private Font getFont(Component c) {
		// The font is chosen from the look-and-feel font first, then the component's font, then
		// 12-point Dialog.
		Font font = UIManager.getFont("TitledBorder.font");

		if(font == null) {
			if(c != null && c.getFont() != null) {
				font = c.getFont();
			}
			else {
				font = new Font("Dialog", Font.PLAIN, 12);
			}
		}

		return font;
	}
	
	private String title = null;
}
