/*
 * Turns an XML report template into a report sheet by pulling tokens from one shared
 * XMLTokenStream and dispatching each tag to a reader for that element kind. read(String) drives
 * the loop: it calls read(), which skips tokens until read(Tag) yields an object, then routes that
 * object to the body, a header or footer area, or the list of embedded table styles. The REPORT
 * tag must come before any element, because createSheet builds the sheet that every reader passes
 * to its element and that most tag branches change directly. Grid tags (GR, GD) move the shared
 * cell position; element tags then use it to place elements and backgrounds. Most element readers
 * apply common attributes first and then call readProperties, which consumes nested script, click
 * and property tags and returns the first token it does not handle, so the caller can go on from
 * there.
 */
package fendato.report.internal;

import fendato.report.AreaBreakElement;
import fendato.report.chart.ChartDescriptor;
import fendato.report.CompositeElement;
import fendato.report.CondPageBreakElement;
import fendato.report.FixedContainer;
import fendato.report.Margin;
import fendato.report.PageArea;
import fendato.report.PageBreakElement;
import fendato.report.PageLayout;
import fendato.report.PainterElement;
import fendato.report.Position;
import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionLens;
import fendato.report.Size;
import fendato.report.StyleFont;
import fendato.report.StyleSheet;
import fendato.report.TOC;
import fendato.report.TabularSheet;
import fendato.report.io.Builder;
import fendato.report.io.Parser;
import fendato.report.lens.AttributeChartLens;
import fendato.report.lens.AttributeFormLens;
import fendato.report.lens.DefaultChartLens;
import fendato.report.lens.DefaultFormLens;
import fendato.report.lens.DefaultHeadingLens;
import fendato.report.lens.DefaultSectionLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.lens.DefaultTextLens;
import fendato.report.painter.BulletPainter;
import fendato.report.painter.ImagePainter;
import fendato.report.style.TableStyle;
import fendato.report.style.XTableStyle;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A parser to read an XML report template.
 */
public class TemplateParser2 implements Parser {
   /**
    * Read a report template from an XML file.
    * @param dir the directory of this file.
    * @return a report sheet instance.
    * @exception IOException if the file cannot be parsed.
    */
   public ReportSheet read(String dir) throws IOException {
      // if reading multiple reports from one file, this value is the default
      // header/footer area number as well as the marker of current area
      // default: 0, cell area: >0, header area: &0x100 footer: &0x200
      int type = 0;
      // if reading multiple reports, this is the default header/footer id
      String eid = null;

      // The directory is stored before any token is read, so createSheet, which runs when the
      // REPORT tag arrives, uses it instead of falling back to the working directory.
      this.dir = dir;
      // Collects every XTableStyle produced by TABLE-STYLE tags; the list goes to Builder once the
      // whole stream has been read.
      Vector styles = new Vector();
      Object o;

      // The loop ends when read() returns null at the end of the stream; each object is routed by
      // its runtime type and by the current header/footer marker in type.
      while((o = read()) != null) {
	 // An Integer comes from a HEADER tag without an ID (its Type attribute) or from /HEADER
	 // (zero). Bit 0x100 selects a header area and any other value selects a footer area; for
	 // example Type 257 (0x101) makes header area 0x101 current, and /HEADER gives 0, which calls
	 // setCurrentFooter(0) and clears eid.
	 if(o instanceof Integer) {
	    type = ((Integer) o).intValue();

	    if((type & 0x100) != 0) {
	       sheet.setCurrentHeader(type);
	    }
	    else {
	       sheet.setCurrentFooter(type);
	    }

	    if(type == 0) {
	       eid = null;
	    }
	 }
	 else if(type != 0) {
	    if((type & 0x100) != 0) {
	       sheet.addHeaderElement((ReportElement) o);
	    }
	    else {
	       sheet.addFooterElement((ReportElement) o);
	    }
	 }
	 else if(o instanceof String) {
	    // A String marker is "header.<id>" or "footer.<id>", built in read(Tag) for a HEADER tag
	    // that has an ID. substring(7) removes the seven-character prefix; for example
	    // "footer.first" selects the footer named "first".
	    String str = (String) o;

	    if(str.startsWith("header.")) {
	       eid = str.substring(7);
	       sheet.setCurrentHeader(eid);
	       // Setting the plain area bit makes the following elements go to the named header
	       // selected just above, until /HEADER resets type to zero.
	       type = 0x100;
	    }
	    else if(str.startsWith("footer.")) {
	       eid = str.substring(7);
	       sheet.setCurrentFooter(eid);
	       // As with headers, 0x200 keeps type non-zero so the following elements go to the named
	       // footer until the block closes.
	       type = 0x200;
	    }
	 }
	 else if(o instanceof ReportElement) {
	    if(sheet instanceof StyleSheet) {
	       ((StyleSheet) sheet).addElement((ReportElement) o);
	    }
	    else if(sheet instanceof TabularSheet) {
	       ((TabularSheet) sheet).
		  addElement(cell.y, cell.x, (ReportElement) o);
	    }
	 }
	 else if(o instanceof XTableStyle) {
	    styles.addElement(o);
	 }
      }

      // The collected styles are handed over even when the list is empty.
      Builder.setEmbeddedStyles(styles);

      // sheet stays null if the stream had no REPORT tag. Otherwise the current header and footer
      // are set back to the default areas 0x100 and 0x200, so the sheet no longer points at
      // whichever area the template selected last.
      if(sheet != null) {
	 sheet.setCurrentHeader(0x100);
	 sheet.setCurrentFooter(0x200);
      }

      return sheet;
   }

   /**
    * Create an instance of XML parser.
    * @param input the input stream pointing to XML file.
    */
   public TemplateParser2(InputStream input) {
      // Only wraps the stream; no tokens are read until read(String) or read() is called.
      this.xml = new XMLTokenStream(input);
   }

   /**
    * Create a report sheet.
    * @param type the sheet type to create.
    */
   public void createSheet(String type) {
      // Falls back first to the "user.dir" property from ReportEnv, ignoring any exception it
      // throws, and then to "." when that is still null.
      if(dir == null) {
	 try {
	    dir = ReportEnv.getProperty("user.dir");
	 }
	 catch(Exception e) {
	 }

	 if(dir == null) {
	    dir = ".";
	 }
      }

      // Only the exact type string "TabularSheet" produces a grid sheet; a null or any other value
      // produces a StyleSheet.
      if(type != null && type.equals("TabularSheet")) {
	 sheet = new TabularSheet();
      }
      else {
	 sheet = new StyleSheet();
      }

      // The sheet gets the same directory that this parser uses to build image locations.
      sheet.setDirectory(dir);
   }

   /**
    * Read the next object defined in the template. Tokens and tags that
    * do not produce an object are skipped.
    * @return the object read, or null at the end of the stream.
    */
   public Object read() throws IOException {
      try {
	 Object token;

	 // Text tokens at this level are skipped, and so are tags for which read(Tag) returns null,
	 // such as GRID, GR, GD and BACKGROUND, which change the sheet directly; callers therefore
	 // only see objects that need routing.
	 while((token = xml.getToken()) != null) {
	    if(token instanceof XMLTokenStream.Tag) {
	       Object val = read((XMLTokenStream.Tag) token);

	       if(val != null) {
		  return val;
	       }
	    }
	 }

	 return null;
      }
      catch(Throwable e) {
	 ReportLog.print(e);
	 throw new IOException(e.toString());
      }
   }

   /**
    * Process a single tag.
    * @param tag tag to process.
    * @return the object created from the tag, or null if none.
    */
   protected Object read(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      String val;

      // REPORT creates the sheet, so it must precede every tag that touches sheet.
      if(tag.getName().equals("REPORT")) {
	 createSheet(tag.get("Type"));

	 // All four margins are parsed in turn. A missing attribute makes Double.valueOf throw
	 // NullPointerException, which is caught, so the margin is applied only when all four are
	 // present.
	 Margin margin = new Margin(0, 0, 0, 0);

	 try {
	    margin.top = Double.valueOf(tag.get("Top")).doubleValue();
	    margin.left = Double.valueOf(tag.get("Left")).doubleValue();
	    margin.bottom = Double.valueOf(tag.get("Bottom")).doubleValue();
	    margin.right = Double.valueOf(tag.get("Right")).doubleValue();
	    sheet.setMargin(margin);
	 }
	 catch(NullPointerException e) {
	 }

	 // Header distance is set before the footer distance is parsed, so a tag with only
	 // HeaderFromEdge still sets the header distance, while a missing HeaderFromEdge skips both.
	 try {
	    sheet.setHeaderFromEdge(
	       Double.valueOf(tag.get("HeaderFromEdge")).doubleValue());
	    sheet.setFooterFromEdge(
	       Double.valueOf(tag.get("FooterFromEdge")).doubleValue());
	 }
	 catch(NullPointerException e) {
	 }

	 if((val = tag.get("HorizontalWrap")) != null) {
	    sheet.setHorizontalWrap(val.equalsIgnoreCase("true"));
	 }

	 // Comma-separated tab stops; an entry that does not parse is logged and replaced by the
	 // previous stop, or by 0 for the first one. For example "1,x,2.5" gives [1.0, 1.0, 2.5].
	 if((val = tag.get("TabStops")) != null) {
	    String[] sa = Tool.split(val, ',');
	    double[] ws = new double[sa.length];

	    for(int i = 0; i < ws.length; i++) {
	       try {
		  ws[i] = Double.valueOf(sa[i]).doubleValue();
	       }
	       catch(Exception e) {
		  ReportLog.print(e);
		  ws[i] = i > 0 ? ws[i - 1] : 0;
	       }
	    }

	    sheet.setCurrentTabStops(ws);
	 }
      }
      else if(tag.getName().equals("GRID")) {
	 // Rows and Cols are totals that default to 1; rows - 1 and cols - 1 are inserted at index 0.
	 // For example Rows=3 and Cols=4 give insertRows(0, 2) and insertCols(0, 3).
	 int rows = 1, cols = 1;

	 if((val = tag.get("Rows")) != null) {
	    rows = Integer.parseInt(val);
	 }

	 if((val = tag.get("Cols")) != null) {
	    cols = Integer.parseInt(val);
	 }

	 if(rows > 1) {
	    ((TabularSheet) sheet).insertRows(0, rows - 1);
	 }

	 if(cols > 1) {
	    ((TabularSheet) sheet).insertCols(0, cols - 1);
	 }
      }
      else if(tag.getName().equals("GR")) {
	 // GR opens a row. The first GR creates the position (-1, 0), row 0 with the column just
	 // before the first; each later GR moves down one row and resets the column to -1, so the next
	 // GD's increment lands on column 0.
	 if(cell == null) {
	    cell = new Point(-1, 0);
	 }
	 else {
	    cell.y++;
	    cell.x = -1;
	 }

	 // Height is an integer minimum height for the row that was just opened.
	 if((val = tag.get("Height")) != null) {
            ((TabularSheet) sheet).setMinRowHeight(cell.y,Integer.parseInt(val));
	 }
      }
      else if(tag.getName().equals("GD")) {
	 // A GD that comes before any GR creates the position lazily, so its increment selects row 0,
	 // column 0.
	 if(cell == null) {
	    cell = new Point(-1, 0);
	 }

	 cell.x++;

	 // Four comma-separated integers in Insets order: top, left, bottom, right.
	 if((val = tag.get("Borders")) != null) {
	    String[] sa = Tool.split(val, ',');

            ((TabularSheet) sheet).setCellBorders(cell.y, cell.x,
	       new Insets(Integer.parseInt(sa[0]), Integer.parseInt(sa[1]),
			  Integer.parseInt(sa[2]), Integer.parseInt(sa[3])));
	 }

	 // Colors are stored as decimal integers and passed to Color(int), which takes the low 24 bits
	 // as RGB and makes the color opaque.
	 if((val = tag.get("BorderColor")) != null) {
	    Color color = new Color(Integer.parseInt(val));
	    ((TabularSheet) sheet).setCellBorderColor(cell.y, cell.x, color);
	 }

	 // A merge happens only when RowSpan is present; ColSpan defaults to 1, and a ColSpan without
	 // RowSpan is ignored.
	 if((val = tag.get("RowSpan")) != null) {
	    int rows = Integer.parseInt(val);
	    int cols = (val = tag.get("ColSpan")) != null ?
	       Integer.parseInt(val) : 1;

            ((TabularSheet) sheet).mergeCells(cell.y, cell.x, rows, cols);
	 }

	 // The width is passed on as the raw attribute string; this parser does not convert it to a
	 // number.
	 if((val = tag.get("Width")) != null) {
            ((TabularSheet) sheet).setColWidth(cell.x, val);
	 }
      }
      else if(tag.getName().equals("BACKGROUND")) {
	 readBackground(tag);
      }
      else if(tag.getName().equals("SHAPES")) {
	 // readShapes consumes tokens up to /SHAPES; each parsed shape is then added to the grid
	 // sheet.
	 PageLayout.Shape[] shapes = readShapes(tag);

	 for(int i = 0; i < shapes.length; i++) {
	    ((TabularSheet) sheet).addShape(shapes[i]);
	 }
      }
      else if(tag.getName().equals("ONPAGEBREAK")) {
	 // Each token up to the closing tag is passed to setOnPageBreak in turn, so a script split
	 // into several text tokens produces one call per token.
	 Object token = xml.getToken();

	 for(; !token.equals("/ONPAGEBREAK"); token = xml.getToken()) {
	    sheet.setOnPageBreak((String) token);
	 }
      }
      else if(tag.getName().equals("ONLOAD")) {
	 // Same pattern as ONPAGEBREAK: each token before /ONLOAD is handed to setOnLoad in turn.
	 Object token = xml.getToken();

	 for(; !token.equals("/ONLOAD"); token = xml.getToken()) {
	    sheet.setOnLoad((String) token);
	 }
      }
      else if(tag.getName().equals("PROPERTY")) {
	 // Reads indexed pairs Name0/Value0, Name1/Value1 and so on, stopping at the first missing
	 // NameN; for example Name0, Name1 and Name3 set only the first two.
	 for(int i = 0; (val = tag.get("Name" + i)) != null; i++) {
	    sheet.setProperty(val, tag.get("Value" + i));
	 }
      }
      else if(tag.getName().equals("REPORTPROPERTY")) {
	 // The property name comes from the attribute and the value from the text body; setProperty is
	 // called once per text token with the same name.
	 val = tag.get("Name");
	 Object token = xml.getToken();

	 for(; !token.equals("/REPORTPROPERTY"); token = xml.getToken()) {
	    sheet.setProperty(val, (String) token);
	 }
      }
      else if(tag.getName().equals("HEADER")) {
	 // Produces the marker that read(String) expects: an Integer built from Type when there is no
	 // ID, otherwise "header." or "footer." plus the ID. Only the exact value "false" in Header
	 // selects the footer prefix.
	 String id = tag.get("ID");
	 String hdr = tag.get("Header");
	 hdr = hdr != null && hdr.equals("false") ? "footer." : "header.";

	 return id == null ? new Integer(tag.get("Type")) :
	    hdr + id;
      }
      else if(tag.getName().equals("/HEADER")) {
	 // A zero marker closes the header or footer block, so later elements go back to the body.
	 return new Integer(0);
      }
      else if(tag.getName().equals("PAGELAYOUT")) {
	 // readElementAreas stores the layout on the sheet itself; the returned array is what read()
	 // hands back for this tag.
	 return readElementAreas(tag);
      }
      else if(tag.getName().equals("SECTIONELEMENT")) {
	 return readSection(tag);
      }
      else if(tag.getName().equals("TEXTELEMENT")) {
	 return readText(tag);
      }
      else if(tag.getName().equals("HEADINGELEMENT")) {
	 return readHeading(tag);
      }
      else if(tag.getName().equals("TABLEELEMENT")) {
	 return readTable(tag);
      }
      else if(tag.getName().equals("FORMELEMENT")) {
	 return readForm(tag);
      }
      else if(tag.getName().equals("IMAGEELEMENT")) {
	 return readImage(tag);
      }
      else if(tag.getName().equals("PAINTERELEMENT")) {
	 return readPainter(tag);
      }
      else if(tag.getName().equals("CHARTELEMENT")) {
	 return readChart(tag);
      }
      else if(tag.getName().equals("TEXTBOXELEMENT")) {
	 return readTextBox(tag);
      }
      else if(tag.getName().equals("TABELEMENT")) {
	 return readTab(tag);
      }
      else if(tag.getName().equals("NEWLINEELEMENT")) {
	 return readNewline(tag);
      }
      else if(tag.getName().equals("AREABREAKELEMENT")) {
	 return readAreaBreak(tag);
      }
      else if(tag.getName().equals("PAGEBREAKELEMENT")) {
	 return readPageBreak(tag);
      }
      else if(tag.getName().equals("PAGELAYOUTELEMENT")) {
	 return readPageLayout(tag);
      }
      else if(tag.getName().equals("CONDPAGEBREAKELEMENT")) {
	 return readCondPageBreak(tag);
      }
      else if(tag.getName().equals("SPACEELEMENT")) {
	 return readSpace(tag);
      }
      else if(tag.getName().equals("SEPARATORELEMENT")) {
	 return readSeparator(tag);
      }
      else if(tag.getName().equals("SUBREPORTELEMENT")) {
	 return readSubreport(tag);
      }
      else if(tag.getName().equals("TOCELEMENT")) {
	 return readTOC(tag);
      }
      else if(tag.getName().equals("COMPOSITEELEMENT")) {
	 return readComposite(tag);
      }
      else if(tag.getName().equals("BUTTONELEMENT")) {
	 return readButton(tag);
      }
      else if(tag.getName().equals("IMAGEBUTTONELEMENT")) {
	 return readImageButton(tag);
      }
      else if(tag.getName().equals("CHECKBOXELEMENT")) {
	 return readCheckBox(tag);
      }
      else if(tag.getName().equals("RADIOBUTTONELEMENT")) {
	 return readRadioButton(tag);
      }
      else if(tag.getName().equals("CHOICEELEMENT")) {
	 return readChoice(tag);
      }
      else if(tag.getName().equals("TEXTFIELDELEMENT")) {
	 return readTextField(tag);
      }
      else if(tag.getName().equals("TEXTAREAELEMENT")) {
	 return readTextArea(tag);
      }
      else if(tag.getName().equals("TABLE-STYLE")) {
	 // The style parses its own body from the shared stream. It is stored in stylemap under its
	 // Name, so a table's Style attribute can find it only if this tag appears before that table.
	 XTableStyle style =
	    new XTableStyle(new DefaultTableLens(1, 1));

	 style.parse(xml);
	 style.setName(tag.get("Name"));
	 stylemap.put(style.getName(), style);
	 return style;
      }

      // Unknown tags, closing tags included, yield null and are skipped by read().
      return null;
   }

   /**
    * Read a background tag.
    * @param tag the background tag.
    * @exception IOException if there is an I/O error.
    * @exception XMLException if there is an XML format error.
    */
   protected void readBackground(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // A Color attribute takes priority over any image. Otherwise an optional Path builds an
      // image location, and the body is scanned for an embedded IMAGE. When cell is null the
      // target is the whole sheet; otherwise it is the current grid cell.
      String prop;
      ImageLocation iloc = null;

      if((prop = tag.get("Color")) == null) {
	 if((prop = tag.get("Path")) != null) {
	    iloc = new ImageLocation(dir);
	    iloc.setPath(prop);

	    if((prop = tag.get("PathType")) != null) {
	       iloc.setPathType(Integer.parseInt(prop));
	    }

	    if((prop = tag.get("Embedded")) != null) {
	       iloc.setEmbedded(prop.equalsIgnoreCase("true"));
	    }

	    // With only a path known so far, a cell gets a MetaImage wrapping the location; the sheet
	    // gets the location itself.
	    if(cell == null) {
	       sheet.setBackgroundImageLocation(iloc);
	    }
	    else {
	       ((TabularSheet) sheet)
		  .setCellBackground(cell.y, cell.x, new MetaImage(iloc));
	    }
	 }

	 // Scanning stops at the first IMAGE tag because of the break below, so later tokens,
	 // including /BACKGROUND, stay in the stream and are later skipped by read().
	 while((tag = (XMLTokenStream.Tag) xml.getToken()) != null &&
	       !tag.getName().equals("/BACKGROUND")) {
	    if(tag.getName().equals("IMAGE")) {
	       Image img = readImageData(tag);

	       // The decoded image goes to the sheet; for a cell that also has a location, a new
	       // MetaImage carries both the location and the decoded image.
	       if(cell == null) {
		  sheet.setBackground(img);
	       }
	       else if(iloc != null) {
		  MetaImage mimg = new MetaImage(iloc);
		  mimg.setImage(img);
		  ((TabularSheet) sheet).setCellBackground(cell.y, cell.x, mimg);
	       }
	       else {
		  ((TabularSheet) sheet).setCellBackground(cell.y, cell.x, img);
	       }

	       break;
	    }
	 }
      }
      else {
	 // Decimal RGB integer, as in the other color attributes.
	 Color color = new Color(Integer.parseInt(prop));

	 if(cell == null) {
	    sheet.setBackground(color);
	 }
	 else {
	    ((TabularSheet) sheet).setCellBackground(cell.y, cell.x, color);
	 }
      }
   }

   /**
    * Read a text element from an XML tag.
    * @param tag the tag that defines the text element.
    * @return a text element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readText(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // The lens is created first and shared with the element, so the text body read after the
      // properties still reaches the element through the lens.
      DefaultTextLens text = new DefaultTextLens();
      TextElementDef elem = new TextElementDef(sheet, text);
      setElementAttributes(elem, tag);
      setTabAttributes(elem, tag);
      String val;

      if((val = tag.get("Justify")) != null) {
	 // Boolean.valueOf yields TRUE only for "true" in any letter case; any other value yields
	 // FALSE.
	 elem.setJustify(Boolean.valueOf(val));
      }

      if((val = tag.get("Orphan")) != null) {
	 elem.setOrphanControl(Boolean.valueOf(val));
      }

      if((val = tag.get("TextAdvance")) != null) {
	 elem.setTextAdvance(Integer.parseInt(val));
      }

      // The first token that readProperties does not handle is taken as the element's text body.
      Object v = readProperties(elem);
      text.setText((String) v);
      return elem;

   }

   /**
    * Read a heading element from an XML tag.
    * @param tag the tag that defines the heading element.
    * @return a heading element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readHeading(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // The lens starts with empty text and level 1; a Level attribute replaces the level, and the
      // body token set after the properties replaces the text.
      DefaultHeadingLens text = new DefaultHeadingLens("", 1);
      HeadingElementDef elem = new HeadingElementDef(sheet, text);
      setElementAttributes(elem, tag);
      String val;

      if((val = tag.get("Justify")) != null) {
	 elem.setJustify(Boolean.valueOf(val));
      }

      if((val = tag.get("Orphan")) != null) {
	 elem.setOrphanControl(Boolean.valueOf(val));
      }

      if((val = tag.get("TextAdvance")) != null) {
	 elem.setTextAdvance(Integer.parseInt(val));
      }

      if((val = tag.get("Level")) != null) {
	 elem.setLevel(Integer.parseInt(val));
      }

      Object v = readProperties(elem);
      text.setText((String) v);
      return elem;

   }

   /**
    * Read a table element from an XML tag.
    * @param tag the tag that defines the table element.
    * @return a table element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readTable(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // The 5 by 5 lens is only a starting size; a TABLE tag in the body resets the row and column
      // counts before any data is stored.
      DefaultTableLens table = new DefaultTableLens(5, 5);
      TableXElement elem = new TableXElement(sheet, table);
      setElementAttributes(elem, tag);
      String val;
      String str;
      TableStyle style = null;

      if((val = tag.get("TableWidth")) != null) {
	 elem.setTableWidth(Double.valueOf(val).doubleValue());
      }

      // Comma-separated integer column widths; unlike tab stops, a bad entry is not caught here
      // and ends parsing with an exception.
      if((val = tag.get("FixedWidths")) != null) {
	 String[] sa = Tool.split(val, ',');
	 int[] ws = new int[sa.length];

	 for(int i = 0; i < ws.length; i++) {
	    ws[i] = Integer.parseInt(sa[i]);
	 }

	 elem.setFixedWidths(ws);
      }

      if((val = tag.get("Layout")) != null) {
	 elem.setLayout(Integer.parseInt(val));
      }

      if((val = tag.get("TableAdvance")) != null) {
	 elem.setTableAdvance(Integer.parseInt(val));
      }

      if((val = tag.get("OrphanControl")) != null) {
	 elem.setOrphanControl(val.equalsIgnoreCase("true"));
      }

      if((val = tag.get("Padding")) != null) {
	 String[] sa = Tool.split(val, ',');
	 elem.setPadding(new Insets(Integer.parseInt(sa[0]),
				    Integer.parseInt(sa[1]),
				    Integer.parseInt(sa[2]),
				    Integer.parseInt(sa[3])));
      }

      // getStyle returns a clone, so the STYLE flags read below change only this table's copy. If
      // there is no Style attribute, style stays null and STYLE tags are ignored.
      if((val = tag.get("Style")) != null) {
	 elem.setStyle(style = getStyle(val));
      }

      if((val = tag.get("EmbedWidth")) != null) {
	 elem.setEmbedWidth(Boolean.valueOf(val));
      }

      if((val = tag.get("Embedded")) != null) {
	 elem.setEmbedded(Boolean.valueOf(val));
      }

      Vector range = new Vector();
      Object tagObj = null;

      // Walks the body starting with the token readProperties stopped at, handling the tags below
      // and skipping text tokens, until /TABLEELEMENT or the end of the stream.
      for(tagObj = readProperties(elem); tagObj != null; tagObj =
	  xml.getToken()) {
	 if(!(tagObj instanceof XMLTokenStream.Tag)) {
	    continue;
	 }

	 tag = (XMLTokenStream.Tag) tagObj;

	 // Rows, Cols, HeaderRow and HeaderCol are required, since Integer.parseInt throws on a
	 // missing value; the tail counts are optional.
	 if(tag.getName().equals("TABLE")) {
	    table.setRowCount(Integer.parseInt(tag.get("Rows")));
	    table.setColCount(Integer.parseInt(tag.get("Cols")));
	    table.setHeaderRowCount(Integer.parseInt(tag.get("HeaderRow")));
	    table.setHeaderColCount(Integer.parseInt(tag.get("HeaderCol")));
	    String trow = tag.get("TailRow"), tcol = tag.get("TailCol");

	    if(trow != null) {
	       table.setTailRowCount(Integer.parseInt(trow));
	    }

	    if(tcol != null) {
	       table.setTailColCount(Integer.parseInt(tcol));
	    }

	    Object next = xml.getToken();

	    // table data folded
	    if(next instanceof String) {
	       String txt = (String) next;
	       StringTokenizer tok = new StringTokenizer(txt, "\n\r");
	       int i = 0;

	       while(tok.hasMoreTokens()) {
		  String[] sa = Tool.split(tok.nextToken(), '|');

		  for(int j = 0; j < sa.length; j++) {
		     table.setObject(i, j, sa[j]);
		  }

		  i++;
	       }
	    }
	    else {
	       // In the expanded form the row starts at -1 so that the first TR selects row 0; each TD
	       // stores its text at (row, col) and then moves one column right.
	       int row = -1, col = 0;

	       for(tag = (XMLTokenStream.Tag) next; !tag.getName().
		      equals("/TABLE"); tag = (XMLTokenStream.Tag)
		      xml.getToken()) {
		  if(tag.getName().equals("TR")) {
		     row++;
		     col = 0;
		  }
		  else if(tag.getName().equals("TD")) {
		     // If the TD has text, that text is stored and the literal "null" becomes a null cell;
		     // if it has none, the token read here is a tag and the cell stays as it was, but the
		     // column still advances.
		     next = xml.getToken();

                     if(next instanceof String) {
			str = (String) next;
			table.setObject(row, col, str.equals("null")? null :str);
		     }

		     col++;
		  }
	       }
	    }

	    // The lens is attached only after all its data has been filled in.
	    elem.setData(table);
	 }
	 else if(tag.getName().equals("STYLE") && style != null) {
	    style.setApplyRowBorderColor(
	       Boolean.valueOf(tag.get("RowBorderC")));
	    style.setApplyColBorderColor(
	       Boolean.valueOf(tag.get("ColBorderC")));
	    style.setApplyRowBorder(Boolean.valueOf(tag.get("RowBorder")));
	    style.setApplyColBorder(Boolean.valueOf(tag.get("ColBorder")));
	    style.setApplyInsets(Boolean.valueOf(tag.get("Insets")));
	    style.setApplyAlignment(Boolean.valueOf(tag.get("Alignment")));
	    style.setApplyFont(Boolean.valueOf(tag.get("Font")));
	    style.setApplyLineWrap(Boolean.valueOf(tag.get("LineWrap")));
	    style.setApplyForeground(Boolean.valueOf(tag.get("Foreground")));
	    style.setApplyBackground(Boolean.valueOf(tag.get("Background")));
	    style.setFormatFirstRow(Boolean.valueOf(tag.get("FirstRow")));
	    style.setFormatFirstCol(Boolean.valueOf(tag.get("FirstCol")));
	    style.setFormatLastRow(Boolean.valueOf(tag.get("LastRow")));
	    style.setFormatLastCol(Boolean.valueOf(tag.get("LastCol")));
	 }
	 else if(tag.getName().equals("ROWGROUP")) {
	    for(tag = (XMLTokenStream.Tag) xml.getToken(); !tag.getName().equals("/ROWGROUP");
		tag = (XMLTokenStream.Tag) xml.getToken()) {
	       if(tag.getName().equals("ROW")) {
		  String idx = tag.get("index");

		  if((str = tag.get("alignment")) != null) {
		     elem.setRowAlignment(idx, Integer.parseInt(str));
		  }

		  if((str = tag.get("linewrap")) != null) {
		     elem.setRowLineWrap(idx, str.equalsIgnoreCase("true"));
		  }

		  elem.setRowFormat(idx, tag.get("format"),
				    tag.get("format_spec"));
		  elem.setRowPresenter(idx, tag.get("presenter"));
	       }
	    }
	 }
	 else if(tag.getName().equals("COLGROUP")) {
	    for(tag = (XMLTokenStream.Tag) xml.getToken(); !tag.getName().equals("/COLGROUP");
		tag = (XMLTokenStream.Tag) xml.getToken()) {
	       if(tag.getName().equals("COL")) {
		  String idx = tag.get("index");

		  if((str = tag.get("alignment")) != null) {
		     elem.setColAlignment(idx, Integer.parseInt(str));
		  }

		  if((str = tag.get("linewrap")) != null) {
		     elem.setColLineWrap(idx, str.equalsIgnoreCase("true"));
		  }

		  elem.setColFormat(idx, tag.get("format"),
				    tag.get("format_spec"));
		  elem.setColPresenter(idx, tag.get("presenter"));
	       }
	    }
	 }
	 else if(tag.getName().equals("ONCLICKRANGE")) {
	    // Point is built as (column, row); only the coordinates are kept and the block's contents
	    // are skipped up to its closing tag.
	    Point cell = new Point(Integer.parseInt(tag.get("Col")),
				   Integer.parseInt(tag.get("Row")));

	    range.addElement(cell);

	    for(tag = (XMLTokenStream.Tag) xml.getToken(); !tag.getName().equals("/ONCLICKRANGE");
		tag = (XMLTokenStream.Tag) xml.getToken());
	 }
	 else if(tag.getName().equals("FILTER")) {
	    // FilterAttr.parse2 consumes the filter's own tokens from the shared stream.
	    elem.setFilter(FilterAttr.parse2(tag, xml));
	 }
	 else if(tag.getName().equals("/TABLEELEMENT")) {
	    break;
	 }
      }

      // The click range is set only when at least one ONCLICKRANGE was read.
      if(range.size() > 0) {
	 Point[] arr = new Point[range.size()];
	 range.copyInto(arr);
	 elem.setOnClickRange(arr);
      }

      return elem;
   }

   /**
    * Read a form element from an XML tag.
    * @param tag the tag that defines the form element.
    * @return a form element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readForm(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // The element's own attribute lens receives the label and field styling; the DefaultFormLens
      // is filled and attached only when the form data is embedded.
      DefaultFormLens table = new DefaultFormLens();
      FormXElement elem = new FormXElement(sheet);
      AttributeFormLens form = (AttributeFormLens) elem.getForm();
      setElementAttributes(elem, tag);
      String val;

      if((val = tag.get("FieldPerRow")) != null) {
	 form.setFieldPerRow(Integer.parseInt(val));
      }

      if((val = tag.get("LabelFont")) != null) {
	 form.setLabelFont(StyleFont.decode(val));
      }

      if((val = tag.get("LabelForeground")) != null) {
	 form.setLabelForeground(new Color(Integer.parseInt(val)));
      }

      if((val = tag.get("LabelBackground")) != null) {
	 form.setLabelBackground(new Color(Integer.parseInt(val)));
      }

      if((val = tag.get("FieldFont")) != null) {
	 form.setFont(StyleFont.decode(val));
      }

      if((val = tag.get("FieldForeground")) != null) {
	 form.setForeground(new Color(Integer.parseInt(val)));
      }

      if((val = tag.get("FieldBackground")) != null) {
	 form.setBackground(new Color(Integer.parseInt(val)));
      }

      if((val = tag.get("Underline")) != null) {
	 form.setUnderline(Integer.parseInt(val));
      }

      if((val = tag.get("EmbedWidth")) != null) {
	 elem.setEmbedWidth(Boolean.valueOf(val));
      }

      if((val = tag.get("Embedded")) != null) {
	 elem.setEmbedded(Boolean.valueOf(val));
      }

      if((val = tag.get("FixedWidths")) != null) {
	 String[] sa = Tool.split(val, ',');
	 int[] ws = new int[sa.length];

	 for(int i = 0; i < ws.length; i++) {
	    ws[i] = Integer.parseInt(sa[i]);
	 }

	 elem.setFixedWidths(ws);
      }

      // The token after the properties is cast to a tag; for an embedded form it must carry the
      // Fields count.
      tag = (XMLTokenStream.Tag) readProperties(elem);

      if(elem.isEmbedded()) {
	 table.setFieldCount(Integer.parseInt(tag.get("Fields")));

	 // The next text token holds one "label|field" line per field. For example
	 // "Name|Alice\nAge|30" sets label 0 to Name with field Alice and label 1 to Age with field
	 // 30.
	 StringTokenizer tok = new StringTokenizer((String) xml.getToken(),
						   "\n\r");
	 int i = 0;

	 while(tok.hasMoreTokens()) {
	    String[] sa = Tool.split(tok.nextToken(), '|');
	    table.setLabel(i, sa[0]);
	    table.setField(i, sa[1]);
	    i++;
	 }

	 elem.setForm(table);
	 return elem;
      }
      else {
	 return elem;
      }
   }

   /**
    * Read a image element from an XML tag.
    * @param tag the tag that defines the image element.
    * @return a image element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readImage(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Painter attributes are applied before the image-specific ones; a failure in PathType or
      // Path is logged and parsing goes on with that setting left unchanged.
      ImageXElement elem = new ImageXElement(sheet);
      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);
      String val;

      if((val = tag.get("PathType")) != null) {
	 try {
	    elem.setPathType(Integer.parseInt(val));
	 }
	 catch(Exception ex) {
	    ReportLog.print(ex);
	 }
      }

      if((val = tag.get("Path")) != null) {
	 try {
	    elem.setPath(val);
	 }
	 catch(Exception ex) {
	    ReportLog.print(ex);
	 }
      }

      // Embedded is always set, and defaults to false when the attribute is missing.
      if((val = tag.get("Embedded")) != null) {
	 elem.setEmbedded(val.equalsIgnoreCase("true"));
      }
      else {
	 elem.setEmbedded(false);
      }

      // For an embedded image the token after the properties is the IMAGE tag whose Width, Height
      // and body readImageData decodes into the painter.
      tag = (XMLTokenStream.Tag) readProperties(elem);

      if(elem.isEmbedded()) {
	 Image img = readImageData(tag);
	 elem.setPainter(new ImagePainter(img));
      }

      return elem;
   }

   /**
    * Read a painter element from an XML tag.
    * @param tag the tag that defines the painter element.
    * @return a painter element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readPainter(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // The element starts with an empty painter; only the value "bullet" replaces it, and any
      // other Painter value keeps the empty one.
      PainterElementDef elem = new PainterElementDef(sheet, new EmptyPainter());
      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);
      String val;

      if((val = tag.get("Painter")) != null) {
	 if(val.equals("bullet")) {
	    elem.setPainter(new BulletPainter());
	 }
      }

      readProperties(elem);
      return elem;
   }

   /**
    * Read a chart element from an XML tag.
    * @param tag the tag that defines the chart element.
    * @return a chart element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readChart(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Two lenses are involved: the element's attribute lens receives styling from the CHART tag,
      // and the DefaultChartLens receives labels and values from the text body that follows it.
      DefaultChartLens data = new DefaultChartLens();
      ChartXElement elem = new ChartXElement(sheet);
      AttributeChartLens chart = (AttributeChartLens) elem.getChart();
      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);
      String val;

      if((val = tag.get("Embedded")) != null) {
	 elem.setEmbedded(Boolean.valueOf(val));
      }

      // Handles CHARTDESCRIPTOR, FILTER and BACKGROUND tags after the properties; the first other
      // tag ends the loop and is expected to be CHART.
      for(tag = (XMLTokenStream.Tag) readProperties(elem); tag != null;
	  tag = (XMLTokenStream.Tag) xml.getToken()) {
	 if(tag.getName().equals("CHARTDESCRIPTOR")) {
	    ChartDescriptor desc = new ChartDescriptor();
	    elem.setChartDescriptor(desc);

	    if((val = tag.get("ValueFormat")) != null) {
	       // The patterns are java.text.DecimalFormat patterns; an invalid one throws
	       // IllegalArgumentException, which read() reports as an IOException.
	       desc.setValueFormat(new DecimalFormat(val));
	    }

	    if((val = tag.get("YAxisFormat")) != null) {
	       desc.setYAxisFormat(new DecimalFormat(val));
	    }

	    if((val = tag.get("SecondaryYAxisFormat")) != null) {
	       desc.setSecondaryYAxisFormat(new DecimalFormat(val));
	    }

	    if((val = tag.get("XAxisFormat")) != null) {
	       desc.setXAxisFormat(new DecimalFormat(val));
	    }

	    if((val = tag.get("LineWidth")) != null) {
	       // LineWidth is applied to index 0 only.
	       desc.setLineWidth(0, Float.valueOf(val).floatValue());
	    }

	    if((val = tag.get("PointSize")) != null) {
	       desc.setPointSize(Float.valueOf(val).floatValue());
	    }

	    if((val = tag.get("XLabelRotation")) != null) {
	       desc.setXLabelRotation(Double.valueOf(val).doubleValue());
	    }

	    if((val = tag.get("BarBorder")) != null) {
	       desc.setBarBorder(Boolean.valueOf(val));
	    }

	    // Comma-separated point styles, one per index; for example "1,3" sets index 0 to 1 and
	    // index 1 to 3.
	    if((val = tag.get("PointStyle")) != null) {
	       String[] arr = Tool.split(val, ',');

	       for(int i = 0; i < arr.length; i++) {
		  desc.setPointStyle(i, Integer.parseInt(arr[i]));
	       }
	    }

	    if((val = tag.get("FirstDatasetOfSecondaryAxis")) != null) {
	       desc.setFirstDatasetOfSecondaryAxis(Integer.parseInt(val));
	    }

	    if((val = tag.get("VerticalGridStyle")) != null) {
	       desc.setVerticalGridStyle(Integer.parseInt(val));
	    }

	    if((val = tag.get("LogarithmicYScale")) != null) {
	       desc.setLogarithmicYScale(Boolean.valueOf(val));
	    }

	    if((val = tag.get("SecondaryLogarithmicYScale")) != null) {
	       desc.setSecondaryLogarithmicYScale(Boolean.valueOf(val));
	    }

	    if((val = tag.get("SecondaryMaximum")) != null) {
	       desc.setSecondaryMaximum(Double.valueOf(val));
	    }

	    if((val = tag.get("SecondaryMinimum")) != null) {
	       desc.setSecondaryMinimum(Double.valueOf(val));
	    }

	    if((val = tag.get("SecondaryIncrement")) != null) {
	       desc.setSecondaryIncrement(Double.valueOf(val));
	    }

	    if((val = tag.get("SecondaryMinorIncrement")) != null) {
	       desc.setSecondaryMinorIncrement(Double.valueOf(val));
	    }

	    if((val = tag.get("XMaximum")) != null) {
	       desc.setXMaximum(Double.valueOf(val));
	    }

	    if((val = tag.get("XMinimum")) != null) {
	       desc.setXMinimum(Double.valueOf(val));
	    }

	    if((val = tag.get("XIncrement")) != null) {
	       desc.setXIncrement(Double.valueOf(val));
	    }

	    if((val = tag.get("XMinorIncrement")) != null) {
	       desc.setXMinorIncrement(Double.valueOf(val));
	    }

	    if((val = tag.get("SecondaryYTitle")) != null) {
	       desc.setSecondaryYTitle(val);
	    }

	    if((val = tag.get("LegendBorder")) != null) {
	       desc.setLegendBorder(Integer.parseInt(val));
	    }

	    // Unlike readBackground, this scan does not stop at the first IMAGE; it runs to
	    // /CHARTDESCRIPTOR, so a later IMAGE replaces an earlier one.
	    while((tag = (XMLTokenStream.Tag) xml.getToken()) != null &&
		  !tag.getName().equals("/CHARTDESCRIPTOR")) {
	       if(tag.getName().equals("IMAGE")) {
		  Image img = readImageData(tag);
		  desc.setBackgroundImage(img);
	       }
	    }
	 }
	 else if(tag.getName().equals("FILTER")) {
	    // The parsed filter is cast to DatasetAttr before it is set on the chart.
	    elem.setFilter((DatasetAttr) FilterAttr.parse2(tag, xml));
	 }
	 else if(tag.getName().equals("BACKGROUND")) {
	    // Only the image location is read here; the body up to /BACKGROUND is skipped, so no
	    // embedded image data is decoded.
	    ImageLocation iloc = new ImageLocation(dir);

	    if((val = tag.get("Path")) != null) {
	       iloc.setPath(val);
	    }

	    if((val = tag.get("PathType")) != null) {
	       iloc.setPathType(Integer.parseInt(val));
	    }

	    if((val = tag.get("Embedded")) != null) {
	       iloc.setEmbedded(val.equalsIgnoreCase("true"));
	    }

	    elem.setBackgroundImageLocation(iloc);

	    while((tag = (XMLTokenStream.Tag) xml.getToken()) != null &&
		  !tag.getName().equals("/BACKGROUND")) {}
	 }
	 else {
	    break;
	 }
      }

      // Datasets and Size are required on the CHART tag and fix how many labels the data lines
      // below may fill.
      if(tag.getName().equals("CHART")) {
	 data.setDatasetCount(Integer.parseInt(tag.get("Datasets")));
	 data.setDatasetSize(Integer.parseInt(tag.get("Size")));

	 if((val = tag.get("Style")) != null) {
	    chart.setStyle(Integer.parseInt(val));
	 }

	 // Style sets one style for the chart; Styles then sets one style per index from a
	 // comma-separated list.
	 if((val = tag.get("Styles")) != null) {
	    String[] arr = Tool.split(val, ',');

	    for(int i = 0; i < arr.length; i++) {
	       chart.setStyle(i, Integer.parseInt(arr[i]));
	    }
	 }

	 if((val = tag.get("Colors")) != null) {
	    String[] arr = Tool.split(val, ',');

	    for(int i = 0; i < arr.length; i++) {
	       chart.setColor(i, new Color(Integer.parseInt(arr[i])));
	    }
	 }

	 if((val = tag.get("Maximum")) != null) {
	    chart.setMaximum(Double.valueOf(val));
	 }

	 if((val = tag.get("Minimum")) != null) {
	    chart.setMinimum(Double.valueOf(val));
	 }

	 if((val = tag.get("Increment")) != null) {
	    chart.setIncrement(Double.valueOf(val));
	 }

	 if((val = tag.get("MinorIncrement")) != null) {
	    chart.setMinorIncrement(Double.valueOf(val));
	 }

	 if((val = tag.get("Gap")) != null) {
	    chart.setGap(Integer.parseInt(val));
	 }

	 if((val = tag.get("XTitle")) != null) {
	    chart.setXTitle(val);
	 }

	 if((val = tag.get("YTitle")) != null) {
	    chart.setYTitle(val);
	 }

	 if((val = tag.get("TitleFont")) != null) {
	    chart.setTitleFont(StyleFont.decode(val));
	 }

	 if((val = tag.get("GridStyle")) != null) {
	    chart.setGridStyle(Integer.parseInt(val));
	 }

	 if((val = tag.get("BorderStyle")) != null) {
	    chart.setBorderStyle(Integer.parseInt(val));
	 }

	 if((val = tag.get("ShowValue")) != null) {
	    chart.setShowValue(Boolean.valueOf(val));
	 }

	 if((val = tag.get("Precision")) != null) {
	    chart.setPrecision(Integer.parseInt(val));
	 }

	 if((val = tag.get("LegendPosition")) != null) {
	    chart.setLegendPosition(Integer.parseInt(val));
	 }

	 if((val = tag.get("BlackWhite")) != null) {
	    chart.setBlackWhite(Boolean.valueOf(val));
	 }
      }

      elem.setChart(chart);

      String[] lines = Tool.split((String) xml.getToken(), "\n\r");
      String[] sa = Tool.split(lines[0], '|');

      // Labels beyond the dataset count or the dataset size are ignored.
      for(int i = 0; i < sa.length && i < data.getDatasetCount(); i++) {
	 data.setDatasetLabel(i, sa[i]);
      }

      sa = Tool.split(lines[1], '|');

      for(int i = 0; i < sa.length && i < data.getDatasetSize(); i++) {
	 data.setLabel(i, sa[i]);
      }

      int i = 0;

      // i counts value lines from 0 and is used as the dataset index; a value that does not parse
      // is skipped and leaves that cell unset.
      for(int cnt = 2; cnt < lines.length; cnt++) {
	 sa = Tool.split(lines[cnt], '|');

	 for(int j = 0; j < sa.length; j++) {
	    try {
	       data.setData(i, j, Double.valueOf(sa[j]));
	    }
	    catch(Exception e) {
	    }
	 }

	 i++;
      }

      elem.setChart(data);
      return elem;
   }

   /**
    * Read a textbox element from an XML tag.
    * @param tag the tag that defines the textbox element.
    * @return a textbox element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readTextBox(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Like text elements, the lens is shared with the element and receives the body token after
      // the properties.
      DefaultTextLens text = new DefaultTextLens();
      TextBoxElementDef elem = new TextBoxElementDef(sheet, text);
      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);
      String val;

      if((val = tag.get("Border")) != null) {
	 elem.setBorder(Integer.parseInt(val));
      }

      if((val = tag.get("Shape")) != null) {
	 elem.setShape(Integer.parseInt(val));
      }

      if((val = tag.get("Justify")) != null) {
	 elem.setJustify(Boolean.valueOf(val));
      }

      if((val = tag.get("Shadow")) != null) {
	 elem.setShadow(Boolean.valueOf(val));
      }

      if((val = tag.get("TextAlignment")) != null) {
	 elem.setTextAlignment(Integer.parseInt(val));
      }

      if((val = tag.get("Padding")) != null) {
	 String[] sa = Tool.split(val, ',');
	 elem.setPadding(new Insets(Integer.parseInt(sa[0]),
				    Integer.parseInt(sa[1]),
				    Integer.parseInt(sa[2]),
				    Integer.parseInt(sa[3])));
      }

      // Per-side borders in Insets order (top, left, bottom, right), next to the single Border
      // style set above.
      if((val = tag.get("Borders")) != null) {
	 String[] sa = Tool.split(val, ',');
	 elem.setBorders(new Insets(Integer.parseInt(sa[0]),
				    Integer.parseInt(sa[1]),
				    Integer.parseInt(sa[2]),
				    Integer.parseInt(sa[3])));
      }

      Object v = readProperties(elem);
      text.setText((String) v);
      return elem;
   }

   /**
    * Read a tab element from an XML tag.
    * @param tag the tag that defines the tab element.
    * @return a tab element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readTab(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Starts with 0 and takes its settings from tab attributes and RightTab.
      TabElementDef elem = new TabElementDef(sheet, 0);
      setElementAttributes(elem, tag);
      setTabAttributes(elem, tag);
      String val;

      if((val = tag.get("RightTab")) != null) {
	 elem.setRightTab(val.equalsIgnoreCase("true"));
      }

      readProperties(elem);
      return elem;
   }

   /**
    * Parse the attributes for a tab support element.
    */
   protected void setTabAttributes(TabSupport elem, XMLTokenStream.Tag tag) {
      String val;

      if((val = tag.get("FillStyle")) != null) {
	 elem.setFillStyle(Integer.parseInt(val));
      }

      // Same rule as the REPORT tag: a bad stop is logged and copies the previous one, or 0 when
      // it is first, so "x,2" gives [0.0, 2.0].
      if((val = tag.get("TabStops")) != null) {
	 String[] sa = Tool.split(val, ',');
	 double[] ws = new double[sa.length];

	 for(int i = 0; i < ws.length; i++) {
	    try {
	       ws[i] = Double.valueOf(sa[i]).doubleValue();
	    }
	    catch(Exception e) {
	       ReportLog.print(e);
	       ws[i] = i > 0 ? ws[i - 1] : 0;
	    }
	 }

	 elem.setTabStops(ws);
      }
   }

   /**
    * Read a newline element from an XML tag.
    * @param tag the tag that defines the newline element.
    * @return a newline element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readNewline(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Defaults to a count of 1. This reader does not consume a body; a closing tag left in the
      // stream later yields null in read(Tag) and is skipped.
      NewlineElementDef elem = new NewlineElementDef(sheet, 1, false);
      setElementAttributes(elem, tag);
      String val;

      if((val = tag.get("Count")) != null) {
	 elem.setCount(Integer.parseInt(val));
      }

      return elem;
   }

   /**
    * Read a area break element from an XML tag.
    * @param tag the tag that defines the area break element.
    * @return an area break element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readAreaBreak(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Only the common attributes apply; any body or closing tag is left for read() to skip.
      AreaBreakElement elem = new AreaBreakElementDef(sheet);
      setElementAttributes(elem, tag);
      return elem;
   }

   /**
    * Read a page break element from an XML tag.
    * @param tag the tag that defines the page break element.
    * @return a page break element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readPageBreak(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      PageBreakElement elem = new PageBreakElementDef(sheet);
      setElementAttributes(elem, tag);
      return elem;
   }

   /**
    * Read a section element from an XML tag.
    * @param tag the tag that defines the section element.
    * @return a section element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readSection(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // The element is created without a section; the SECTION tag after the properties supplies
      // it, with an optional FILTER before it.
      SectionXElement elem = new SectionXElement(sheet, null);
      setElementAttributes(elem, tag);

      tag = (XMLTokenStream.Tag) readProperties(elem);

      if(tag.getName().equals("FILTER")) {
	 elem.setFilter(FilterAttr.parse2(tag, xml));
	 // After the filter's own tokens, the next token must be the SECTION tag.
	 tag = (XMLTokenStream.Tag) xml.getToken();
      }

      elem.setSection(readSectionLens(tag));
      return elem;
   }

   /**
    * Read section lens from an XML tag.
    * @param tag the beginning of the SECTION tag.
    * @return a section lens.
    */
   protected SectionLens readSectionLens(XMLTokenStream.Tag tag) {
      // A tag other than SECTION gives a null lens.
      if(!tag.getName().equals("SECTION")) {
	 return null;
      }

      DefaultSectionLens section = new DefaultSectionLens();
      Object token = null;

      try {
	 // Reads child tags until /SECTION or the first text token. Header and footer take the tag
	 // right after their opening tag, which must be SECTIONBAND or the band is null; content may
	 // nest a whole SECTION, read recursively.
	 while((token = xml.getToken()) != null &&
	    (token instanceof XMLTokenStream.Tag)) {
	    tag = (XMLTokenStream.Tag) token;

	    if(tag.getName().equals("/SECTION")) {
	       break;
	    }
	    else if(tag.getName().equals("SECTIONHEADER")) {
	       section.setSectionHeader(
		  readSectionBand((XMLTokenStream.Tag) xml.getToken()));
	    }
	    else if(tag.getName().equals("SECTIONCONTENT")) {
	       tag = (XMLTokenStream.Tag) xml.getToken();

	       if(tag.getName().equals("SECTION")) {
		  section.setSectionContent(readSectionLens(tag));
	       }
	       else if(tag.getName().equals("SECTIONBAND")) {
		  section.setSectionContent(readSectionBand(tag));
	       }
	    }
	    else if(tag.getName().equals("SECTIONFOOTER")) {
	       section.setSectionFooter(
		  readSectionBand((XMLTokenStream.Tag) xml.getToken()));
	    }
	 }
      }
      catch(Exception e) {
	 ReportLog.print(e);
      }

      return section;
   }

   /**
    * Read section band from an XML tag.
    * @param tag the beginning of the SECTIONBAND tag.
    * @return a section band.
    */
   protected SectionBand readSectionBand(XMLTokenStream.Tag tag) {
      if(!tag.getName().equals("SECTIONBAND")) {
	 return null;
      }

      // Band attributes are optional; flags are true only for "true" in any letter case.
      SectionBand band = new SectionBand(sheet);
      String val;
      int elemcount;

      if((val = tag.get("Height")) != null) {
	 band.setHeight(Float.valueOf(val).floatValue());
      }

      if((val = tag.get("Visible")) != null) {
	 band.setVisible(val.equalsIgnoreCase("true"));
      }

      if((val = tag.get("ShrinkToFit")) != null) {
	 band.setShrinkToFit(val.equalsIgnoreCase("true"));
      }

      if((val = tag.get("SuppressBlank")) != null) {
	 band.setSuppressBlank(val.equalsIgnoreCase("true"));
      }

      if((val = tag.get("PageBefore")) != null) {
	 band.setPageBefore(val.equalsIgnoreCase("true"));
      }

      if((val = tag.get("PageAfter")) != null) {
	 band.setPageAfter(val.equalsIgnoreCase("true"));
      }

      if((val = tag.get("TopBorder")) != null) {
	 band.setTopBorder(Integer.parseInt(val));
      }

      if((val = tag.get("LeftBorder")) != null) {
	 band.setLeftBorder(Integer.parseInt(val));
      }

      if((val = tag.get("BottomBorder")) != null) {
	 band.setBottomBorder(Integer.parseInt(val));
      }

      if((val = tag.get("RightBorder")) != null) {
	 band.setRightBorder(Integer.parseInt(val));
      }

      // Elements tells how many nested elements to read; with none or 0 the band stays empty.
      elemcount = (val = tag.get("Elements")) == null ? 0 : Integer.parseInt(val);

      try {
	 ReportElement element;

	 // Each element is parsed through read(), which skips tokens until a tag yields an object, so
	 // the element tag may follow other tags; the loop also stops early at the end of the stream.
	 for(int i = 0; i < elemcount && (element = (ReportElement) read()) != null;
	     i++) {
	    Rectangle bounds;

	    // Skips to the element's FIELDPROPERTY tag, which gives the integer bounds and an optional
	    // data binding keyed by the element's ID.
	    while((tag = (XMLTokenStream.Tag) xml.getToken()) != null &&
		  !tag.getName().equals("FIELDPROPERTY")) {}

	    bounds = new Rectangle();
	    bounds.x = Integer.parseInt(tag.get("X"));
	    bounds.y = Integer.parseInt(tag.get("Y"));
	    bounds.width = Integer.parseInt(tag.get("Width"));
	    bounds.height = Integer.parseInt(tag.get("Height"));

	    if((val = tag.get("Binding")) != null) {
	       band.setBinding(element.getID(), val);
	    }

	    band.addElement(element, bounds);
	    // Consumes one more token after FIELDPROPERTY before the next element is read.
	    tag = (XMLTokenStream.Tag) xml.getToken();
	 }
      }
      catch(Exception e) {
	 ReportLog.print(e);
      }

      return band;
   }

   /**
    * Read a page layout element from an XML tag.
    * @param tag the tag that defines the page layout element.
    * @return a page layout element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readPageLayout(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // The element is created without a layout; an optional PAGELAYOUT wrapper tag is skipped
      // before optional SHAPES and the AREA tags.
      PageLayoutElementDef elem = new PageLayoutElementDef(sheet, null);
      setElementAttributes(elem, tag);
      tag = (XMLTokenStream.Tag) xml.getToken();

      if(tag.getName().equals("PAGELAYOUT")) {
	 tag = (XMLTokenStream.Tag) xml.getToken();
      }

      // readShapes returns an empty array when the tag is not SHAPES; the AREA scan below starts
      // from the same tag and moves forward on its own.
      PageLayout.Shape[] shapes = readShapes(tag);
      Vector vec = new Vector();

      // Areas are collected until readPageArea reaches a closing tag that starts with
      // "/PAGELAYOUT" and returns null.
      while(true) {
	 PageArea area = readPageArea(tag);

	 if(area == null) {
	    break;
	 }
	 else {
	    vec.addElement(area);
	 }

	 tag = (XMLTokenStream.Tag) xml.getToken();
      }

      PageArea areas[] = new PageArea[vec.size()];
      vec.copyInto(areas);
      PageLayout layout = new PageLayout(areas);
      layout.setShapes(shapes);
      elem.setPageLayout(layout);
      return elem;
   }

   /**
    * Read an array of element areas.
    * @param tag the beginning of the PAGELAYOUT tag.
    * @return an array of element areas.
    * @exception IOException
    * @exception XMLException
    */
   protected PageArea[] readElementAreas(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Same area loop as readPageLayout, but the layout is registered on the sheet under the
      // tag's ID, which may be null, and the areas are returned.
      String id = tag.get("ID");
      tag = (XMLTokenStream.Tag) xml.getToken();
      PageLayout.Shape[] shapes = readShapes(tag);
      Vector vec = new Vector();

      while(true) {
	 PageArea area = readPageArea(tag);

	 if(area == null) {
	    break;
	 }
	 else {
	    vec.addElement(area);
	 }

	 tag = (XMLTokenStream.Tag) xml.getToken();
      }

      PageArea[] areas = new PageArea[vec.size()];
      vec.copyInto(areas);
      PageLayout layout = new PageLayout(areas);
      layout.setShapes(shapes);
      ((StyleSheet) sheet).setPageLayout(layout, id);
      return areas;
   }

   /**
    * Read an element area from the current location.
    * @param tag the first token of the area.
    * @return a page area, or null at the end of the page layout.
    */
   protected PageArea readPageArea(XMLTokenStream.Tag tag) {
      String val;
      int elemcount;

      try {
	 // Moves forward to the next AREA tag; a tag starting with "/PAGELAYOUT", which also matches
	 // "/PAGELAYOUTELEMENT", ends the layout with null.
	 while(tag != null) {
	    if(tag.getName().equals("AREA")) {
	       break;
	    }
	    else if(tag.getName().startsWith("/PAGELAYOUT")) {
	       return null;
	    }

	    tag = (XMLTokenStream.Tag) xml.getToken();
	 }
      }
      catch(Exception e) {
	 ReportLog.print(e);
      }

      PageArea area = new PageArea(0, 0, 0, 0);
      // X, Y, Width, Height and Border are required; Relative is false when missing because
      // Boolean.valueOf(null) is false.
      area.x = Double.valueOf(tag.get("X")).doubleValue();
      area.y = Double.valueOf(tag.get("Y")).doubleValue();
      area.width = Double.valueOf(tag.get("Width")).doubleValue();
      area.height = Double.valueOf(tag.get("Height")).doubleValue();
      area.setRelative(Boolean.valueOf(tag.get("Relative")).booleanValue());
      area.setBorder(Integer.parseInt(tag.get("Border")));
      val = tag.get("Flow");

      if(val != null) {
	 area.setFlow(Boolean.valueOf(val).booleanValue());
      }

      val = tag.get("Repeat");

      if(val != null) {
	 area.setRepeat(Boolean.valueOf(val).booleanValue());
      }

      val = tag.get("BorderColor");

      if(val != null) {
	 area.setBorderColor(new Color(Integer.parseInt(val)));
      }

      if((val = tag.get("Insets")) != null) {
	 String[] sa = Tool.split(val, ',');
	 area.setInsets(new Insets(Integer.parseInt(sa[0]),
				   Integer.parseInt(sa[1]),
				   Integer.parseInt(sa[2]),
				   Integer.parseInt(sa[3])));
      }

      // Like section bands, an area may hold Elements nested elements, each followed by a BOUNDS
      // tag giving integer bounds inside a FixedContainer.
      elemcount = (val = tag.get("Elements")) == null ? 0 : Integer.parseInt(val);

      try {
	 ReportElement element;
	 Rectangle bounds;
	 FixedContainer container = new FixedContainer(sheet);

	 for(int i = 0; i < elemcount && (element = (ReportElement) read()) != null;
	     i++) {
	    while((tag = (XMLTokenStream.Tag) xml.getToken()) != null &&
		  !tag.getName().equals("BOUNDS")) {}

	    bounds = new Rectangle();
	    bounds.x = Integer.parseInt(tag.get("X"));
	    bounds.y = Integer.parseInt(tag.get("Y"));
	    bounds.width = Integer.parseInt(tag.get("Width"));
	    bounds.height = Integer.parseInt(tag.get("Height"));
	    container.addElement(element, bounds);
	    tag = (XMLTokenStream.Tag) xml.getToken();
	 }

	 // An area with no nested elements gets no container.
	 if(container.getElementCount() > 0) {
	    area.setElements(container);
	 }
      }
      catch(Exception e) {
	 ReportLog.print(e);
      }

      return area;
   }

   /**
    * Read a shapes tag.
    */
   protected PageLayout.Shape[] readShapes(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // A tag other than SHAPES gives an empty array and consumes nothing.
      if(!tag.getName().equals("SHAPES")) {
	 return new PageLayout.Shape[0];
      }

      Vector vec = new Vector();
      String str;

      for(tag = (XMLTokenStream.Tag) xml.getToken(); !tag.getName().equals("/SHAPES");
	  tag = (XMLTokenStream.Tag) xml.getToken()) {
	 if(tag.getName().equals("SHAPE")) {
	    PageLayout.Shape shape = null;
	    // The type attribute is required; only "line", "rectangle" and "oval" build a shape, and
	    // any other type is skipped. Coordinates that are missing keep the shape's own defaults.
	    String type = tag.get("type");

	    if(type.equals("line")) {
	       PageLayout.Line line = new PageLayout.Line();

	       if((str = tag.get("x1")) != null) {
		  line.setX1(Double.valueOf(str).doubleValue());
	       }

	       if((str = tag.get("y1")) != null) {
		  line.setY1(Double.valueOf(str).doubleValue());
	       }

	       if((str = tag.get("x2")) != null) {
		  line.setX2(Double.valueOf(str).doubleValue());
	       }

	       if((str = tag.get("y2")) != null) {
		  line.setY2(Double.valueOf(str).doubleValue());
	       }

	       shape = line;
	    }
	    else if(type.equals("rectangle")) {
	       PageLayout.Rectangle rect = new PageLayout.Rectangle();

	       if((str = tag.get("x")) != null) {
		  rect.setX(Double.valueOf(str).doubleValue());
	       }

	       if((str = tag.get("y")) != null) {
		  rect.setY(Double.valueOf(str).doubleValue());
	       }

	       if((str = tag.get("width")) != null) {
		  rect.setWidth(Double.valueOf(str).doubleValue());
	       }

	       if((str = tag.get("height")) != null) {
		  rect.setHeight(Double.valueOf(str).doubleValue());
	       }

	       shape = rect;
	    }
	    else if(type.equals("oval")) {
	       PageLayout.Oval rect = new PageLayout.Oval();

	       if((str = tag.get("x")) != null) {
		  rect.setX(Double.valueOf(str).doubleValue());
	       }

	       if((str = tag.get("y")) != null) {
		  rect.setY(Double.valueOf(str).doubleValue());
	       }

	       if((str = tag.get("width")) != null) {
		  rect.setWidth(Double.valueOf(str).doubleValue());
	       }

	       if((str = tag.get("height")) != null) {
		  rect.setHeight(Double.valueOf(str).doubleValue());
	       }

	       shape = rect;
	    }

	    // Color and style are common to all three shapes and are optional.
	    if(shape != null) {
	       if((str = tag.get("color")) != null) {
		  shape.setColor(new Color(Integer.parseInt(str)));
	       }

	       if((str = tag.get("style")) != null) {
		  shape.setStyle(Integer.parseInt(str));
	       }

	       vec.addElement(shape);
	    }
	 }
      }

      PageLayout.Shape[] shapes = new PageLayout.Shape[vec.size()];
      vec.copyInto(shapes);
      return shapes;
   }

   /**
    * Read a conditional page break element from an XML tag.
    * @param tag the tag that defines the cond page break tag.
    * @return a conditional page break element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readCondPageBreak(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // The condition height defaults to 1 and is replaced by CondHeight when present.
      CondPageBreakElement elem = new CondPageBreakElementDef(sheet, 1);
      setElementAttributes(elem, tag);
      String val;

      if((val = tag.get("CondHeight")) != null) {
	 elem.setCondHeight(Double.valueOf(val).doubleValue());
      }

      return elem;
   }

   /**
    * Read a space element from an XML tag.
    * @param tag the tag that defines the space element.
    * @return a space element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readSpace(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // The space defaults to 10 and is replaced by the integer Space attribute when present.
      SpaceElementDef elem = new SpaceElementDef(sheet, 10);
      setElementAttributes(elem, tag);
      String val;

      if((val = tag.get("Space")) != null) {
	 elem.setSpace(Integer.parseInt(val));
      }

      return elem;
   }

   /**
    * Read a separator element from an XML tag.
    * @param tag the tag that defines the separator element.
    * @return a separator element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readSeparator(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Style defaults to 0; both attributes are integers.
      SeparatorElementDef elem = new SeparatorElementDef(sheet, 0);
      setElementAttributes(elem, tag);
      String val;

      if((val = tag.get("Style")) != null) {
	 elem.setStyle(Integer.parseInt(val));
      }

      if((val = tag.get("SeparatorAdvance")) != null) {
	 elem.setSeparatorAdvance(Integer.parseInt(val));
      }

      return elem;
   }

   /**
    * Read a subreport element from an XML tag.
    * @param tag the tag that defines the subreport element.
    * @return a subreport element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readSubreport(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Common element attributes are not read for subreports; the body is consumed up to
      // /SUBREPORTELEMENT.
      SubreportXElement elem = new SubreportXElement(sheet);
      String val;

      if((val = tag.get("Resource")) != null) {
	 elem.setResource(val);
      }

      while((tag = (XMLTokenStream.Tag) xml.getToken()) != null &&
	    !tag.getName().equals("/SUBREPORTELEMENT")) {
	 if(tag.getName().equals("LINK")) {
	    String name = tag.get("Name");
	    String field = tag.get("Field");

	    // A LINK tag counts only when it has both Name and Field.
	    if(name != null && field != null) {
	       elem.setParameterLink(name, field);
	    }
	 }
      }

      return elem;
   }

   /**
    * Read a table of contents element from an XML tag.
    * @param tag the tag that defines the toc element.
    * @return a table of contents element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readTOC(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      TOCElementDef elem = new TOCElementDef(sheet, TOC.DEFAULT);
      setElementAttributes(elem, tag);
      String val;

      // Style names a class that is created through its no-argument constructor and cast to TOC;
      // any failure becomes an IOException naming the class.
      if((val = tag.get("Style")) != null) {
	 try {
	    elem.setTOC((TOC) Class.forName(val).newInstance());
	 }
	 catch(Exception e) {
	    throw new IOException("Class " + val + " not found");
	 }
      }

      return elem;
   }

   /**
    * Read a composite element from an XML tag.
    * @param tag the tag that defines the composite element.
    * @return a composite element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readComposite(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      CompositeElement elem = new CompositeElementDef(sheet, new EmptyContainer());
      String val;

      // The ID is set directly, without setElementAttributes, so the sheet's ID counter is not
      // advanced for it.
      if((val = tag.get("ID")) != null) {
	 elem.setID(val);
      }

      return elem;
   }

   /**
    * Read a button element from an XML tag.
    * @param tag the tag that defines the button element.
    * @return a button element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readButton(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Name, Form and Text are set even when missing, in which case they are null.
      ButtonElementDef elem = new ButtonElementDef(sheet, null, null, null);

      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);

      elem.setName(tag.get("Name"));
      elem.setForm(tag.get("Form"));
      elem.setText(tag.get("Text"));

      readProperties(elem);
      return elem;
   }

   /**
    * Read an image button element from an XML tag.
    * @param tag the tag that defines the image button element.
    * @return an image button element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readImageButton(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      ImageButtonElementDef elem = new ImageButtonElementDef(sheet,
							     null, null);

      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);

      elem.setName(tag.get("Name"));
      elem.setForm(tag.get("Form"));
      elem.setResource(tag.get("Resource"));

      readProperties(elem);
      return elem;
   }

   /**
    * Read a checkbox element from an XML tag.
    * @param tag the tag that defines the checkbox element.
    * @return a checkbox element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readCheckBox(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Selected is true only for "true" in any letter case and false when missing.
      CheckBoxElementDef elem = new CheckBoxElementDef(sheet,
						       null, null, null,
						       false);
      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);

      elem.setName(tag.get("Name"));
      elem.setForm(tag.get("Form"));
      elem.setText(tag.get("Text"));

      String val;
      elem.setSelected((val = tag.get("Selected")) != null &&
		       val.equalsIgnoreCase("true"));
      readProperties(elem);
      return elem;
   }

   /**
    * Read a radio button element from an XML tag.
    * @param tag the tag that defines the radio button element.
    * @return a radio button element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readRadioButton(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Like the checkbox, with a Group attribute that groups radio buttons together.
      RadioButtonElementDef elem = new RadioButtonElementDef(sheet,
							     null, null, null,
							     false, null);
      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);

      elem.setName(tag.get("Name"));
      elem.setForm(tag.get("Form"));
      elem.setText(tag.get("Text"));
      elem.setGroup(tag.get("Group"));

      String val;
      elem.setSelected((val = tag.get("Selected")) != null &&
		       val.equalsIgnoreCase("true"));
      readProperties(elem);
      return elem;
   }

   /**
    * Read a choice element from an XML tag.
    * @param tag the tag that defines the choice element.
    * @return a choice element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readChoice(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      ChoiceElementDef elem = new ChoiceElementDef(sheet, null, null, null, null);
      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);

      elem.setName(tag.get("Name"));
      elem.setForm(tag.get("Form"));
      elem.setSelectedItem(tag.get("SelectedItem"));

      Vector choices = new Vector();

      // Each tag before /CHOICEELEMENT must be CHOICE, otherwise an IOException is thrown. A
      // CHOICE with text adds that text and the extra getToken consumes its closing tag; an empty
      // CHOICE has its closing tag consumed as v and adds nothing.
      for(tag = (XMLTokenStream.Tag) readProperties(elem); tag != null && !
	     tag.getName().equals("/CHOICEELEMENT");
	  tag = (XMLTokenStream.Tag) xml.getToken()) {
	 if(!tag.getName().equals("CHOICE")) {
	    throw new IOException("ChoiceElement missing Choice: " + tag);
	 }

	 Object v = xml.getToken();

	 if(v instanceof String) {
	    choices.addElement(v);
	    xml.getToken();
	 }
      }

      String[] arr = new String[choices.size()];
      choices.copyInto(arr);
      elem.setChoices(arr);
      return elem;
   }

   /**
    * Read a textfield element from an XML tag.
    * @param tag the tag that defines the textfield element.
    * @return a textfield element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readTextField(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Cols is optional; Name, Form and Text are set even when null.
      TextFieldElementDef elem = new TextFieldElementDef(sheet, null, null, null);
      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);
      String val;

      elem.setName(tag.get("Name"));
      elem.setForm(tag.get("Form"));
      elem.setText(tag.get("Text"));

      if((val = tag.get("Cols")) != null) {
	 elem.setCols(Integer.parseInt(val));
      }

      readProperties(elem);
      return elem;
   }

   /**
    * Read a textarea element from an XML tag.
    * @param tag the tag that defines the textarea element.
    * @return a textarea element.
    * @exception IOException
    * @exception XMLException
    */
   protected Object readTextArea(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      // Same as the text field, with an optional Rows count.
      TextAreaElementDef elem = new TextAreaElementDef(sheet, null, null, null);
      setElementAttributes(elem, tag);
      setPainterAttributes(elem, tag);
      String val;

      elem.setName(tag.get("Name"));
      elem.setForm(tag.get("Form"));
      elem.setText(tag.get("Text"));

      if((val = tag.get("Cols")) != null) {
	 elem.setCols(Integer.parseInt(val));
      }

      if((val = tag.get("Rows")) != null) {
	 elem.setRows(Integer.parseInt(val));
      }

      readProperties(elem);
      return elem;
   }

   /**
    * Set the attributes of ReportElement from the attributes of a tag.
    * @param elem0 the element whose attributes are set.
    * @param tag the tag that contains the attributes to be set.
    */
   protected void setElementAttributes(ReportElement elem0, XMLTokenStream.Tag tag) {
      // Each element passed in must extend BaseElement, since the cast fails otherwise.
      BaseElement elem = (BaseElement) elem0;
      String val;

      if((val = tag.get("ID")) != null) {
	 String oid = elem.getID();
	 elem.setID(val);

	 // advance the sheet's id counter for this type up to the loaded id,
	 // so ids generated later do not collide with it
	 if(val.startsWith(elem.getType()) && oid.startsWith(elem.getType())) {
	    try {
	       int typeLen = elem.getType().length();
	       int diff = Integer.parseInt(val.substring(typeLen)) -
		  Integer.parseInt(oid.substring(typeLen));

	       for(int i = 0; i < diff; i++) {
		  sheet.getNextID(elem.getType());
	       }
	    }
	    catch(Throwable e) {
	    }
	 }
      }

      if((val = tag.get("Alignment")) != null) {
	 elem.setAlignment(Integer.parseInt(val));
      }

      if((val = tag.get("Indent")) != null) {
	 elem.setIndent(Double.valueOf(val).doubleValue());
      }

      if((val = tag.get("Hindent")) != null) {
	 elem.setHindent(Integer.parseInt(val));
      }

      if((val = tag.get("Font")) != null) {
	 elem.setFont(StyleFont.decode(val));
      }

      if((val = tag.get("Foreground")) != null) {
	 elem.setForeground(new Color(Integer.parseInt(val)));
      }

      // A missing Background is set to null explicitly, so it does not keep any background the
      // element was built with.
      if((val = tag.get("Background")) != null) {
	 elem.setBackground(new Color(Integer.parseInt(val)));
      }
      else {
	 elem.setBackground(null);
      }

      if((val = tag.get("Spacing")) != null) {
	 elem.setSpacing(Integer.parseInt(val));
      }

      if((val = tag.get("Block")) != null) {
	 elem.setBlock(Boolean.valueOf(val));
      }

      if((val = tag.get("Continuation")) != null) {
	 elem.setContinuation(Boolean.valueOf(val));
      }

      if((val = tag.get("Visible")) != null) {
	 elem.setVisible(Boolean.valueOf(val));
      }

      if((val = tag.get("KeepWithNext")) != null) {
	 elem.setKeepWithNext(Boolean.valueOf(val));
      }
   }

   /**
    * Set the attributes of a PainterElement from the attributes of a tag.
    * @param elem the element whose attributes are set.
    * @param tag the tag that contains the attributes to be set.
    */
   protected void setPainterAttributes(PainterElement elem,
				       XMLTokenStream.Tag tag) {
      String val;

      // Anchor is "x,y" as floats; Size is "WxH" split on 'x', so "2.5x1" gives 2.5 by 1; Margin
      // is four integers in Insets order.
      if((val = tag.get("Layout")) != null) {
	 elem.setLayout(Integer.parseInt(val));
      }

      if((val = tag.get("Wrapping")) != null) {
	 elem.setWrapping(Integer.parseInt(val));
      }

      if((val = tag.get("Anchor")) != null) {
	 String[] sa = Tool.split(val, ',');
	 elem.setAnchor(new Position(Float.valueOf(sa[0]).floatValue(),
				     Float.valueOf(sa[1]).floatValue()));
      }

      if((val = tag.get("Size")) != null) {
	 String[] sa = Tool.split(val, 'x');
	 elem.setSize(new Size(Float.valueOf(sa[0]).floatValue(),
			       Float.valueOf(sa[1]).floatValue()));
      }

      if((val = tag.get("Margin")) != null) {
	 String[] sa = Tool.split(val, ',');
	 elem.setMargin(new Insets(Integer.parseInt(sa[0]),
				   Integer.parseInt(sa[1]),
				   Integer.parseInt(sa[2]),
				   Integer.parseInt(sa[3])));
      }
   }

   /**
    * Get a copy of a table style by name.
    * Returns null if the style cannot be found.
    */
   public TableStyle getStyle(String name) {
      // Styles from TABLE-STYLE tags are found by name first. Otherwise the name is looked up as a
      // class in the fendato.report.style package and created with its no-argument constructor;
      // that instance is stored under the full class name, not under the name passed in.
      TableStyle ts = (TableStyle) stylemap.get(name);

      if(ts == null) {
	 try {
	    name = "fendato.report.style." + name;
	    ts = (TableStyle) Class.forName(name).newInstance();
	    stylemap.put(name, ts);
	 }
	 catch(Exception e) {
	 }
      }

      // A clone is returned so that a table can change its flags without changing the stored
      // style; null when neither lookup worked.
      return ts != null ? (TableStyle) ts.clone() : null;
   }

   /**
    * Reads the data of an image.
    * This method reads from the current position an Ascii85 encoded,
    * compressed representation of the image, decodes it, and returns the
    * java.awt.Image object.
    * @exception IOException If an irrecoverable IO error occurs.
    * @return The image object.
    */
   protected Image readImageData(XMLTokenStream.Tag tag)
      throws IOException, XMLException {
      Image img; // new image
      String val;
      int w;
      int h;

      // Width and Height are required and give the size of the decoded image.
      if((val = tag.get("Width")) == null) {
	 throw new IOException("Width missing in image data!");
      }

      w = Integer.parseInt(val);

      if((val = tag.get("Height")) == null) {
	 throw new IOException("Height missing in image data!");
      }

      h = Integer.parseInt(val);

      // The body must be one text token; whitespace is dropped and each remaining character is
      // taken as one byte before Ascii85 decoding, inflating and building the w by h image.
      val = (String)xml.getToken();
      ByteArrayOutputStream buf =
	 new ByteArrayOutputStream();

	 for(int i = 0; i < val.length(); i++) {
	 char c = val.charAt(i);

	 if(!Character.isWhitespace(c)) {
	    buf.write((byte) c);
	 }
      }

      img = Encoder.decodeImage(w, h, Encoder.inflate(
	 Encoder.decodeAscii85(buf.toByteArray())));
      return img;
   }

   /**
    * Read element properties.
    */
   protected Object readProperties(ReportElement elem)
      throws XMLException, IOException {
      Object token = null;

      // Handles SCRIPT, ONCLICK and PROPERTY blocks in any order. The first text token or other
      // tag is returned so that the caller can read it as a text body, a data tag or an end
      // marker; null means the stream ended.
      while((token = xml.getToken()) != null &&
	    token instanceof XMLTokenStream.Tag) {
	 if(((XMLTokenStream.Tag) token).getName().equals("SCRIPT")) {
	    // Each text token before the closing tag is passed on in turn, as with the sheet's ONLOAD
	    // script.
	    for(token = xml.getToken(); !token.equals("/SCRIPT");
		token = xml.getToken()) {
	       elem.setScript((String) token);
	    }
	 }
	 else if(((XMLTokenStream.Tag) token).getName().equals("ONCLICK")) {
	    for(token = xml.getToken(); !token.equals("/ONCLICK");
		token = xml.getToken()) {
	       elem.setOnClick((String) token);
	    }
	 }
	 else if(token.equals("PROPERTY")) {
	    // A property is set only when both NAME and VALUE held text by the time /PROPERTY is
	    // reached; a later NAME or VALUE replaces an earlier one.
	    String name = null;
	    String value = null;

	    for(token = xml.getToken(); token != null;) {
	       if(token instanceof XMLTokenStream.Tag) {
		  XMLTokenStream.Tag tag = (XMLTokenStream.Tag) token;

		  if(tag.getName().equals("/PROPERTY")) {
		     if(name != null && value != null) {
			elem.setProperty(name, value);
		     }

		     break;
		  }
		  else if(tag.getName().equals("NAME")) {
		     token = xml.getToken();

		     if(!(token instanceof XMLTokenStream.Tag)) {
			name = (String) token;
			token = xml.getToken();
		     }
		  }
		  else if(tag.getName().equals("VALUE")) {
		     token = xml.getToken();

		     if(!(token instanceof XMLTokenStream.Tag)) {
			value = (String) token;
			token = xml.getToken();
		     }
		  }
		  else {
		     token = xml.getToken();
		  }
	       }
	    }
	 }
	 else {
	    break;
	 }
      }

      return token;
   }

   // current grid cell of a tabular sheet
   private Point cell = null;
   /**
    * The single token stream that every reader shares; each reader leaves the position where the
    * next one continues, so the order of the getToken calls is part of the format.
    */
   protected XMLTokenStream xml;
   /**
    * Table styles by name: TABLE-STYLE entries under their Name, and class-based styles under
    * their full class name.
    */
   Hashtable stylemap = new Hashtable();
   /**
    * Null until the REPORT tag is read; most readers and tag branches use it.
    */
   protected ReportSheet sheet;
   // current file directory
   private String dir;
}
