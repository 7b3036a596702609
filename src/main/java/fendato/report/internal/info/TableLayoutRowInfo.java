package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.TableDataPath;
import fendato.report.internal.Cacheable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This class represetns some additional information which is
 * specified for a row in a Table Layout. For now, a TableDataPath
 * is used to hold the data within this row.
 *
 */
public class TableLayoutRowInfo implements Serializable, Cacheable, XMLSerializable {
   /**
    * Default row height.
    */
   public static final float DEFAULT_HEIGHT = 15;

   public TableLayoutRowInfo () {}

   /**
    * A height of -1 means "use the default", so it becomes DEFAULT_HEIGHT (15). Every other value
    * is kept as given, including other negative values.
    */
   public TableLayoutRowInfo(float height, TableDataPath path) {
      if(height == -1){
         height = DEFAULT_HEIGHT;
      }

      this.height = height;
      this.datapath = path;
   }

   public void parseXML(Element elem) throws Exception {
      // Accepts the tableLayoutRowInfo element itself, as TableLayoutInfo passes it, or an
      // enclosing element holding it as a child.
      Element root = "tableLayoutRowInfo".equals(elem.getTagName()) ? elem :
         Tool.getChildNodeByTagName(elem, "tableLayoutRowInfo");

      String value = Tool.getAttribute(root, "height");
      height = Float.parseFloat(value);
      Element tableElem = Tool.getChildNodeByTagName(root, "tableDataPath");

      // If a data path already exists, it is filled in place rather than replaced. Anyone else
      // holding that TableDataPath sees the parsed values.
      if(datapath == null) {
         datapath = new TableDataPath();
      }

      datapath.parseXML(tableElem);
   }

   public void writeXML(PrintWriter writer) {
      // The height is written as a float, e.g. "15.0", which Float.parseFloat in parseXML reads
      // back unchanged.
      writer.println("<tableLayoutRowInfo height=\"" + height + "\">");

      // With no data path, no tableDataPath child is written.
      if(datapath != null) {
         datapath.writeXML(writer);
      }

      writer.println("</tableLayoutRowInfo>");
   }

   public Object clone() {
      try {
         TableLayoutRowInfo rinfo = (TableLayoutRowInfo) super.clone();

         // The data path is cloned so that edits to the copy's path leave this row's path alone.
         if(datapath != null) {
            rinfo.datapath = (TableDataPath) datapath.clone();
         }

         return rinfo;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      // should never be here
      return this;
   }

   private float height;
   private TableDataPath datapath = null;
}
