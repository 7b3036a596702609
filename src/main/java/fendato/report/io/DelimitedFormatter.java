/*
 * Writes each table, form and section element's table data as comma separated text to a UTF-8
 * writer, one line per row. The three table-bearing write methods all go through writeTable, which
 * puts an empty line before every table but the first and passes each cell's text through quote.
 * The writer and the count of tables written are shared by all calls on one formatter. Output is
 * buffered until end, which flushes the writer and turns any write error into an IOException.
 * Every other element hook and layout hook writes nothing.
 */
package fendato.report.io;

import fendato.report.AreaBreakElement;
import fendato.report.BeanElement;
import fendato.report.ChartElement;
import fendato.report.CompositeElement;
import fendato.report.CondPageBreakElement;
import fendato.report.FormElement;
import fendato.report.HeadingElement;
import fendato.report.MapElement;
import fendato.report.NewlineElement;
import fendato.report.PageBreakElement;
import fendato.report.PageLayout;
import fendato.report.PageLayoutElement;
import fendato.report.PainterElement;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.SeparatorElement;
import fendato.report.SpaceElement;
import fendato.report.TOCElement;
import fendato.report.TabElement;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.TabularSheet;
import fendato.report.TextBoxElement;
import fendato.report.TextElement;
import fendato.report.internal.SectionElementDef;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Writes the data of a report as comma separated values (CSV, format 3):
 * each table, form and section writes its rows, a line a row, with an empty
 * line between two tables. A value holding a comma, a quote or a line break
 * is quoted, its quotes doubled. The other elements have no data and are
 * left out.
 */
public class DelimitedFormatter extends BaseFormatter {
   /**
    * Create a formatter writing to a stream (UTF-8).
    */
   public DelimitedFormatter(OutputStream out) {
      // UTF-8 is a standard charset, so the fallback, which uses the platform default encoding, is
      // not expected to run.
      try {
         writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
      }
      catch(java.io.UnsupportedEncodingException ex) {
         writer = new PrintWriter(out);
      }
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

   /**
    * Write the rows of a table.
    */
   protected void writeTable(TableLens table) {
      if(table == null) {
         return;
      }

      // The post-increment sees the old count, so the first table gets no separator line: for the
      // second table, tables is 1, so an empty line is printed and tables becomes 2. A null table
      // returns above and is not counted.
      if(tables++ > 0) {
         writer.println();
      }

      // Rows run until moreRows reports none, not to a fixed row count, and the column count is
      // asked for again on each row.
      for(int r = 0; table.moreRows(r); r++) {
         for(int c = 0; c < table.getColCount(); c++) {
            if(c > 0) {
               writer.print(DELIMITER);
            }

            // A null cell becomes an empty field, so every row keeps the same number of
            // delimiters.
            Object val = table.getObject(r, c);
            writer.print(quote(val == null ? "" : val.toString()));
         }

         writer.println();
      }
   }

   /**
    * Quote a value holding the delimiter, a quote or a line break.
    */
   static String quote(String val) {
      // Values without a comma, quote, carriage return or line feed are written unchanged.
      if(val.indexOf(DELIMITER) < 0 && val.indexOf('"') < 0 &&
         val.indexOf('\n') < 0 && val.indexOf('\r') < 0)
      {
         return val;
      }

      // The whole value is wrapped in quotes and each inner quote is doubled: a"b becomes "a""b",
      // and 1,2 becomes "1,2".
      StringBuilder buf = new StringBuilder("\"");

      for(int i = 0; i < val.length(); i++) {
         char c = val.charAt(i);
         buf.append(c == '"' ? "\"\"" : String.valueOf(c));
      }

      return buf.append('"').toString();
   }

   @Override
   public void end() throws IOException {
      // PrintWriter does not throw on write failures. It only records them, so checkError after
      // the flush is the one place they are reported. The writer is not closed, so the caller's
      // stream stays open.
      writer.flush();

      if(writer.checkError()) {
         throw new IOException("Failed to write the delimited output");
      }
   }

   @Override
   public void prolog(ReportSheet sheet) {
   }

   @Override
   public void startHeader(int type) {
   }

   @Override
   public void startHeader(String id, boolean header) {
   }

   @Override
   public void endHeader() {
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
   public void write(HeadingElement elem) {
   }

   @Override
   public void write(TextElement elem) {
   }

   @Override
   public void write(TextBoxElement elem) {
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
   public void write(NewlineElement elem) {
   }

   @Override
   public void write(PageBreakElement elem) {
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
   public void write(SpaceElement elem) {
   }

   @Override
   public void write(TabElement elem) {
   }

   @Override
   public void write(SeparatorElement elem) {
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

   /**
    * Shared by writeTable and quote, so a change here also changes which values get quoted.
    */
   private static final char DELIMITER = ',';
   private PrintWriter writer;
   /**
    * Counts the non-null tables written so far by this formatter, and decides whether an empty
    * separator line is printed before the next one.
    */
   private int tables = 0;
}
