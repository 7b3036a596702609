package fendato.report;

import java.awt.Color;
import java.awt.Font;

/**
 * An element of a report: text, table, chart, painter, section ... Each
 * element has an ID, presentation attributes (alignment, indent, font,
 * colors, spacing), a visibility, a script and user properties.
 */
public interface ReportElement extends Cloneable {
   /**
    * Get the element ID.
    */
   public String getID();

   /**
    * Set the element ID.
    */
   public void setID(String id);

   /**
    * Get the full name: the ID prefixed with the names of the enclosing
    * bundled reports.
    */
   public String getFullName();

   /**
    * Set the full name.
    */
   public void setFullName(String name);

   /**
    * Get the element type name (Text, Table, Chart ...).
    */
   public String getType();

   /**
    * Get the alignment, StyleConstants H_* or'ed with V_*.
    */
   public int getAlignment();

   /**
    * Set the alignment.
    */
   public void setAlignment(int align);

   /**
    * Get the indentation in inches.
    */
   public double getIndent();

   /**
    * Set the indentation in inches.
    */
   public void setIndent(double indent);

   /**
    * Get the font.
    */
   public Font getFont();

   /**
    * Set the font.
    */
   public void setFont(Font font);

   /**
    * Get the foreground color.
    */
   public Color getForeground();

   /**
    * Set the foreground color.
    */
   public void setForeground(Color color);

   /**
    * Get the background color.
    */
   public Color getBackground();

   /**
    * Set the background color.
    */
   public void setBackground(Color color);

   /**
    * Get the line spacing in pixels.
    */
   public int getSpacing();

   /**
    * Set the line spacing in pixels.
    */
   public void setSpacing(int spacing);

   /**
    * Check if the element is visible.
    */
   public boolean isVisible();

   /**
    * Set if the element is visible.
    */
   public void setVisible(boolean visible);

   /**
    * Check if the element is kept on the same page as the next element.
    */
   public boolean isKeepWithNext();

   /**
    * Set if the element is kept on the same page as the next element.
    */
   public void setKeepWithNext(boolean keep);

   /**
    * Get the script run before the element is printed.
    */
   public String getScript();

   /**
    * Set the script run before the element is printed.
    */
   public void setScript(String script);

   /**
    * Get the script run when the element is clicked.
    */
   public String getOnClick();

   /**
    * Set the script run when the element is clicked.
    */
   public void setOnClick(String script);

   /**
    * Get the target (bookmark) name of the element.
    */
   public String getTarget();

   /**
    * Set the target (bookmark) name of the element.
    */
   public void setTarget(String target);

   /**
    * Get a user property.
    */
   public String getProperty(String name);

   /**
    * Set a user property, null removes it.
    */
   public void setProperty(String name, String value);

   /**
    * Get the names of the user properties.
    */
   public java.util.Enumeration getPropertyNames();

   /**
    * Copy the attributes of another element (its context) to this element.
    */
   public void setContext(ReportElement context);

   /**
    * Get the preferred size in inches.
    */
   public Size getPreferredSize();

   /**
    * Attach an object to the element.
    */
   public void setUserObject(Object obj);

   /**
    * Get the object attached to the element.
    */
   public Object getUserObject();

   /**
    * Make a copy of the element.
    */
   public Object clone() throws CloneNotSupportedException;
}
