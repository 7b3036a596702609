/*
 * Holds the composer title's icon, text, colors and font, with defaults used until they are
 * configured.
 */
package fendato.sree.composer;

import fendato.report.StyleFont;

import java.awt.Color;
import java.awt.Font;

/**
 * This class represents the composer title.
 *
 */
public class ComposerTitle {
	private String icon = "composerIcon.gif";
	public String getIcon(){return icon;}
	public void setIcon(String icon){this.icon = icon;}

	private String text = " Style Report Composer";
	public String getText(){return text;}

	public void setText(String text){
		// Null text becomes an empty string.
		if(text == null) text="";
		this.text = text;
	}
	
	private Color foreground = new Color(220,220,220);
	public Color getForeground(){return this.foreground;}
	
	
	public void setForeground(Color color){
		// A null color becomes black.
		if(color == null) color = Color.black;
		this.foreground = color;
	}

	private Color background = new Color(51, 102, 153);
	public Color getBackground(){return background;}

	public void setBackground(Color color){
		// A null color becomes white, not the blue default.
		if(color == null) color = Color.white;
		this.background = color;
	}

	private StyleFont font = new StyleFont("Verdana", Font.BOLD | Font.ITALIC, 28);
	public StyleFont getFont(){return font;}
	public void setFont(StyleFont f){
		// A null font becomes plain 12-point Arial rather than the bold italic 28-point Verdana
		// default.
		if(f == null) f = new StyleFont("Arial", Font.PLAIN, 12);
		this.font  = f;
	}
}
