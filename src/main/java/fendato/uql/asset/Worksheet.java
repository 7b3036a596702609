package fendato.uql.asset;

import fendato.report.ReportEnv;
import fendato.uql.XQueryRepository;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A worksheet is a sheet of data assemblies (tables). One of its tables is
 * the primary assembly: the table a report or a viewsheet bound to the
 * worksheet takes its data from.
 */
public class Worksheet extends AbstractSheet {
   /**
    * Create an empty worksheet.
    */
   public Worksheet() {
      super();
   }

   /**
    * Get the queries embedded in the worksheet. A worksheet's tables are
    * bound to the queries of the registry, so it embeds none.
    * @return null.
    */
   public XQueryRepository getLocalQueryRepository() {
      return null;
   }

   /**
    * Set the primary assembly.
    * @param name the name of the primary assembly.
    * @return true if the worksheet has an assembly of the name.
    */
   public boolean setPrimaryAssembly(String name) {
      this.primary = name;
      return getAssembly(name) != null;
   }

   /**
    * Lay out the assemblies so that none overlaps another: taken from the
    * top left, an assembly that overlaps one placed before it moves down
    * below it.
    */
   public void autoLayout() {
      Assembly[] arr = getAssemblies();
      Arrays.sort(arr, new Comparator() {
         public int compare(Object o1, Object o2) {
            Point p1 = getPosition((Assembly) o1);
            Point p2 = getPosition((Assembly) o2);
            return p1.y != p2.y ? p1.y - p2.y : p1.x - p2.x;
         }
      });
      List placed = new ArrayList();

      for(int i = 0; i < arr.length; i++) {
         Dimension size = arr[i].getSize() == null ?
            new Dimension(1, 1) : arr[i].getSize();
         Rectangle rect = new Rectangle(getPosition(arr[i]), size);

         for(int j = 0; j < placed.size(); j++) {
            Rectangle other = (Rectangle) placed.get(j);

            if(rect.intersects(other)) {
               rect.y = other.y + other.height;
               j = -1;
            }
         }

         if(!rect.getLocation().equals(getPosition(arr[i]))) {
            arr[i].setPosition(rect.getLocation());
         }

         placed.add(rect);
      }
   }

   /**
    * Get the position of an assembly, the top left cell if it has none.
    */
   private static Point getPosition(Assembly assembly) {
      return assembly.getPosition() == null ? new Point() : assembly.getPosition();
   }

   /**
    * Get the settings of the worksheet.
    */
   public WorksheetInfo getWorksheetInfo() {
      return winfo;
   }

   /**
    * Set the settings of the worksheet.
    * @return true if they changed.
    */
   public boolean setWorksheetInfo(WorksheetInfo winfo) {
      boolean changed = !winfo.equals(this.winfo);
      this.winfo = winfo;
      return changed;
   }

   /**
    * Get the primary assembly, or null if none is set.
    */
   public Assembly getPrimaryAssembly() {
      return primary == null ? null : getAssembly(primary);
   }

   /**
    * Add an assembly, replacing the assembly of the same name; a worksheet
    * assembly then belongs to this worksheet.
    */
   @Override
   public void addAssembly(Assembly assembly) {
      super.addAssembly(assembly);

      if(assembly instanceof WSAssembly) {
         ((WSAssembly) assembly).setWorksheet(this);
      }
   }

   /**
    * Get the size of the grid that holds the assemblies, in cells.
    */
   public Dimension getSize() {
      Assembly[] assemblies = getAssemblies();
      Dimension size = new Dimension(0, 0);

      for(int i = 0; i < assemblies.length; i++) {
         Point pos = assemblies[i].getPosition();
         Dimension asize = assemblies[i].getSize();

         if(pos != null && asize != null) {
            size.width = Math.max(size.width, pos.x + asize.width);
            size.height = Math.max(size.height, pos.y + asize.height);
         }
      }

      return size;
   }

   /**
    * Get the width of a grid column in pixels, the default column width of
    * worksheets (asset.worksheet.defwidth).
    */
   public int getColWidth(int col) {
      return Integer.parseInt(ReportEnv.getProperty("asset.worksheet.defwidth", "70"));
   }

   /**
    * Get the height of a grid row in pixels, the default row height of
    * worksheets (asset.worksheet.defheight).
    */
   public int getRowHeight(int row) {
      return Integer.parseInt(ReportEnv.getProperty("asset.worksheet.defheight", "18"));
   }

   /**
    * Get the name of the primary assembly, or null if none is set.
    */
   public String getPrimaryAssemblyName() {
      return primary;
   }

   /**
    * Write the worksheet: its assemblies, each with its class name.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<worksheet");

      if(primary != null) {
         writer.print(" primary=\"" + Tool.escape(primary) + "\"");
      }

      writer.println(" modified=\"" + getLastModified() + "\">");
      winfo.writeXML(writer);
      writeAssemblies(writer);
      writer.println("</worksheet>");
   }

   /**
    * Read the worksheet written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      primary = Tool.getAttribute(elem, "primary");
      String modified = Tool.getAttribute(elem, "modified");
      setLastModified(modified == null ? 0L : Long.parseLong(modified));
      winfo = new WorksheetInfo();
      Element node = Tool.getChildNodeByTagName(elem, "worksheetInfo");

      if(node != null) {
         winfo.parseXML(node);
      }

      parseAssemblies(elem);
      adopt();
   }

   /**
    * Clone the worksheet; its cloned assemblies belong to the clone.
    */
   @Override
   public Object clone() {
      Worksheet ws = (Worksheet) super.clone();
      ws.winfo = (WorksheetInfo) winfo.clone();
      ws.adopt();
      return ws;
   }

   /**
    * Get the table a viewsheet assembly reads, by its name.
    * @return the table, null if the worksheet has no table of the name.
    */
   public TableAssembly getVSTableAssembly(String name) {
      Assembly assembly = getAssembly(name);
      return assembly instanceof TableAssembly ? (TableAssembly) assembly : null;
   }

   /**
    * Make the worksheet assemblies belong to this worksheet.
    */
   private void adopt() {
      Assembly[] arr = getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof WSAssembly) {
            ((WSAssembly) arr[i]).setWorksheet(this);
         }
      }
   }

   private String primary;
   private WorksheetInfo winfo = new WorksheetInfo();
}
