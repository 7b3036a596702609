/*
 * Turns an SVG DOM into a Batik graphics tree once, in the constructor, and renders that tree into
 * a BufferedImage on each getImage call. Rendering uses the current size as the off-screen image
 * dimensions and the current transform to map SVG user space onto it, so both should be set before
 * getImage. They default to 100 by 100 and the identity transform.
 */
package fendato.util;

import fendato.report.ReportLog;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.renderer.ConcreteImageRendererFactory;
import org.apache.batik.gvt.renderer.ImageRenderer;
import org.apache.batik.gvt.renderer.ImageRendererFactory;
import org.w3c.dom.Document;

/**
 * SVGTransformer does basic rendering and transformation on svg document.
 */
public class SVGTransformer implements Cloneable {
   public SVGTransformer(Document doc) {
      UserAgentAdapter adapter = new UserAgentAdapter();
      BridgeContext ctx = new BridgeContext(adapter);
      // The document must be Batik's SVG DOM implementation; any other Document fails this cast
      // with ClassCastException.
      SVGOMDocument svgOMDoc = (SVGOMDocument) doc;
      svgOMDoc.getRootElement();
      GVTBuilder builder =  new GVTBuilder();
      // The tree is built once here and reused by every getImage call.
      this.gvtRoot = builder.build(ctx, svgOMDoc);
   }

   public AffineTransform getTransform() {
      return transform;
   }

   public void setTransform(AffineTransform transform) {
      this.transform = transform;
   }

   public Dimension getSize() {
      return size;
   }

   public void setSize(Dimension size) {
      this.size = size;
   }

   public BufferedImage getImage() throws Exception {
      // Build a Static Renderer Image.
      ImageRendererFactory rFactory = new ConcreteImageRendererFactory();
      ImageRenderer renderer = rFactory.createStaticImageRenderer();

      // Set the renderer's tree.
      renderer.updateOffScreen(size.width, size.height);
      renderer.setTransform(transform);
      renderer.setTree(gvtRoot);

      // Paint the SVG root.
      Rectangle2D.Float r = new Rectangle2D.Float(0, 0, size.width, size.height);
      // The repaint area is the image rectangle mapped back into SVG user space through the
      // inverse transform; with a scale of 2 and a 100 by 100 size it spans 0,0 to 50,50. A
      // transform that cannot be inverted, such as a zero scale, makes createInverse throw.
      Shape s = transform.createInverse().createTransformedShape(r);
      renderer.repaint(s);

      // Get the buffered image.
      return renderer.getOffScreen();
   }

   @Override
   public Object clone() {
      try {
	 // super.clone is shallow, so a clone shares the graphics tree and the same transform and size
	 // objects; setTransform or setSize with new objects lets a clone vary independently.
	 return super.clone();
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return null;
      }
   }

   private GraphicsNode gvtRoot;
   private AffineTransform transform = new AffineTransform();
   private Dimension size = new Dimension(100, 100);
}
