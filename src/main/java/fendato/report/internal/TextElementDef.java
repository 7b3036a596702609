package fendato.report.internal;

import fendato.report.Hyperlink;
import fendato.report.Paintable;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.TextElement;
import fendato.report.TextLens;
import fendato.report.lens.DefaultTextLens;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Vector;

/**
 * A text element prints a text in the flow of the report. The text continues on the line of
 * the elements before it, wraps at the right edge of the area and, when the area is full,
 * continues in the next area.
 */
public class TextElementDef extends BaseElement
   implements TextElement, TextBased, TabSupport, fendato.report.HyperlinkSupport
{
   /**
    * Create an empty text element.
    */
   public TextElementDef() {
      super();
   }

   /**
    * Create a text element of a string.
    */
   public TextElementDef(ReportSheet report, String text) {
      this(report, new DefaultTextLens(text));
   }

   /**
    * Create a text element of a text lens.
    */
   public TextElementDef(ReportSheet report, TextLens text) {
      super(report, false);
      this.text = text;

      if(report != null) {
         justify = report.isCurrentJustify();
         textadv = report.getCurrentTextAdvance();
         orphan = report.isCurrentOrphanControl();
         tabStops = report.getCurrentTabStops();
      }
   }

   /**
    * Get the text lens.
    */
   public TextLens getTextLens() {
      return text;
   }

   /**
    * Set the text lens.
    */
   public void setTextLens(TextLens text) {
      this.text = text;
   }

   @Override
   public String getText() {
      return text == null ? null : text.getText();
   }

   @Override
   public void setText(String str) {
      text = new DefaultTextLens(str);
   }

   /**
    * Get the text as printed (a heading adds its number).
    */
   public String getDisplayText() {
      String str = getText();

      return str == null ? "" : str;
   }

   @Override
   public String getTextID() {
      return textID;
   }

   @Override
   public void setTextID(String id) {
      this.textID = id;
   }

   @Override
   public Object getData() {
      return data;
   }

   @Override
   public void setData(Object data) {
      this.data = data;
   }

   @Override
   public int getTextAdvance() {
      return textadv;
   }

   /**
    * Set the space (points) after each line of the text.
    */
   public void setTextAdvance(int textadv) {
      this.textadv = textadv;
   }

   @Override
   public boolean isJustify() {
      return justify;
   }

   @Override
   public void setJustify(boolean justify) {
      this.justify = justify;
   }

   @Override
   public boolean isOrphanControl() {
      return orphan;
   }

   @Override
   public void setOrphanControl(boolean orphan) {
      this.orphan = orphan;
   }

   @Override
   public int getFillStyle() {
      return fill;
   }

   @Override
   public void setFillStyle(int fill) {
      this.fill = fill;
   }

   @Override
   public double[] getTabStops() {
      return tabStops;
   }

   @Override
   public void setTabStops(double[] pos) {
      this.tabStops = pos;
   }

   /**
    * Get the hyperlink of the text.
    */
   @Override
   public Hyperlink getHyperlink() {
      return link;
   }

   /**
    * Set the hyperlink of the text.
    */
   @Override
   public void setHyperlink(Hyperlink link) {
      this.link = link;
   }

   /**
    * Get the highlights of the text, or null.
    */
   @Override
   public fendato.report.filter.HighlightGroup getHighlightGroup() {
      return highlight;
   }

   /**
    * Set the highlights of the text.
    */
   @Override
   public void setHighlightGroup(fendato.report.filter.HighlightGroup group) {
      this.highlight = group;
   }

   /**
    * Get the presenter that draws the text, or null.
    */
   public fendato.report.internal.table.PresenterRef getPresenter() {
      return presenter;
   }

   /**
    * Set the presenter that draws the text.
    */
   public void setPresenter(fendato.report.internal.table.PresenterRef presenter) {
      this.presenter = presenter;
   }

   /**
    * Get the binding of the text to data, or null.
    */
   public fendato.report.internal.binding.BindingAttr getBindingAttr() {
      return binding;
   }

   /**
    * Set the binding of the text to data.
    */
   public void setBindingAttr(fendato.report.internal.binding.BindingAttr binding) {
      this.binding = binding;
   }

   /**
    * Get the drill hyperlinks of the text's value, or null.
    */
   @Override
   public Hyperlink.Ref[] getDrillHyperlinks() {
      return drillLinks;
   }

   /**
    * Set the drill hyperlinks of the text's value (a value bound to a cell with drill paths).
    */
   public void setDrillHyperlinks(Hyperlink.Ref[] links) {
      this.drillLinks = links;
   }

   /**
    * A text ends its line when it ends with a new line.
    */
   @Override
   public boolean isLastOnLine() {
      String str = getDisplayText();

      return str.endsWith("\n");
   }

   /**
    * Get the size of the text on one line.
    */
   @Override
   public Size getPreferredSize() {
      Font font = getFont();
      FontMetrics fm = Common.getFontMetrics(font);
      String[] lines = Util.split(getDisplayText(), '\n');
      float w = 0;

      for(int i = 0; i < lines.length; i++) {
         w = Math.max(w, Common.stringWidth(lines[i], font, fm));
      }

      return new Size(w, lines.length * getLineHeight());
   }

   /**
    * Get the height of a printed line.
    */
   protected float getLineHeight() {
      Font font = getFont();

      return Common.getHeight(font, Common.getFontMetrics(font)) + getSpacing();
   }

   /**
    * Break the text into the lines that fit a width. The first line starts at an offset.
    */
   protected Vector breakLines(String str, float first, float width) {
      Vector lines = new Vector();
      Font font = getFont();
      String[] paras = Util.split(str, '\n');

      for(int i = 0; i < paras.length; i++) {
         String para = paras[i];

         do {
            float w = lines.size() == 0 ? first : width;
            int idx = Util.breakLine(para, (int) Math.max(w, 1), font, true);

            // a word wider than the rest of a line moves to the next line
            if(idx >= 0 && lines.size() == 0 && first < width &&
               Common.stringWidth(para.substring(0, idx), font) > first)
            {
               lines.add("");
               continue;
            }

            if(idx < 0) {
               lines.add(para);
               para = null;
            }
            else {
               lines.add(para.substring(0, idx));
               para = para.substring(idx);
            }
         }
         while(para != null && para.length() > 0);
      }

      // a trailing new line ends the line, it adds no empty line
      if(str.endsWith("\n") && lines.size() > 1 && "".equals(lines.lastElement())) {
         lines.removeElementAt(lines.size() - 1);
      }

      return lines;
   }

   /**
    * Reset the print state.
    */
   @Override
   public void resetPrint() {
      super.resetPrint();
      lines = null;
      lineIdx = 0;
   }

   /**
    * Move back to the lines of a paintable (it is printed again on the next page).
    */
   public void rewind(Paintable paintable) {
      if(paintable instanceof TextPaintable && lines != null) {
         String str = ((TextPaintable) paintable).getText();
         int n = Util.split(str == null ? "" : str, '\n').length;

         lineIdx = Math.max(0, lineIdx - n);
      }
   }

   /**
    * Print the lines that fit in the area.
    * @return true if lines remain for the next area.
    */
   @Override
   public boolean print(StylePage page, ReportSheet report) {
      super.print(page, report);

      if(!checkVisible()) {
         return false;
      }

      float lineH = getLineHeight();
      float x = report.printHead.x;
      float width = report.printBox.width;

      if(lines == null) {
         lines = breakLines(getDisplayText(), width - x - (float) getIndent() * 72,
                            width - (float) getIndent() * 72);
         lineIdx = 0;
      }

      int n = lines.size() - lineIdx;
      float room = report.printBox.height - report.printHead.y;

      // the lines that fit; at least one at the top of an area
      int fit = (int) (room / lineH);

      if(fit < n && report.printHead.y <= 0) {
         fit = Math.max(fit, 1);
      }

      // orphan control keeps two lines together
      if(orphan && fit == 1 && n > 1 && report.printHead.y > 0) {
         fit = 0;
      }

      if(fit <= 0 && n > 0) {
         return true;
      }

      int cnt = Math.min(fit, n);
      StringBuilder buf = new StringBuilder();
      float w = 0;
      Font font = getFont();
      float py = report.printBox.y + report.printHead.y;
      int start = 0;

      // the first line starts at the head, the lines after it at the left of the area
      if(lineIdx == 0 && x != 0 && cnt > 1) {
         String head = (String) lines.elementAt(0);

         page.addPaintable(createTextPaintable(head,
            report.printBox.x + x + (float) getIndent() * 72, py,
            Common.stringWidth(head, font), lineH, true));
         start = 1;
      }

      for(int i = start; i < cnt; i++) {
         String line = (String) lines.elementAt(lineIdx + i);

         if(i > start) {
            buf.append('\n');
         }

         buf.append(line);
         w = Math.max(w, Common.stringWidth(line, font));
      }

      float px = report.printBox.x + (lineIdx == 0 && start == 0 ? x : 0) +
         (float) getIndent() * 72;
      TextPaintable pt = createTextPaintable(buf.toString(), px, py + start * lineH, w,
                                             (cnt - start) * lineH,
                                             lineIdx == 0 && start == 0);

      page.addPaintable(pt);
      boolean first = lineIdx == 0;
      lineIdx += cnt;

      // a single line continues the line of the report; more lines leave the head after the
      // last line; an empty text has no lines and leaves the head where it was
      String last = cnt == 0 ? "" : (String) lines.elementAt(lineIdx - 1);

      report.printHead.x = (first && cnt <= 1 ? x : 0) + Common.stringWidth(last, font);
      report.printHead.y += cnt * lineH;

      if(lineIdx < lines.size()) {
         setContinuation(true);
         return true;
      }

      return false;
   }

   /**
    * Create the paintable of printed lines.
    * @param str the lines, separated by new lines.
    * @param x left on the page.
    * @param y top on the page.
    * @param w width of the widest line.
    * @param h height of the lines.
    * @param first true for the first lines of the element.
    */
   protected TextPaintable createTextPaintable(String str, float x, float y, float w, float h,
                                               boolean first)
   {
      TextPaintable pt = new TextPaintable(str, x, y, w, h, this, first, str.indexOf('\n') >= 0);

      pt.setHyperlink(link == null ? null : new Hyperlink.Ref(link));
      pt.setDrillHyperlinks(drillLinks);
      return pt;
   }

   /**
    * Create a copy of the element.
    */
   @Override
   public Object clone() {
      TextElementDef elem = (TextElementDef) super.clone();

      elem.lines = null;
      elem.lineIdx = 0;
      return elem;
   }

   @Override
   public String getType() {
      return "Text";
   }

   @Override
   public String toString() {
      return getID() + " [" + getType() + ": " + getText() + "]";
   }

   protected TextLens text;
   private String textID;
   private Object data;
   private int textadv = 3;
   private boolean justify = false;
   private boolean orphan = false;
   private int fill = 0;
   private double[] tabStops;
   private Hyperlink link;
   private fendato.report.filter.HighlightGroup highlight;
   private Hyperlink.Ref[] drillLinks;
   private fendato.report.internal.table.PresenterRef presenter;
   private fendato.report.internal.binding.BindingAttr binding;
   private transient Vector lines;
   private transient int lineIdx = 0;
}
