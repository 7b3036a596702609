package fendato.report.internal;

import fendato.report.Hyperlink;
import fendato.report.ReportElement;
import fendato.report.StyleConstants;
import fendato.report.TextElement;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.Format;

import org.w3c.dom.Element;

/**
 * The paintable of a text of a text element (text, heading, field): the
 * text in its area of the page, in the font, colors and alignment the
 * element had when it was laid out. A text that goes on over several pages
 * gives one paintable per page; the first of them is the first paintable.
 */
public class TextPaintable extends BasePaintable {
   /**
    * Create an empty paintable.
    */
   public TextPaintable() {
   }

   /**
    * Create the paintable of a text.
    * @param text the text.
    * @param x the x position on the page.
    * @param y the y position on the page.
    * @param w the width of the text's area.
    * @param h the height of the text's area.
    * @param elem the element.
    * @param first true if this is the first paintable of the element's text.
    * @param multiLine true if the text is broken into lines in its area.
    */
   public TextPaintable(String text, float x, float y, float w, float h, ReportElement elem,
                        boolean first, boolean multiLine) {
      super(elem);

      this.text = text;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.first = first;
      this.multiLine = multiLine;

      if(elem != null) {
         font = elem.getFont();
         fg = elem.getForeground();
         bg = elem.getBackground();
         align = elem.getAlignment();
         spacing = elem.getSpacing();
      }

      if(elem instanceof TextElement) {
         justify = ((TextElement) elem).isJustify();
      }
   }

   /**
    * Get the text.
    */
   public String getText() {
      return text;
   }

   /**
    * Get the text as it fits in the area: a single line is clipped at the
    * width, broken lines are kept whole.
    */
   public String getClippedText() {
      if(text == null || multiLine) {
         return text;
      }

      return Util.clipString(text, (int) Math.ceil(w), getFont(), null, null);
   }

   /**
    * Get the font.
    */
   public Font getFont() {
      return font == null ? Util.DEFAULT_FONT : font;
   }

   /**
    * Get the foreground color.
    */
   public Color getForeground() {
      return fg;
   }

   /**
    * Get the background color, null for none.
    */
   public Color getBackground() {
      return bg;
   }

   /**
    * Get the alignment, StyleConstants H_* and V_* flags.
    */
   public int getAlignment() {
      return align;
   }

   /**
    * Check if wrapped lines are spread over the width.
    */
   public boolean isJustify() {
      return justify;
   }

   /**
    * Check if the text is broken into lines in its area.
    */
   public boolean isMultiLine() {
      return multiLine;
   }

   /**
    * Check if this is the first paintable of the element's text.
    */
   public boolean isFirstPaintable() {
      return first;
   }

   /**
    * Get the format the text was formatted with, null if none.
    */
   public Format getFormat() {
      return format;
   }

   /**
    * Set the format the text was formatted with.
    */
   public void setFormat(Format format) {
      this.format = format;
   }

   /**
    * Get the hyperlink of the text.
    */
   @Override
   public Hyperlink.Ref getHyperlink() {
      return link;
   }

   /**
    * Set the hyperlink of the text.
    */
   public void setHyperlink(Hyperlink.Ref link) {
      this.link = link;
   }

   /**
    * Set the drill hyperlinks of the text.
    */
   public void setDrillHyperlinks(Hyperlink.Ref[] links) {
      this.dlinks = links;
   }

   /**
    * Get the hyperlink, then the drill hyperlinks, of the text.
    */
   public Hyperlink.Ref[] getHyperlinks() {
      int n = (link == null ? 0 : 1) + (dlinks == null ? 0 : dlinks.length);
      Hyperlink.Ref[] refs = new Hyperlink.Ref[n];
      int i = 0;

      if(link != null) {
         refs[i++] = link;
      }

      for(int k = 0; dlinks != null && k < dlinks.length; k++) {
         refs[i++] = dlinks[k];
      }

      return refs;
   }

   /**
    * Get the bounds on the page.
    */
   @Override
   public Rectangle getBounds() {
      return new Rectangle((int) x, (int) y, (int) Math.ceil(w), (int) Math.ceil(h));
   }

   /**
    * Move the text on the page.
    */
   @Override
   public void setLocation(Point loc) {
      x = loc.x;
      y = loc.y;
   }

   /**
    * Paint the background and the text in its area.
    */
   @Override
   public void paint(Graphics g) {
      if(bg != null) {
         g.setColor(bg);
         Common.fillRect(g, x, y, w, h);
      }

      if(text == null) {
         return;
      }

      Shape oclip = g.getClip();

      g.clipRect((int) x, (int) y, (int) Math.ceil(w) + 1, (int) Math.ceil(h) + 1);
      g.setFont(getFont());
      g.setColor(fg == null ? Color.black : fg);

      String str = text;

      if((getFont().getStyle() & StyleConstants.ALLCAPS) != 0) {
         str = str.toUpperCase();
      }

      int valign = align & (StyleConstants.V_TOP | StyleConstants.V_CENTER |
         StyleConstants.V_BOTTOM);

      Common.paintText(g, str, new Bounds(x, y, w, h), valign == 0 ?
         align | StyleConstants.V_TOP : align, multiLine, justify, spacing);
      g.setClip(oclip);
   }

   /**
    * Write the text with its area and look, as the page archives keep it.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<TextElement X=\"" + x + "\" Y=\"" + y + "\" W=\"" + w + "\" H=\"" + h +
                   "\" First=\"" + first + "\" MultiLine=\"" + multiLine +
                   "\" Justify=\"" + justify + "\" TextAlignment=\"" + align +
                   "\" TextSpacing=\"" + spacing + "\" ");
      writeAttributes(writer);
      writeProperties(writer);

      if(text != null) {
         writer.println("<![CDATA[" + cdata(text) + "]]>");
      }

      writer.println("</TextElement>");
   }

   /**
    * Read the text written by writeXML.
    */
   @Override
   public void parseXML(Element tag) throws Exception {
      elem = new TextElementDef();
      parseAttributes(tag);
      x = Float.parseFloat(Tool.getAttribute(tag, "X"));
      y = Float.parseFloat(Tool.getAttribute(tag, "Y"));
      w = Float.parseFloat(Tool.getAttribute(tag, "W"));
      h = Float.parseFloat(Tool.getAttribute(tag, "H"));
      first = "true".equals(Tool.getAttribute(tag, "First"));
      multiLine = "true".equals(Tool.getAttribute(tag, "MultiLine"));
      justify = "true".equals(Tool.getAttribute(tag, "Justify"));
      align = Integer.parseInt(Tool.getAttribute(tag, "TextAlignment"));
      spacing = Integer.parseInt(Tool.getAttribute(tag, "TextSpacing"));
      font = elem.getFont();
      fg = elem.getForeground();
      bg = elem.getBackground();
      text = Tool.getValue(tag);
   }

   private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException
   {
      in.defaultReadObject();
      // a minimal element, as TabPaintable restores it: its id, type, font and colors
      elem = new BaseElement();
      ((BaseElement) elem).readObjectMin(in);
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      (elem instanceof BaseElement ? (BaseElement) elem : new BaseElement()).writeObjectMin(out);
   }

   private String text;
   private float x, y, w, h;
   private boolean first;
   private boolean multiLine;
   private Font font;
   private Color fg, bg;
   private int align;
   private int spacing;
   private boolean justify;
   private Format format;
   private Hyperlink.Ref link;
   private Hyperlink.Ref[] dlinks;
}
