package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.PainterElement;
import fendato.report.Position;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleConstants;
import fendato.report.StylePage;
import fendato.report.TextBoxElement;
import fendato.report.TextLens;

import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.TextBoxElementInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Vector;

/**
 * A text box prints its text inside a box of a size (inches), with a border, a margin around
 * the box and a padding between the border and the text. Without a size the box takes the width
 * of the area and the height of its text.
 */
public class TextBoxElementDef extends TextElementDef
   implements TextBoxElement, PainterElement
{
   /**
    * Create an empty text box.
    */
   public TextBoxElementDef() {
      super();
   }

   /**
    * Create a text box of a text.
    */
   public TextBoxElementDef(ReportSheet report, TextLens text) {
      this(report, text, -1, -1);
   }

   /**
    * Create a text box of a size in inches (-1 to fit).
    */
   public TextBoxElementDef(ReportSheet report, TextLens text, double winch, double hinch) {
      super(report, text);
      setBlock(true);

      if(winch > 0 && hinch > 0) {
         size = new Size(winch, hinch);
      }

      if(report != null) {
         padding = report.getCurrentCellPadding();
         wrapping = report.getCurrentWrapping();
      }
   }

   /**
    * Get how text wraps around the box, one of the ReportSheet WRAP_* modes.
    */
   public int getWrapping() {
      return wrapping;
   }

   /**
    * Set how text wraps around the box.
    */
   public void setWrapping(int wrapping) {
      this.wrapping = wrapping;
   }

   /**
    * Get the size in inches, or null to fit.
    */
   public Size getSize() {
      return size;
   }

   /**
    * Set the size in inches.
    */
   public void setSize(Size size) {
      this.size = size;
   }

   @Override
   public Insets getMargin() {
      return margin;
   }

   @Override
   public void setMargin(Insets margin) {
      this.margin = margin;
   }

   /**
    * Set the top margin.
    */
   public void setMarginTop(int v) {
      margin.top = v;
   }

   /**
    * Set the left margin.
    */
   public void setMarginLeft(int v) {
      margin.left = v;
   }

   /**
    * Set the bottom margin.
    */
   public void setMarginBottom(int v) {
      margin.bottom = v;
   }

   /**
    * Set the right margin.
    */
   public void setMarginRight(int v) {
      margin.right = v;
   }

   /**
    * Get the padding between the border and the text.
    */
   public Insets getPadding() {
      return padding;
   }

   @Override
   public void setPadding(Insets padding) {
      this.padding = padding;
   }

   /**
    * Get the border line style.
    */
   public int getBorder() {
      return border;
   }

   @Override
   public void setBorder(int border) {
      this.border = border;
   }

   /**
    * Get the border style of each side, or null for the same style on all sides.
    */
   public Insets getBorders() {
      return borders;
   }

   @Override
   public void setBorders(Insets borders) {
      this.borders = borders;
   }

   /**
    * Get the alignment of the text in the box.
    */
   public int getTextAlignment() {
      return textAlign;
   }

   @Override
   public void setTextAlignment(int align) {
      this.textAlign = align;
   }

   private Insets pad() {
      Insets p = padding == null ? new Insets(0, 0, 0, 0) : padding;
      int b = border == 0 ? 0 : 1;

      return new Insets(p.top + margin.top + b, p.left + margin.left + b,
                        p.bottom + margin.bottom + b, p.right + margin.right + b);
   }

   @Override
   public Size getPreferredSize() {
      Insets p = pad();

      if(size != null) {
         return new Size(size.width * 72, size.height * 72);
      }

      Size tsize = super.getPreferredSize();

      return new Size(tsize.width + p.left + p.right, tsize.height + p.top + p.bottom);
   }

   /**
    * Print the box with the lines of the text that fit in it.
    */
   @Override
   public boolean print(StylePage page, ReportSheet report) {
      if(!checkVisible()) {
         return false;
      }

      Insets p = pad();
      float x = report.printBox.x + report.printHead.x;
      float y = report.printBox.y + report.printHead.y;
      float w = size != null ? size.width * 72 : report.printBox.width - report.printHead.x;
      Vector lines = breakLines(getDisplayText(), w - p.left - p.right, w - p.left - p.right);
      float lineH = getLineHeight();
      float h = size != null ? size.height * 72 : lines.size() * lineH + p.top + p.bottom;
      float bx = x + margin.left;
      float by = y + margin.top;
      float bw = w - margin.left - margin.right;
      float bh = h - margin.top - margin.bottom;

      // The box, its shape, shadow, corners and border colour are painted by a text painter.
      TextBoxElementInfo info = (TextBoxElementInfo) getElementInfo();
      TextPainter painter = new TextPainter(this);
      painter.setText(getDisplayText());
      painter.setBorder(border);
      painter.setBorders(borders);
      painter.setBorderColor(info.getBorderColor());

      if(info.getShape() != 0) {
         painter.setShape(info.getShape());
      }

      painter.setCornerSize(cornerSize);
      painter.setShadow(Boolean.valueOf(shadow));
      painter.setPadding(padding);
      painter.setTextAlignment(textAlign);
      page.addPaintable(new TextPainterPaintable(bx, by, bw, bh, new Dimension((int) bw, (int) bh),
                                                 (int) bw, (int) bh, this, painter, 0, 0, 0));

      report.printHead.x += w;
      report.printHead.y += h;
      return false;
   }

   /**
    * Get the anchor position in inches, or null if the box is in the flow.
    */
   @Override
   public Position getAnchor() {
      return anchor;
   }

   /**
    * Set the anchor position in inches.
    */
   @Override
   public void setAnchor(Position anchor) {
      this.anchor = anchor;
   }

   /**
    * Set the layout, PAINTER_BREAKABLE or PAINTER_NON_BREAK.
    */
   @Override
   public void setLayout(int layout) {
      this.layout = layout;
   }

   /**
    * Get the painter of the box, or null.
    */
   @Override
   public Painter getPainter() {
      return painter;
   }

   /**
    * Set the painter of the box.
    */
   @Override
   public void setPainter(Painter painter) {
      this.painter = painter;
   }

   /**
    * Set the shape of the box border, kept in the element info.
    */
   public void setShape(int shape) {
      ((TextBoxElementInfo) getElementInfo()).setShape(shape);
   }

   /**
    * Set whether the box casts a shadow.
    */
   public void setShadow(Boolean shadow) {
      this.shadow = shadow.booleanValue();
   }

   /**
    * Set the color of the box border, kept in the element info.
    */
   public void setBorderColor(Color color) {
      ((TextBoxElementInfo) getElementInfo()).setBorderColor(color);
   }

   /**
    * Set the size of the rounded corners of the box.
    */
   public void setCornerSize(Dimension size) {
      this.cornerSize = size;
   }

   /**
    * Start the highlight over after its group changed: the highlight is applied from the group
    * when the box prints, so there is nothing kept to clear.
    */
   public void resetHighlight() {
   }

   @Override
   protected ElementInfo createElementInfo() {
      return new TextBoxElementInfo();
   }

   @Override
   public Object clone() {
      TextBoxElementDef elem = (TextBoxElementDef) super.clone();

      elem.margin = (Insets) margin.clone();
      return elem;
   }

   @Override
   public String getType() {
      return "TextBox";
   }

   private Size size;
   private Position anchor;
   private int layout;
   private Painter painter;
   private boolean shadow;
   private Dimension cornerSize;
   private int wrapping = ReportSheet.WRAP_NONE;
   private Insets margin = new Insets(0, 0, 0, 0);
   private Insets padding;
   private int border = StyleConstants.THIN_LINE;
   private Insets borders;
   private int textAlign = StyleConstants.H_LEFT | StyleConstants.V_TOP;
}
