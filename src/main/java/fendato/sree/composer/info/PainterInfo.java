package fendato.sree.composer.info;

import fendato.report.Context;
import fendato.report.Painter;
import fendato.report.Position;
import fendato.report.ReportElement;
import fendato.report.Size;
import fendato.report.painter.ImagePainter;
import fendato.util.Catalog;

import java.awt.Image;
import java.awt.Insets;

/**
 * PainterInfo holds information of a painter type ReportElement
 * for easy access of its properties.
 *
 */
public class PainterInfo extends ElementInfo {
   /**
    * Default constructor.
    */
   public PainterInfo() {
      super();
   }

   /**
    * Constructor with a specified painter type ReportElement.
    * @param ele painter type ReportElement.
    */
   public PainterInfo(ReportElement ele) {
      super(ele);
   }

   /**
    * Get the painter object in the PainterInfo.
    * @return painter object.
    */
   public Painter getPainter() {
      return painter;
   }

   /**
    * Set the painter object in the PainterInfo.
    * @param painter painter object.
    */
   public void setPainter(Painter painter) {
      this.painter = painter;
   }

   /**
    * Get the margin in the PainterInfo.
    * @return Margin object.
    */
   public Insets getMargin() {
      return margin;
   }

   /**
    * Set the margin in the PainterInfo.
    * @param margin Margin object.
    */
   public void setMargin(Insets margin) {
      this.margin = margin;
   }

   /**
    * Get the image in the PainterInfo.
    * @return Image object.
    */
   public Image getImage() {
      // Null for any painter that is not an ImagePainter, including a null painter.
      return painter instanceof ImagePainter ?
         ((ImagePainter) painter).getImage() : null;
   }

   /**
    * Set the image in the PainterInfo.
    * @param img Image object.
    */
   public void setImage(Image img) {
      // Replaces whatever painter was set before, not only an earlier image.
      setPainter(new ImagePainter(img));
   }

   /**
    * Check whether or not the ReportElement is breakable.
    * @return true if breakable, false otherwise.
    */
   public boolean isBreakable() {
      // Only layout value 1 counts as breakable.
      return layout == 1;
   }

   /**
    * Set the flag indicating whether the ReportElement is finished.
    * @param finished true if finished, false otherwise.
    */
   public void setIgnore(boolean finished) {
      this.finished = finished;
   }

   /**
    * Set the preferred size attributes.
    */
   public void setSize(Size psize) {
      this.psize = psize;
   }

   /**
    * Return the preferred size attributes.
    */
   public Size getSize() {
      return psize;
   }

   /**
    * Set the wrapping mode.
    * @param wrapping the specified wrapping mode.
    */
   public void setWrapping(int wrapping) {
      this.wrapping = wrapping;
   }

   /**
    * Get the wrapping mode.
    * @return the wrapping mode.
    */
   public int getWrapping() {
      return wrapping;
   }

   /**
    * Set the layout in PainterInfo.
    * @param layout the layout for PainterInfo.
    */
   public void setLayout(int layout) {
      this.layout = layout;
   }

   /**
    * Get the layout in PainterInfo.
    * @return the layout used for the PainterInfo.
    */
   public int getLayout() {
      return layout;
   }

   /**
    * Get the position at which to display the image.
    */
   public Position getAnchor() {
      // Returns the anchor as stored by setAnchor, whose y already includes anchorDepth.
      return anchor;
   }

   /**
    * Set anchor position. Utility method.
    */
   public void setAnchor(Position anchor) {
      // A null anchor also clears the anchor element, so the two are never left half set.
      if(anchor == null) {
         anchorElem = null;
      }

      // The stored y is offset by the current anchorDepth, e.g. anchorDepth 10 and anchor.y 5
      // store y 15. Set the depth before the anchor, because changing the depth later does not
      // move an anchor already stored.
      this.anchor = anchor == null ? null : new Position(anchor.x,
                     anchorDepth + anchor.y);
   }

   /**
    * Check whether the image is the last one for the row.
    * @return true if yes.
    */
   public boolean isLastOnLine() {
      // Only wrapping values 1 and 256 end the line.
      return wrapping == 1 ||
             wrapping == 256;
   }

   /**
    * Set the ReportElement whose properties are to be encapsulated.
    * @param ele painter type ReportElement.
    */
   public void setContext(ReportElement ele) {
      super.setContext(ele);

      // Elements that are not a Context leave the layout at its previous value.
      if(ele instanceof Context) {
         this.setLayout(((Context) ele).getPainterLayout());
      }
   }

   /**
    * Get the depth that the element is anchor at.
    */
   public float getAnchorDepth() {
      return anchorDepth;
   }

   /**
    * Set the depth that the element is anchor at.
    */
   public void setAnchorDepth(float depth) {
      // The depth is capped at the current anchor's y, e.g. anchor.y 20 and depth 30 store 20.
      // With no anchor there is no cap, so the depth is kept for the anchor set next.
      anchorDepth = anchor != null ? Math.min(depth, anchor.y) : depth;
   }

   /**
    * Get the anchor element which this painter element is located within.
    */
   public ReportElement getAnchorElement() {
      return anchorElem;
   }

   /**
    * Set the anchor element which this painter element is located within.
    */
   public void setAnchorElement(ReportElement elem) {
      this.anchorElem = elem;
   }

   /**
    * Get string representation of this instance of PainterInfo.
    * @return String instance of this PainterInfo.
    */
   public String toString() {
      // The type name goes through Catalog.getString before display.
      return getID() + " [" + Catalog.getString(getType()) + "]";
   }

   /**
    * Get the String type name that this ElementInfo contains.
    * @return type name as String.
    */
   public String getType() {
      return "Painter";
   }

   //
   // instance variables
   //
   private Painter painter;		// real painter object
   private Insets margin;		// margin attribute
   private Position anchor = null; // anchor point
   private ReportElement anchorElem = null; // anchor element
   private Size psize;			// preferred size
   private int offsetY;			// vertical offset
   private int layout;
   // the absolute depth the element is anchored at
   private float anchorDepth = 0;
   private int wrapping;
   private transient boolean finished = false;
}
