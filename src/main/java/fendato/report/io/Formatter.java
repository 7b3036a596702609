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
import fendato.report.PageLayoutElement;
import fendato.report.PainterElement;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionElement;
import fendato.report.SeparatorElement;
import fendato.report.SpaceElement;
import fendato.report.TOCElement;
import fendato.report.TabElement;
import fendato.report.TableElement;
import fendato.report.TextBoxElement;
import fendato.report.TextElement;
import fendato.report.event.ProgressListener;

import java.io.IOException;

/**
 * A formatter writes a report from its elements rather than from its laid
 * out pages (the report template, the report with its data, RTF, delimited
 * text). BaseFormatter walks the report and calls the write method of each
 * element's kind, between prolog and end. The formatters are created by the
 * factories in fendato.report.io.export.
 */
public interface Formatter {
   /**
    * Write a report: its headers and footers, its elements, then end the
    * output.
    */
   public void write(ReportSheet sheet) throws IOException;

   /**
    * Write an element, by the write method of its kind.
    */
   public void write(ReportElement elem) throws IOException;

   /**
    * Start the output of a report, before its headers and elements.
    */
   public void prolog(ReportSheet sheet) throws IOException;

   /**
    * Start a page header or footer region (0x100 bit set for headers).
    */
   public void startHeader(int type) throws IOException;

   /**
    * Start the header (or footer) of an element.
    * @param id the element id.
    * @param header true for a header, false for a footer.
    */
   public void startHeader(String id, boolean header) throws IOException;

   /**
    * End a header or footer.
    */
   public void endHeader() throws IOException;

   /**
    * End the output.
    */
   public void end() throws IOException;

   /**
    * Write a heading element.
    */
   public void write(HeadingElement elem) throws IOException;

   /**
    * Write a text element.
    */
   public void write(TextElement elem) throws IOException;

   /**
    * Write a form element.
    */
   public void write(FormElement elem) throws IOException;

   /**
    * Write a table element.
    */
   public void write(TableElement elem) throws IOException;

   /**
    * Write a section element.
    */
   public void write(SectionElement elem) throws IOException;

   /**
    * Write a text box element.
    */
   public void write(TextBoxElement elem) throws IOException;

   /**
    * Write a chart element.
    */
   public void write(ChartElement elem) throws IOException;

   /**
    * Write a map element.
    */
   public void write(MapElement elem) throws IOException;

   /**
    * Write a painter element.
    */
   public void write(PainterElement elem) throws IOException;

   /**
    * Write a newline element.
    */
   public void write(NewlineElement elem) throws IOException;

   /**
    * Write a page break element.
    */
   public void write(PageBreakElement elem) throws IOException;

   /**
    * Write an area break element.
    */
   public void write(AreaBreakElement elem) throws IOException;

   /**
    * Write a page layout element.
    */
   public void write(PageLayoutElement elem) throws IOException;

   /**
    * Write a conditional page break element.
    */
   public void write(CondPageBreakElement elem) throws IOException;

   /**
    * Write a space element.
    */
   public void write(SpaceElement elem) throws IOException;

   /**
    * Write a tab element.
    */
   public void write(TabElement elem) throws IOException;

   /**
    * Write a separator element.
    */
   public void write(SeparatorElement elem) throws IOException;

   /**
    * Write a table of contents element.
    */
   public void write(TOCElement elem) throws IOException;

   /**
    * Write a bean element.
    */
   public void write(BeanElement elem) throws IOException;

   /**
    * Write a composite element.
    */
   public void write(CompositeElement elem) throws IOException;

   /**
    * Add a listener told of each element written.
    */
   public void addProgressListener(ProgressListener listener);

   /**
    * Remove a progress listener.
    */
   public void removeProgressListener(ProgressListener listener);
}
