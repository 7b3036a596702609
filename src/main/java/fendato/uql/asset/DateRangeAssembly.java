package fendato.uql.asset;

import fendato.uql.XCondition;
import fendato.uql.asset.internal.WSAssemblyInfo;
import fendato.uql.schema.XSchema;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Point;
import java.io.PrintWriter;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * DateRangeAssembly is a named date range of a worksheet. It is a condition
 * too: a report condition may name it, and keeps its own negation, type,
 * operation and equal flag when the range is refreshed from the worksheet.
 * A date is equal to the range when it falls in it; it is less than the
 * range when it comes before it, greater when it comes after it, and equal
 * dates pass a less or greater than condition when equal is set.
 */
public abstract class DateRangeAssembly extends XCondition implements WSAssembly {
   /**
    * Create a date range assembly.
    * @param name the name of the assembly.
    */
   protected DateRangeAssembly(String name) {
      this.name = name;
      setType(XSchema.DATE);
   }

   /**
    * A worksheet assembly is named in its worksheet alone.
    */
   @Override
   public String getAbsoluteName() {
      return name;
   }

   /**
    * Get the entry of the assembly.
    */
   @Override
   public AssemblyEntry getAssemblyEntry() {
      return new AssemblyEntry(name, getAssemblyType());
   }

   /**
    * Get the type of the assembly, 3 for a date range.
    */
   @Override
   public int getAssemblyType() {
      return 3;
   }

   /**
    * Get the info of the assembly: its place, size, visibility.
    */
   @Override
   public WSAssemblyInfo getInfo() {
      winfo.setName(name);
      return winfo;
   }

   /**
    * Get the worksheet of the assembly.
    */
   @Override
   public Worksheet getWorksheet() {
      return ws;
   }

   /**
    * Set the worksheet of the assembly.
    */
   @Override
   public void setWorksheet(Worksheet ws) {
      this.ws = ws;
   }

   /**
    * A date range is no variable.
    */
   @Override
   public boolean isVariable() {
      return false;
   }

   /**
    * Check if the assembly is shown in its worksheet.
    */
   @Override
   public boolean isVisible() {
      return winfo.isVisible();
   }

   /**
    * Get the position of the assembly in the grid.
    */
   @Override
   public Point getPosition() {
      return winfo.getPosition();
   }

   /**
    * Set the position of the assembly in the grid.
    */
   @Override
   public void setPosition(Point pos) {
      winfo.setPosition(pos);
   }

   /**
    * Get the size of the assembly in grid cells.
    */
   @Override
   public Dimension getSize() {
      return winfo.getSize();
   }

   /**
    * Check if the assembly is shown as an icon.
    */
   @Override
   public boolean isIconized() {
      return winfo.isIconized();
   }

   /**
    * Set if the assembly is shown as an icon.
    */
   @Override
   public void setIconized(boolean iconized) {
      winfo.setIconized(iconized);
   }

   /**
    * Copy the assembly under another name.
    */
   @Override
   public WSAssembly copyAssembly(String name) {
      DateRangeAssembly copy = (DateRangeAssembly) clone();
      copy.name = name;
      copy.winfo.setName(name);
      return copy;
   }

   /**
    * Get the name of the assembly.
    */
   @Override
   public String getName() {
      return name;
   }

   /**
    * Get the date range.
    */
   public DateCondition getDateRange() {
      return range;
   }

   /**
    * Set the date range.
    */
   public void setDateRange(DateCondition range) {
      this.range = range;
   }

   /**
    * Check if a date equal to the range passes a less than or greater than
    * condition.
    */
   public boolean isEqual() {
      return equal;
   }

   /**
    * Set if a date equal to the range passes a less than or greater than
    * condition.
    */
   public void setEqual(boolean equal) {
      this.equal = equal;
   }

   /**
    * Check if a date meets the condition, by the range of today.
    */
   @Override
   public boolean evaluate(Object value) {
      boolean result = false;
      DateCondition range = getDateRange();

      if(range != null && value instanceof Date) {
         Date[] dates = range.getRange(new Date());
         Date date = (Date) value;
         boolean before = date.before(dates[0]);
         boolean after = !date.before(dates[1]);

         switch(getOperation()) {
         case LESS_THAN:
            result = before || equal && !after;
            break;
         case GREATER_THAN:
            result = after || equal && !before;
            break;
         default:
            result = !before && !after;
         }
      }

      return isNegated() ? !result : result;
   }

   /**
    * Write the name and the equal flag.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" name=\"" + Tool.escape(name) + "\" equal=\"" + equal + "\"");
   }

   /**
    * Write the date range.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      winfo.setName(name);
      winfo.writeXML(writer);

      if(range != null) {
         range.writeXML(writer);
      }
   }

   /**
    * Read the name and the equal flag.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      equal = "true".equals(Tool.getAttribute(elem, "equal"));
   }

   /**
    * Read the date range.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "assemblyInfo");

      if(node != null) {
         winfo.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "condition");
      range = null;

      if(node != null) {
         range = (DateCondition) Class.forName(Tool.getAttribute(node, "class"))
            .getDeclaredConstructor().newInstance();
         range.parseXML(node);
      }
   }

   /**
    * Clone the assembly with a copy of its range.
    */
   @Override
   public Object clone() {
      DateRangeAssembly assembly = (DateRangeAssembly) super.clone();
      assembly.range = range == null ? null : (DateCondition) range.clone();
      assembly.winfo = (WSAssemblyInfo) winfo.clone();
      return assembly;
   }

   private String name;
   private transient Worksheet ws;
   private WSAssemblyInfo winfo = new WSAssemblyInfo();
   private DateCondition range;
   private boolean equal;
}
