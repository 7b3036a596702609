package fendato.report.css;

import java.awt.Color;
import java.awt.Font;

/**
 * This class corresponds to a style definition in the CSS file. Each class retrieved
 * using the GetStyle method of the CSS class is an instance of this class.
 */

public class CSSStyle {

    /**
     * Create CSSStyle instance.
     */
    public CSSStyle() {
    }

    /**
     * Set background color for the style.
     */
    public void setBackground(Color color) {
        background = color;
    }

    /**
     * Get the background color for this style.
     */
    public Color getBackground() {
        return background;
    }

    /**
     * Set foreground color for the style.
     */
    public void setForeground(Color color) {
        foreground = color;
    }

    /**
     * Get the foreground color for this style.
     */
    public Color getForeground() {
        return foreground;
    }

    /**
     * Set font for the style.
     */
    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * Get the font for this style.
     */
    public Font getFont() {
        return font;
    }

    /**
     * Merges two CSSStyle instances. For properties with null values from primary style
     * the merged object will contain the value set in the fallbackStyle. This method can
     * be used to inherit unspecified properties from parent style.
     */
    public static CSSStyle mergeStyles(CSSStyle primaryStyle, CSSStyle fallbackStyle) {
        // When either input is null, the other is returned as is, not a copy. Two nulls give null.
        CSSStyle mergedStyle = new CSSStyle();

        if (fallbackStyle == null) {
            return primaryStyle;
        }

        if (primaryStyle == null) {
            return fallbackStyle;
        }

        // Each property is taken from the primary when it is non-null. Example: primary foreground
        // red, background null; fallback background white. The merge has red foreground, white
        // background, and the fallback's font if the primary has none.
        if (primaryStyle.getBackground() == null) {
            mergedStyle.setBackground(fallbackStyle.getBackground());
        }
        else {
            mergedStyle.setBackground(primaryStyle.getBackground());
        }

        if (primaryStyle.getForeground() == null) {
            mergedStyle.setForeground(fallbackStyle.getForeground());
        }
        else {
            mergedStyle.setForeground(primaryStyle.getForeground());
        }

        if (primaryStyle.getFont() == null) {
            mergedStyle.setFont(fallbackStyle.getFont());
        }
        else {
            mergedStyle.setFont(primaryStyle.getFont());
        }

        return mergedStyle;
    }

    public String toString() {
        return "CSSStyle[" + foreground + ", " + background + ", " + font + "]";
    }


    /**
     * Null means the style does not specify the property.
     */
    private Color background = null;
    private Color foreground = null;
    private Font font = null;
}
