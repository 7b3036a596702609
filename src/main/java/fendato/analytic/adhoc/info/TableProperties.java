/*
 * Serializes a table element's layout flags and table style to XML and restores them, and lists
 * the names of all user-defined table styles as contents for the client. A style is written by
 * name when it matches a user style and by class name otherwise. Parsing looks up user styles by
 * name first and falls back to loading a style class, so a user style whose name equals a built-in
 * class name wins.
 */
package fendato.analytic.adhoc.info;

import fendato.report.internal.StyleTreeModel;
import fendato.report.internal.info.TableElementInfo;
import fendato.report.style.TableStyle;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * TableProperties stores all the properties of a table element
 * no matter what the style of the table is.
 *
 */
public class TableProperties extends BaseElementProperties {
   /**
    * Constructor.
    */
   public TableProperties(TableElementInfo table) {
      super(table);
      this.table = table;
   }

   /**
    * Get tag name.
    */
   public String getTagName() {
      return "tableProperties";
   }

   /**
    * Write the attributes of the element.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      writer.write(" embed =\"" + table.isEmbedded()  + "\"");
      writer.write(" adhoc =\"" + table.isAdhocEnabled()  + "\"");
      // The autosize attribute carries the integer layout value, which parseAttributes reads back
      // with Integer.parseInt.
      writer.write(" autosize =\"" + table.getLayout() + "\"");
      writer.write(" orphan =\"" + table.isOrphanControl() + "\"");

      if (table.getStyle() != null) {
	 String styleName = table.getStyle().getName();
	 // User styles are written by name, escaped for XML; built-in styles by class name, which a
	 // parse resolves again through Class.forName.
	 writer.write(" style =\"" + (isUserStyle(styleName) ?
	    Tool.escape(styleName) : table.getStyle().getClass().getName()) + "\"");
      }
      else {
	 writer.write(" style =\"\"");
      }
   }

   /**
    * Write the contents.
    */
   protected void writeContents(PrintWriter writer) {
      writer.write("<userStyles>");
      // Every user style is listed by name so the client can show them as choices.
      Vector userStyles = StyleTreeModel.getUserStyles();

      for(int i = 0; i < userStyles.size(); i++) {
	 TableStyle style = (TableStyle)userStyles.elementAt(i);
	 writer.write("<style name =\"" +
			 Tool.escape(style.getName()) + "\"/>");
      }

      writer.write("</userStyles>");
   }

   /**
    * Parse the attributes of the element.
    */
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      Element tag = elem;
      String str = null;

      if(tag != null) {
	 str = Tool.getAttribute(tag,"embed");

	 if(str != null) {
	    table.setEmbedded(str.equals("true"));
	 }

	 str = Tool.getAttribute(tag, "adhoc");

	 if(str != null) {
	    table.setAdhocEnabled(str.equals("true"));
	 }

	 str = Tool.getAttribute(tag,"autosize");

	 if(str != null) {
	    table.setLayout(Integer.parseInt(str));
	 }

	 str = Tool.getAttribute(tag,"orphan");

	 if(str != null) {
	    table.setOrphanControl(str.equals("true"));
	 }

	 str = Tool.getAttribute(tag,"style");

	 // A missing or empty style attribute removes the table style by setting it to null.
	 if (str != null && !str.equals("")) {
	    Vector userStyles = StyleTreeModel.getUserStyles();

	    // a user style takes precedence over a built-in style class
	    for (int i = 0; i < userStyles.size(); i++) {
	       if (str.equals(((TableStyle)userStyles.elementAt(i)).getName())) {
		  // The match is on name, and the style object itself is then fetched from the style tree
		  // model by the same name.
		  TableStyle style = StyleTreeModel.get(str);
		  table.setStyle(style);
		  return;
	       }
	    }

	    // A name with no dot is taken as a simple class name in the style package, so "X" becomes
	    // "fendato.report.style.X"; a name with a dot is used as given.
	    String styleClass = str.indexOf('.') >= 0 ? str :
	       "fendato.report.style." + str;

	    // An unknown class makes Class.forName throw, so parsing stops and the previous style
	    // stays.
	    if (Class.forName(styleClass) != null) {
	       TableStyle table_style =
		  (TableStyle)(Class.forName(styleClass).newInstance());

	       table.setStyle(table_style);
	    }
	 }
	 else {
	    table.setStyle(null);
	 }
      }
   }

   /**
    * Check if the named style is a user style.
    */
   private static boolean isUserStyle(String name) {
      // Compares the name with every user style; a null name never matches and gives false.
      Vector userStyles = StyleTreeModel.getUserStyles();

      for(int i = 0; name != null && i < userStyles.size(); i++) {
	 if(name.equals(((TableStyle)userStyles.elementAt(i)).getName())) {
	    return true;
	 }
      }

      return false;
   }

   private TableElementInfo table;
}
