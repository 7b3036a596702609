/*
 * Paints on another graphics in dimmed colors by wrapping it and passing almost every call
 * straight through. Only color state is changed: setColor, setPaint with a Color, setBackground
 * and setXORMode hand the wrapped graphics a color moved halfway to light gray by dim. The
 * undimmed color is kept in a field so getColor returns what the caller set, while the wrapped
 * graphics holds the dimmed one. Shapes, text and lines drawn afterwards take the dimmed color
 * because they are drawn by the wrapped graphics.
 */
package fendato.report.internal;

import java.awt.*;
import java.awt.RenderingHints.Key;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A graphics that paints on another graphics in dimmed colors, the way a
 * disabled form field is shown.
 */
public class DimGraphics extends Graphics2D {
   /**
    * Create a graphics that paints dimmed on a graphics.
    */
   public DimGraphics(Graphics g) {
      // The cast requires a Graphics2D; any other Graphics throws ClassCastException here.
      this.g = (Graphics2D) g;
      // The caller's color is read before dimming so that getColor can return it unchanged.
      this.color = g.getColor();
      this.g.setColor(dim(color));
   }

   /**
    * Get a color halfway to light gray.
    */
   protected static Color dim(Color c) {
      // A null color passes through as null instead of failing on getRed.
      if(c == null) {
         return null;
      }

      // Each channel is averaged with 192 by integer division, so results stay between 96 and 223;
      // for example black (0,0,0) becomes (96,96,96), and white 255 becomes (255+192)/2 = 223.
      // Alpha is kept as is.
      return new Color((c.getRed() + 192) / 2, (c.getGreen() + 192) / 2,
         (c.getBlue() + 192) / 2, c.getAlpha());
   }

   /**
    * Create a dimmed copy.
    */
   @Override
   public Graphics create() {
      // g.create() copies the wrapped graphics, whose color is already dimmed, and the constructor
      // dims it again and records that dimmed value. Calling setColor with the kept undimmed color
      // restores one level of dimming: without it, black would go 0 to 96 to 144 and getColor on
      // the copy would return 96.
      DimGraphics copy = new DimGraphics(g.create());
      copy.setColor(color);
      return copy;
   }

   /**
    * Get the color last set (not dimmed).
    */
   @Override
   public Color getColor() {
      return color;
   }

   /**
    * Set the color, painted dimmed.
    */
   @Override
   public void setColor(Color c) {
      // The field and the wrapped graphics must change together: the field holds the caller's
      // color and the wrapped graphics holds its dimmed form.
      color = c;
      g.setColor(dim(c));
   }

   @Override
   public void setPaint(Paint paint) {
      // A Color paint goes through setColor so it is both remembered and dimmed; gradients,
      // textures and other paints are passed on unchanged, and the color field keeps its last
      // value.
      if(paint instanceof Color) {
         setColor((Color) paint);
      }
      else {
         g.setPaint(paint);
      }
   }

   @Override
   public void setBackground(Color c) {
      // The wrapped graphics stores the dimmed background, and getBackground returns that stored
      // value, unlike getColor.
      g.setBackground(dim(c));
   }

   @Override
   public void setXORMode(Color c) {
      // The XOR color is dimmed the same way as the paint color, so XOR drawing alternates with
      // the dimmed tone.
      g.setXORMode(dim(c));
   }

   @Override
   public void scale(double a0, double a1) {
      g.scale(a0, a1);
   }

   @Override
   public void fill(Shape a0) {
      g.fill(a0);
   }

   @Override
   public void transform(AffineTransform a0) {
      g.transform(a0);
   }

   @Override
   public void rotate(double a0, double a1, double a2) {
      g.rotate(a0, a1, a2);
   }

   @Override
   public void rotate(double a0) {
      g.rotate(a0);
   }

   @Override
   public boolean hit(Rectangle a0, Shape a1, boolean a2) {
      return g.hit(a0, a1, a2);
   }

   @Override
   public Paint getPaint() {
      // Returns the wrapped graphics' paint, not the undimmed color kept for getColor.
      return g.getPaint();
   }

   @Override
   public void draw(Shape a0) {
      g.draw(a0);
   }

   @Override
   public boolean drawImage(Image a0, AffineTransform a1, ImageObserver a2) {
      return g.drawImage(a0, a1, a2);
   }

   @Override
   public void drawImage(BufferedImage a0, BufferedImageOp a1, int a2, int a3) {
      g.drawImage(a0, a1, a2, a3);
   }

   @Override
   public void drawRenderedImage(RenderedImage a0, AffineTransform a1) {
      g.drawRenderedImage(a0, a1);
   }

   @Override
   public void drawRenderableImage(RenderableImage a0, AffineTransform a1) {
      g.drawRenderableImage(a0, a1);
   }

   @Override
   public void drawString(String a0, float a1, float a2) {
      g.drawString(a0, a1, a2);
   }

   @Override
   public void drawString(String a0, int a1, int a2) {
      g.drawString(a0, a1, a2);
   }

   @Override
   public void drawString(AttributedCharacterIterator a0, float a1, float a2) {
      g.drawString(a0, a1, a2);
   }

   @Override
   public void drawString(AttributedCharacterIterator a0, int a1, int a2) {
      g.drawString(a0, a1, a2);
   }

   @Override
   public void drawGlyphVector(GlyphVector a0, float a1, float a2) {
      g.drawGlyphVector(a0, a1, a2);
   }

   @Override
   public GraphicsConfiguration getDeviceConfiguration() {
      return g.getDeviceConfiguration();
   }

   @Override
   public void setComposite(Composite a0) {
      g.setComposite(a0);
   }

   @Override
   public void setStroke(Stroke a0) {
      g.setStroke(a0);
   }

   @Override
   public void setRenderingHint(Key a0, Object a1) {
      g.setRenderingHint(a0, a1);
   }

   @Override
   public Object getRenderingHint(Key a0) {
      return g.getRenderingHint(a0);
   }

   @Override
   public void setRenderingHints(Map<?, ?> a0) {
      g.setRenderingHints(a0);
   }

   @Override
   public void addRenderingHints(Map<?, ?> a0) {
      g.addRenderingHints(a0);
   }

   @Override
   public RenderingHints getRenderingHints() {
      return g.getRenderingHints();
   }

   @Override
   public void translate(double a0, double a1) {
      g.translate(a0, a1);
   }

   @Override
   public void translate(int a0, int a1) {
      g.translate(a0, a1);
   }

   @Override
   public void shear(double a0, double a1) {
      g.shear(a0, a1);
   }

   @Override
   public void setTransform(AffineTransform a0) {
      g.setTransform(a0);
   }

   @Override
   public AffineTransform getTransform() {
      return g.getTransform();
   }

   @Override
   public Composite getComposite() {
      return g.getComposite();
   }

   @Override
   public Color getBackground() {
      return g.getBackground();
   }

   @Override
   public Stroke getStroke() {
      return g.getStroke();
   }

   @Override
   public void clip(Shape a0) {
      g.clip(a0);
   }

   @Override
   public FontRenderContext getFontRenderContext() {
      return g.getFontRenderContext();
   }

   @Override
   public void dispose() {
      // Disposes the wrapped graphics; a copy made by create wraps its own g.create() result, so
      // disposing the copy does not dispose the graphics this one wraps.
      g.dispose();
   }

   @Override
   public void fillRect(int a0, int a1, int a2, int a3) {
      // Fill and draw calls like this one use the wrapped graphics' current color, which setColor
      // has already dimmed.
      g.fillRect(a0, a1, a2, a3);
   }

   @Override
   public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, ImageObserver a9) {
      return g.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
   }

   @Override
   public boolean drawImage(Image a0, int a1, int a2, ImageObserver a3) {
      // Images keep their own pixels; only the current color is dimmed, not image content.
      return g.drawImage(a0, a1, a2, a3);
   }

   @Override
   public boolean drawImage(Image a0, int a1, int a2, Color a3, ImageObserver a4) {
      // The background color argument is passed on as given and is not put through dim.
      return g.drawImage(a0, a1, a2, a3, a4);
   }

   @Override
   public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, ImageObserver a5) {
      return g.drawImage(a0, a1, a2, a3, a4, a5);
   }

   @Override
   public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, Color a9, ImageObserver a10) {
      return g.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
   }

   @Override
   public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, Color a5, ImageObserver a6) {
      return g.drawImage(a0, a1, a2, a3, a4, a5, a6);
   }

   @Override
   public void clipRect(int a0, int a1, int a2, int a3) {
      g.clipRect(a0, a1, a2, a3);
   }

   @Override
   public Font getFont() {
      // Font and font metrics come from the wrapped graphics, so text measures the same dimmed or
      // not.
      return g.getFont();
   }

   @Override
   public FontMetrics getFontMetrics(Font a0) {
      return g.getFontMetrics(a0);
   }

   @Override
   public void drawLine(int a0, int a1, int a2, int a3) {
      g.drawLine(a0, a1, a2, a3);
   }

   @Override
   public void drawPolygon(int[] a0, int[] a1, int a2) {
      g.drawPolygon(a0, a1, a2);
   }

   @Override
   public void fillPolygon(int[] a0, int[] a1, int a2) {
      g.fillPolygon(a0, a1, a2);
   }

   @Override
   public Rectangle getClipBounds() {
      return g.getClipBounds();
   }

   @Override
   public void setPaintMode() {
      g.setPaintMode();
   }

   @Override
   public void setFont(Font a0) {
      // Fonts are forwarded unchanged.
      g.setFont(a0);
   }

   @Override
   public void setClip(int a0, int a1, int a2, int a3) {
      g.setClip(a0, a1, a2, a3);
   }

   @Override
   public void setClip(Shape a0) {
      g.setClip(a0);
   }

   @Override
   public Shape getClip() {
      // Clip state lives only in the wrapped graphics.
      return g.getClip();
   }

   @Override
   public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5) {
      g.copyArea(a0, a1, a2, a3, a4, a5);
   }

   @Override
   public void clearRect(int a0, int a1, int a2, int a3) {
      g.clearRect(a0, a1, a2, a3);
   }

   @Override
   public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
      g.drawRoundRect(a0, a1, a2, a3, a4, a5);
   }

   @Override
   public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
      g.fillRoundRect(a0, a1, a2, a3, a4, a5);
   }

   @Override
   public void drawOval(int a0, int a1, int a2, int a3) {
      g.drawOval(a0, a1, a2, a3);
   }

   @Override
   public void fillOval(int a0, int a1, int a2, int a3) {
      g.fillOval(a0, a1, a2, a3);
   }

   @Override
   public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) {
      g.drawArc(a0, a1, a2, a3, a4, a5);
   }

   @Override
   public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) {
      g.fillArc(a0, a1, a2, a3, a4, a5);
   }

   @Override
   public void drawPolyline(int[] a0, int[] a1, int a2) {
      g.drawPolyline(a0, a1, a2);
   }

   /**
    * The wrapped graphics that receives every forwarded call; it always holds the dimmed form of
    * the current color.
    */
   private Graphics2D g;
   /**
    * The last color set by the caller, before dimming; null if the wrapped graphics had no color
    * or null was set.
    */
   private Color color;
}
