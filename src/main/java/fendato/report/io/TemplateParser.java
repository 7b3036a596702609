package fendato.report.io;

import fendato.report.Margin;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.TabularSheet;
import fendato.report.internal.BurstInfo;
import fendato.report.io.helper.ElementHelper;
import fendato.report.io.helper.ReportHelper;
import fendato.util.Tool;
import fendato.util.TransformerManager;

import java.awt.Color;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a report template (.srt) from its XML document into a report sheet.
 * The document is a Report tag with the sheet attributes (Type, margins
 * ...), a Version tag, ReportProperty tags, the OnInit, OnLoad, OnPrint
 * and OnPageBreak scripts, Header tags holding the elements of the page
 * headers and footers and of the element headers, and the elements, each
 * read by the helper of its tag. A tabular sheet holds its elements in a
 * Grid tag of Row and Cell tags.
 */
public class TemplateParser implements Parser {
   /**
    * Read a template from a stream and bring it to the current version.
    * @param in the stream holding the template XML.
    * @return the parser of the template.
    */
   public static TemplateParser getTemplateParser(InputStream in)
      throws IOException
   {
      try {
         Document doc = Tool.parseXML(in);

         if(doc.getChildNodes().getLength() == 0) {
            throw new IOException("Empty or incompatible report");
         }

         TransformerManager.getManager("template").transform(doc);
         return new TemplateParser(doc);
      }
      catch(IOException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new IOException("Parsing error: " + ex);
      }
   }

   /**
    * Create a parser of a template document.
    */
   public TemplateParser(Document doc) {
      this.doc = doc;
   }

   /**
    * Get the type of the helpers that read the elements: 1 for a template,
    * 2 for a report with its data.
    */
   protected int getHelperType() {
      return 1;
   }

   /**
    * Read the report sheet of the document.
    * @param dir the folder of the template.
    */
   @Override
   public ReportSheet read(String dir) throws IOException {
      Element root = doc.getDocumentElement();

      if(root == null || !"Report".equals(root.getTagName())) {
         throw new IOException("Not a report template");
      }

      try {
         return readReport(root, dir);
      }
      catch(IOException ex) {
         throw ex;
      }
      catch(Exception ex) {
         ReportLog.print(ex);
         throw new IOException("Parsing error: " + ex);
      }
   }

   /**
    * Read the sheet of a Report tag.
    */
   private ReportSheet readReport(Element root, String dir) throws Exception {
      String val;
      ReportSheet sheet = "TabularSheet".equals(Tool.getAttribute(root, "Type"))
         ? (ReportSheet) new TabularSheet() : (ReportSheet) new StyleSheet();

      sheet.setDirectory(dir == null ? "." : dir);
      version = Tool.getValue(Tool.getChildNodeByTagName(root, "Version"));

      if(Tool.getAttribute(root, "Top") != null) {
         sheet.setMargin(new Margin(getDouble(root, "Top"),
            getDouble(root, "Left"), getDouble(root, "Bottom"),
            getDouble(root, "Right")));
      }

      if((val = Tool.getAttribute(root, "HeaderFromEdge")) != null) {
         sheet.setHeaderFromEdge(Double.parseDouble(val));
      }

      if((val = Tool.getAttribute(root, "FooterFromEdge")) != null) {
         sheet.setFooterFromEdge(Double.parseDouble(val));
      }

      if((val = Tool.getAttribute(root, "HorizontalWrap")) != null) {
         sheet.setHorizontalWrap("true".equalsIgnoreCase(val));
      }

      if((val = Tool.getAttribute(root, "PageNumberingStart")) != null) {
         sheet.setPageNumberingStart(Integer.parseInt(val));
      }

      if((val = Tool.getAttribute(root, "Background")) != null) {
         sheet.setBackground(new Color(Integer.parseInt(val)));
      }

      // the table styles read by the table elements of this template
      Builder.setEmbeddedStyles(new Vector());
      NodeList nodes = root.getChildNodes();

      for(int i = 0; i < nodes.getLength(); i++) {
         if(!(nodes.item(i) instanceof Element)) {
            continue;
         }

         Element node = (Element) nodes.item(i);
         String tag = node.getTagName();

         if(tag.equals("Version")) {
            continue;
         }
         else if(tag.equals("ReportProperty")) {
            val = Tool.getValue(node);
            sheet.setProperty(Tool.getAttribute(node, "Name"),
                              val == null ? "" : Tool.decodeCDATA(val));
         }
         else if(tag.equals("burstInfo")) {
            BurstInfo info = new BurstInfo();
            info.parseXML(node);
            sheet.setBurstInfo(info);
         }
         else if(tag.equals("OnInit")) {
            sheet.setOnInit(getScript(node));
         }
         else if(tag.equals("OnLoad")) {
            sheet.setOnLoad(getScript(node));
         }
         else if(tag.equals("OnPrint")) {
            sheet.setOnPrint(getScript(node));
         }
         else if(tag.equals("OnPageBreak")) {
            sheet.setOnPageBreak(getScript(node));
         }
         else if(tag.equals("Header")) {
            readHeader(sheet, node);
         }
         else if(tag.equals("Grid") && sheet instanceof TabularSheet) {
            readGrid((TabularSheet) sheet, node);
         }
         else if(sheet instanceof StyleSheet) {
            ReportElement elem = readElement(sheet, node);

            if(elem != null) {
               ((StyleSheet) sheet).addElement(elem);
            }
         }
      }

      return sheet;
   }

   /**
    * Read the elements of a page header or footer region (Type attribute)
    * or of the header or footer of an element (ID attribute, Header false
    * for a footer).
    */
   private void readHeader(ReportSheet sheet, Element node) throws Exception {
      String id = Tool.getAttribute(node, "ID");
      boolean header;

      if(id != null) {
         header = !"false".equals(Tool.getAttribute(node, "Header"));

         if(header) {
            sheet.setCurrentHeader(id);
         }
         else {
            sheet.setCurrentFooter(id);
         }
      }
      else {
         int type = Integer.parseInt(Tool.getAttribute(node, "Type"));
         header = (type & 0x100) != 0;

         if(header) {
            sheet.setCurrentHeader(type);
         }
         else {
            sheet.setCurrentFooter(type);
         }
      }

      NodeList nodes = node.getChildNodes();

      for(int i = 0; i < nodes.getLength(); i++) {
         if(nodes.item(i) instanceof Element) {
            ReportElement elem = readElement(sheet, (Element) nodes.item(i));

            if(elem == null) {
               continue;
            }

            if(header) {
               sheet.addHeaderElement(elem);
            }
            else {
               sheet.addFooterElement(elem);
            }
         }
      }

      // back to the default page header and footer
      sheet.setCurrentHeader(0x100);
      sheet.setCurrentFooter(0x200);
   }

   /**
    * Read the cells of a tabular sheet: a Grid tag with Rows and Cols,
    * holding a Row tag a row and a Cell tag a cell. A cell has its Borders
    * (top,left,bottom,right), BorderColor, Span (rows x cols) and the Width
    * of its column, and holds its elements.
    */
   private void readGrid(TabularSheet sheet, Element grid) throws Exception {
      String val;
      int rows = (val = Tool.getAttribute(grid, "Rows")) == null ? 1 :
         Integer.parseInt(val);
      int cols = (val = Tool.getAttribute(grid, "Cols")) == null ? 1 :
         Integer.parseInt(val);

      // a new tabular sheet has one cell, split into the rows and columns
      if(rows > 1) {
         sheet.splitRows(0, 0, rows);
      }

      if(cols > 1) {
         sheet.splitCols(0, 0, cols);
      }

      NodeList rlist = Tool.getChildNodesByTagName(grid, "Row");

      for(int r = 0; r < rlist.getLength() && r < rows; r++) {
         NodeList clist = Tool.getChildNodesByTagName(rlist.item(r), "Cell");

         for(int c = 0; c < clist.getLength() && c < cols; c++) {
            Element cell = (Element) clist.item(c);

            if((val = Tool.getAttribute(cell, "Borders")) != null) {
               String[] sa = Tool.split(val, ',');
               sheet.setCellBorders(r, c, new Insets(Integer.parseInt(sa[0]),
                  Integer.parseInt(sa[1]), Integer.parseInt(sa[2]),
                  Integer.parseInt(sa[3])));
            }

            if((val = Tool.getAttribute(cell, "BorderColor")) != null) {
               sheet.setCellBorderColor(r, c, new Color(Integer.parseInt(val)));
            }

            if((val = Tool.getAttribute(cell, "Span")) != null) {
               String[] sa = Tool.split(val, 'x');
               sheet.mergeCells(r, c, Integer.parseInt(sa[0]),
                                Integer.parseInt(sa[1]));
            }

            if(r == 0 && (val = Tool.getAttribute(cell, "Width")) != null) {
               sheet.setColWidth(c, val);
            }

            NodeList elems = cell.getChildNodes();

            for(int k = 0; k < elems.getLength(); k++) {
               if(elems.item(k) instanceof Element) {
                  ReportElement elem =
                     readElement(sheet, (Element) elems.item(k));

                  if(elem != null) {
                     sheet.addElement(r, c, elem);
                  }
               }
            }
         }
      }
   }

   /**
    * Read an element by the helper of its tag.
    * @return the element, or null if the tag is not an element.
    */
   protected ReportElement readElement(ReportSheet sheet, Element node)
      throws Exception
   {
      ReportHelper helper =
         ReportHelper.getReportHelper(node, version, getHelperType());

      if(!(helper instanceof ElementHelper)) {
         ReportLog.print("Unknown tag in template ignored: " +
                         node.getTagName(), ReportLog.WARNING);
         return null;
      }

      return (ReportElement) helper.read(node, sheet);
   }

   private static String getScript(Element node) {
      String val = Tool.getValue(node);
      return val == null ? null : Tool.decodeCDATA(val);
   }

   private static double getDouble(Element node, String name) {
      String val = Tool.getAttribute(node, name);
      return val == null ? 0 : Double.parseDouble(val);
   }

   private Document doc;
   private String version;
}
