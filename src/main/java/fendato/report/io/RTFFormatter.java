package fendato.report.io;

import fendato.report.AreaBreakElement;
import fendato.report.BeanElement;
import fendato.report.ChartElement;
import fendato.report.CompositeElement;
import fendato.report.CondPageBreakElement;
import fendato.report.FormElement;
import fendato.report.HeadingElement;
import fendato.report.MapElement;
import fendato.report.Margin;
import fendato.report.NewlineElement;
import fendato.report.PageBreakElement;
import fendato.report.PageLayout;
import fendato.report.PageLayoutElement;
import fendato.report.PainterElement;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.SeparatorElement;
import fendato.report.Size;
import fendato.report.SpaceElement;
import fendato.report.StyleConstants;
import fendato.report.TOCElement;
import fendato.report.TabElement;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.TabularSheet;
import fendato.report.TextBoxElement;
import fendato.report.TextElement;
import fendato.report.internal.SectionElementDef;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Writes a report as an RTF document that flows as a word processor lays
 * it out (format 4), unlike RTFGenerator, which places the laid out pages:
 * the text elements as paragraphs with their font and alignment, the
 * tables, forms and sections as RTF tables, the page header and footer,
 * newlines, tabs, separators and page breaks. Images, charts and other
 * painted elements are left out.
 */
public class RTFFormatter extends BaseFormatter {
   /**
    * Create a formatter writing to a stream.
    */
   public RTFFormatter(OutputStream out) {
      writer = new PrintWriter(out);
   }

   /**
    * Write the document header and the page margins.
    */
   @Override
   public void prolog(ReportSheet sheet) {
      writer.println("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Helvetica;}" +
                     "{\\f1\\froman Times;}{\\f2\\fmodern Courier;}}");
      Margin margin = sheet.getMargin();

      if(margin != null) {
         writer.println("\\margl" + twips(margin.left) + "\\margr" +
            twips(margin.right) + "\\margt" + twips(margin.top) + "\\margb" +
            twips(margin.bottom));
      }

      // the printable width, for the cells of the tables
      Size size = sheet.getPageSize();
      double pwidth = size == null ? 8.5 : size.width;

      width = twips(pwidth - (margin == null ? 2 : margin.left + margin.right));
   }

   /**
    * Start a page header or footer region; the default regions are the
    * document's header and footer, the others are kept out of the text.
    */
   @Override
   public void startHeader(int type) {
      writer.println(type == 256 ? "{\\header " : type == 512 ? "{\\footer " :
                     "{\\*\\fendatoheader ");
   }

   /**
    * The headers of elements are kept out of the text.
    */
   @Override
   public void startHeader(String id, boolean header) {
      writer.println("{\\*\\fendatoheader ");
   }

   @Override
   public void endHeader() {
      writer.println("\\par}");
   }

   /**
    * End the document and flush the output.
    */
   @Override
   public void end() throws IOException {
      writer.println("}");
      writer.flush();

      if(writer.checkError()) {
         throw new IOException("Failed to write the RTF output");
      }
   }

   @Override
   public void write(TextElement elem) {
      writeParagraph(elem, elem.getText());
   }

   @Override
   public void write(HeadingElement elem) {
      writeParagraph(elem, elem.getText());
   }

   @Override
   public void write(TextBoxElement elem) {
      writeParagraph(elem, elem.getText());
   }

   @Override
   public void write(TableElement elem) {
      writeTable(elem.getTable());
   }

   @Override
   public void write(FormElement elem) {
      writeTable(((TableElement) elem).getTable());
   }

   @Override
   public void write(SectionElement elem) {
      writeTable(((SectionElementDef) elem).getTable());
   }

   @Override
   public void write(NewlineElement elem) {
      writer.println("\\par");
   }

   @Override
   public void write(PageBreakElement elem) {
      writer.println("\\page");
   }

   @Override
   public void write(SpaceElement elem) {
      writer.print(" ");
   }

   @Override
   public void write(TabElement elem) {
      writer.print("\\tab ");
   }

   @Override
   public void write(SeparatorElement elem) {
      writer.println("\\pard\\brdrb\\brdrs\\brdrw10\\brsp20 \\par\\pard");
   }

   /**
    * Write a text as a paragraph with the element's font and alignment.
    */
   protected void writeParagraph(ReportElement elem, String text) {
      int align = elem.getAlignment();
      Font font = elem.getFont();

      writer.print("\\pard" + ((align & StyleConstants.H_CENTER) != 0 ? "\\qc" :
         (align & StyleConstants.H_RIGHT) != 0 ? "\\qr" : "\\ql") + "{");

      if(font != null) {
         String name = font.getName().toLowerCase();
         writer.print((name.startsWith("serif") || name.startsWith("times") ?
            "\\f1" : name.startsWith("mono") || name.startsWith("courier") ?
            "\\f2" : "\\f0") + "\\fs" + font.getSize() * 2 +
            (font.isBold() ? "\\b" : "") + (font.isItalic() ? "\\i" : "") + " ");
      }

      writer.print(escape0(text == null ? "" : text));
      writer.println("}\\par");
   }

   /**
    * Write the rows of a table as an RTF table of equal columns.
    */
   protected void writeTable(TableLens table) {
      if(table == null || table.getColCount() == 0) {
         return;
      }

      int cols = table.getColCount();
      int cw = width / cols;

      for(int r = 0; table.moreRows(r); r++) {
         writer.print("\\trowd\\trgaph60");

         for(int c = 0; c < cols; c++) {
            writer.print("\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs" +
               "\\clbrdrr\\brdrs\\cellx" + cw * (c + 1));
         }

         writer.println();

         for(int c = 0; c < cols; c++) {
            Object val = table.getObject(r, c);
            boolean header = r < table.getHeaderRowCount();

            writer.print("\\pard\\intbl{" + (header ? "\\b " : "") +
               escape0(val == null ? "" : val.toString()) + "}\\cell");
         }

         writer.println("\\row");
      }

      writer.println("\\pard");
   }

   /**
    * Escape the RTF special characters; characters beyond ASCII are
    * written as unicode.
    */
   private static String escape0(String text) {
      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);

         if(c == '\\' || c == '{' || c == '}') {
            buf.append('\\').append(c);
         }
         else if(c == '\n') {
            buf.append("\\line ");
         }
         else if(c > 0x7f) {
            buf.append("\\u").append((int) (short) c).append('?');
         }
         else {
            buf.append(c);
         }
      }

      return buf.toString();
   }

   private static int twips(double inches) {
      return (int) Math.round(inches * 1440);
   }

   @Override
   protected void startGrid(int rowCount, int colCount) {
   }

   @Override
   protected void endGrid() {
   }

   @Override
   protected void startRow(TabularSheet sheet, int row) {
   }

   @Override
   protected void endRow() {
   }

   @Override
   protected void startCell(TabularSheet sheet, int row, int col, Object bg,
                            Insets borders, Color bcolor, Rectangle span,
                            String autosize, boolean repeat)
   {
   }

   @Override
   protected void endCell() {
   }

   @Override
   protected void writeSectionBand(SectionBand band) {
   }

   @Override
   protected void writeShapes(PageLayout.Shape[] shapes) {
   }

   @Override
   public void write(ChartElement elem) {
   }

   @Override
   public void write(MapElement elem) {
   }

   @Override
   public void write(PainterElement elem) {
   }

   @Override
   public void write(AreaBreakElement elem) {
   }

   @Override
   public void write(PageLayoutElement elem) {
   }

   @Override
   public void write(CondPageBreakElement elem) {
   }

   @Override
   public void write(TOCElement elem) {
   }

   @Override
   public void write(BeanElement elem) {
   }

   @Override
   public void write(CompositeElement elem) {
   }

   private PrintWriter writer;
   private int width = twips(6.5);
}
