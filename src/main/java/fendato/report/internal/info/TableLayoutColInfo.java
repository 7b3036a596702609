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
 * TableLayoutCol Info class.
 */
public class TableLayoutColInfo implements Serializable, Cacheable, XMLSerializable {
   /**
    * Default column width.
    */
   public static final float DEFAULT_WIDTH = 100f;

   /**
    * Constructor.
    */
   public TableLayoutColInfo() {
   }

   /**
    * Constructor.
    * @param width the column width, -1 for the default width.
    * @param datapath data path.
    */
   public TableLayoutColInfo(float width, TableDataPath datapath) {
      // Only exactly -1 selects the default of 100. Other negative widths are kept as given.
      this.width = width == -1 ? DEFAULT_WIDTH : width;
      this.datapath = datapath;
   }

   /**
    * Parse xml attributes and contents.
    * @param elem the specified xml element.
    */
   public void parseXML(Element elem) throws Exception {
      // Accepts the tableLayoutColInfo element itself or an enclosing element holding it as a child.
      if(!"tableLayoutColInfo".equals(elem.getTagName())) {
         elem = Tool.getChildNodeByTagName(elem, "tableLayoutColInfo");
      }

      // A non-numeric width throws NumberFormatException out of this method.
      width = Float.parseFloat(Tool.getAttribute(elem, "width"));

      Element node = Tool.getChildNodeByTagName(elem, "tableDataPath");

      // An existing data path is reused and parsed into rather than replaced.
      if(datapath == null) {
         datapath = new TableDataPath();
      }

      datapath.parseXML(node);
   }

   /**
    * Write content and attributes as xml.
    * @param writer the target writer.
    */
   public void writeXML(PrintWriter writer) {
      // The float is written in Java's form, for example 100.0, which Float.parseFloat reads back.
      writer.println("<tableLayoutColInfo width=\"" + width + "\">");

      if(datapath != null) {
         datapath.writeXML(writer);
      }

      writer.println("</tableLayoutColInfo>");
   }

   /**
    * Clone.
    * @return the copy of this object.
    */
   public Object clone() {
      try {
         TableLayoutColInfo info = (TableLayoutColInfo) super.clone();

         if(datapath != null) {
            info.datapath = (TableDataPath)datapath.clone();
         }

         return info;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      // On failure this returns the same object rather than a copy, so the result may share state
      // with the original.
      return this;
   }

   private float width;
   private TableDataPath datapath = null;
}
