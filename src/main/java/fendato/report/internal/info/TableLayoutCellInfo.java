package fendato.report.internal.info;

import fendato.report.FreehandLayout;
import fendato.report.ReportLog;
import fendato.report.TableDataPath;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The info of a cell of a table layout region: its row and column, its data
 * path, its span, its binding and the value shown.
 */
public class TableLayoutCellInfo implements XMLSerializable, Serializable, Cloneable {
   /**
    * Create an empty cell info, to be read from XML.
    */
   public TableLayoutCellInfo() {
   }

   /**
    * Create a cell info.
    */
   public TableLayoutCellInfo(int row, int col, TableDataPath path, Dimension span,
                              FreehandLayout.CellBinding binding, Object value)
   {
      this.row = row;
      this.col = col;
      this.path = path;
      this.span = span;
      this.binding = binding;
      this.value = value;
   }

   /**
    * Get the row of the cell.
    */
   public int getRow() {
      return row;
   }

   /**
    * Get the column of the cell.
    */
   public int getCol() {
      return col;
   }

   /**
    * Get the data path of the cell.
    */
   public TableDataPath getDataPath() {
      return path;
   }

   /**
    * Get the span of the cell, null for none.
    */
   public Dimension getSpan() {
      return span;
   }

   /**
    * Get the binding of the cell, null for none.
    */
   public FreehandLayout.CellBinding getBinding() {
      return binding;
   }

   /**
    * Get the value shown in the cell.
    */
   public Object getValue() {
      return value;
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<tableLayoutCellInfo row=\"" + row + "\" col=\"" + col + "\"");

      if(span != null) {
         writer.print(" spanWidth=\"" + span.width + "\" spanHeight=\"" + span.height + "\"");
      }

      writer.println(">");

      if(path != null) {
         path.writeXML(writer);
      }

      if(binding != null) {
         binding.writeXML(writer);
      }

      if(value != null) {
         writer.println("<value><![CDATA[" +
            String.valueOf(value).replace("]]>", "]]]]><![CDATA[>") + "]]></value>");
      }

      writer.println("</tableLayoutCellInfo>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      row = Integer.parseInt(Tool.getAttribute(elem, "row"));
      col = Integer.parseInt(Tool.getAttribute(elem, "col"));
      String sw = Tool.getAttribute(elem, "spanWidth");
      String sh = Tool.getAttribute(elem, "spanHeight");
      span = sw == null || sh == null ? null :
         new Dimension(Integer.parseInt(sw), Integer.parseInt(sh));
      Element node = Tool.getChildNodeByTagName(elem, "tableDataPath");

      if(node != null) {
         path = new TableDataPath();
         path.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "cellBinding");

      if(node != null) {
         binding = new FreehandLayout.CellBinding();
         binding.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "value");
      value = node == null ? null : Tool.getValue(node);
   }

   @Override
   public Object clone() {
      try {
         TableLayoutCellInfo info = (TableLayoutCellInfo) super.clone();

         if(span != null) {
            info.span = new Dimension(span);
         }

         return info;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private int row;
   private int col;
   private TableDataPath path;
   private Dimension span;
   private FreehandLayout.CellBinding binding;
   private Object value;
}
