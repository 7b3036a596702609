/*
 * Every int primitive is routed to draw or fill of a Shape, and every text and image call ends in
 * a no-op. A subclass that overrides the two shape calls therefore sees every outline and area.
 * Font metrics, render context and device come from a base graphics, which is made lazily as a 1
 * by 1 image graphics when none is given. create and dispose share one stack of saved states on
 * this single object, so each create needs one matching dispose. The clip is kept as a
 * device-space rectangle, built with the transform current when it is set.
 */
package fendato.report.internal;

import java.awt.*;
import java.awt.RenderingHints.Key;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A graphics that draws nothing. Paintables are painted on it to lay out
 * what they would draw (chart regions, hyperlink areas) without output;
 * writers of other formats extend it and turn the calls they override into
 * their own output. It keeps the state it is given (color, font, clip,
 * transform) so that painting code reads back what it set.
 */
public class EmptyGraphics extends Graphics2D {
   /**
    * Create an empty graphics.
    */
   public EmptyGraphics() {
      this(null);
   }

   /**
    * Create an empty graphics that takes its font metrics and device from
    * another graphics.
    * @param base the graphics to measure with, null to use an image's.
    */
   public EmptyGraphics(Graphics base) {
      // A plain Graphics that is not a Graphics2D is dropped, and getBase then falls back to an
      // image graphics.
      this.base = base instanceof Graphics2D ? (Graphics2D) base : null;
   }

   /**
    * Get the graphics used to measure text.
    */
   private synchronized Graphics2D getBase() {
      // Made on first use, so a graphics that never measures text creates no image. It is
      // synchronized so two threads cannot each make one.
      if(base == null) {
         base = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
      }

      return base;
   }

   /**
    * Painting code on this graphics paints into the same graphics. Its state
    * is kept to be given back when the copy is disposed.
    */
   @Override
   public Graphics create() {
      // The transform is copied because translate, rotate, scale, shear and transform change it in
      // place. The clip is copied too, as a Rectangle is mutable.
      states.push(new Object[] {color, paint, font, stroke, clip == null ? null :
         new Rectangle(clip), new AffineTransform(transform)});
      // Returning this sends the copy's painting to the same output; only the saved state makes
      // the copy look separate.
      return this;
   }

   /**
    * Dispose a copy (give the state back).
    */
   @Override
   public void dispose() {
      // A dispose without a matching create does nothing, so it cannot pop a state saved for an
      // outer copy.
      if(states.isEmpty()) {
         return;
      }

      Object[] state = (Object[]) states.pop();

      color = (Color) state[0];
      paint = (Paint) state[1];
      font = (Font) state[2];
      stroke = (Stroke) state[3];
      clip = (Rectangle) state[4];
      transform = (AffineTransform) state[5];
   }

   @Override
   public Color getColor() {
      return color;
   }

   @Override
   public void setColor(Color c) {
      // Null is ignored, and a color also becomes the paint so getPaint matches what was set.
      if(c != null) {
         color = c;
         paint = c;
      }
   }

   @Override
   public void setPaintMode() {
   }

   @Override
   public void setXORMode(Color c) {
   }

   @Override
   public Font getFont() {
      return font;
   }

   @Override
   public void setFont(Font font) {
      if(font != null) {
         this.font = font;
      }
   }

   @Override
   public FontMetrics getFontMetrics(Font f) {
      return getBase().getFontMetrics(f);
   }

   @Override
   public FontRenderContext getFontRenderContext() {
      return getBase().getFontRenderContext();
   }

   @Override
   public GraphicsConfiguration getDeviceConfiguration() {
      return getBase().getDeviceConfiguration();
   }

   @Override
   public Rectangle getClipBounds() {
      if(clip == null) {
         return null;
      }

      try {
         // The stored clip is in device space, so it is mapped back through the inverse of the
         // current transform. After translate(10, 20) and clipRect(0, 0, 50, 30), the stored clip
         // is 10, 20, 50, 30 and this returns 0, 0, 50, 30.
         return transform.createInverse().createTransformedShape(clip).getBounds();
      }
      catch(NoninvertibleTransformException ex) {
         // A transform with no inverse, such as a scale of 0, gives an empty rectangle.
         return new Rectangle();
      }
   }

   @Override
   public void clipRect(int x, int y, int width, int height) {
      // The rectangle is taken to device space and only its bounding box is kept, so a rotation
      // widens it to the box around the turned rectangle.
      Rectangle r = transform.createTransformedShape(
         new Rectangle(x, y, width, height)).getBounds();
      // With no clip yet, the new rectangle becomes the clip; otherwise the clip can only narrow
      // by intersection.
      clip = clip == null ? r : clip.intersection(r);
   }

   @Override
   public void setClip(int x, int y, int width, int height) {
      clip = transform.createTransformedShape(new Rectangle(x, y, width, height)).getBounds();
   }

   @Override
   public Shape getClip() {
      // Returns a bounds rectangle, so a non-rectangular clip shape reads back as its box.
      return getClipBounds();
   }

   @Override
   public void setClip(Shape s) {
      clip = s == null ? null : transform.createTransformedShape(s).getBounds();
   }

   @Override
   public void clip(Shape s) {
      if(s == null) {
         clip = null;
      }
      else {
         // The shape's user-space bounds go through clipRect, so they are transformed and
         // intersected like a rectangle clip.
         Rectangle r = s.getBounds();
         clipRect(r.x, r.y, r.width, r.height);
      }
   }

   @Override
   public void copyArea(int x, int y, int width, int height, int dx, int dy) {
   }

   // The primitives are drawn as shapes, so a subclass that writes draw and
   // fill of a shape gets them all.

   @Override
   public void drawLine(int x1, int y1, int x2, int y2) {
      draw(new Line2D.Float(x1, y1, x2, y2));
   }

   @Override
   public void fillRect(int x, int y, int width, int height) {
      fill(new Rectangle2D.Float(x, y, width, height));
   }

   @Override
   public void drawRect(int x, int y, int width, int height) {
      draw(new Rectangle2D.Float(x, y, width, height));
   }

   /**
    * Fill an area with the background color.
    */
   @Override
   public void clearRect(int x, int y, int width, int height) {
      Color ocolor = getColor();

      setColor(getBackground());
      fillRect(x, y, width, height);
      setColor(ocolor);
   }

   @Override
   public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
      draw(new RoundRectangle2D.Float(x, y, w, h, aw, ah));
   }

   @Override
   public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
      fill(new RoundRectangle2D.Float(x, y, w, h, aw, ah));
   }

   @Override
   public void drawOval(int x, int y, int w, int h) {
      draw(new Ellipse2D.Float(x, y, w, h));
   }

   @Override
   public void fillOval(int x, int y, int w, int h) {
      fill(new Ellipse2D.Float(x, y, w, h));
   }

   @Override
   public void drawArc(int x, int y, int w, int h, int start, int extent) {
      draw(new Arc2D.Float(x, y, w, h, start, extent, Arc2D.OPEN));
   }

   @Override
   public void fillArc(int x, int y, int w, int h, int start, int extent) {
      // Filled arcs close as a pie so the area reaches the center, while drawn arcs stay open.
      fill(new Arc2D.Float(x, y, w, h, start, extent, Arc2D.PIE));
   }

   @Override
   public void drawPolyline(int[] xs, int[] ys, int n) {
      // Drawn as n - 1 separate lines from each point to the next; an n of 0 or 1 draws nothing.
      for(int i = 1; i < n; i++) {
         drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i]);
      }
   }

   @Override
   public void drawPolygon(int[] xs, int[] ys, int n) {
      draw(new Polygon(xs, ys, n));
   }

   @Override
   public void fillPolygon(int[] xs, int[] ys, int n) {
      fill(new Polygon(xs, ys, n));
   }

   @Override
   public void drawString(String str, int x, int y) {
      drawString(str, (float) x, (float) y);
   }

   @Override
   public void drawString(AttributedCharacterIterator iterator, int x, int y) {
   }

   @Override
   public void drawString(String str, float x, float y) {
   }

   @Override
   public void drawString(AttributedCharacterIterator iterator, float x, float y) {
   }

   @Override
   public void drawGlyphVector(GlyphVector g, float x, float y) {
   }

   /**
    * Draw an image on white into an RGB image.
    * @return the RGB image, null if the image has no size (yet).
    */
   protected static BufferedImage toRGBImage(Image img) {
      // With a null observer, an image whose size is not yet known reports -1, which gives null
      // here.
      int iw = img.getWidth(null), ih = img.getHeight(null);

      if(iw <= 0 || ih <= 0) {
         return null;
      }

      BufferedImage buf = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics2D bg = buf.createGraphics();

      // White is filled first so transparent pixels come out white in the RGB image, which has no
      // alpha.
      bg.setColor(Color.white);
      bg.fillRect(0, 0, iw, ih);
      bg.drawImage(img, 0, 0, null);
      bg.dispose();
      return buf;
   }

   @Override
   public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
      // Reports the image as fully drawn so callers do not wait for an observer callback.
      return true;
   }

   @Override
   public boolean drawImage(Image img, int x, int y, int width, int height,
                            ImageObserver observer) {
      return true;
   }

   @Override
   public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
      return true;
   }

   @Override
   public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
                            ImageObserver observer) {
      return true;
   }

   @Override
   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                            int sx2, int sy2, ImageObserver observer) {
      return true;
   }

   @Override
   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                            int sx2, int sy2, Color bgcolor, ImageObserver observer) {
      return true;
   }

   @Override
   public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
      return true;
   }

   @Override
   public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
   }

   @Override
   public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
   }

   @Override
   public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
   }

   @Override
   public void draw(Shape s) {
   }

   @Override
   public void fill(Shape s) {
   }

   @Override
   public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
      // The shape is taken to device space and tested against rect as given. With onStroke the
      // outline the current stroke would draw is tested, otherwise the interior; a null shape
      // never hits.
      return s != null && transform.createTransformedShape(
         onStroke ? stroke.createStrokedShape(s) : s).intersects(rect);
   }

   @Override
   public void setComposite(Composite comp) {
      composite = comp;
   }

   @Override
   public Composite getComposite() {
      return composite;
   }

   @Override
   public void setPaint(Paint paint) {
      if(paint == null) {
         return;
      }

      this.paint = paint;

      // Only a Color paint also changes getColor; any other paint keeps the last color.
      if(paint instanceof Color) {
         color = (Color) paint;
      }
   }

   @Override
   public Paint getPaint() {
      return paint;
   }

   @Override
   public void setStroke(Stroke s) {
      if(s != null) {
         stroke = s;
      }
   }

   @Override
   public Stroke getStroke() {
      return stroke;
   }

   @Override
   public void setRenderingHint(Key hintKey, Object hintValue) {
      hints.put(hintKey, hintValue);
   }

   @Override
   public Object getRenderingHint(Key hintKey) {
      return hints.get(hintKey);
   }

   @Override
   public void setRenderingHints(Map<?, ?> hints) {
      // Replacing clears the old hints first, while addRenderingHints keeps them and overwrites
      // only matching keys.
      this.hints.clear();
      this.hints.putAll(hints);
   }

   @Override
   public void addRenderingHints(Map<?, ?> hints) {
      this.hints.putAll(hints);
   }

   @Override
   public RenderingHints getRenderingHints() {
      // A clone is handed out so changes by the caller do not reach the hints kept here.
      return (RenderingHints) hints.clone();
   }

   @Override
   public void translate(int x, int y) {
      transform.translate(x, y);
   }

   @Override
   public void translate(double tx, double ty) {
      transform.translate(tx, ty);
   }

   @Override
   public void rotate(double theta) {
      transform.rotate(theta);
   }

   @Override
   public void rotate(double theta, double x, double y) {
      transform.rotate(theta, x, y);
   }

   @Override
   public void scale(double sx, double sy) {
      transform.scale(sx, sy);
   }

   @Override
   public void shear(double shx, double shy) {
      transform.shear(shx, shy);
   }

   @Override
   public void transform(AffineTransform tx) {
      // concatenate applies the given transform before the current one, as Graphics2D.transform
      // requires.
      transform.concatenate(tx);
   }

   @Override
   public void setTransform(AffineTransform tx) {
      transform = new AffineTransform(tx);
   }

   @Override
   public AffineTransform getTransform() {
      // A copy is returned so a caller changing it does not move this graphics.
      return new AffineTransform(transform);
   }

   @Override
   public Color getBackground() {
      return bcolor;
   }

   @Override
   public void setBackground(Color color) {
      bcolor = color;
   }

   /**
    * The clip in device space (not moved by a later transform), null for none.
    */
   protected Rectangle clip = null;
   /**
    * The drawing color.
    */
   protected Color color = Color.black;
   /**
    * The background color.
    */
   protected Color bcolor = Color.white;
   /**
    * The font.
    */
   protected Font font = new Font("Dialog", Font.PLAIN, 10);
   /**
    * The stroke.
    */
   protected Stroke stroke = new BasicStroke();
   /**
    * The paint.
    */
   protected Paint paint = Color.black;
   /**
    * The composite.
    */
   protected Composite composite = AlphaComposite.SrcOver;
   /**
    * The transform.
    */
   protected AffineTransform transform = new AffineTransform();
   /**
    * Holds only the hints set through the methods above; none are taken from the base graphics.
    */
   private RenderingHints hints = new RenderingHints(null);
   /**
    * Pushed by create and popped by dispose; each entry holds color, paint, font, stroke, clip and
    * transform in that order.
    */
   private java.util.Stack states = new java.util.Stack();
   private Graphics2D base;
}
