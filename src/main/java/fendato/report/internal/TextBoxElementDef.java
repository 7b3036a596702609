package fendato.report.internal;

import fendato.report.Hyperlink;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.TextBoxElement;
import fendato.report.TextLens;

import fendato.report.filter.HighlightGroup;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.TextBoxElementInfo;
import fendato.report.internal.table.PresenterRef;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * A text box is a painter element whose painter is a TextPainter: the text drawn in a box
 * (a rectangle or a rounded rectangle, with a border and an optional shadow). The text and
 * the box settings are held by the painter.
 */
public class TextBoxElementDef extends PainterElementDef
   implements TextBoxElement, TextBased
{
   /**
    * Create an empty text box.
    */
   public TextBoxElementDef() {
      super();
      setPainter(new TextPainter(this));
   }

   /**
    * Create a text box of a text.
    */
   public TextBoxElementDef(ReportSheet report, TextLens text) {
      this(report, text, -1, -1);
   }

   /**
    * Create a text box of a size in inches (-1 to fit the text).
    */
   public TextBoxElementDef(ReportSheet report, TextLens text, double winch, double hinch) {
      super(report, null, winch, hinch);
      setPainter(new TextPainter(this));
      setTextLens(text);
   }

   private TextPainter getTextPainter() {
      return (TextPainter) getPainter();
   }

   /**
    * Get the text lens the text comes from.
    */
   public TextLens getTextLens() {
      return getTextPainter().getTextLens();
   }

   /**
    * Set the text lens the text comes from.
    */
   public void setTextLens(TextLens text) {
      getTextPainter().setTextLens(text);
   }

   @Override
   public String getText() {
      return getTextPainter().getText();
   }

   @Override
   public void setText(String text) {
      getTextPainter().setText(text);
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

   /**
    * A text box does not advance the text after it.
    */
   @Override
   public int getTextAdvance() {
      return 0;
   }

   @Override
   public boolean isJustify() {
      return getTextPainter().isJustify();
   }

   @Override
   public void setJustify(boolean justify) {
      getTextPainter().setJustify(Boolean.valueOf(justify));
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
   public void setPadding(Insets padding) {
      getTextPainter().setPadding(padding);
   }

   @Override
   public void setBorder(int border) {
      getTextPainter().setBorder(border);
   }

   @Override
   public void setBorders(Insets borders) {
      getTextPainter().setBorders(borders);
   }

   @Override
   public void setTextAlignment(int align) {
      getTextPainter().setTextAlignment(align);
   }

   /**
    * Set the shape of the box, TextPainter RECTANGLE or ROUND_RECTANGLE.
    */
   public void setShape(int shape) {
      getTextPainter().setShape(shape);
   }

   /**
    * Set whether the box casts a shadow.
    */
   public void setShadow(Boolean shadow) {
      getTextPainter().setShadow(shadow);
   }

   /**
    * Set the color of the box border.
    */
   public void setBorderColor(Color color) {
      getTextPainter().setBorderColor(color);
   }

   /**
    * Set the size of the rounded corners of the box.
    */
   public void setCornerSize(Dimension size) {
      getTextPainter().setCornerSize(size);
   }

   @Override
   public HighlightGroup getHighlightGroup() {
      return highlight;
   }

   @Override
   public void setHighlightGroup(HighlightGroup group) {
      this.highlight = group;
   }

   /**
    * Start the highlight over after its group changed: the highlight is applied from the group
    * when the box prints, so there is nothing kept to clear.
    */
   public void resetHighlight() {
   }

   /**
    * Get the presenter the text is shown through.
    */
   public PresenterRef getPresenter() {
      return presenter;
   }

   /**
    * Set the presenter the text is shown through.
    */
   public void setPresenter(PresenterRef presenter) {
      this.presenter = presenter;
   }

   /**
    * Get the binding of the text to data.
    */
   public BindingAttr getBindingAttr() {
      return binding;
   }

   /**
    * Set the binding of the text to data.
    */
   public void setBindingAttr(BindingAttr binding) {
      this.binding = binding;
   }

   /**
    * A text box takes no drill hyperlinks of its value.
    */
   @Override
   public Hyperlink.Ref[] getDrillHyperlinks() {
      return null;
   }

   /**
    * A text box prints as a TextPainterPaintable.
    */
   @Override
   protected PainterPaintable createPaintable(float x, float y, float w, float h,
                                              Dimension pd, int prefW, int prefH,
                                              ReportElement elem, Painter painter,
                                              int offsetX, int offsetY, int rotation)
   {
      return new TextPainterPaintable(x, y, w, h, pd, prefW, prefH, elem, painter,
                                      offsetX, offsetY, rotation);
   }

   @Override
   protected ElementInfo createElementInfo() {
      return new TextBoxElementInfo();
   }

   /**
    * Get the element info, with the box settings its painter holds.
    */
   @Override
   public ElementInfo getElementInfo() {
      TextBoxElementInfo info = (TextBoxElementInfo) super.getElementInfo();
      TextPainter painter = getTextPainter();
      info.setBorder(painter.getBorder());
      info.setBorders(painter.getBorders());
      info.setBorderColor(painter.getBorderColor());
      info.setShape(painter.getShape());
      info.setTextAlignment(painter.getTextAlignment());
      return info;
   }

   /**
    * Set the element info, and the box settings it holds to the painter.
    */
   @Override
   public void setElementInfo(ElementInfo einfo) {
      super.setElementInfo(einfo);
      TextBoxElementInfo info = (TextBoxElementInfo) einfo;
      setBorder(info.getBorder());
      setBorders(info.getBorders());
      setBorderColor(info.getBorderColor());
      setShape(info.getShape());
      setTextAlignment(info.getTextAlignment());
   }

   @Override
   public Object clone() {
      TextBoxElementDef elem = (TextBoxElementDef) super.clone();

      elem.setPainter((Painter) getTextPainter().clone());
      return elem;
   }

   @Override
   public String getType() {
      return "TextBox";
   }

   private String textID;
   private Object data;
   private boolean orphan;
   private HighlightGroup highlight;
   private PresenterRef presenter;
   private BindingAttr binding;
}
