/*
 * Writes a paginated report as one RTF document, in a prolog pass followed by a page pass. write()
 * resolves the pages, then prolog() emits the font and color tables, document info, an optional
 * page background and the first section's page setup, filling fontmap and colormap. Every later
 * writer looks fonts and colors up in those maps, so anything drawn in the body must have been
 * registered there first. writeBody() then walks the pages, writes the header and footer chosen
 * for each, and sends body paintables through writePaintable(), which dispatches by type to the
 * text, table, picture, shape and grid writers. Page positions are multiplied by 20 for twips and
 * inch sizes go through getTWIP; all output goes through one PrintWriter whose errors are checked
 * only at the end of write().
 */
package fendato.report.io;

import fendato.report.BeanElement;
import fendato.report.CompositeElement;
import fendato.report.CompositeLens;
import fendato.report.Context;
import fendato.report.CubeElement;
import fendato.report.EditRegionElement;
import fendato.report.FixedContainer;
import fendato.report.Hyperlink;
import fendato.report.Margin;
import fendato.report.PageArea;
import fendato.report.PageLayout;
import fendato.report.PageLayoutElement;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.ScaledPainter;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.SectionLens;
import fendato.report.Size;
import fendato.report.StyleConstants;
import fendato.report.StyleFont;
import fendato.report.StylePage;
import fendato.report.SubreportElement;
import fendato.report.TableElement;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.TabularSheet;
import fendato.report.TextBoxElement;
import fendato.report.UserCatalog;
import fendato.report.internal.BaseElement;
import fendato.report.internal.Bounds;
import fendato.report.internal.ChartPainterPaintable;
import fendato.report.internal.Common;
import fendato.report.internal.ElementIterator;
import fendato.report.internal.EmptyGraphics;
import fendato.report.internal.GridPaintable;
import fendato.report.internal.HeadingElementDef;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.MetaImage;
import fendato.report.internal.PagedEnumeration;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.SeparatorPaintable;
import fendato.report.internal.TOCLens;
import fendato.report.internal.TabPaintable;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextBoxElementDef;
import fendato.report.internal.TextElementDef;
import fendato.report.internal.TextPaintable;
import fendato.report.internal.TextPainter;
import fendato.report.internal.TextPainterPaintable;
import fendato.report.internal.Util;
import fendato.report.internal.table.PerRegionTableLens;
import fendato.report.internal.table.SpanMap;
import fendato.report.internal.table.SpanTableLens;
import fendato.report.painter.ComponentPainter;
import fendato.report.painter.ImagePainter;
import fendato.report.painter.PresenterPainter;
import fendato.util.PixelConsumer;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RTFGenerator generates data in RTF format.
 */
public class RTFGenerator extends AbstractGenerator {
   /**
    * Create a RTF generator.
    * @param stream output stream.
    */
   public RTFGenerator(OutputStream stream) {
      super();
      // The shared static fontnames table maps lower-cased Java logical and common font names to
      // the family names written in the font table; getFontName falls back to the font's own name
      // when no key matches.
      fontnames.put("dialog", "Helvetica");
      fontnames.put("dialoginput", "Courier");
      fontnames.put("serif", "Times");
      fontnames.put("sansserif", "Helvetica");
      fontnames.put("monospaced", "Courier");
      fontnames.put("timesroman", "Times");
      fontnames.put("courier", "Courier");
      fontnames.put("helvetica", "Helvetica");
      // The output is set last so that writer wraps the given stream; every print in this class
      // goes through that writer.
      setOutput(stream);
   }

   /**
    * Set the output stream.
    * @param stream output stream.
    */
   @Override
   public void setOutput(OutputStream stream) {
      super.setOutput(stream);
      // A new PrintWriter replaces any previous one, so the output must be set before write
      // starts. PrintWriter reports I/O failures only through checkError, which write() consults
      // at the end.
      writer = new PrintWriter(stream);
   }

   /**
    * Generate into an output stream.
    * @param sheet report sheet representation.
    * @param enumeration paged enumeration.
    */
   public void generate(ReportSheet sheet, Enumeration enumeration) 
      throws IOException
   {
      // Pages from the caller are used as given; the sheet is still read for areas, fonts, colors
      // and page setup.
      write(sheet, enumeration);
   }

   /**
    * Generate into an output stream.
    * @param sheet report sheet representation.
    */
   public void generate(ReportSheet sheet) throws IOException {
      write(sheet);
   }

   /**
    * Set the size of the page.
    * @param width page width.
    * @param height page height.
    */
   public void setPageSize(double width, double height) {
   }

   /**
    * Set the size of the page.
    * @param size page size.
    */
   public void setPageSize(Size size) {
   }

   /**
    * Get page size.
    * @return page size.
    */
   public Dimension getPageSize() {
      return null;
   }

   /**
    * Set the resolution of the data.
    * @param res resolution.
    */
   public void setResolution(int res) {
   }

   /**
    * Generate a string representation of the input report sheet.
    */
   public void write(ReportSheet sheet) throws IOException {
      // A null enumeration makes the two-argument write localize the sheet, generate its pages and
      // dispose of them afterwards.
      write(sheet, null);
   }

   /**
    * Generate a string representation of the input report sheet. This method is
    * used by generate.
    */
   public void write(ReportSheet sheet, Enumeration enumeration) 
      throws IOException
   {
      // Per-run state is reset first: the font and color tables restart at index 1, so indexes
      // from an earlier document are never reused.
      cancelled = false;
      fontmap.clear();
      colormap.clear();
      fontidx = 1;
      boolean gen = false;
      boolean dispose = false;
      this.sheet = sheet;

      // Without pages from the caller the sheet is localized when it has a locale and paginated
      // here, and the resulting page set belongs to this call, which disposes of it.
      if(enumeration == null) {
         dispose = true;
         gen = true;

         if(sheet.getLocale() != null) {
            new UserCatalog(sheet.getLocale()).localize(sheet);
         }

         enumeration = ReportGenerator.generate(sheet);
      }
      else if(!(enumeration instanceof IndexedEnumeration)) {
         // A plain enumeration is wrapped below in a PagedEnumeration created by this call and
         // therefore disposed by it; an IndexedEnumeration from the caller is left to the caller.
         dispose = true;
      }

      // An indexed enumeration is needed because the pages are walked several times: prolog counts
      // them and scans table colors, then writeBody walks them again after reset().
      IndexedEnumeration penum = enumeration instanceof IndexedEnumeration ? 
         (IndexedEnumeration) enumeration : 
         new PagedEnumeration(enumeration, gen);

      // get the doc information from the sheet, not the enumeration
      if(docInfo == null && sheet != null) {
         docInfo = Util.getDocumentInfo(sheet);
      }

      // When the sheet yields no document info, the first page's info is used; with no first page
      // docInfo stays null and the info group gets only the dates.
      if(docInfo == null) {
         StylePage page = (StylePage) penum.get(0);
         docInfo = (page != null) ? Util.getDocumentInfo(page) : null;
      }

      // Order matters: prolog fills fontmap and colormap that the body writers look up, and leaves
      // the enumeration consumed, hence the reset before writeBody.
      prolog(penum);
      penum.reset();
      writeBody(penum);
      end();
      // checkHeaderFooter switches the sheet's current header and footer for each page; they are
      // put back to 256 and 512 here so the sheet is left in that state after export.
      sheet.setCurrentHeader(256);
      sheet.setCurrentFooter(512);

      if(dispose) {
         penum.dispose();
      }

      // Any I/O error swallowed by the PrintWriter during the run surfaces here as one
      // IOException, after all output has been attempted.
      if(writer.checkError()) {
         throw new IOException("RTF output could not be written");
      }
   }

   /**
    * Registers foreground and background colors of the table cells each page shows, which
    * element-level scanning in prolog may not reach; processColor ignores every paintable that is
    * not a table. Consumes the enumeration, so it must be rewound before reuse.
    */
   private void updateColorMap(Enumeration pages) {
      int idx = 0;

      while(pages.hasMoreElements()) {
         StylePage page = (StylePage) pages.nextElement();

         for(int i = 0; i < page.getPaintableCount(); i++) {
            Paintable paintable = page.getPaintable(i);
            processColor(paintable);
         }

         idx++;
      }
   }

   /**
    * Cancel write operation.
    */
   public void cancel() {
      // Only sets a flag; writeBody checks it before each page, so a cancelled export stops at a
      // page boundary and still closes the document.
      this.cancelled = true;
   }

   /**
    * Writes everything that precedes the first page: RTF header, font table, color table, info
    * group, optional background and the first section's page setup. It must run before any body
    * output because processFont and writeColorTable print table entries directly while the
    * matching group is open.
    */
   private void prolog(IndexedEnumeration pages) {
      // The font table group opened here stays open while processFont prints one entry per
      // distinct font.
      writer.print("{\\rtf1\\ansi\\ansicpg1252\\uc1 \\deff0");
      writer.print("\\deflang1033\\deflangfe1033{\\fonttbl");

      // Elements of the eight header and footer areas plus area 0 are scanned; startHeader opens a
      // header group for 256 to 259 and a footer group for 512 to 515.
      Vector[] elements = new Vector[] { sheet.getElements(256),
         sheet.getElements(257),
         sheet.getElements(258),
         sheet.getElements(259),
         sheet.getElements(512),
         sheet.getElements(513),
         sheet.getElements(514),
         sheet.getElements(515),
         sheet.getElements(0) };
      int pageCnt = 0;

      while(pages.hasMoreElements()) {
         pages.nextElement();
         pageCnt++;
      }

      // The counting loop consumes the enumeration, so it is rewound before updateColorMap walks
      // it.
      pages.reset();

      // Fonts and element colors are gathered while holding the sheet's monitor, so the element
      // vectors are read under that lock; the page scan runs after it is released.
      synchronized(sheet) {
         for(int k = 0; k < elements.length; k++) {
            if(elements[k] == null) {
               continue;
            }

            for(int cnt = 0; cnt < elements[k].size(); cnt++) {
               processFont((ReportElement) elements[k].elementAt(cnt));
            }
         }

         // Closes the font table and opens the color table with an empty first entry, which is why
         // writeColorTable numbers colors from 1.
         writer.print("}");
         writer.print("{\\colortbl;");

         for(int k = 0; k < elements.length; k++) {
            if(elements[k] == null) {
               continue;
            }

            for(int cnt = 0; cnt < elements[k].size(); cnt++) {
               ReportElement elem = (ReportElement) elements[k].elementAt(cnt);

               // A cube with display type 1 contributes the colors of its table element instead of
               // its own, as processFont does for fonts.
               if(elem instanceof CubeElement &&
                  ((CubeElement) elem).getDisplayType() == 1)
               {
                  elem = ((CubeElement) elem).getTableElement();
               }

               processColor(elem);
            }
         }

         // Sheet-level colors, including tabular cell backgrounds, are added after all element
         // colors.
         processColor(sheet);
      }

      // Table cell colors from the pages come last; they must still land inside the open color
      // table group, which is closed right after.
      updateColorMap(pages);

      writer.print("}");

      // The info group lists only the document-info fields that are set; each value is escaped by
      // getMetaInfo.
      writer.print("{\\info");

      if(docInfo != null) {
         if(docInfo.getTitle() != null) {
            writer.print("{\\title " + getMetaInfo(docInfo.getTitle()) + "}");
         }

         if(docInfo.getSubject() != null) {
            writer.print("{\\subject " + getMetaInfo(docInfo.getSubject()) + "}");
         }

         if(docInfo.getAuthor() != null) {
            writer.print("{\\author " + getMetaInfo(docInfo.getAuthor()) + "}");
         }

         if(docInfo.getKeywords() != null) {
            writer.print("{\\keywords " + getMetaInfo(docInfo.getKeywords()) + "}");
         }

         if(docInfo.getComments() != null) {
            writer.print("{\\doccomm " + getMetaInfo(docInfo.getComments()) + "}");
         }
      }

      // format date in RTF special format
      SimpleDateFormat sdf = Tool.createDateFormat("'\\yr'yyyy'\\mo'M'\\dy'd'\\hr'H'\\min'm");
      // Creation and revision times fall back to the current time when docInfo or the date is
      // null; the format pattern emits the RTF year, month, day, hour and minute control words
      // directly.
      Date createDate = (docInfo != null && docInfo.getCreationDate() != null)
         ? docInfo.getCreationDate()
         : new Date(System.currentTimeMillis());
      writer.print("{\\creatim" + sdf.format(createDate) + "}");
      Date modDate = (docInfo != null && docInfo.getModDate() != null)
         ? docInfo.getModDate()
         : new Date(System.currentTimeMillis());
      writer.print("{\\revtim" + sdf.format(modDate) + "}");
      writer.print("}");

      // A page background is exported only when the environment property export.rtf.bg is "true",
      // ignoring case.
      if("true".equalsIgnoreCase(ReportEnv.getProperty("export.rtf.bg"))) {
         Object bk = sheet.getBackground();

         if(bk != null) {
            if(bk instanceof Color) {
               // A solid color becomes a document background shape whose fill color packs the
               // channels as blue*65536 + green*256 + red; pure red (255,0,0) gives 255 and pure
               // blue gives 16711680.
               writer.print("\\viewbksp1");

               Color col = (Color) bk;
               writer.print("{\\*\\background{\\shp{\\*\\shpinst{\\sp{\\sn " +
                  "fillColor}{\\sv " + (col.getBlue() * 256 * 256 +
                  col.getGreen() * 256 + col.getRed()) + "}}}}}");
            }
            else if(bk instanceof Image) {
               // SCALE turns 72-per-inch units into 96 per inch; the image is drawn into a
               // page-sized canvas and kept in bg for writeHeader to embed behind the text of the
               // first header written.
               double SCALE = 96 / 72.0;
               Image img = (Image) bk;

               if(bk instanceof MetaImage) {
                  img = ((MetaImage) bk).getImage();
               }

               // The drawn size is the configured background size, or the image's own size when
               // none is set, both scaled by 96/72; a 72 by 36 image becomes 96 by 48.
               Dimension dim = sheet.getBackgroundSize();
               boolean tile = sheet.getBackgroundLayout() == StylePage.BACKGROUND_TILE;
               Dimension realsize = null;

               if(dim == null) {
                  realsize = new Dimension(
                     (int) (img.getWidth(null) * SCALE),
                     (int) (img.getHeight(null) * SCALE));
               }
               else {
                  realsize = new Dimension(
                     (int) (dim.getWidth() * SCALE),
                     (int) (dim.getHeight() * SCALE));
               }

               // The canvas covers the full page at 96 per inch, with width and height swapped for
               // landscape; an 8.5 by 11 inch portrait page gives 816 by 1056 pixels.
               dim = new Dimension(
                  (int) ((sheet.isLandscape() ? sheet.getPageSize().height :
                     sheet.getPageSize().width) * 72 * SCALE),
                  (int) ((sheet.isLandscape() ? sheet.getPageSize().width :
                  sheet.getPageSize().height) * 72 * SCALE));

               Image bkgnd = Tool.createImage(dim.width, dim.height, false);
               Graphics g = bkgnd.getGraphics();
               g.setColor(null);
               g.fillRect(0, 0, dim.width, dim.height);
               g.setColor(null);
               int cx = 0;
               int cy = 0;

               // Tiling steps by the scaled image size from the origin until a start position
               // passes the canvas edge, so the last tile in each direction may be cut off;
               // otherwise the image is centered, and a larger image gets negative offsets and is
               // cropped evenly.
               if(tile) {
                  for(int i = 0; i <= dim.width; i += realsize.width) {
                     for(int j = 0; j <= dim.height; j += realsize.height) {
                        g.drawImage(img, i, j, realsize.width, realsize.height,
                           null);
                     }
                  }
               }
               else {
                  cx = dim.width / 2 - (realsize.width / 2);
                  cy = dim.height / 2 - (realsize.height / 2);
                  g.drawImage(img, cx, cy, realsize.width, realsize.height,
                     null);
               }

               g.dispose();
               // Stored for writeHeader, which embeds it once and then clears bg, so later
               // sections do not repeat it.
               bg = new ImagePainter(bkgnd);
            }
         }
      }

      // Document and first-section formatting follow; \sectd resets section properties, so
      // landscape, paper size and margins are written after it.
      writer.print("\\widowctrl\\ftnbj\\aenddoc\\formshade\\viewkind1" +
         "\\viewscale100\\pgbrdrhead\\pgbrdrfoot \\fet0\\sectd ");

      if(sheet.isLandscape()) {
         writer.print("\\lndscpsxn");
      }

      writer.print("\\linex0\\endnhere");

      Margin marg = sheet.getMargin();

      // Paper width and height in twips swap for landscape; an 8.5 by 11 inch portrait page gives
      // \paperw12240\paperh15840, and 1-inch margins give 1440 each.
      writer.print("\\paperw" + getTWIP(sheet.isLandscape() ?
         sheet.getPageSize().height : sheet.getPageSize().width) +
         "\\paperh" + getTWIP(sheet.isLandscape() ?
         sheet.getPageSize().width : sheet.getPageSize().height) +
         "\\margl" + getTWIP(marg.left) + "\\margr" + getTWIP(marg.right) +
         "\\margt" + getTWIP(marg.top) + "\\margb" + getTWIP(marg.bottom));

      // Header and footer distances from the page edge are inches converted to twips in the same
      // way.
      writer.print("\\headery" + getTWIP(sheet.getHeaderFromEdge()) +
         "\\footery" + getTWIP(sheet.getFooterFromEdge()));
      writer.println("");
   }

   /**
    * Returns the printable width in twips: the page width along the current orientation minus both
    * side margins, so an 8.5 inch page with 1 inch margins gives 12240 - 1440 - 1440 = 9360.
    * Separators, tab fills and per-mille painter sizes depend on it.
    */
   private int getPageWidth() {
      return getTWIP(sheet.isLandscape() ? sheet.getPageSize().height :
         sheet.getPageSize().width) -
         getTWIP(sheet.getMargin().left) -
         getTWIP(sheet.getMargin().right);
   }

   /**
    * Adds a font-table entry for every distinct font reachable from the element: children first
    * through ElementIterator, then table cell fonts or composite parts, then the element's own
    * font. A font gets the next fontidx the first time it is seen, and fontmap keeps that index
    * for writeParagraph and writeTable; fonts seen before print nothing.
    */
   private void processFont(ReportElement elem) {
      Enumeration e = ElementIterator.elements(elem);

      if(e != null) {
         while(e.hasMoreElements()) {
            processFont((ReportElement) e.nextElement());
         }
      }

      // After the children are handled, a cube with display type 1 is replaced by its table
      // element so its cell fonts are collected.
      if(elem instanceof CubeElement &&
         ((CubeElement) elem).getDisplayType() == 1)
      {
         elem = ((CubeElement) elem).getTableElement();
      }

      if(elem instanceof TableElement) {
         TableLens table = null;

         // An unbound TableElementDef is read through its base table; any other table element
         // through getTable.
         if(elem instanceof TableElementDef &&
            ((TableElementDef) elem).getBindingAttr() == null)
         {
            table = ((TableElementDef) elem).getBaseTable();
         }
         else {
            table = ((TableElement) elem).getTable();
         }

         // Only data cells are scanned here, rows from 0 while moreRows holds; cells with a null
         // font are skipped.
         for(int i = 0; table.moreRows(i); i++) {
            for(int j = 0; j < table.getColCount(); j++) {
               Font font = table.getFont(i, j);

               if(font == null) {
                  continue;
               }

               if(fontmap.get(font) == null) {
                  fontmap.put(font, new Integer(fontidx));
                  writer.print("{\\f" + fontidx + "\\fcharset134\\fprq2" +
                     " " + getFontName(font) + ";}");
                  fontidx++;
               }
            }
         }
      }
      else if(elem instanceof CompositeElement) {
         // A composite is rewound before iteration and walked with a fresh Context; parts that are
         // not report elements are ignored.
         CompositeLens clens = ((CompositeElement) elem).getComposite();
         clens.reset();
         Context ctx = new Context(elem);
         Object obj = null;

         while((obj = clens.nextElement(ctx)) != null) {
            if(obj instanceof ReportElement) {
               processFont((ReportElement) obj);
            }
         }
      }

      // An element font already in the map returns early; the lookup uses Font equality, so equal
      // fonts share one entry.
      if(elem.getFont() != null) {
         if(fontmap.get(elem.getFont()) != null) {
            return;
         }

         Font font = elem.getFont();
         fontmap.put(elem.getFont(), new Integer(fontidx));
         writer.print("{\\f" + fontidx + "\\fcharset134\\fprq2" +
            " " + getFontName(font) + ";}");
         fontidx++;
      }
   }

   /**
    * Collects colors from a section's header and footer bands and from its content, which is
    * either a nested section lens, followed recursively, or an array of bands.
    */
   private void processColor(SectionLens lens) {
      SectionBand[] bands = lens.getSectionHeader();

      for(int i = 0; bands != null && i < bands.length; i++) {
         processColor(bands[i]);
      }

      bands = lens.getSectionFooter();

      for(int i = 0; bands != null && i < bands.length; i++) {
         processColor(bands[i]);
      }

      Object obj = lens.getSectionContent();

      if(obj instanceof SectionLens) {
         processColor((SectionLens) obj);
      }
      else if(obj instanceof SectionBand[]) {
         bands = (SectionBand[]) obj;

         for(int i = 0; bands != null && i < bands.length; i++) {
            processColor(bands[i]);
         }
      }
   }

   /**
    * Invisible bands contribute nothing. The background is registered whenever it is non-null, but
    * a border color only when that border's style is nonzero, matching writeSection, which draws a
    * border only when both are set.
    */
   private void processColor(SectionBand band) {
      if(!band.isVisible()) {
         return;
      }

      writeColorTable(band.getBackground());

      int top = band.getTopBorder();
      Color color = band.getTopBorderColor();

      if(top != 0 && color != null) {
         writeColorTable(color);
      }

      top = band.getLeftBorder();
      color = band.getLeftBorderColor();

      if(top != 0 && color != null) {
         writeColorTable(color);
      }

      top = band.getBottomBorder();
      color = band.getBottomBorderColor();

      if(top != 0 && color != null) {
         writeColorTable(color);
      }

      top = band.getRightBorder();
      color = band.getRightBorderColor();

      if(top != 0 && color != null) {
         writeColorTable(color);
      }
   }

   /**
    * Tabular sheets register every cell background that is a Color; other background objects such
    * as images are skipped. The sheet's own background color follows.
    */
   private void processColor(ReportSheet sheet) {
      if(sheet instanceof TabularSheet) {
         TabularSheet tsheet = (TabularSheet) sheet;

         for(int i = 0; i < tsheet.getRowCount(); i++) {
            for(int j = 0; j < tsheet.getColCount(); j++) {
               Object background = tsheet.getCellBackground(i, j);

               if(background != null && background instanceof Color) {
                  writeColorTable((Color) background);
               }
            }
         }
      }

      Object bk = sheet.getBackground();

      if(bk != null && bk instanceof Color) {
         writeColorTable((Color) bk);
      }
   }

   /**
    * Registers an element's foreground and background, then the colors nested inside it: table
    * borders and cells, the children of sections, beans and edit regions, and the elements of
    * page-layout areas.
    */
   private void processColor(ReportElement elem) {
      writeColorTable(elem.getForeground());
      writeColorTable(elem.getBackground());

      if(elem instanceof TableElement) {
         TableLens table = null;

         if(elem instanceof TableElementDef &&
            ((TableElementDef) elem).getBindingAttr() == null)
         {
            table = ((TableElementDef) elem).getBaseTable();
         }
         else {
            table = ((TableElement) elem).getTable();
         }

         // Indexes start at -1 so the outer top border row and left border column are included;
         // cell colors are read only for real cells, where i and j are at least 0.
         for(int i = -1; table.moreRows(i); i++) {
            for(int j = -1; j < table.getColCount(); j++) {
               writeColorTable(table.getRowBorderColor(i, j));
               writeColorTable(table.getColBorderColor(i, j));

               if(i >= 0 && j >= 0) {
                  writeColorTable(table.getForeground(i, j));
                  writeColorTable(table.getBackground(i, j));
               }
            }
         }
      }
      else if(elem instanceof SectionElement ||
              elem instanceof BeanElement ||
              elem instanceof EditRegionElement)
      {
         // Section bands are scanned first, then each child element recursively through
         // ElementIterator.
         if(elem instanceof SectionElement) {
            SectionLens sec = ((SectionElement) elem).getSection();
            processColor(sec);
         }

         Enumeration e = ElementIterator.elements(elem);

         while(e.hasMoreElements()) {
            processColor((ReportElement) e.nextElement());
         }
      }
      else if(elem instanceof PageLayoutElement) {
         // Page-layout areas register only the direct foreground and background of their fixed
         // elements, without recursing; areas with no container are skipped.
         PageLayout player = ((PageLayoutElement) elem).getPageLayout();

         if(player != null) {
            PageArea[] pareas = player.getPageAreas();

            for(int k = 0; k < pareas.length; k++) {
               FixedContainer fc = pareas[k].getElements();

               if(fc == null) {
                  continue;
               }

               for(int j = 0; j < fc.getElementCount(); j++) {
                  ReportElement albel = fc.getElement(j);
                  writeColorTable(albel.getForeground());
                  writeColorTable(albel.getBackground());
               }
            }
         }
      }
   }

   /**
    * Walks the cells that the table paintable shows on its page: repeated header rows and columns
    * first, then the body region. The loop starts at 0 and, once past the header count, jumps to
    * the region start; with 1 header row and a region at row 20 of height 10, rows 0 and 20 to 29
    * are visited.
    */
   private void processColor(Paintable paintable) {
      if(!(paintable instanceof TablePaintable)) {
         return;
      }

      TablePaintable tpaintable = (TablePaintable) paintable;
      Rectangle region = tpaintable.getTableRegion();
      TableLens table = tpaintable.getTable();

      for(int i = 0; i < region.y + region.height; i++) {
         if(i >= table.getHeaderRowCount() && i < region.y){
            i = region.y;
         }

         for(int j = 0; j < region.x + region.width; j++) {
            if(j >= table.getHeaderColCount() && j < region.x){
               j = region.x;
            }

            if(i < 0 || j < 0) {
               continue;
            }

            writeColorTable(table.getForeground(i, j));
            writeColorTable(table.getBackground(i, j));
         }
      }
   }

   /**
    * Closes the outermost group opened by the rtf1 group in prolog and flushes the writer.
    */
   private void end() {
      writer.println("}");
      writer.flush();
   }

   /**
    * Opens a header group for areas 256 to 259 and a footer group for 512 to 515; any other area
    * writes no group but still the paragraph defaults. inHeader stays true until endHeader, which
    * makes getMetaInfo turn page tokens into fields and writeText keep raw display text.
    */
   private void startHeader(int area) {
      switch(area) {
      case 256:
         writer.println("{\\header"); // NOI18N
         break;
      case 257:
         writer.println("{\\header"); // NOI18N
         break;
      case 258:
         writer.println("{\\header"); // NOI18N
         break;
      case 259:
         writer.println("{\\header"); // NOI18N
         break;
      case 512:
         writer.println("{\\footer"); // NOI18N
         break;
      case 513:
         writer.println("{\\footer"); // NOI18N
         break;
      case 514:
         writer.println("{\\footer"); // NOI18N
         break;
      case 515:
         writer.println("{\\footer"); // NOI18N
         break;
      }

      // The paragraph sets a center tab at 4320 and a right tab at 8640 twips, that is at 3 and 6
      // inches.
      writer.println("\\pard\\widctlpar\\tqc\\tx4320\\tqr\\tx8640");
      inHeader = true;
   }

   /**
    * Closes the final paragraph and the header or footer group opened by startHeader.
    */
   private void endHeader() {
      writer.println("{\\par}}");
      inHeader = false;
   }

   /**
    * Process body.
    */
   private void writeBody(Enumeration pages) {
      // Writes each page in turn: page size, header and footer, then body paintables with grid
      // paintables last, and a section break after every page but the last. Section elements from
      // header and footer areas are gathered first so writeTextBox can detect text boxes that
      // belong to them.
      Vector ordered = new Vector();
      Vector elements = new Vector();
      inHeaderSectionList = new Vector();

      Vector v = new Vector();
      // Only section elements among the footer and header elements are kept in
      // inHeaderSectionList; the list is dropped when the body is done.
      v.addAll(sheet.getAllFooterElements());
      v.addAll(sheet.getAllHeaderElements());

      for(int i = 0; i < v.size(); i++) {
         ReportElement elem = (ReportElement) v.elementAt(i);

         if(elem instanceof SectionElement) {
            inHeaderSectionList.add(elem);
         }
      }

      int pcnt = 0;

      // Cancellation is checked once per page, so a page that has started is always completed.
      while(pages.hasMoreElements() && !cancelled) {
         StylePage page = (StylePage) pages.nextElement();

         Dimension d = page.getPageDimension();
         // The page dimension is multiplied by 20 for twips and the width is capped at
         // RTF_MAX_WIDTH; a width of 2000 gives 40000, which is written as 31681. The height is
         // not capped.
         int pw = d.width * 20;
         // An empty paragraph is emitted before a page only when the sheet property origSinglePage
         // is exactly "false".
         if ("false".equals(sheet.getProperty("origSinglePage"))) {
            writer.print("\\pard\\par");
         }

         if(pw > RTF_MAX_WIDTH) {
            pw = RTF_MAX_WIDTH;
         }

         writer.print("\\paperw" + (pw) + "\\paperh" + d.height * 20);

         // Header and footer candidates are indexes into the headers and footers arrays, tried in
         // order: the first page tries 1, 3, then 0; the second, fourth and later even pages try 2
         // then 0; the third, fifth and later odd pages try 3 then 0.
         if(pcnt == 0) {
            checkHeaderFooter(page, new int[] {1, 3, 0});
         }
         else {
            if((pcnt + 1) % 2 == 1) {
               // odd page
               checkHeaderFooter(page, new int[] {3, 0});
            }
            else {
               checkHeaderFooter(page, new int[] {2, 0});
            }
         }

         Vector gridPaintables = new Vector();

         // Paintables that isBodyElement rejects are not written in this loop.
         for(int j = 0; j < page.getPaintableCount(); j++) {
            Paintable paintable = page.getPaintable(j);
            ReportElement elem = paintable.getElement();

            if(!isBodyElement(elem)) {
               continue;
            }

            // Grid paintables are held back and written after all other body paintables of the
            // page, so their shapes come later in the stream.
            if(paintable instanceof GridPaintable) {
               gridPaintables.add(paintable);
               continue;
            }

            writePaintable(paintable);
            elements.addElement(elem);

            if(pcnt > 0 && paintable instanceof PainterPaintable) {
               if(ordered.contains(elem)) {
               }
            }
         }

         for(int j = 0; j < gridPaintables.size(); j++) {
            writePaintable((GridPaintable) gridPaintables.get(j));
            elements.addElement(
               ((GridPaintable) gridPaintables.get(j)).getElement());
         }

         // The elements written on this page are kept for the next iteration and the working list
         // is emptied.
         ordered = (Vector) elements.clone();
         elements.removeAllElements();

         // A new section separates pages so each one gets its own paper size and header choice;
         // \sectd resets section properties, so landscape is repeated. No break follows the last
         // page.
         if(pages.hasMoreElements()) {
            writer.print("\\pard");
            writer.print("\\sect\\sectd");

            if(sheet.isLandscape()) {
               writer.print("\\lndscpsxn");
            }
         }

         pcnt++;
      }

      inHeaderSectionList = null;
   }

   /**
    * Writes at most one header and one footer for the page, taking the first candidate area in ids
    * that has elements; the sheet's current header or footer is switched to each candidate to
    * count its elements. While a background image is pending, area 256 is accepted even without
    * elements so the image can be placed, and the header loop then goes on to the next candidate.
    */
   private void checkHeaderFooter(StylePage page, int[] ids) {
      BitSet headers = new BitSet();
      BitSet footers = new BitSet();

      for(int i = 0; i < ids.length; i++) {
         if(headers.get(ids[i])) {
            continue;
         }

         sheet.setCurrentHeader(this.headers[ids[i]]);

         if(sheet.getHeaderElementCount() <= 0 && !(this.bg != null &&
            this.headers[ids[i]] == 256))
         {
            continue;
         }

         boolean bgn = bg != null;

         writeHeader(page, this.headers[ids[i]]);
         headers.set(ids[i]);

         // the background is written once, then the next header is checked
         if(!bgn) {
            break;
         }
      }

      for(int i = 0; i < ids.length; i++) {
         if(footers.get(ids[i])) {
            continue;
         }

         sheet.setCurrentFooter(this.footers[ids[i]]);

         // Footers have no background case: the first candidate with elements is written and the
         // loop stops.
         if(sheet.getFooterElementCount() <= 0) {
            continue;
         }

         writeHeader(page, this.footers[ids[i]]);
         footers.set(ids[i]);
         break;
      }
   }

   /**
    * Writes one header or footer group for area. A pending background image comes first as a
    * page-sized picture shape behind the text and is then cleared; after it come the page's
    * paintables whose element, or bean parent, is listed in the area. The group is opened only if
    * something is written.
    */
   private void writeHeader(StylePage page, int area) {
      boolean hstarted = false;

      if(bg != null) {
         hstarted = true;
         startHeader(area);
         Margin marg = sheet.getMargin();
         // Shape coordinates here are relative to the margins, hence the negative left and top;
         // right and bottom are the page size minus those margins, e.g. 12240 - 1440 = 10800 for a
         // letter-width page with 1-inch margins.
         int x = -getTWIP(marg.left);
         int y = -getTWIP(marg.top);
         int w = getTWIP(sheet.isLandscape() ? sheet.getPageSize().height :
            sheet.getPageSize().width) + x;
         int h = getTWIP(sheet.isLandscape() ? sheet.getPageSize().width :
            sheet.getPageSize().height) + y;

         writer.print("{{\\shp{\\*\\shpinst\\shpleft" + x + "\\shptop" + y +
            "\\shpright" + w + "\\shpbottom" + h + "\\shpwr3\\shpfblwtxt1" +
            "{\\sp{\\sn shapeType}{\\sv 75}}{\\sp{\\sn fBehindDocument}" +
            "{\\sv 1}}{\\sp{\\sn pib}{\\sv ");
         // The background picture is written with no size, colors or bounds, so writePainter uses
         // the painter's preferred size, the page canvas built in prolog.
         writePainter(null, null, bg, null, null, null, null);
         writer.print("}}{\\sp{\\sn wzName}{\\sv WordPictureWatermark3}}" +
            "{\\sp{\\sn posv}{\\sv 2}}{\\sp{\\sn posh}{\\sv 2}}" +
            "{\\sp{\\sn pibFlags}{\\sv 2}}\\par" + "}}}");
         // Clearing bg makes the background appear only in the first header written for the whole
         // document.
         bg = null;
      }

      for(int j = 0; j < page.getPaintableCount(); j++) {
         Paintable paintable = page.getPaintable(j);
         ReportElement elem = paintable.getElement();

         // convert bean to its parent element
         if(elem instanceof BaseElement &&
            (((BaseElement) elem).getParent()) instanceof BeanElement)
         {
            elem = (ReportElement) ((BaseElement) elem).getParent();
         }

         // Membership is tested on the area's own element list, so elements nested in other
         // containers are written here only if they are listed themselves.
         if(elem == null || !sheet.getElements(area).contains(elem)) {
            continue;
         }

         if(!hstarted) {
            startHeader(area);
         }

         hstarted = true;
         writePaintable(paintable);
      }

      if(hstarted) {
         endHeader();
      }
   }

   /**
    * Decides whether a paintable's element belongs to the page body. An element listed in any
    * header or footer area is excluded unless it comes from a subreport whose sheet differs from
    * this one and is not produced by a subreport element in that same area. Elements registered as
    * element headers or footers of the sheet are excluded too.
    */
   private boolean isBodyElement(ReportElement elem) {
      int[] areas = new int[] { 256, 257, 258, 259, 512, 513, 514, 515 };

      if(elem instanceof BaseElement &&
         (((BaseElement) elem).getParent()) instanceof BeanElement)
      {
         elem = (ReportElement) ((BaseElement) elem).getParent();
      }

      for(int i = 0; i < areas.length; i++) {
         // The instanceof check means only BaseElement instances can be excluded through the area
         // lists.
         if(sheet.getElements(areas[i]) != null &&
            sheet.getElements(areas[i]).contains(elem) &&
            elem instanceof BaseElement)
         {
            if(elem == null || !((BaseElement) elem)
               .getElementInfo().isInSubreport())
            {
               return false;
            }

            // For an element from a subreport, the area's own subreport elements are searched; if
            // one of them yields this report, the element counts as header or footer content.
            ReportSheet subreport = ((BaseElement) elem).getReport();

            if(subreport == null || subreport.equals(sheet)) {
               return false;
            }
            else {
               Vector list = sheet.getElements(areas[i]);
               boolean found = false;

               for(int j = 0; j < list.size(); j++) {
                  if(!(list.elementAt(j) instanceof SubreportElement)) {
                     continue;
                  }

                  SubreportElement subElem = (SubreportElement) list
                     .elementAt(j);
                  ReportSheet report = subElem.getSubreport(true);

                  if(report.equals(subreport)) {
                     found = true;
                     break;
                  }
               }

               if(found) {
                  return false;
               }
            }
         }
      }

      // getElementHeaders and getElementFooters map names to vectors of elements; membership in
      // any of them excludes the element.
      Hashtable hs = sheet.getElementHeaders();

      for(Enumeration e = hs.keys(); e.hasMoreElements();) {
         Vector headers = (Vector) hs.get((String) e.nextElement());

         for(int j = 0; j < headers.size(); j++) {
            if(headers.contains(elem)) {
               return false;
            }
         }
      }

      hs = sheet.getElementFooters();

      for(Enumeration e = hs.keys(); e.hasMoreElements();) {
         Vector footers = (Vector) hs.get((String) e.nextElement());

         for(int j = 0; j < footers.size(); j++) {
            if(footers.contains(elem)) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Writes a text paintable as an absolutely positioned, non-wrapping frame paragraph at the
    * paintable's bounds, with a bookmark for the element's target and the text styled by
    * writeParagraph. Multi-line text is re-broken with the report's own line breaking and stops
    * when the frame height is filled.
    */
   private void writeText(TextPaintable paintable, Rectangle bounds) {
      ReportElement elem = paintable.getElement();
      Font font = elem.getFont();
      String text = paintable.getText();

      // In a header or footer, a text element whose display text contains a {p, {n, {t or {d token
      // in any case is written from that display text instead of the painted text, so getMetaInfo
      // can turn the tokens into page fields or current dates.
      if(inHeader && elem instanceof TextElementDef) {
         // check for page/numpages
         String curText= ((TextElementDef) elem).getDisplayText();
         String inTxt = curText.toLowerCase();

         if(inTxt.indexOf("{p") >= 0 || inTxt.indexOf("{n") >= 0 ||
            inTxt.indexOf("{t") >= 0 || inTxt.indexOf("{d") >= 0)
         {
            text = curText;
         }
      }

      // One pass of replaceAll turns each pair of spaces into one, so four spaces become two and
      // three spaces also become two.
      String text_ = text.replaceAll("  ", " ");

      Color foreground = elem.getForeground();
      Color background = getBackgroundColor(elem);

      writer.print("\\pard");
      writer.print(" \\nowrap ");

      // The frame position is relative to the page, in twips from bounds multiplied by 20.
      writer.print("\\phpg\\posx" + (bounds.x * 20));
      writer.print("\\pvpg\\posy" + (bounds.y * 20));

      int w = bounds.width;

      // For single-line text the frame is widened to the measured width of the text with every
      // space replaced by 'a', plus one more 'a'; it is never narrowed below the bounds.
      if(!paintable.isMultiLine()) {
         String text2 = text_.replaceAll(" ", "a");
         w = (int) Common.stringWidth(text2 + "a", font);
         bounds.width = bounds.width > w ? bounds.width : w;
      }

      // A negative \absh value sets an exact frame height rather than a minimum one.
      writer.print("\\absh-" + (bounds.height * 20));
      writer.print("\\absw" + (bounds.width * 20));

      writeAlignment(paintable.getAlignment());
      writer.print("{");

      // A background is written as character shading with \chcbpat using the color's table index.
      if(background != null) {
         writer.print("\\chcbpat" + colormap.get(background));
      }

      if(elem instanceof BaseElement) {
         String target = ((BaseElement) elem).getTarget();

         // A heading inside a section looks up its sheet element by full name so its counter can
         // be folded into the bookmark target through TOCLens.getHeadingTarget.
         if(elem instanceof HeadingElementDef &&
            ((HeadingElementDef) elem).isInSection())
         {
            HeadingElementDef heading =
               (HeadingElementDef) sheet.getElement(elem.getFullName());
            target = TOCLens.getHeadingTarget(elem.getTarget(),
                                              heading.getCounter());
         }

         // Targets longer than 40 characters are cut to their first 41; shorter ones are kept
         // whole.
         if(target != null && target.length() > 40) {
            target = target.substring(0, 41);
         }

         if(target != null) {
            writer.print("{\\*\\bkmkstart " + target + "}");
            writer.print("{\\*\\bkmkend " + target + "}");
         }
      }

      // Lines come back as start and end index pairs into text_. Each appended line adds one line
      // height, and appending stops once the total reaches the frame height, so with 14-point
      // lines in a 40-point frame three lines are kept (14, 28, 42).
      if(paintable.isMultiLine()) {
         int aln = paintable.getAlignment();
         FontMetrics metrics = Common.getFontMetrics(font);
         Vector lines = Common.processText(text_, new Bounds(bounds), aln,
            true, font, new Bounds(), new Vector(), 0, metrics);
         StringBuffer buf = new StringBuffer();
         float advance = 0f;
         float height = Common.getHeight(font, metrics);

         for(int i = 0; i < lines.size(); i++) {
            int[] indexes = (int[]) lines.elementAt(i);

            if(i > 0) {
               buf.append("\n");
            }

            buf.append(text_.substring(indexes[0], indexes[1]));
            advance += height;

            if(advance >= bounds.height) {
               break;
            }
         }

         text_ = buf.toString();
      }

      // \par ends the paragraph and the final brace closes the group opened after the alignment.
      writeParagraph(paintable.getHyperlink(), text_, font, foreground);
      writer.print("\\par\\e2");
      writer.print("}");
   }

   /**
    * Writes styled paragraph text: an optional HYPERLINK field, the font index and size, style
    * toggles, the color index, then the text with newlines as \par. Fonts and colors must already
    * be in fontmap and colormap from prolog, since their indexes are only looked up here.
    */
   private void writeParagraph(Hyperlink.Ref ref, Object text, Font font, Color foreground){
      String link = null;
      if(ref != null){
         link = ref.getLink();
         // The two groups opened here are closed at the end of this method.
         writer.print("\\field {\\*\\fldinst {HYPERLINK " + link + "}}{\\fldrslt {");
      }
      // attr becomes a space once any control word is written, separating the last control word
      // from the text; with no font and a default color nothing precedes the text.
      String attr = "";
      if(font != null) {
         // The font index comes from fontmap and the size from getFontSize, in half points.
         writer.print("\\f" + fontmap.get(font) + "\\fs");
         writer.print("" + getFontSize(font));

         if((font.getStyle() & Font.BOLD) != 0) {
            writer.print("\\b");
         }

         if((font.getStyle() & Font.ITALIC) != 0) {
            writer.print("\\i");
         }

         // Underline kinds are chosen only for StyleFont instances with the underline bit: medium
         // and thick map to ulth, the three dash kinds to uldash, double to uldb and anything else
         // to plain ul.
         if((font.getStyle() & StyleConstants.UNDERLINE) != 0 && font instanceof StyleFont) {
            switch(((StyleFont) font).getUnderlineStyle()) {
            case StyleConstants.MEDIUM_LINE:
            case StyleConstants.THICK_LINE:
               writer.print("\\ulth");
               break;
            case StyleConstants.DOT_LINE:
               writer.print("\\uld");
               break;
            case StyleConstants.DASH_LINE:
            case StyleConstants.MEDIUM_DASH:
            case StyleConstants.LARGE_DASH:
               writer.print("\\uldash");
               break;
            case StyleConstants.DOUBLE_LINE:
               writer.print("\\uldb");
               break;
            default:
               writer.print("\\ul");
               break;
            }
         }
         else if(link != null && "true".equals(ReportEnv.getProperty("rtf.hyperlink.indicator", "true"))){
            writer.print("\\ul");
         }

         // Strikethrough is double only for DOUBLE_LINE and single otherwise, and also needs a
         // StyleFont.
         if((font.getStyle() & StyleConstants.STRIKETHROUGH) != 0 && font instanceof StyleFont) {
            switch(((StyleFont) font).getStrikelineStyle()) {
            case StyleConstants.DOUBLE_LINE:
               writer.print("\\striked1");
               break;
            default:
               writer.print("\\strike");
               break;
            }
         }

         if((font.getStyle() & StyleConstants.SUPERSCRIPT) != 0) {
            writer.print("\\super");
         }

         if((font.getStyle() & StyleConstants.SUBSCRIPT) != 0) {
            writer.print("\\sub");
         }

         if((font.getStyle() & StyleConstants.SHADOW) != 0) {
            writer.print("\\shad");
         }

         if((font.getStyle() & StyleConstants.SMALLCAPS) != 0) {
            writer.print("\\scaps");
         }

         if((font.getStyle() & StyleConstants.ALLCAPS) != 0) {
            writer.print("\\caps");
         }

         attr = " ";
      }

      // Foreground is compared by reference with Color.black; only that instance skips the \cf
      // word.
      if(foreground != null && foreground != Color.black) {
         writer.print("\\cf" + colormap.get(foreground));
         attr = " ";
      }

      writer.print(attr);
      // The value is converted with the sheet's toString and split at each newline; each piece is
      // escaped by getMetaInfo and printed with Unicode escapes, and pieces are joined by \par.
      String text_ = sheet.toString(text);
      int idx = 0;

      while((idx = text_.indexOf('\n')) >= 0) {
         printString(getMetaInfo(text_.substring(0, idx)));
         text_ = text_.substring(idx + 1);
         writer.print("\\par ");
      }

      printString(getMetaInfo(text_));
      // Closes the field result groups opened at the start of the method.
      if(link != null){
         writer.print("}}");
      }
   }

   /**
    * Builds RTF text in which runs of ASCII characters are wrapped in braces and each character
    * above 0x7f becomes a u control word with its decimal code, followed by a fixed suffix that
    * allowMeta extends. "ab" gives "{ab}"; an "a" followed by a non-ASCII character gives "{a}"
    * and then the escape.
    */
   private String getUnicodeString(String text, boolean allowMeta) {
      StringBuffer buf = new StringBuffer();
      boolean norm = true;

      for(int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);

         if(ch > 0x7f) {
            if(norm) {
               if(i != 0) {
                  buf.append("}");
               }

               norm = false;
            }

            buf.append("\\u" + (int) ch + "\\b" + (allowMeta ? "c" : ""));
         }
         else {
            // A brace group opens at the start of the text or after non-ASCII characters, and
            // closes only before the next non-ASCII character or at the last character.
            if(!norm || i == 0) {
               buf.append("{");
               norm = true;
            }

            buf.append(ch);

            if(i == text.length() - 1) {
               buf.append("}");
            }
         }
      }

      return buf.toString();
   }

   /**
    * Prints text with Unicode escaping; callers escape RTF specials first through getMetaInfo.
    */
   private void printString(String text) {
      writer.print(getUnicodeString(text, true));
   }

   /**
    * Escapes backslashes before braces, since the brace escapes add backslashes that must not be
    * doubled. In a header or footer it then replaces tokens: {p...} becomes a PAGE field, {n...} a
    * NUMPAGES field, and {d...} and {t...} are formatted by ReportSheet.format with the current
    * time and the sheet's locale. Tokens match in any case because the search runs on a
    * lower-cased copy kept in step with text.
    */
   private String getMetaInfo(String text) {
      // escape RTF special characters
      text = Tool.replaceAll(text, "\\", "\\\\");
      text = Tool.replaceAll(text, "{", "\\{");
      text = Tool.replaceAll(text, "}", "\\}");
      String text_ = text.toLowerCase();

      if(inHeader) {
         String pg = "{\\field" +
            "{\\*\\fldinst {\\cs17  PAGE }}" +
            "{\\fldrslt {\\cs17\\lang1024 1}}}";
         String pn = "{\\field" +
            "{\\*\\fldinst {\\cs17  NUMPAGES }}" +
            "{\\fldrslt {\\cs17\\lang1024 1}}}";
         int idx = 0;
         Date now = new Date();

         // Searches run on the escaped form, so "Page {P}" is now "Page \{P\}"; the token from its
         // opening escape through the next closing escape is replaced by the field, and an
         // unclosed token is skipped by advancing three characters.
         while((idx = text_.indexOf("\\{p", idx)) >= 0) {
            int idx2 = text.indexOf("\\}", idx);

            if(idx2 < 0) {
               idx += 3;
               continue;
            }

            String reg = text.substring(0, idx) + pg + text.substring(idx2 + 2);
            text = reg;
            // The search resumes after the inserted field, so the field text is never rescanned.
            idx += pg.length();
            text_ = text.toLowerCase();
         }

         idx = 0;

         while((idx = text_.indexOf("\\{n", idx)) >= 0) {
            int idx2 = text.indexOf("\\}", idx);

            if(idx2 < 0) {
               idx += 3;
               continue;
            }

            String reg = text.substring(0, idx) + pn + text.substring(idx2 + 2);
            text = reg;
            idx += pn.length();
            text_ = text.toLowerCase();
         }

         idx = 0;

         while((idx = text_.indexOf("\\{d", idx)) >= 0) {
            int idx2 = text.indexOf("\\}", idx);

            if(idx2 > idx) {
               // The token is rebuilt without its escapes: from "\{d MM\}" the text after the
               // first backslash up to the closing escape, plus "}", gives "{d MM}", which is what
               // ReportSheet.format receives.
               String direct = text.substring(idx + 1);
               String result = direct.substring(0, idx2 - idx - 1) + "}";
               String format = null;

               format = ReportSheet.format(result, -1, -1, now,
                                           sheet.getLocale());
               String reg = text.substring(0, idx) + format +
                            text.substring(idx2 + 2);
               text = reg;
               idx += format.length();
               text_ = text.toLowerCase();
            }
            else {
               idx += 3;
            }
         }

         idx = 0;

         // Time tokens are handled the same way as date tokens.
         while((idx = text_.indexOf("\\{t", idx)) >= 0) {
            int idx2 = text.indexOf("\\}", idx);

            if(idx2 > idx) {
               String direct = text.substring(idx + 1);
               String result = direct.substring(0, idx2 - idx - 1) + "}";
               String format =
                  ReportSheet.format(result, -1, -1, now, sheet.getLocale());
               String reg = text.substring(0, idx) + format +
                            text.substring(idx2 + 2);
               text = reg;
               idx += format.length();
               text_ = text.toLowerCase();
            }
            else {
               idx += 3;
            }
         }
      }

      return text;
   }

   /**
    * Draws a separator as a zero-height line shape from the left to the right edge of the bounds,
    * with width and dashing from getLineProperty. The \shprslt group carries a drawing-object line
    * spanning the printable width for readers that do not use the shape.
    */
   private void writeSeparator(SeparatorPaintable paintable,
                               Rectangle bounds)
   {
      ReportElement elem = paintable.getElement();
      int type = paintable.getStyle();
      int width = (int) Common.getLineWidth(type);
      writer.print("{");
      writer.print("{\\shp{\\*\\shpinst\\shpleft" + (bounds.x * 20) +
         "\\shptop" + (bounds.y * 20));
      writer.print("\\shpright" + ((bounds.x + bounds.width) * 20) +
         "\\shpbottom" + (bounds.y * 20) + "\\shpwr1");
      writer.print("\\shpbxpage\\shpbypage{\\sp{\\sn shapeType}{\\sv 20}}");
      writer.print("{\\sp{\\sn shapePath}{\\sv 4}}}");
      writer.print(getLineProperty(type));
      writer.print("{\\shprslt{\\*\\do\\dobxcolumn\\dobypara");
      writer.print("\\dodhgt8192\\dpline\\dpptx0\\dppty0");
      writer.print("\\dpx0\\dpy0\\dpxsize" + (getPageWidth()) +
         "\\dpysize30");
      writer.print("\\dplinecor0\\dplinecog0\\dplinecob0}}}");
      writer.print("}");
   }

   /**
    * Writes a text box element as a positioned text-box shape behind the document text. Its
    * wrapping, padding, rotation, margins, border and fill become shape properties, and its text
    * is obtained by painting the TextPainter into a graphics object that records the drawn
    * strings.
    */
   private void writeTextBox(PainterPaintable paintable, Rectangle bounds) {
      ReportElement elem = paintable.getElement();
      TextPainter pt = (TextPainter) paintable.getPainter();

      writer.print("{\\shp{\\*\\shpinst");
      writer.print("\\shpleft" + (bounds.x * 20) + "\\shptop" +
         (bounds.y * 20) + "\\shpright" + ((bounds.x * 20) + (bounds.width * 20)) +
         "\\shpbottom" + ((bounds.y * 20) + (bounds.height * 20)) +
         "\\shpbxpage\\shpbypage");
      writer.print("{\\sp{\\sn fBehindDocument}{\\sv 1}}");

      if(elem instanceof TextBoxElement) {
         // Wrapping values 0 to 3 and 256 select the shape wrap words; any other value writes
         // none.
         switch(((TextBoxElement) elem).getWrapping()) {
         case 0:
            writer.print("\\shpwr3");
            break;
         case 1:
            writer.print("\\shpwr2\\shpwrk1");
            break;
         case 2:
            writer.print("\\shpwr2\\shpwrk2");
            break;
         case 3:
            writer.print("\\shpwr2\\shpwrk0");
            break;
         case 256:
            writer.print("\\shpwr1");
            break;
         default:
            break;
         }
      }

      writer.print("{\\sp{\\sn shapeType}{\\sv 202}}"); // text box
      writer.print("{\\sp{\\sn lineType}{\\sv 0}}");

      Insets insets = pt.getPadding();

      if(insets != null) {
         // Padding is in points and shape distances in EMU, 12700 per point; a padding of 2
         // becomes 25400.
         writer.print("{\\sp{\\sn dyTextTop}{\\sv " + insets.top * 12700 + "}}");
         writer.print("{\\sp{\\sn dxTextLeft}{\\sv " + insets.left * 12700 +
            "}}");
         writer.print("{\\sp{\\sn dyTextBottom}{\\sv " + insets.bottom * 12700 +
            "}}");
         writer.print("{\\sp{\\sn dxTextRight}{\\sv " + insets.right * 12700 +
            "}}");
      }

      // Rotation 90 and 270 set vertical text flow with values 1 and 2; any other rotation keeps
      // horizontal flow.
      if(paintable.getRotation() == 90) {
         writer.print("{\\sp{\\sn txflTextFlow} {\\sv 1}}");
      }
      else if(paintable.getRotation() == 270) {
         writer.print("{\\sp{\\sn txflTextFlow} {\\sv 2}}");
      }

      if(elem instanceof TextBoxElement) {
         Insets yinsets = ((TextBoxElement) elem).getMargin();
         writeWrapSpace(yinsets);
      }

      writer.print(getLineProperty(pt.getBorder()));
      Color borderc = pt.getBorderColor();

      if(borderc != null) {
         // The border color packs as blue << 16 | green << 8 | red, so (0, 128, 255) becomes
         // 16744448.
         int color = borderc.getBlue() << 16 | (borderc.getGreen() << 8) |
            borderc.getRed();
         writer.print("{\\sp{\\sn linecolor}{\\sv " + color + "}}");
      }

      writer.print("{\\shptxt\\pard");
      writeAlignment(pt.getTextAlignment());

      Color foreground = elem.getForeground();
      Color background = getBackgroundColor(elem);

      if(foreground != null) {
         writer.print("\\cf" + colormap.get(foreground));
      }

      // With no background anywhere in the chain checked by getBackgroundColor, fill opacity 0
      // makes the box transparent.
      if(background != null) {
         writer.print("{\\sp{\\sn fillColor}{\\sv " +
            (background.getBlue() * 256 * 256 + background.getGreen() * 256 +
            background.getRed()) + "}}");
      }
      else {
         writer.print("{\\sp{\\sn fillOpacity}{\\sv 0}}");
      }

      writer.print("{");

      // If the text box belongs to a section placed in a header or footer, inHeader is switched on
      // while its text is written so page tokens become fields; the previous value is restored
      // afterwards.
      boolean oldHeader = inHeader;

      // check inHeader before paint
      if(inHeaderSectionList != null) {
         for(int i = 0; i < inHeaderSectionList.size(); i++) {
            SectionElement selem = (SectionElement) inHeaderSectionList
               .elementAt(i);

            if(selem.getElement(elem.getID()) != null) {
               inHeader = true;
               break;
            }
         }
      }

      // EmptyGraphics2 records each drawString call as one line in paint order; the lines are
      // joined with newlines so writeParagraph emits them as separate paragraphs.
      EmptyGraphics2 g2 = new EmptyGraphics2();
      pt.paint(g2, bounds.x, bounds.y, bounds.width, bounds.height);
      String[] rtfLines = new String[g2.lines.size()];

      for(int i = 0; i < rtfLines.length; i++) {
         rtfLines[i] = (String) g2.lines.get(i);
      }

      StringBuffer buf = new StringBuffer();

      for(int i = 0; i < rtfLines.length; i++) {
         if(i > 0) {
            buf.append("\n");
         }

         buf.append(rtfLines[i]);
      }

      writeParagraph(paintable.getHyperlink(), buf, elem.getFont(), elem.getForeground());
      inHeader = oldHeader;
      writer.print("\\par\\e2");
      // Closes, in order, the text group, \shptxt, \*\shpinst and \shp.
      writer.print("}}}}");
   }

   /**
    * Text boxes backed by a TextPainter become text-box shapes; every other painter is drawn as a
    * picture inside a frame paragraph positioned absolutely on the page.
    */
   private void writePainter(PainterPaintable paintable, Rectangle bounds) {
      ReportElement elem = paintable.getElement();
      Painter painter = paintable.getPainter();

      if((elem instanceof TextBoxElementDef)
         && painter instanceof TextPainter)
      {
         writeTextBox(paintable, bounds);
         return;
      }

      writer.print("\\pard");
      writer.print("\\phpg");
      writer.print("\\posx" + (bounds.x * 20));
      writer.print("\\pvpg");
      writer.print("\\posy" + (bounds.y * 20));
      writer.print("{");

      // The paintable and its bounds are passed on, so writePainter paints the paintable itself,
      // shifted to the bounds origin, and sizes the picture to the bounds.
      writePainter(paintable.getHyperlink(), paintable, painter, new Size(bounds.getSize()), elem.getForeground(),
                   getBackgroundColor(elem), bounds);

      writer.print("}");
   }

   /**
    * Returns the \fs value in half points: the point size times 1.8 up to 10, 1.85 at 11 and 1.9
    * from 12, rounded; sizes 10, 11 and 12 give 18, 20 and 23.
    */
   private int getFontSize(Font font) {
      int size = font.getSize();
      size = (int) Math.round(
         size * (size > 10 ? (size > 11 ? 1.9 : 1.85) : 1.8));
      return size;
   }

   /**
    * Writes the part of a table that a paintable shows on its page as RTF rows positioned at the
    * paintable's bounds: repeated header rows and columns, then the body region. Each row sets
    * height, padding and position; each cell sets merge flags, borders, vertical alignment,
    * background and right edge before its content. Components, images and painters are embedded as
    * pictures, strings and other values as paragraphs.
    */
   private void writeTable(TablePaintable paintable, Rectangle bounds) {
      ReportElement elem = paintable.getElement();
      Font font = elem.getFont();

      writer.print("{");
      TableLens table = paintable.getTable();
      Rectangle region = paintable.getTableRegion();
      PerRegionTableLens prtlens = null;
      TableLens nested = table;

      // The filter chain is walked to its base; the PerRegionTableLens nearest the base wins and
      // is told which region this page shows.
      while(nested instanceof TableFilter) {
         if(nested instanceof PerRegionTableLens) {
            prtlens = (PerRegionTableLens) nested;
         }

         nested = ((TableFilter) nested).getTable();
      }

      if(prtlens != null) {
         prtlens.setRegion(region);
      }

      SpanMap map = paintable.getSpanMap();
      Insets pad = paintable.getPadding();
      Color background = getBackgroundColor(elem);

      // A positive left padding shifts the whole table right; \trpaddl below also pads the cells.
      if(pad != null && pad.left > 0) {
         bounds.x += pad.left;
      }

      // The element font is the default for the table group; cells with their own font override it
      // in writeParagraph.
      writer.print("\\f" + fontmap.get(font) + "\\fs" + getFontSize(font));

      // Rows are visited as in processColor: header rows first, then a jump to region.y.
      for(int i = 0; i < region.y + region.height; i++) {
         if(i >= table.getHeaderRowCount() && i < region.y){
            i = region.y;
         }

         // Rows that SpanTableLens marks as split are written only when they are the first row of
         // the region, so a row continued from the previous page appears once.
         if(table instanceof SpanTableLens &&
            ((SpanTableLens) table).isSplitRow(i) && i != region.y)
         {
            continue;
         }

         writer.print("\\trowd\\trgaph108");
         // The row height starts from a large sentinel and takes the smallest cell height in the
         // row; a non-negative table row height caps it.
         int h = 10000000;

         for(int j = 0; j < region.x + region.width; j++) {
            if(j >= table.getHeaderColCount() && j < region.x){
               j = region.x;
            }

            Bounds b = paintable.getCellBounds(i, j, false);
            Rectangle rect = b.getRectangle();
            h = rect.height < h ? rect.height : h;
         }

         if(table.getRowHeight(i) >= 0) {
            h = Math.min(table.getRowHeight(i), Math.max(0, h));
         }

         boolean lineMode = false;

         if(h >= 0) {
            // a negative row height is an exact height
            if((h - 2) % 3 == 0) {
               writer.print("\\trrh" + (3 - h * 20));
            }
            else {
               // A height of 0 becomes a 10-twip exact height written as a single empty cell;
               // other heights become exact heights of h*20 twips, so 15 gives \trrh-300.
               writer.print("\\trrh" + (h == 0 ? -10 : -h * 20));
               lineMode = h == 0;
            }
         }

         // Each row repeats the table's absolute page position in twips.
         writer.print("\\tphpg\\tposx" + (bounds.x * 20) +
            "\\tpvpg\\tposy" + (bounds.y * 20));
         writer.print("\\tdfrmtxtLeft187\\tdfrmtxtRight187");

         // cell padding units in twips
         writer.print("\\trpaddfl3\\trpaddfr3");

         if(pad != null) {
            if(pad.top > 0) {
               writer.print("\\trpaddt" + pad.top * 20);
            }

            if(pad.left > 0) {
               writer.print("\\trpaddl" + pad.left * 20);
            }

            if(pad.bottom > 0) {
               writer.print("\\trpaddb" + pad.bottom * 20);
            }

            if(pad.right > 0) {
               writer.print("\\trpaddr" + pad.right * 20);
            }
         }

         // Rows inside the header count are marked as header rows with \trhdr.
         if(i < table.getHeaderRowCount()) {
            writer.print("\\trhdr");
         }

         float cellX = 0f;

         if(lineMode) {
            writer.print("{\\cell}");
            writer.print("\\row");
            continue;
         }

         for(int j = 0; j < region.x + region.width; j++) {
            if(j >= table.getHeaderColCount() && j < region.x){
               j = region.x;
            }

            // Span rectangles hold x and y offsets to the span's anchor cell, zero at the anchor
            // and negative in covered cells, plus the span width and height; pi and pj point at
            // the anchor.
            Rectangle span = map.get(i, j);
            int pi = i;
            int pj = j;
            float extraw = 0;

            if(span != null) {
               pi = i + span.y;
               pj = j + span.x;
            }

            Bounds printB = null;

            // Cells spanning further rows use the span's clip; others use their print bounds. A
            // cell with no printable width or height writes nothing, not even a \cell.
            if(span != null && (span.height - span.y > 1)) {
               printB = paintable.getCellClip(i, j, span,
                  paintable.getCellBounds(i, j, false), 1.0f, 1.0f, false);
            }
            else {
               printB = paintable.getPrintBounds(i, j, false);
            }

            if(printB.width <= 0 || printB.height <= 0) {
               continue;
            }

            // A negative row offset marks a vertically merged continuation, except for
            // SpanTableLens tables; a span over more than one row starts a merge.
            if(span != null) {
               if(span.y < 0 && !(table instanceof SpanTableLens)) {
                  writer.print("\\clvmrg");
               }
               else if(span.height > 1) {
                  writer.print("\\clvmgf");
               }
            }

            // The outer top border (row -1) goes on row 0 and on the first body row of a page,
            // unless that row directly follows the header rows.
            if(i == 0 || (i != table.getHeaderRowCount() && i == region.y)) {
               int lb = table.getRowBorder(-1, j);

               if(lb != 0) {
                  Color ctop = table.getRowBorderColor(-1, j);

                  if(ctop != null) {
                     writer.print("\\clbrdrt" + getBorder(lb) +
                        "\\brdrcf" + colormap.get(ctop));
                  }
               }
            }

            // The outer left border (column -1) goes on column 0, and on the region's first column
            // when the table has no header columns.
            if(j == 0 || ((table.getHeaderColCount() == 0) && j == region.x)) {
               int lb = table.getColBorder(i, -1);

               if(lb != 0) {
                  Color ctop = table.getColBorderColor(i, -1);

                  if(ctop != null) {
                     writer.print("\\clbrdrl" + getBorder(lb) +
                        "\\brdrcf" + colormap.get(ctop));
                  }
               }
            }

            // The bottom border comes from the last row of a span; on the region's last row the
            // table's final row border is used instead, so a table cut by a page break still shows
            // its closing border.
            int lb = table.getRowBorder(i + (span == null ? 0 : span.height - 1), j);

            if(i == region.y + region.height - 1) {
               int lst = table.getRowCount() - 1;
               int endRowBorder = table.getRowBorder(lst, j);

               if(endRowBorder != 0) {
                  Color cbottom = table.getRowBorderColor(lst, j);

                  if(cbottom != null) {
                     writer.print("\\clbrdrb" + getBorder(endRowBorder) +
                                  "\\brdrcf" + colormap.get(cbottom));
                  }
               }
            }
            else {
               if(lb != 0) {
                  Color cbottom = table.getRowBorderColor(i, j);

                  if(cbottom != null) {
                     writer.print("\\clbrdrb" + getBorder(lb) +
                        "\\brdrcf" + colormap.get(cbottom));
                  }
               }
            }

            // The right border comes from the span's last column, and its line width is added to
            // the cell width.
            lb = table.getColBorder(i, j + (span == null ? 0 : span.width - 1));

            if(lb != 0) {
               Color cleft = table.getColBorderColor(i, j);

               if(cleft != null) {
                  writer.print("\\clbrdrr" + getBorder(lb) +
                     "\\brdrcf" + colormap.get(cleft));
               }

               extraw += Common.getLineWidth(lb);
            }

            int align = table.getAlignment(i, j);

            // Vertical alignment bits are tested 0x8, 0x10, 0x20 in that order; with none set no
            // word is written.
            if((align & 0x8) != 0) {
               writer.print("\\clvertalt ");
            }
            else if((align & 0x10) != 0) {
               writer.print("\\clvertalc ");
            }
            else if((align & 0x20) != 0) {
               writer.print("\\clvertalb ");
            }

            Color cbg = null;

            // A horizontal span takes its background from the anchor column, a vertical one from
            // the anchor row; the element background is the fallback, and the Color.white instance
            // is never written.
            if(span != null) {
               if(span.width > 1) {
                  cbg = table.getBackground(i, j + span.x);
               }
               else {
                  cbg = table.getBackground(i + span.y, j);
               }
            }
            else {
               cbg = table.getBackground(i, j);
            }

            cbg = (cbg == null) ? background : cbg;

            if(cbg != null && cbg != Color.white) {
               writer.print("\\clcbpat" + colormap.get(cbg));
            }

            writer.print("\\cltxlrtb");

            // \cellx is the running right edge from the table's left in twips; cells 50 and 80
            // wide give \cellx1000 then \cellx2600.
            cellX += printB.width + extraw;
            writer.print("\\clftsWidth3\\clwWidth");
            writer.print(Math.round((printB.width + extraw) * 20) + "\\cellx" +
                         Math.round(cellX * 20));

            writer.print("\\phpg\\posx" + (bounds.x * 20));
            writer.print("\\pvpg\\posy" + (bounds.y * 20));
            writeAlignment(align);
            writer.print("\\li0\\ri0\\widctlpar\\intbl\\tphpg\\tposx" +
               (bounds.x * 20) + "\\tpvpg\\tposy" + (bounds.y * 20));
            writer.print("\\dxfrtext187\\dfrmtxtx187\\dfrmtxty0\\aspalpha\\aspnum");

            writer.print("\\faauto\\adjustright\\rin0\\lin0 ");
            writer.print("{");

            Object val = null;
            Rectangle spanxy = paintable.getSpanMap().get(pi, pj);

            // The value is read from the anchor cell unless the cell lies right of a horizontal
            // span's anchor; for a vertical continuation the distance to the anchor must not
            // exceed one and a half times the anchor's span height.
            if(span == null || span.x >= 0 && (span.y >= 0 || -span.y <=
               spanxy.height + spanxy.height / 2))
            {
               val = paintable.getValue(pi, pj);
            }

            Color fg = table.getForeground(i, j);
            Color cFg = (fg == null) ? elem.getForeground() : fg;
            Hyperlink.Ref hyperRef = null;

            if(val != null) {
               Object hyper = table.getObject(0, j);
               hyperRef = paintable.getHyperlink(i, j);
            }

            Bounds b = null;

            if(span != null && span.height - span.y >= 1) {
               b = paintable.getCellClip(i, j, span,
                  paintable.getCellBounds(i, j, false), 1.0f, 1.0f, false);
            }
            else {
               b = paintable.getPrintBounds(i, j, false);
            }

            // Cell insets shrink the box used for painter alignment and text layout; the RTF cell
            // width written above is unaffected.
            Insets inset = paintable.getTable().getInsets(i, j);

            if(inset != null) {
               b.x += inset.left;
               b.y += inset.top;
               b.width -= (inset.left + inset.right);
               b.height -= (inset.top + inset.bottom);
            }

            // Components and images are embedded at their preferred size; painters are aligned in
            // the cell by their preferred size unless a presenter asks to fill it.
            if(val instanceof Component) {
               Component comp = (Component) val;
               writePainter(hyperRef, null, new ComponentPainter(comp), null, cFg, cbg, null);
            }
            else if(val instanceof Image) {
               Image img = (Image) val;
               ImagePainter pt = new ImagePainter(img);
               writePainter(hyperRef, null, pt, null, cFg, cbg, null);
            }
            else if(val instanceof Painter) {
               Painter pt = (Painter) val;
               Bounds bds = b;
               boolean fill = false;

               if(val instanceof PresenterPainter) {
                  PresenterPainter ppt = (PresenterPainter) val;
                  fill = ppt.getPresenter().isFill();
               }

               Dimension dim = pt.getPreferredSize();

               if(!fill) {
                  bds = Common.alignCell(b, new Size(dim), align);
               }

               Rectangle area = new Rectangle((int) bds.width, (int) bds.height);
               writePainter(hyperRef, null, (Painter) val, null, cFg, cbg, area);
            }
            else if(val instanceof String) {
               String text = (String) val;
               Font cfont = table.getFont(i, j);
               cfont = (cfont == null) ? font : cfont;
               boolean wrapText = table.isLineWrap(i, j);

               TablePaintable.CellText cellobj = paintable.getCellText(
                  i, j, val, b, align, true, cfont, null, span,
                  span == null ? null : paintable.getCellClip(i, j, span, b, 1f, 1f, false), 1f, 1f);

               if(cellobj != null) {
                  // Without a span or wrapping, the laid-out lines are cut to as many as fit the
                  // cell height; a 30-point cell with 12-point lines keeps round(2.5) = 3.
                  if(span == null && !wrapText) {
                     // need to limit text length.
                     float lh = Common.getHeight(cfont, null);
                     Bounds bounds2 = cellobj.getBounds();
                     int maxc = Math.round(bounds2.height / lh);
                     Vector lines = cellobj.getLines();

                     if(maxc < lines.size()) {
                        lines.setSize(maxc);
                     }
                  }

                  // Unwrapped text is joined with the cell width as its limit, wrapped text with
                  // the cell height plus one.
                  if(!wrapText) {
                     text = cellobj.getText("\n", b.width, 0.0,
                        cfont);
                  }
                  else {
                     text = cellobj.getText("\n", 0.0, b.height + 1, cfont);
                  }
               }

               writeParagraph(hyperRef, text, cfont, cFg);
            }
            else if(val != null) {
               Font cfont = table.getFont(i, j);
               cfont = (cfont == null) ? font : cfont;
               writeParagraph(hyperRef, val, cfont, cFg);
            }

            writer.print("\\cell}");

            // After a horizontal span's anchor cell the covered columns are skipped, so the span
            // is written as one RTF cell.
            if(span != null && span.width > 1 && span.x == 0) {
               j += span.width - 1;
            }
         }

         writer.print("\\row");
      }

      writer.print("}");
   }

   // write the fill line of a tab
   private void writeTab(TabPaintable paintable, Rectangle bounds) {
      // Style 0 means no fill and writes nothing. The line sits near the text's bottom: top y plus
      // font height, less the line width and one more point, in twips; with a font height of 14
      // and line width 1, y 100 gives (100 + 14 - 1 - 1) * 20 = 2240.
      ReportElement elem = paintable.getElement();
      int style = paintable.getFill();

      if(style == 0) {
         return;
      }

      FontMetrics metrics = Common.getFontMetrics(elem.getFont());
      int y = (int) (bounds.y + Common.getHeight(elem.getFont(), metrics) -
         Common.getLineWidth(style) - 1) * 20;
      Color fgc = elem.getForeground();
      writer.print("\\par\\pard");
      writer.print(" \\phpg");
      writer.print("\\posx" + (bounds.x * 20));
      writer.print(" \\pvpg");
      writer.print("\\posy" + (bounds.y * 20));
      writer.print("{");
      writer.print("{\\par}{\\shp{\\*\\shpinst\\shpleft" + (bounds.x * 20) +
         "\\shptop" + y);
      writer.print("\\shpright" + ((bounds.x + bounds.width) * 20) +
         "\\shpbottom" + y + "\\shpwr1");
      writer
         .print("\\shpbxpage\\shpbypage{\\sp{\\sn shapeType}{\\sv 20}}");
      writer.print("{\\sp{\\sn shapePath}{\\sv 4}}}");
      writer.print(getLineProperty(paintable.getFill()));
      writer.print("{\\shprslt{\\*\\do\\dobxcolumn\\dobypara");
      writer.print("\\dodhgt8192\\dpline\\dpptx0\\dppty0");
      writer.print("\\dpx0\\dpy0\\dpxsize" + (getPageWidth()) +
         "\\dpysize30");
      writer.print("\\dplinecor0\\dplinecog0\\dplinecob0}}}");
      writer.print("}");
   }

   /**
    * Writes grid cells as bordered shapes. Span cells are normalized to their anchor and
    * remembered, so each merged cell is written once; a cell is written only if it has bounds and
    * either a colored top border or a background, and its top border style is then used for the
    * whole box.
    */
   private void writeGrid(GridPaintable paintable, Rectangle bounds) {
      // map of written cells
      Hashtable map = new Hashtable();

      for(int i = 0; i < paintable.getRowCount(); i++) {
         int r = i + paintable.getTopRow();

         for(int j = 0; j < paintable.getColCount(); j++) {
            Rectangle span = paintable.getCellSpan(r, j);

            if(span != null) {
               // The key is built from the grid-relative row and anchored column; Rectangle(int,
               // int) stores them as width and height, which is enough for equality lookups.
               span = new Rectangle(i + span.y, j + span.x);
            }

            Rectangle spencell = span == null ? new Rectangle(i, j) : span;

            // skip cells that are already written
            if(map.get(spencell) != null) {
               continue;
            }

            map.put(spencell, spencell);
            Rectangle b = paintable.getCellBounds(r, j);
            Insets bb = paintable.getCellBorder(r, j);
            Color cc = paintable.getCellBorderColor(r, j);
            Object p = paintable.getCellBackground(r, j);

            if(b == null || !(bb != null && bb.top != 0 && cc != null ||
               p != null))
            {
               continue;
            }

            writeGridCell(bb == null ? 0 : bb.top, b.x, b.width, b.y, b.height, cc, p);
         }
      }
   }

   /**
    * Draws a band's area as separate shapes behind the text: a filled rectangle for a Color
    * background, then one line shape per nonzero border. border and color are indexed top, left,
    * bottom, right, and coordinates become twips by multiplying by 20.
    */
   private void writeGridCell(int[] border, int x, int width, int y, int height,
      Color[] color, Object background)
   {
      int top = y * 20;
      int left = x * 20;
      int bottom = top + height * 20;
      int right = left + width * 20;

      // Only Color backgrounds are drawn; any other fill object is ignored here.
      if(background != null && background instanceof Color) {
         Color pbg = (Color) background;
         writer.print("{\\shp{\\*\\shpinst");
         writer.print("\\shpleft" + left + "\\shptop" + top +
            "\\shpright" + right + "\\shpbottom" + bottom);
         writer.print("\\shpbxpage\\shpbypage");
         writer.print("\\shpwr3\\shpwrk0");
         writer.print("{\\sp{\\sn fBehindDocument}{\\sv 1}}");
         writer.print("{\\sp{\\sn shapeType}{\\sv 1}}");

         int pcolor = pbg.getBlue() << 16 | (pbg.getGreen() << 8) |
            pbg.getRed();
         writer.print("{\\sp{\\sn fillColor}{\\sv " + pcolor + "}}");
         writer.print("{\\sp{\\sn fFilled}{\\sv 1}}");
         writer.print("{\\sp{\\sn fLine}{\\sv 0}}");
         writer.print("{\\sp{\\sn fLayoutInCell}{\\sv 0}}");
         writer.print("}}");
      }

      // Each edge is a line between two corners of the rectangle, so one of its dimensions is
      // zero; its color is written only when given.
      if(border[0] != 0) {
         writer.print("{\\shp{\\*\\shpinst");
         writer.print("\\shpleft" + left + "\\shptop" + top +
            "\\shpright" + right + "\\shpbottom" + top);
         writer.print("\\shpbxpage\\shpbypage");
         writer.print("\\shpwr2\\shpwrk0");
         writer.print("{\\sp{\\sn fBehindDocument}{\\sv 1}}");
         writer.print("{\\sp{\\sn shapeType}{\\sv 20}}");
         writer.print("{\\sp{\\sn fFillOK}{\\sv 0}}");
         writer.print("{\\sp{\\sn fFilled}{\\sv 0}}");
         writer.print("{\\sp{\\sn fLine}{\\sv 1}}");
         writer.print(getLineProperty(border[0]));
         writer.print("{\\sp{\\sn fLayoutInCell}{\\sv 0}}");

         if(color[0] != null) {
            int lcolor = color[0].getBlue() << 16 | (color[0].getGreen() << 8) |
               color[0].getRed();
            writer.print("{\\sp{\\sn linecolor}{\\sv " + lcolor + "}}");
         }

         writer.print("}}");
      }

      if(border[1] != 0) {
         writer.print("{\\shp{\\*\\shpinst");
         writer.print("\\shpleft" + left + "\\shptop" + top +
            "\\shpright" + left + "\\shpbottom" + bottom);
         writer.print("\\shpbxpage\\shpbypage");
         writer.print("\\shpwr2\\shpwrk0");
         writer.print("{\\sp{\\sn fBehindDocument}{\\sv 1}}");
         writer.print("{\\sp{\\sn shapeType}{\\sv 20}}");
         writer.print("{\\sp{\\sn fFillOK}{\\sv 0}}");
         writer.print("{\\sp{\\sn fFilled}{\\sv 0}}");
         writer.print("{\\sp{\\sn fLine}{\\sv 1}}");
         writer.print(getLineProperty(border[1]));
         writer.print("{\\sp{\\sn fLayoutInCell}{\\sv 0}}");

         if(color[1] != null) {
            int lcolor = color[1].getBlue() << 16 | (color[1].getGreen() << 8) |
               color[1].getRed();
            writer.print("{\\sp{\\sn linecolor}{\\sv " + lcolor + "}}");
         }

         writer.print("}}");
      }

      if(border[2] != 0) {
         writer.print("{\\shp{\\*\\shpinst");
         writer.print("\\shpleft" + left + "\\shptop" + bottom +
            "\\shpright" + right + "\\shpbottom" + bottom);
         writer.print("\\shpbxpage\\shpbypage");
         writer.print("\\shpwr2\\shpwrk0");
         writer.print("{\\sp{\\sn fBehindDocument}{\\sv 1}}");
         writer.print("{\\sp{\\sn shapeType}{\\sv 20}}");
         writer.print("{\\sp{\\sn fFillOK}{\\sv 0}}");
         writer.print("{\\sp{\\sn fFilled}{\\sv 0}}");
         writer.print("{\\sp{\\sn fLine}{\\sv 1}}");
         writer.print(getLineProperty(border[2]));
         writer.print("{\\sp{\\sn fLayoutInCell}{\\sv 0}}");

         if(color[2] != null) {
            int lcolor = color[2].getBlue() << 16 | (color[2].getGreen() << 8) |
               color[2].getRed();
            writer.print("{\\sp{\\sn linecolor}{\\sv " + lcolor + "}}");
         }

         writer.print("}}");
      }

      if(border[3] != 0) {
         writer.print("{\\shp{\\*\\shpinst");
         writer.print("\\shpleft" + right + "\\shptop" + top +
            "\\shpright" + right + "\\shpbottom" + bottom);
         writer.print("\\shpbxpage\\shpbypage");
         writer.print("\\shpwr2\\shpwrk0");
         writer.print("{\\sp{\\sn fBehindDocument}{\\sv 1}}");
         writer.print("{\\sp{\\sn shapeType}{\\sv 20}}");
         writer.print("{\\sp{\\sn fFillOK}{\\sv 0}}");
         writer.print("{\\sp{\\sn fFilled}{\\sv 0}}");
         writer.print("{\\sp{\\sn fLine}{\\sv 1}}");
         writer.print(getLineProperty(border[3]));
         writer.print("{\\sp{\\sn fLayoutInCell}{\\sv 0}}");

         if(color[3] != null) {
            int lcolor = color[3].getBlue() << 16 | (color[3].getGreen() << 8) |
               color[3].getRed();
            writer.print("{\\sp{\\sn linecolor}{\\sv " + lcolor + "}}");
         }

         writer.print("}}");
      }
   }

   /**
    * Draws one text-box shape covering the cell with the given border style on all sides, line
    * color c and an optional Color fill; the text body is empty.
    */
   private void writeGridCell(int border, int x, int width, int y, int height,
                              Color c, Object fill)
   {
      writer.print("{\\shp{\\*\\shpinst");
      writer.print("\\shpleft" + (x * 20) + "\\shptop" + (y * 20) +
         "\\shpright" + ((x * 20) + (width * 20)) + "\\shpbottom" +
         ((y * 20) + (height * 20)) + "\\shpbxpage\\shpbypage");

      writer.print("{\\sp{\\sn fBehindDocument}{\\sv 1}}");

      writer.print("\\shpwr2\\shpwrk0");
      writer.print("{\\sp{\\sn shapeType}{\\sv 202}}"); // text box
      writer.print("{\\sp{\\sn lineType}{\\sv 0}}");

      writer.print(getLineProperty(border));

      writer.print("{\\shptxt\\pard");

      // The \cf word inside \shptxt only sets text color; the shape's line color is written as a
      // packed property, blue*65536 + green*256 + red.
      if(c != null) {
         writer.print("\\cf" + colormap.get(c));
         writer.print("{\\sp{\\sn linecolor}{\\sv " + (c.getBlue() * 256 * 256 +
            c.getGreen() * 256 + c.getRed()) + "}}");
      }

      if(fill instanceof Color) {
         c = (Color) fill;
         writer.print("{\\sp{\\sn fillColor}{\\sv " + (c.getBlue() * 256 * 256 +
            c.getGreen() * 256 + c.getRed()) + "}}");
      }

      writer.print("{");
      writer.print("}}}}");
   }

   /**
    * Draw the given paintable element.
    */
   private void writeSection(SectionPaintable paintable, Rectangle bounds) {
      // number of bands, header and footer
      int count = paintable.getSectionBandCount();
      // y position for current band
      int y = bounds.y;

      // Bands are stacked from bounds.y downward by their heights, each drawn as one box through
      // the four-border writeGridCell, with separators splitting it into further boxes.
      for(int j = 0; j < count; j++) {
         boolean bottom = paintable.getSectionBand(j) == null
            ? false : paintable.getSectionBand(j).isAtBottom();
         // height of band
         int h = (int) paintable.getHeight(j);

         // gather border information
         int[] border = new int[] { paintable.getTopBorder(j),
            paintable.getLeftBorder(j),
            paintable.getBottomBorder(j),
            paintable.getRightBorder(j) };
         Color[] c = new Color[] { paintable.getTopBorderColor(j),
            paintable.getLeftBorderColor(j),
            paintable.getBottomBorderColor(j),
            paintable.getRightBorderColor(j) };

         // merge top border with bottom border of the previous band
         if(j > 0) {
            border[0] = Common.mergeLineStyle(border[0],
                                              paintable.getBottomBorder(j - 1));
            c[0] = Util.mergeColor(c[0], paintable.getBottomBorderColor(j - 1));
         }

         // collapse bands if not the last band
         if(j < count - 1) {
            border[2] = 0;
            c[2] = null;
         }
         // draw only if there is a fill or a border line with a color
         Color fill = paintable.getBackground(j);

         boolean paint = fill != null;

         for(int i = 0; i < border.length && !paint; i++) {
            paint = border[i] != 0 && c[i] != null;
         }

         // draw whole section
         if(paint) {
            // A band flagged as at-bottom is drawn lower by its advance, while y still grows only
            // by the band height.
            writeGridCell(border, bounds.x, bounds.width,
               bottom ? y + (int) paintable.getAdvance(j) : y, h, c,
               fill);
         }

         // draw separators
         int x = bounds.x, lastx = 0;

         // Separator positions are measured from the band's left, so each part's width is the
         // difference from the previous position; positions 100 and 250 give parts 100 and 150
         // wide at x and x + 100.
         for(int sp = 0; sp < paintable.getSeparatorCount(j); sp++) {
            // width of part
            int w = paintable.getSeparatorPosition(j, sp) - lastx;

            // A separator is drawn unless its color is the Color.white instance or its style is 0,
            // and the band background fills its box.
            if(paintable.getSeparatorColor(j, sp) != Color.white &&
               paintable.getSeparatorBorder(j, sp) != 0)
            {
               writeGridCell(paintable.getSeparatorBorder(j, sp), x, w, y, h,
                  paintable.getSeparatorColor(j, sp),
                  paintable.getBackground(j));
            }

            // x position for next separator
            x += w;
            lastx += w;
         }

         y += h;
      }
   }

   /**
    * Write a paintable to stream.
    */
   private void writePaintable(Paintable paintable) {
      // Bounds come from the paintable and are passed to every writer, which multiplies them by 20
      // for twips.
      Rectangle bounds = paintable.getBounds();
      ReportElement elem = paintable.getElement();

      // write a bookmark for the element target
      if(!(paintable instanceof TextPaintable) &&
         !(paintable instanceof ChartPainterPaintable) &&
         elem instanceof BaseElement)
      {
         // Text and chart paintables write their own bookmarks, so they are excluded here; a
         // target longer than 40 characters is cut to 41 as elsewhere.
         String target = ((BaseElement) elem).getTarget();

         if(target != null) {
            if(target != null && target.length() > 40) {
               target = target.substring(0, 41);
            }

            writer.print("{\\*\\bkmkstart " + target + "}");
            writer.print("{\\*\\bkmkend " + target + "}");
         }
      }

      if(paintable instanceof TextPaintable) {
         writeText((TextPaintable) paintable, bounds);
      }
      else if(paintable instanceof SeparatorPaintable) {
         writeSeparator((SeparatorPaintable) paintable, bounds);
      }
      else if(paintable instanceof PainterPaintable) {
         writePainter((PainterPaintable) paintable, bounds);

         // TextPainterPaintable output, including text boxes, gets no trailing paragraph.
         if(!(paintable instanceof TextPainterPaintable)) {
            // add line feed after line/border
            writer.print("\\par\\pard\\phpg\\posx0\\pvpg\\posy0{}");
         }
      }
      else if(paintable instanceof TabPaintable) {
         writeTab((TabPaintable) paintable, bounds);
      }
      else if(paintable instanceof TablePaintable) {
         writeTable((TablePaintable) paintable, bounds);
      }
      else if(paintable instanceof SectionPaintable) {
         writeSection((SectionPaintable) paintable, bounds);
      }
      else if(paintable instanceof GridPaintable) {
         writeGrid((GridPaintable) paintable, bounds);
      }
   }

   /**
    * Write alignment property.
    */
   private void writeAlignment(int align) {
      // Only the first matching bit counts: 0x1 left, then 0x2 center, then 0x4 or 0x80 right;
      // with none set no alignment word is written.
      if((align & 0x1) != 0) {
         writer.print("\\ql ");
      }
      else if((align & 0x2) != 0) {
         writer.print("\\qc ");
      }
      else if((align & 0x4) != 0 ||
              (align & 0x80) != 0)
      {
         writer.print("\\qr ");
      }
   }

   /**
    * Write wrap space.
    */
   private void writeWrapSpace(Insets ins) {
      // Margins are in points and written in EMU, 12700 per point; a null inset writes nothing.
      if(ins == null) {
         return;
      }

      writer.print("{\\sp{\\sn dyWrapDistTop}{\\sv " +
         ins.top * 12700 + "}}");
      writer.print("{\\sp{\\sn dxWrapDistLeft}{\\sv " +
         ins.left * 12700 + "}}");
      writer.print("{\\sp{\\sn dyWrapDistBottom}{\\sv " +
         ins.bottom * 12700 + "}}");
      writer.print("{\\sp{\\sn dxWrapDistRight}{\\sv " +
         ins.right * 12700 + "}}");
   }

   /**
    * Write a painter to stream.
    * @param paintable painter paintable to paint directly, must be given
    *                  together with bounds
    */
   private void writePainter(Hyperlink.Ref ref, PainterPaintable paintable,
      Painter painter, Size size, Color fg, Color bg, Rectangle bounds)
   {
      // Embeds a painter as an RTF picture. The size comes from the bounds, else the painter's
      // preferred size; negative dimensions are thousandths of the printable width, and a positive
      // explicit size overrides both unless clamping happened. An ImagePainter with no background
      // is embedded as PNG; anything else is rendered over its background and written as an
      // uncompressed 24-bit bitmap, both hex-encoded.
      String hyperlink = null;

      // Only link type 1, or type 0 with a link starting with '#', becomes a HYPERLINK field; a
      // leading '#' becomes the \l switch so the link targets a bookmark of that name.
      if(ref != null && (ref.getLinkType() == 1 ||
                         ref.getLinkType() == 0 && ref.getLink().charAt(0) == '#'))
      {
         hyperlink = ref.getLink();
         if(hyperlink.charAt(0) == '#'){
            hyperlink = " \\\\l " + hyperlink.substring(1);
         }

         writer.print("\\field {\\*\\fldinst {HYPERLINK " + hyperlink + "}}{\\fldrslt {");
      }

      String bookmark = null;

      // Charts bracket their picture with a bookmark for the element target, cut to 41 characters
      // when longer than 40; the end mark follows the picture data.
      if(paintable instanceof ChartPainterPaintable) {
         bookmark = ((BaseElement) paintable.getElement()).getTarget();

         if(bookmark != null) {
            if(bookmark.length() > 40) {
               bookmark = bookmark.substring(0, 41);
            }

            writer.print("{\\*\\bkmkstart " + bookmark + "}");
         }
      }

      Dimension d = (bounds != null) ?
         new Dimension(bounds.width, bounds.height) : painter.getPreferredSize();
      Dimension od = null;

      // A ScaledPainter's size is in inches and becomes the display goal size in twips.
      if(painter instanceof ScaledPainter) {
         od = new Dimension(getTWIP(((ScaledPainter) painter).getSize().width),
                            getTWIP(((ScaledPainter) painter).getSize().height));
      }

      boolean corrected = false;

      if(d.width < 0) {
         // Negative sizes are thousandths of the printable width in points: -500 with a 9360-twip
         // width gives 500 * 9360 / 20 / 1000 = 234. The height uses the width too. A result
         // larger than positive bounds is clamped to them and marks the picture as corrected.
         d.width = -d.width * getPageWidth() / 20 / 1000;

         if(bounds != null && d.width > bounds.width && bounds.width > 0)
         {
            d.width = bounds.width;
            corrected = true;
         }
      }

      if(d.height < 0) {
         d.height = -d.height * getPageWidth() / 20 / 1000;

         if(bounds != null && d.height > bounds.height && bounds.height > 0)
         {
            d.height = bounds.height;
            corrected = true;
         }
      }

      // A positive explicit size replaces the pixel size unless clamping happened.
      if(size != null && size.width > 0 && size.height > 0 && !corrected) {
         d.width = (int) size.width;
         d.height = (int) size.height;
      }

      // Rendering fills the background and then draws the painter or paintable on top with the
      // foreground color.
      boolean directPNG = painter instanceof ImagePainter && bg == null;
      Image img = null;

      if(!directPNG) {
         img = Tool.createImage(d.width, d.height, false);
         Graphics g = img.getGraphics();

         if(g instanceof Graphics2D) {
            ((Graphics2D) g).setRenderingHint(
               Common.EXPORT_GRAPHICS, Common.VALUE_EXPORT_GRAPHICS_ON);
         }

         g.setColor(bg);
         g.fillRect(0, 0, d.width, d.height);
         g.setColor(fg);

         if(paintable != null) {
            // The paintable paints in page coordinates, so the graphics is shifted by the bounds
            // origin to land at 0,0.
            g.translate(-bounds.x, -bounds.y);
            paintable.paint(g);
         }
         else {
            painter.paint(g, 0, 0, d.width, d.height);
         }

         g.dispose();
      }

      // \wbmwidthbytes is the row length of 24-bit pixels rounded up to an even byte count: width
      // 5 gives 15 bytes, rounded to 16.
      writer.println("{\\pict" + "\\" + (directPNG ? "pngblip" : "dibitmap0") +
         "\\wbmbitspixel24\\wbmplanes1" +
         "\\wbmwidthbytes" + (((int) Math.ceil(d.width * 3 / 2.0)) * 2));

      writer.print("\\picw" + d.width + "\\pich" + d.height);

      // Scaling is 100% after clamping; otherwise an explicit size gives the percentage of size to
      // pixels, and since d already holds the truncated size this comes out at 100 or just above.
      if(corrected) {
         writer.print("\\picscalex100\\picscaley100");
      }
      else if(size != null && size.width > 0 && size.height > 0)
      {
         writer.print("\\picscalex" + (int) (size.width * 100 / (float) d.width) +
            "\\picscaley" + (int) (size.height * 100 / (float) d.height));
      }

      if(od != null) {
         writer.print("\\picwgoal" + od.width + "\\pichgoal" + od.height);
      }
      else {
         // Without a scaled goal the goal size is pixels times 20 twips; with rtf.image.scale
         // "false" the pixels are first treated as 96 per inch, so 96 pixels give 96 * 72 / 96 *
         // 20 = 1440 instead of 1920.
         String value = ReportEnv.getProperty("rtf.image.scale");

         if("false".equalsIgnoreCase(value)) {
            writer.print("\\picwgoal" + (d.width * 72 / 96 * 20) +
               "\\pichgoal" + (d.height * 72 / 96 * 20));
         }
         else {
            writer.print("\\picwgoal" + (d.width * 20) + "\\pichgoal" + (d.height * 20));
         }
      }

      // write chunk
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      // The 40-byte bitmap info header is written little-endian field by field before the pixel
      // bytes.
      if(!directPNG) {
         write(stream, 40, 4);
         write(stream, d.width, 4);
         write(stream, d.height, 4);
         write(stream, 1, 2); // planes
         write(stream, 24, 2); // bitcount
         write(stream, 0, 4); // compression
         write(stream, 0, 4); // image size
         write(stream, 2835, 4); // resolution x
         write(stream, 2835, 4); // resolution y
         write(stream, 0, 4); // # of colors
         write(stream, 0, 4); // # of important colors
      }

      // Encoding failures are logged, and whatever bytes were produced are still emitted, so the
      // picture group is always closed.
      try {
         if(directPNG) {
            ImagePainter ip = (ImagePainter) painter;
            Common.writePNG(ip.getImage(), stream, true);
         }
         else {
            stream.write(
               Util.getImageBytesRGB(new PixelConsumer(img), Color.white));
         }
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }

      // write bytes as hex digits
      byte[] buffer = stream.toByteArray();
      StringBuffer buf = new StringBuffer();

      // Each byte becomes two lowercase hex digits, high nibble first; 0x3c gives "3c".
      for(int j = 0; j < buffer.length; j++) {
         int c = 0xf0;

         for(int i = 0; i < 2; i++) {
            int v = (buffer[j] & c) >> ((1 - i) * 4);
            buf.append((char) ((v < 10) ? ('0' + v) : ('a' + (v - 10))));
            c = c >> 4;
         }
      }

      String wbm = buf.toString();
      // write lines each 80 chars
      int maxCol = 80;

      // The hex text is written in 80-character lines, each after a newline; the last line holds
      // the remainder.
      for(int i = 0; i < wbm.length(); i += maxCol) {
         try {
            writer.println("");
            String wbm2 = wbm.substring(i,
               i + Math.min(wbm.length() - i, maxCol));
            writer.print(wbm2);
         }
         catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
         }
      }

      if(bookmark != null) {
         writer.print("{\\*\\bkmkend " + bookmark + "}");
      }

      // Closing order is bookmark end, then the two field groups, then the \pict group.
      if(hyperlink != null) {
         writer.print("}}");
      }

      writer.println("}");
   }

   /**
    * Writes the low bytes of v, least significant first; write(stream, 40, 4) gives 28 00 00 00.
    * The mask moves one byte per step, and a failing byte is logged and skipped.
    */
   private void write(OutputStream stream, int v, int bytes) {
      int sh = 0xff;

      for(int i = 0; i < bytes; i++) {
         try {
            stream.write((v & sh) >> (i * 8));
         }
         catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
         }

         sh = sh << 8;
      }
   }

   /**
    * Maps a line style to shape line properties: width in EMU (12700 per point, so thin is 1
    * point, medium 2, thick and double 3), line style and dashing. Style 0 turns the line off and
    * unknown styles write nothing.
    */
   private String getLineProperty(int style) {
      switch(style) {
      case 0:
         return "{\\sp{\\sn fLine}{\\sv 0}}";
      case StyleConstants.THIN_LINE:
         return "{\\sp{\\sn lineWidth}{\\sv 12700}}" +
            "{\\sp{\\sn lineStyle}{\\sv 0}}";
      case StyleConstants.MEDIUM_LINE:
         return "{\\sp{\\sn lineWidth}{\\sv 25400}}" +
            "{\\sp{\\sn lineStyle}{\\sv 0}}";
      case StyleConstants.THICK_LINE:
         return "{\\sp{\\sn lineWidth}{\\sv 38100}}" +
            "{\\sp{\\sn lineStyle}{\\sv 0}}";
      case StyleConstants.DOT_LINE:
         return "{\\sp{\\sn lineWidth}{\\sv 12700}}" +
            "{\\sp{\\sn lineStyle}{\\sv 0}}{\\sp{\\sn lineDashing}{\\sv 2}}";
      case StyleConstants.DASH_LINE:
         return "{\\sp{\\sn lineWidth}{\\sv 12700}}" +
            "{\\sp{\\sn lineStyle}{\\sv 0}}{\\sp{\\sn lineDashing}{\\sv 1}}";
      case StyleConstants.MEDIUM_DASH:
         return "{\\sp{\\sn lineWidth}{\\sv 12700}}" +
            "{\\sp{\\sn lineStyle}{\\sv 0}}{\\sp{\\sn lineDashing}{\\sv 10}}";
      case StyleConstants.LARGE_DASH:
         return "{\\sp{\\sn lineWidth}{\\sv 12700}}" +
            "{\\sp{\\sn lineStyle}{\\sv 0}}{\\sp{\\sn lineDashing}{\\sv 8}}";
      case StyleConstants.DOUBLE_LINE:
         return "{\\sp{\\sn lineWidth}{\\sv 38100}}" +
            "{\\sp{\\sn lineStyle}{\\sv 1}}";
      case StyleConstants.RAISED_3D:
         return "{\\sp{\\sn lineWidth}{\\sv 25400}}" +
            "{\\sp{\\sn lineStyle}{\\sv 3}}";
      case StyleConstants.DOUBLE_3D_RAISED:
         return "{\\sp{\\sn lineWidth}{\\sv 38100}}" +
            "{\\sp{\\sn lineStyle}{\\sv 3}}";
      case StyleConstants.LOWERED_3D:
         return "{\\sp{\\sn lineWidth}{\\sv 25400}}" +
            "{\\sp{\\sn lineStyle}{\\sv 2}}";
      case StyleConstants.DOUBLE_3D_LOWERED:
         return "{\\sp{\\sn lineWidth}{\\sv 38100}}" +
            "{\\sp{\\sn lineStyle}{\\sv 2}}";
      case StyleConstants.ULTRA_THIN_LINE:
         return "{\\sp{\\sn lineWidth}{\\sv 3275}}" +
            "{\\sp{\\sn lineStyle}{\\sv 0}}";
      case StyleConstants.THIN_THIN_LINE:
         return "{\\sp{\\sn lineWidth}{\\sv 6350}}" +
            "{\\sp{\\sn lineStyle}{\\sv 0}}";
      default:
         return "";
      }
   }

   /**
    * Builds a table-cell border word: the border kind, followed for most kinds by \brdrw set to 20
    * times the low four bits of the style. Double borders and the four 3D styles, which map to
    * \brdrsh, carry no width, and unknown styles become a hairline without width.
    */
   private String getBorder(int b) {
      String lw = "\\brdrw" + (20 * (b & 0xf));

      switch(b) {
      case StyleConstants.THIN_LINE:
      case StyleConstants.ULTRA_THIN_LINE:
      case StyleConstants.THIN_THIN_LINE:
         return "\\brdrhair" + lw;
      case StyleConstants.MEDIUM_LINE:
      case StyleConstants.THICK_LINE:
         return "\\brdrth" + lw;
      case StyleConstants.DOT_LINE:
         return "\\brdrdot" + lw;
      case StyleConstants.DASH_LINE:
      case StyleConstants.MEDIUM_DASH:
      case StyleConstants.LARGE_DASH:
         return "\\brdrdash" + lw;
      case StyleConstants.DOUBLE_LINE:
         return "\\brdrdb";
      case StyleConstants.RAISED_3D:
      case StyleConstants.DOUBLE_3D_RAISED:
      case StyleConstants.LOWERED_3D:
      case StyleConstants.DOUBLE_3D_LOWERED:
         return "\\brdrsh";
      default:
         return "\\brdrhair";
      }
   }

   /**
    * Write a color entry into color table.
    */
   private void writeColorTable(Color color) {
      // Null colors are ignored, and a color already present keeps its index.
      if(color == null) {
         return;
      }

      if(colormap.get(color) != null) {
         return;
      }

      // Indexes follow insertion order from 1, matching each entry's position after the empty
      // first entry of \colortbl; the entry is printed at once, so this must only run while prolog
      // has the color table open.
      colormap.put(color, new Integer(colormap.size() +  1));
      writer.print("\\red" + color.getRed() + "\\green" + color.getGreen() +
         "\\blue" + color.getBlue() + ";");
   }

   /**
    * Walks up the parent chain until a SectionBand is found; a parent that is neither a band nor a
    * BaseElement ends the walk with null.
    */
   private SectionBand getSectionBand(Object elem) {
      if(elem instanceof SectionBand) {
         return (SectionBand) elem;
      }
      else if(!(elem instanceof BaseElement)) {
         return null;
      }
      else {
         return getSectionBand(((BaseElement) elem).getParent());
      }
   }

   /**
    * Returns the background color of the specified report elements.
    */
   private Color getBackgroundColor(ReportElement elem) {
      // The background is resolved in order: the element's own, its section band's for elements
      // inside a section, its cell's in a tabular sheet, then the sheet's background when that is
      // a Color. Null means none was found anywhere.
      Color bgcolor = elem.getBackground();

      if(elem instanceof BaseElement) {
         BaseElement bs = (BaseElement) elem;

         if(bgcolor == null && bs.isInSection()) {
            SectionBand band = getSectionBand(bs);
            bgcolor = (band == null) ? null : band.getBackground();
         }
      }

      if(bgcolor == null && sheet != null &&
         sheet instanceof TabularSheet)
      {
         TabularSheet _sheet = (TabularSheet) sheet;
         // The cell position is passed as (pos.y, pos.x), the same row-then-column order
         // processColor uses for getCellBackground.
         Point pos = _sheet.getElementCell(elem);

         if(pos != null) {
            Object bg = _sheet.getCellBackground(pos.y, pos.x);

            if(bg != null && bg instanceof Color) {
               bgcolor = (Color) bg;
            }
         }
      }

      if(bgcolor == null && sheet != null) {
         Object bg = sheet.getBackground();

         if(bg != null && bg instanceof Color) {
            bgcolor = (Color) bg;
         }
      }

      return bgcolor;
   }

   /**
    * Returns the Unicode font name.
    */
   private String getFontName(Font font) {
      // Looks up the lower-cased name in fontnames and writes the mapped family, or the font's own
      // name, with Unicode escaping; "Dialog" becomes "Helvetica".
      String name = font.getName();
      String newname = (String) fontnames.get(name.toLowerCase());
      return getUnicodeString((newname == null) ? name : newname, false);
   }

   /**
    * Converts inches to twips, 72 points per inch and 20 twips per point, truncating: 8.5 gives
    * 12240 and 0.75 gives 1080.
    */
   private int getTWIP(double val) {
      return (int) (val * 72 * 20);
   }

   /**
    * A graphics whose drawString calls append the string to lines in call order; writeTextBox
    * reads lines after painting to get the text box content.
    */
   class EmptyGraphics2 extends EmptyGraphics {
      @Override
      public void drawString(String s, float x, float y) {
         lines.add(s);
      }

      @Override
      public void drawString(String s, int x, int y) {
         lines.add(s);
      }

      ArrayList lines = new ArrayList();
   };

   /**
    * Filled while the prolog tables are written and read by all body writers. The entries are
    * cleared when a new write starts.
    */
   Hashtable fontmap = new Hashtable();  // cache of started fontmap
   /**
    * Maps each registered Color to its 1-based color-table index; filled only during prolog and
    * read by every writer that prints \cf, \chcbpat, \clcbpat or \brdrcf.
    */
   Hashtable colormap = new Hashtable();  // cache of started colormap
   /**
    * Section elements found in header and footer areas, set for the duration of writeBody and null
    * otherwise.
    */
   private Vector inHeaderSectionList = null;
   /**
    * Static and shared by all generators; each constructor puts the same entries again.
    */
   private static Hashtable fontnames = new Hashtable();
   /**
    * Indexed by the ids passed to checkHeaderFooter; index 0 is the candidate tried last on every
    * page.
    */
   final static int[] headers = new int[] { 256, 257, 258, 259 };
   final static int[] footers = new int[] { 512, 513, 514, 515 };
   /**
    * The sheet being written, set by write and read by every step for areas, page setup and
    * backgrounds.
    */
   protected ReportSheet sheet;
   /**
    * True between startHeader and endHeader, and while writeTextBox writes a text box belonging to
    * a header or footer section.
    */
   boolean inHeader = false;
   /**
    * Volatile so that a cancel from another thread is seen by the page loop in writeBody.
    */
   volatile boolean cancelled = false;
   /**
    * Next font-table index; reset to 1 by each write.
    */
   private int fontidx = 1;
   /**
    * Background image built in prolog, embedded by the first writeHeader call and then cleared.
    */
   private ImagePainter bg;
   /**
    * Largest \paperw value writeBody emits, in twips.
    */
   private final int RTF_MAX_WIDTH = 31681;

   private final static int TWIP = 20;
   private final static int resolution = 72;
   private final static int RES_RTF = 96;
   private final static int EMU = 12700; // english metric unit, 914400 per inch
   /**
    * Wraps the stream given to setOutput; all RTF output is printed through it.
    */
   protected PrintWriter writer;
}
