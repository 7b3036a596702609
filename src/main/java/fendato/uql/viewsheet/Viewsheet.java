package fendato.uql.viewsheet;

import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssemblyEntry;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.internal.ViewsheetVSAssemblyInfo;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A viewsheet is a sheet of view assemblies (tables, charts, maps,
 * selections) over the data of worksheets. The assemblies are laid out on a
 * grid of cells; a column or row without a width or height of its own has
 * the default one. Images uploaded for the viewsheet are kept with it.
 */
public class Viewsheet extends AbstractSheet {
   /**
    * The width in pixels of a grid column without a width of its own.
    */
   public static final int DEFAULT_COL_WIDTH = 70;
   /**
    * The height in pixels of a grid row without a height of its own.
    */
   public static final int DEFAULT_ROW_HEIGHT = 18;

   /**
    * Create an empty viewsheet.
    */
   public Viewsheet() {
      super();
   }

   /**
    * Add an assembly; a viewsheet assembly is set in this viewsheet.
    */
   @Override
   public void addAssembly(Assembly assembly) {
      super.addAssembly(assembly);

      if(assembly instanceof VSAssembly) {
         ((VSAssembly) assembly).setViewsheet(this);
      }
   }

   /**
    * Get the assemblies of the viewsheet.
    * @param recursive true to include those of embedded viewsheets; the
    * assemblies of a viewsheet here are all its own.
    */
   public Assembly[] getAssemblies(boolean recursive) {
      return getAssemblies();
   }

   /**
    * Get the settings of the viewsheet as a whole.
    */
   public ViewsheetInfo getViewsheetInfo() {
      return info;
   }

   /**
    * Set the settings of the viewsheet as a whole.
    */
   public void setViewsheetInfo(ViewsheetInfo info) {
      this.info = info == null ? new ViewsheetInfo() : info;
   }

   /**
    * Get the worksheet the assemblies take their data from, or null.
    */
   public Worksheet getBaseWorksheet() {
      return ws;
   }

   /**
    * Set the worksheet the assemblies take their data from.
    */
   public void setBaseWorksheet(Worksheet ws) {
      this.ws = ws;
   }

   /**
    * Get the bytes of an image uploaded for the viewsheet, or null.
    */
   public byte[] getUploadedImageBytes(String name) {
      return name == null ? null : (byte[]) images.get(name);
   }

   /**
    * Keep an image uploaded for the viewsheet.
    */
   public void addUploadedImage(String name, byte[] data) {
      images.put(name, data);
   }

   /**
    * Drop an image uploaded for the viewsheet.
    */
   public void removeUploadedImage(String name) {
      if(name != null) {
         images.remove(name);
      }
   }

   /**
    * Get the assemblies that depend on the data of an assembly: those bound
    * to it (a worksheet table) or naming it among their depended worksheet
    * assemblies.
    */
   public AssemblyRef[] getDependings(AssemblyEntry entry) {
      Vector list = new Vector();
      Assembly[] arr = getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(!(arr[i] instanceof VSAssembly) || entry.equals(arr[i].getAssemblyEntry())) {
            continue;
         }

         VSAssembly assembly = (VSAssembly) arr[i];

         if(entry.isWSAssembly() && entry.getName().equals(getTableName(assembly)) ||
            containsEntry(assembly.getDependedWSAssemblies(), entry))
         {
            list.add(new AssemblyRef(1, assembly.getAssemblyEntry()));
         }
      }

      return toRefs(list);
   }

   /**
    * Get the output assemblies (text, gauge...) that show a value of an
    * assembly in their view.
    */
   public AssemblyRef[] getOutputDependings(AssemblyEntry entry) {
      AssemblyRef[] refs = getViewDependings(entry);
      Vector list = new Vector();

      for(int i = 0; i < refs.length; i++) {
         if(getAssembly(refs[i].getEntry()) instanceof OutputVSAssembly) {
            list.add(refs[i]);
         }
      }

      return toRefs(list);
   }

   /**
    * Get the assemblies whose view refers to an assembly in a dynamic value.
    */
   public AssemblyRef[] getViewDependings(AssemblyEntry entry) {
      Vector list = new Vector();
      Assembly[] arr = getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(!(arr[i] instanceof VSAssembly) || entry.equals(arr[i].getAssemblyEntry())) {
            continue;
         }

         Set deps = new HashSet();
         ((VSAssembly) arr[i]).getViewDependeds(deps, false);

         for(Iterator it = deps.iterator(); it.hasNext();) {
            if(entry.equals(((AssemblyRef) it.next()).getEntry())) {
               list.add(new AssemblyRef(4, arr[i].getAssemblyEntry()));
               break;
            }
         }
      }

      return toRefs(list);
   }

   /**
    * Get the assemblies an assembly depends on. A worksheet table depends on
    * the selection assemblies bound to it (they filter it); a viewsheet
    * assembly on its depended worksheet assemblies and the assemblies its
    * view refers to.
    */
   public AssemblyRef[] getDependeds(AssemblyEntry entry) {
      Vector list = new Vector();
      Assembly assembly = getAssembly(entry);

      if(entry.isWSAssembly()) {
         Assembly[] arr = getAssemblies();

         for(int i = 0; i < arr.length; i++) {
            if(arr[i] instanceof SelectionVSAssembly &&
               entry.getName().equals(((SelectionVSAssembly) arr[i]).getTableName()))
            {
               list.add(new AssemblyRef(1, arr[i].getAssemblyEntry()));
            }
         }
      }
      else if(assembly instanceof VSAssembly) {
         list.addAll(Arrays.asList(((VSAssembly) assembly).getDependedWSAssemblies()));
         Set deps = new HashSet();
         ((VSAssembly) assembly).getViewDependeds(deps, false);
         list.addAll(deps);
      }

      return toRefs(list);
   }

   /**
    * Get the worksheet table an assembly is bound to, null if none.
    */
   private static String getTableName(VSAssembly assembly) {
      if(assembly instanceof DataVSAssembly) {
         return ((DataVSAssembly) assembly).getTableName();
      }
      else if(assembly instanceof SelectionVSAssembly) {
         return ((SelectionVSAssembly) assembly).getTableName();
      }

      return null;
   }

   private static boolean containsEntry(AssemblyRef[] refs, AssemblyEntry entry) {
      for(int i = 0; refs != null && i < refs.length; i++) {
         if(entry.equals(refs[i].getEntry())) {
            return true;
         }
      }

      return false;
   }

   private static AssemblyRef[] toRefs(Vector list) {
      AssemblyRef[] refs = new AssemblyRef[list.size()];
      list.copyInto(refs);
      return refs;
   }

   /**
    * Rename an assembly of the viewsheet. The assemblies that refer to it,
    * the tabs that hold it and its shared filter take the new name.
    * @param oname the name of the assembly.
    * @param nname the new name.
    * @return false if no assembly has the name, or the new name is empty or
    * taken.
    */
   public boolean renameAssembly(String oname, String nname) {
      Assembly assembly = getAssembly(oname);

      if(!(assembly instanceof VSAssembly) || nname == null ||
         nname.length() == 0 || getAssembly(nname) != null)
      {
         return false;
      }

      ((VSAssembly) assembly).getVSAssemblyInfo().setName(nname);
      Assembly[] arr = getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof TabVSAssembly) {
            String[] names = ((TabVSAssembly) arr[i]).getAssemblies();

            for(int j = 0; j < names.length; j++) {
               if(names[j].equals(oname)) {
                  names[j] = nname;
               }
            }

            ((TabVSAssembly) arr[i]).setAssemblies(names);

            if(oname.equals(((TabVSAssembly) arr[i]).getSelected())) {
               ((TabVSAssembly) arr[i]).setSelected(nname);
            }
         }

         if(arr[i] != assembly && arr[i] instanceof VSAssembly) {
            ((VSAssembly) arr[i]).renameDepended(oname, nname);
         }
      }

      String fid = info.getFilterID(oname);

      if(fid != null) {
         info.setFilterID(oname, null);
         info.setFilterID(nname, fid);
      }

      return true;
   }

   /**
    * Get the width in pixels of a grid column.
    */
   public int getColWidth(int col) {
      Integer width = (Integer) widths.get(Integer.valueOf(col));
      return width == null ? DEFAULT_COL_WIDTH : width.intValue();
   }

   /**
    * Set the width in pixels of a grid column.
    * @return false if the column or the width is negative: nothing is set.
    */
   public boolean setColWidth(int col, int width) {
      if(col < 0 || width < 0) {
         return false;
      }

      widths.put(Integer.valueOf(col), Integer.valueOf(width));
      return true;
   }

   /**
    * Get the height in pixels of a grid row.
    */
   public int getRowHeight(int row) {
      Integer height = (Integer) heights.get(Integer.valueOf(row));
      return height == null ? DEFAULT_ROW_HEIGHT : height.intValue();
   }

   /**
    * Set the height in pixels of a grid row.
    * @return false if the row or the height is negative: nothing is set.
    */
   public boolean setRowHeight(int row, int height) {
      if(row < 0 || height < 0) {
         return false;
      }

      heights.put(Integer.valueOf(row), Integer.valueOf(height));
      return true;
   }

   /**
    * Get the pixel position of a grid cell.
    */
   public Point getPixelPosition(Point pos) {
      int x = 0;
      int y = 0;

      for(int i = 0; i < pos.x; i++) {
         x += getColWidth(i);
      }

      for(int i = 0; i < pos.y; i++) {
         y += getRowHeight(i);
      }

      return new Point(x, y);
   }

   /**
    * Get the pixel size of a block of grid cells.
    * @param pos the first cell.
    * @param size the number of columns and rows.
    */
   public Dimension getPixelSize(Point pos, Dimension size) {
      int w = 0;
      int h = 0;

      for(int i = 0; i < size.width; i++) {
         w += getColWidth(pos.x + i);
      }

      for(int i = 0; i < size.height; i++) {
         h += getRowHeight(pos.y + i);
      }

      return new Dimension(w, h);
   }

   /**
    * Get the names of the images uploaded for the viewsheet.
    */
   public String[] getUploadedImageNames() {
      return (String[]) images.keySet().toArray(new String[0]);
   }

   /**
    * Get the entry of the worksheet the viewsheet is based on, or null.
    */
   public AssetEntry getBaseEntry() {
      return baseEntry;
   }

   /**
    * Set the entry of the worksheet the viewsheet is based on.
    */
   public void setBaseEntry(AssetEntry baseEntry) {
      this.baseEntry = baseEntry;
   }

   /**
    * Get the info of the viewsheet as an assembly.
    */
   public ViewsheetVSAssemblyInfo getInfo() {
      return vinfo;
   }

   /**
    * Check if the viewsheet is embedded in another viewsheet.
    */
   public boolean isEmbedded() {
      return vinfo.getViewsheet() != null;
   }

   /**
    * Get the size of the viewsheet in grid cells: from the top left cell to
    * the bottom right corner of the assembly reaching farthest.
    */
   public Dimension getSize() {
      Rectangle bounds = vinfo.getAssemblyBounds();
      return new Dimension(bounds.x + bounds.width, bounds.y + bounds.height);
   }

   /**
    * Get the pixel size of the viewsheet: the bottom right corner of the
    * visible assembly that reaches farthest.
    */
   public Dimension getViewSize() {
      int w = 0;
      int h = 0;
      Assembly[] assemblies = getAssemblies();

      for(int i = 0; i < assemblies.length; i++) {
         if(!assemblies[i].isVisible() || assemblies[i].getPosition() == null) {
            continue;
         }

         Point pos = assemblies[i].getPosition();
         Dimension size = assemblies[i].getSize();
         Point pix = getPixelPosition(pos);
         Dimension psize = getPixelSize(pos, size);
         w = Math.max(w, pix.x + psize.width);
         h = Math.max(h, pix.y + psize.height);
      }

      return new Dimension(w, h);
   }

   /**
    * Get the entry of the viewsheet as it runs, or null.
    * @deprecated the runtime viewsheet keeps the entry; this copy is set
    * when the viewsheet is opened.
    */
   @Deprecated
   public AssetEntry getRuntimeEntry() {
      return entry;
   }

   /**
    * Set the entry of the viewsheet as it runs.
    */
   public void setRuntimeEntry(AssetEntry entry) {
      this.entry = entry;
   }

   /**
    * Set the table whose data an assembly brushes, or null to end it.
    */
   public void setBrush(String table, VSAssembly assembly) {
      if(table == null) {
         return;
      }

      if(assembly == null) {
         brushes.remove(table);
      }
      else {
         brushes.put(table, assembly);
      }
   }

   /**
    * Get the assembly that brushes the data of a table, or null.
    */
   public VSAssembly getBrush(String table) {
      return table == null ? null : (VSAssembly) brushes.get(table);
   }

   /**
    * Write the viewsheet: its settings, its grid and its assemblies.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<viewsheet>");
      info.writeXML(writer);

      if(baseEntry != null) {
         writer.print("<baseEntry>");
         baseEntry.writeXML(writer);
         writer.println("</baseEntry>");
      }

      writeSizes(writer, "colWidth", widths);
      writeSizes(writer, "rowHeight", heights);

      for(Enumeration keys = images.keys(); keys.hasMoreElements();) {
         String name = (String) keys.nextElement();
         writer.println("<image name=\"" + Tool.escape(name) + "\"><![CDATA[" +
                        Base64.getEncoder().encodeToString((byte[]) images.get(name)) +
                        "]]></image>");
      }

      writeAssemblies(writer);
      writer.println("</viewsheet>");
   }

   private static void writeSizes(PrintWriter writer, String tag, Hashtable sizes) {
      Object[] keys = sizes.keySet().toArray();
      Arrays.sort(keys);

      for(int i = 0; i < keys.length; i++) {
         writer.println("<" + tag + " index=\"" + keys[i] + "\" size=\"" + sizes.get(keys[i]) +
                        "\"/>");
      }
   }

   /**
    * Read the viewsheet written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "viewsheetInfo");
      info = new ViewsheetInfo();

      if(node != null) {
         info.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "baseEntry");
      baseEntry = null;

      if(node != null) {
         baseEntry = new AssetEntry();
         baseEntry.parseXML(Tool.getFirstChildNode(node));
      }

      parseSizes(elem, "colWidth", widths);
      parseSizes(elem, "rowHeight", heights);
      images.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "image");

      for(int i = 0; i < list.getLength(); i++) {
         Element inode = (Element) list.item(i);
         images.put(Tool.getAttribute(inode, "name"), Base64.getDecoder().decode(
            Tool.getValue(inode)));
      }

      parseAssemblies(elem);
      Assembly[] assemblies = getAssemblies();

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof VSAssembly) {
            ((VSAssembly) assemblies[i]).setViewsheet(this);
         }
      }
   }

   private static void parseSizes(Element elem, String tag, Hashtable sizes) {
      sizes.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, tag);

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         sizes.put(Integer.valueOf(Tool.getAttribute(node, "index")),
                   Integer.valueOf(Tool.getAttribute(node, "size")));
      }
   }

   /**
    * Clone the viewsheet with copies of its assemblies and settings; each
    * assembly of the clone is set in the clone.
    */
   @Override
   public Object clone() {
      Viewsheet vs = (Viewsheet) super.clone();
      vs.info = (ViewsheetInfo) info.clone();
      vs.widths = (Hashtable) widths.clone();
      vs.heights = (Hashtable) heights.clone();
      vs.images = (Hashtable) images.clone();
      vs.brushes = new Hashtable();
      vs.vinfo = new ViewsheetVSAssemblyInfo(vs);
      Assembly[] assemblies = vs.getAssemblies();

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof VSAssembly) {
            ((VSAssembly) assemblies[i]).setViewsheet(vs);
         }
      }

      return vs;
   }

   private ViewsheetInfo info = new ViewsheetInfo();
   private ViewsheetVSAssemblyInfo vinfo = new ViewsheetVSAssemblyInfo(this);
   private transient Worksheet ws;
   private transient AssetEntry entry;
   private AssetEntry baseEntry;
   private transient Hashtable brushes = new Hashtable();
   private Hashtable widths = new Hashtable();
   private Hashtable heights = new Hashtable();
   private Hashtable images = new Hashtable();
}
