package fendato.report.internal;

import fendato.report.ImageButtonElement;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.ImageButtonElementInfo;

import java.awt.Dimension;

/**
 * ImageButton element, when clicked the form containing the button is submited.
 * It is represented by an image.
 *
 */
public class ImageButtonElementDef extends FieldElementDef implements ImageButtonElement {
   public ImageButtonElementDef() {
   }

   /**
    * Create an ImageButton element.
    */
   public ImageButtonElementDef(ReportSheet report, String name, 
				String hyperlink, double x, double y) 
   {
      super(report, name, hyperlink, x, y);
   }

   public ImageButtonElementDef(ReportSheet report, String name, 
				String hyperlink) 
   {
      this(report, name, hyperlink, 0, 0);
   }

   /**
    * Create painter.
    * @return painter that can handle this element.
    */
   @Override
   protected FieldPainter createPainter() {
      // The painter is also kept in a typed field, because the resource accessors delegate to it.
      return painter = new ImageButtonPainter(this);
   }

   /**
    * Get the image resource name.
    */
   public String getResource() {
      // The resource is stored on the painter, not on this element.
      return painter.getResource();
   }

   /**
    * Set the image resource name.
    */
   public void setResource(String resource) {
      painter.setResource(resource);
   }

   /**
    * Create element information.
    */
   @Override
   protected ElementInfo createElementInfo() {
      return new ImageButtonElementInfo();
   }

   /**
    * Get element information.
    */
   @Override
   public ElementInfo getElementInfo() {
      ImageButtonElementInfo info = (ImageButtonElementInfo) super.getElementInfo();
      // The resource lives on the painter, so it is copied into the info here and read back in
      // setElementInfo.
      info.setResource(getResource());
      return info;
   }

   /**
    * Set element information.
    */
   @Override
   public void setElementInfo(ElementInfo info) {
      ImageButtonElementInfo sinfo = (ImageButtonElementInfo) info;
      super.setElementInfo(sinfo);
      setResource(sinfo.getResource());
   }

   /**
    * Set painter.
    */
   @Override
   public void setPainter(Painter render) {
      super.setPainter(render);
      // This keeps the typed field in step with the superclass painter. A painter of any other
      // type throws ClassCastException.
      painter = (ImageButtonPainter) render;
   }

   /**
    * Get the type string.
    */
   @Override
   public String getType() {
      return "ImageButton";
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      try {
	 ImageButtonElementDef elem = (ImageButtonElementDef) super.clone();

	 // The copied painter is pointed at the new element, so the clone does not share a painter
	 // with the original.
	 if(painter != null) {
	    ImageButtonPainter painter2 = (ImageButtonPainter) painter.clone();
	    painter2.setElement(elem);
	    elem.setPainter(painter2);
	 }

	 return elem;
      }
      catch(Exception ex) {
	 // On failure the error is logged and null is returned.
	 ReportLog.print(ex, ReportLog.ERROR);
      	 return null;
      }
   }

   /**
    * Create paintable.
    */
   @Override
   protected PainterPaintable createPaintable(float cx, float cy, float w,
					      float h, Dimension sz, int row,
					      int col, ReportElement elem,
					      Painter p, int sx, int sy,
					      int mergeRow)
   {
      processPainter(p);
      return new ImageButtonPainterPaintable(cx, cy, w, h, sz, row, col, 
		    elem, p, sx, sy, mergeRow);
   }

   ImageButtonPainter painter;
}
