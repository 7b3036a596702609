package fendato.report.internal.binding;

import fendato.report.StyleFont;
import fendato.report.filter.CrosstabGrid;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Store crosstab style information. 
 *
 */
public class CrosstabStyleInfo implements SummaryOptionInfo {
   /**
    * Clone this style information.
    */
   public Object clone() {
      // Hashtable and Vector clones are shallow, so keys, colors and fonts are shared with this
      // object, which is harmless for the immutable Color and Font. The grid gets its own copy
      // through its clone, or stays null.
      CrosstabStyleInfo info = new CrosstabStyleInfo();

      info.rowBackground = (Hashtable) rowBackground.clone();
      info.colBackground = (Hashtable) colBackground.clone();
      info.rowForeground = (Hashtable) rowForeground.clone();
      info.colForeground = (Hashtable) colForeground.clone();
      info.rowFont = (Hashtable) rowFont.clone();
      info.colFont = (Hashtable) colFont.clone();
      info.rowHeaders = (Vector) rowHeaders.clone();
      info.colHeaders = (Vector) colHeaders.clone();
      info.grid = grid == null ? null : (CrosstabGrid) grid.clone();

      return info;
   }

   /**
    * Writes the styling information in xml format.
    */
   public void writeXML(PrintWriter writer) {
      // Grand total styles go on the opening tag. Each color is written as Color.getRGB, a packed
      // ARGB int that can be negative. A null style is left out rather than written empty.
      writer.println("<crosstabstyle " +
         // set the background color for grand total
         (getRowBackground(GRAND) == null ? "" :
         ("RowGrandBackground=\"" + getRowBackground(GRAND).getRGB() + "\" "))+
         // set the foreground color for grand total
         (getRowForeground(GRAND) == null ? "" :
         ("RowGrandForeground=\"" + getRowForeground(GRAND).getRGB() + "\" ")) +
         // set the font for grand total
         (getRowFont(GRAND) == null ? "" :
         ("RowGrandFont=\"" + StyleFont.toString(getRowFont(GRAND)) + "\" ")) +
         // set the background color for grand total
         (getColBackground(GRAND) == null ? "" :
         ("ColGrandBackground=\"" + getColBackground(GRAND).getRGB() + "\" " ))+
         // set the foreground color for grand total
         (getColForeground(GRAND) == null ? "" :
         ("ColGrandForeground=\"" + getColForeground(GRAND).getRGB() + "\" " )) +
         // set the font for grand total
         (getColFont(GRAND) == null ? "" :
         ("ColGrandFont=\"" + StyleFont.toString(getColFont(GRAND)) + "\" ")) +
         ">"
      );

      // Only fields listed in rowHeaders are written, so a style stored for a field not in that
      // list does not reach the XML.
      for(int i = 0; i < rowHeaders.size(); i++) {
         Field field = (Field) rowHeaders.elementAt(i);
         // The field is written through its toString inside CDATA, so quotes and angle brackets in
         // names need no escaping.
         writer.println("<rowHeader " +
					// set the background color
					 (getRowBackground(field) == null ? "" :
					 ("Background=\"" + getRowBackground(field).getRGB() + "\" ")) +
					 // set the foreground color
					 (getRowForeground(field) == null ? "" :
					 ("Foreground=\"" + getRowForeground(field).getRGB() + "\" ")) +
					 // set the font
					 (getRowFont(field) == null ? "" :
					 ("Font=\"" + StyleFont.toString(getRowFont(field)) + "\" ")) +
					 ">" +
					 "<![CDATA[" + field + "]]>" + "</rowHeader>");
      }

      for(int i = 0; i < colHeaders.size(); i++) {
         Field field = (Field) colHeaders.elementAt(i);
         writer.println("<colHeader " +
					 // set the background color
					 (getColBackground(field) == null ? "" : ("Background=\"" + getColBackground(field).getRGB() + "\" "))+
					 // set the foreground color
					 (getColForeground(field) == null ? "" : ("Foreground=\"" + getColForeground(field).getRGB() + "\" ")) +
					 // set the font
					 (getColFont(field) == null ? "" : ("Font=\"" + StyleFont.toString(getColFont(field)) + "\" ")) +
					 ">" + "<![CDATA[" + field + "]]>" + "</colHeader>");
      }

	  // writes out the crosstab grid information
	  if (grid != null) {
		   // The grid is written inside crosstabstyle, after all header elements and before the
		   // closing tag.
		   grid.writeXML(writer);
	  }

      writer.println("</crosstabstyle>");
   }

   /**
    * Reset the crosstab styles.
    */
   public void reset() {
      // Header lists are kept; only the per-field styles and the grid are dropped.
      rowBackground.clear();
      colBackground.clear();
      rowForeground.clear();
      colForeground.clear();
      rowFont.clear();
      colFont.clear();
	  setGrid(null);
   }

   /**
	* Set to use grid style information
	*/
   public void setGrid(CrosstabGrid grid) {
	  this.grid = grid;
   }

   /**
	* Get to use grid style information
	*/
   public CrosstabGrid getGrid() {
	  return this.grid;
   }

   /**
    * Set row header background color. If the color is null, the header
    * is using the default.
    */
   public void setRowBackground(String row, Color val) {
      // A null or empty name selects the grand total.
      setRowBackground(toField(row), val);
   }

   /**
    * Set row header background color. If the color is null, the header
    * is using the default.
    */
   public void setRowBackground(Field row, Color val) {
      // Null removes the entry because Hashtable rejects null values; a null field throws
      // NullPointerException on either path.
      if(val == null) {
         rowBackground.remove(row);
      }
      else {
         rowBackground.put(row, val);
      }
   }

   /**
    * Get background color of a row header.
    */
   public Color getRowBackground(String row) {
      return getRowBackground(toField(row));
   }

   /**
    * Get background color of a row header.
    */
   public Color getRowBackground(Field row) {
      // Returns null when no color was set for the field.
      return (Color) rowBackground.get(row);
   }

   /**
    * Set column header background color. If the color is null, the header
    * is using the default.
    */
   public void setColBackground(String col, Color val) {
      setColBackground(toField(col), val);
   }

   /**
    * Set column header background color. If the color is null, the header
    * is using the default.
    */
   public void setColBackground(Field col, Color val) {
      if(val == null) {
         colBackground.remove(col);
      }
      else {
         colBackground.put(col, val);
      }
   }

   /**
    * Get background color of a column header.
    */
   public Color getColBackground(String col) {
      return getColBackground(toField(col));
   }

   /**
    * Get background color of a column header.
    */
   public Color getColBackground(Field col) {
      return (Color) colBackground.get(col);
   }

   /**
    * Set row header foreground color. If the color is null, the header
    * is using the default.
    */
   public void setRowForeground(String row, Color val) {
      setRowForeground(toField(row), val);
   }

   /**
    * Set row header foreground color. If the color is null, the header
    * is using the default.
    */
   public void setRowForeground(Field row, Color val) {
      if(val == null) {
         rowForeground.remove(row);
      }
      else {
         rowForeground.put(row, val);
      }
   }

   /**
    * Get foreground color of a row header.
    */
   public Color getRowForeground(String row) {
      return getRowForeground(toField(row));
   }

   /**
    * Get foreground color of a row header.
    */
   public Color getRowForeground(Field row) {
      return (Color) rowForeground.get(row);
   }

   /**
    * Set column header foreground color. If the color is null, the header
    * is using the default.
    */
   public void setColForeground(String col, Color val) {
      setColForeground(toField(col), val);
   }

   /**
    * Set column header foreground color. If the color is null, the header
    * is using the default.
    */
   public void setColForeground(Field col, Color val) {
      if(val == null) {
         colForeground.remove(col);
      }
      else {
         colForeground.put(col, val);
      }
   }

   /**
    * Get foreground color of a column header.
    */
   public Color getColForeground(String col) {
      return getColForeground(toField(col));
   }

   /**
    * Get foreground color of a column header.
    */
   public Color getColForeground(Field col) {
      return (Color) colForeground.get(col);
   }

   /**
    * Set row header font.
    */
   public void setRowFont(String row, Font val) {
      setRowFont(toField(row), val);
   }

   /**
    * Set row header font.
    */
   public void setRowFont(Field row, Font val) {
      if(val == null) {
         rowFont.remove(row);
      }
      else {
         rowFont.put(row, val);
      }
   }

   /**
    * Get the font of a row heder.
    */
   public Font getRowFont(String row) {
      return getRowFont(toField(row));
   }

   /**
    * Get the font of a row heder.
    */
   public Font getRowFont(Field row) {
      return (Font) rowFont.get(row);
   }

   /**
    * Set column header font.
    */
   public void setColFont(String col, Font val) {
      setColFont(toField(col), val);
   }

   /**
    * Set column header font.
    */
   public void setColFont(Field col, Font val) {
      if(val == null) {
         colFont.remove(col);
      }
      else {
         colFont.put(col, val);
      }
   }

   /**
    * Get the font of a column heder.
    */
   public Font getColFont(String col) {
      return getColFont(toField(col));
   }

   /**
    * Get the font of a column heder.
    */
   public Font getColFont(Field col) {
      return (Font) colFont.get(col);
   }

   /**
    * Get enumeration of format row keys.
    */
   public Enumeration rowBackgroundKeys() {
      // Hashtable enumeration order is unspecified, so callers cannot rely on insertion order.
      return rowBackground.keys();
   }

   /**
    * Get enumeration of format column keys.
    */
   public Enumeration colBackgroundKeys() {
      return colBackground.keys();
   }

   /**
    * Get row header foreground color enumeration.
    */
   public Enumeration rowForegroundKeys() {
      return rowForeground.keys();
   }

   /**
    * Get column header foreground color enumeration.
    */
   public Enumeration colForegroundKeys() {
      return colForeground.keys();
   }

   /**
    * Get row header font enumeration.
    */
   public Enumeration rowFontKeys() {
      return rowFont.keys();
   }

   /**
    * Get column header font enumeration.
    */
   public Enumeration colFontKeys() {
      return colFont.keys();
   }

   /**
    * Set row header list.
    * @param vec vector of Field objects.
    */
   void setRowHeaders(Vector vec) {
      // The vector is stored, not copied, so later changes by the caller show up in writeXML.
      rowHeaders = vec;
   }

   /**
    * Set column header list.
    * @param vec vector of Field objects.
    */
   void setColHeaders(Vector vec) {
      colHeaders = vec;
   }

   /**
	* Get a field specified by name. Empty name is the grand total.
	*/
   private Field toField(String name) {
	  // Null and the empty string both map to this instance's GRAND, so the grand total can be
	  // addressed either way.
	  if(name == null || name.equals("")) {
		 return GRAND;
	  }

	  // A fresh Field is built on every call, so lookups find a stored entry only if Field
	  // equality and hash code depend on the name.
	  return new Field(name);
   }

   private Hashtable rowBackground = new Hashtable();
   private Hashtable colBackground = new Hashtable();
   private Hashtable rowForeground = new Hashtable();
   private Hashtable colForeground = new Hashtable();
   private Hashtable rowFont = new Hashtable();
   private Hashtable colFont = new Hashtable();
   private Vector rowHeaders = new Vector();
   private Vector colHeaders = new Vector();
   private CrosstabGrid grid = null;
   /**
    * Each instance holds its own GRAND, while clones carry over the original's GRAND keys, so
    * their grand total lookups also rely on Field equality by name.
    */
   private final Field GRAND = new Field("");
}
