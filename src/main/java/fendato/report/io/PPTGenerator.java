package fendato.report.io;

import fendato.report.ChartElement;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.Presenter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.TabularSheet;
import fendato.report.UserCatalog;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.ChartPainterPaintable;
import fendato.report.internal.Common;
import fendato.report.internal.EmptyGraphics;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.MetaImage;
import fendato.report.internal.PagedEnumeration;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.ShapePaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextPainterPaintable;
import fendato.report.internal.Util;
import fendato.util.Tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.ddf.EscherOptRecord;
import org.apache.poi.ddf.EscherSpRecord;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.Fill;
import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.SimpleShape;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

public class PPTGenerator extends AbstractGenerator {
   /**
    * Create a ppt generator with output to the specified output stream.
    */
   public PPTGenerator(OutputStream os) {
      setOutput(os);
   }
   
   /**
    * Generate the ppt hierarchy.
    * @param elem report sheet.
    * @exception IOException only if the output cannot be sent.
    */
   public void generate(ReportSheet elem) throws IOException {
      generate(elem, null);
   }
 
   /**
    * Generate the ppt hierarchy.
    * @param root the report sheet to be processed.
    * @param pgs binded pagelist, if any.
    * @exception IOException only if the output cannot be sent.
    */
   public void generate(ReportSheet root,
				  Enumeration pgs) throws IOException {
      sheet = root;
      boolean newEnum = false, disposeEnum = false;
      
      // Without supplied pages, this method localizes and lays out the report itself, and so owns
      // the enumeration and disposes it.
      if(pgs == null) { // no binding, generate normally
	 newEnum = true;
	 disposeEnum = true;

	 if(root.getLocale() != null) {
	    // localize the report
	    new UserCatalog(root.getLocale()).localize(root);
	 }

	 pgs = ReportGenerator.generate(root);
      }

      IndexedEnumeration is;

      // A plain enumeration is wrapped so get(0) can be read for document info. The wrapper is
      // always disposed here.
      if(pgs instanceof IndexedEnumeration) {
	 is = (IndexedEnumeration) pgs;
      }
      else {
	 // always dispose if root pages is wrapped
	 disposeEnum = true;

	 is = new PagedEnumeration(pgs, newEnum);
      }
      
      if(docInfo == null && root != null) {
	 docInfo = Util.getDocumentInfo(root);
      }
      
      // If the sheet gives no document info, the first page is tried. With no pages either,
      // docInfo stays null and no summary fields are set.
      if(docInfo == null) {
	 StylePage firstPage = (StylePage) is.get(0);
	 docInfo = firstPage != null ? Util.getDocumentInfo(firstPage) : null;
      }
      
      // prolog must come first: it creates ppt and pgsize, which writeBody uses. end writes the
      // file and closes the output stream.
      try {
	 prolog(); // ProLog
	 writeBody(is);    // Document body
	 end();
      }
      finally {
	 if(disposeEnum) {
	    is.dispose();
	 }
      }
   }
 
   /**
    * Generate the slide show prolog. You shall not invoke this method
    * external.
    * @exception IOException only if the output cannot be sent.
    */
   private void prolog() throws IOException {
      document = HSLFSlideShow.create();
      ppt = new SlideShow(document);
      SummaryInformation sinfo = document.getSummaryInformation();
      
      if(docInfo != null) {
	 if(docInfo.getTitle() != null) {
	    sinfo.setTitle(docInfo.getTitle());
	 }
	 
	 if(docInfo.getSubject() != null) {
	    sinfo.setSubject(docInfo.getSubject());
	 }
	 
	 if(docInfo.getAuthor() != null) {
	    sinfo.setAuthor(docInfo.getAuthor());
	 }
	 
	 if(docInfo.getKeywords() != null) {
	    sinfo.setKeywords(docInfo.getKeywords());
	 }
	 
	 if(docInfo.getComments() != null) {
	    sinfo.setComments(docInfo.getComments());
	 }
	 
	 Date creat = docInfo.getCreationDate();
	 // A missing creation or modification date is replaced by the current time.
	 sinfo.setCreateDateTime(creat == null ?
				 new Date(System.currentTimeMillis()) : creat);
	 Date mod = docInfo.getModDate();
	 sinfo.setLastSaveDateTime(mod == null ?
				   new Date(System.currentTimeMillis()) : mod);
      }

      Size size = sheet.getPageSize();
      // The sheet size is multiplied by 72 points per inch, so 8.5 x 11 becomes 612 x 792. For
      // landscape the two sides are then swapped.
      pgsize = new Dimension((int) (size.width * 72), (int) (size.height * 72));
      pgsize = sheet.isLandscape() ? new Dimension(pgsize.height, pgsize.width) : pgsize;
   }
   
   /**
    * Process the report sheet elements. You shall not invoke this method
    * external.
    * @exception IOException only if the output cannot be sent.
    */
   private void writeBody(IndexedEnumeration pgs) throws IOException {
      int pgindex = 0;

      while(pgs.hasMoreElements()) {
	 pg = (StylePage) pgs.nextElement();

	 if(pgindex == 0) {
	    Dimension pgSize =
	       new Dimension(pg.getPageDimension().width, pg.getPageDimension().height);
	    // Only the first page is looked at: its dimension replaces the sheet size if either side
	    // is larger. Later pages never change the slide size.
	    pgsize = (pgSize.height > pgsize.height || pgSize.width > pgsize.width) ? pgSize : pgsize;

	    // Only a warning; the export continues at that size.
	    if(pgsize.width > 4000 || pgsize.height > 4000) {
	       ReportLog.print("The width or height of style page is greater" +
			       "than 142 cm!", ReportLog.WARNING);
	    }

	    // Page size and master background are set once, before the first slide is created. They
	    // apply to every slide.
	    writePage();
        }

	// One slide per StylePage, each holding that page's paintables in order.
	slide = ppt.createSlide();
	
	for(int i = 0; i < pg.getPaintableCount(); i++) {
	   Paintable paint = pg.getPaintable(i);
	   writePaintable(paint);
	}
	
	pgindex++;
      }
   }
   
   private void writePage() throws IOException {
      ppt.setPageSize(pgsize);
      Object background = sheet.getBackground();
      
      if(background != null) {
	 Fill fill = ppt.getSlidesMasters()[0].getBackground().getFill();
	 
	 if(background instanceof Color) { // color
	    fill.setFillType(Fill.FILL_SOLID);
	    fill.setForegroundColor((Color) background);
	 }
	 else if(background instanceof Image) {
	    // The texture takes the slide size; pgsize is already oriented for landscape.
	    int width = pgsize.width;
	    int height = pgsize.height;
	    int layout = sheet.getBackgroundLayout();
	    Image bimg = (Image) background;

	    if(bimg instanceof MetaImage) {
	       bimg = ((MetaImage) bimg).getImage();
	    }
	    
	    // layout 1 tiles the background image
	    boolean tile = layout == 1;
	    Dimension bsize = sheet.getBackgroundSize();
	    
	    if(bsize == null) {
	       bsize = new Dimension(bimg.getWidth(null), bimg.getHeight(null)); 
	    }
	    
	    Image bgTexture = Tool.createImage(width, height, false);
	    Graphics g = bgTexture.getGraphics();
	    int iw = 0, ih = 0;
	    
	    g.fillRect(0, 0, width, height);
	    
	    if(tile) {
	       // Using <= lets a partial tile cover the right and bottom edges. For width 612 and
	       // tiles 100 wide, columns start at 0 through 600.
	       for(int i = 0; i <= width; i += bsize.width) {
		  for(int j = 0; j <= height; j += bsize.height) {
		     g.drawImage(bimg, i, j, bsize.width, bsize.height, null);
		  }
	       }
	    }
	    else {
	       // The image is centered: for width 612 and image width 200, x = 206.
	       g.drawImage(bimg, width / 2 - bsize.width / 2, height / 2 - bsize.height / 2, bsize.width, bsize.height, null);
	    }
	    
	    g.dispose();
	    fill.setFillType(Fill.FILL_PICTURE);
	    fill.setPictureData(ppt.addPicture(getImageBytes(bgTexture), Picture.PNG));
	 }
      }
   }
   
   private void writePaintable(Paintable paint) throws IOException {
      // Text painters go through the default path so they become text boxes; other painters are
      // turned into images. Shapes are skipped.
      if(paint instanceof PainterPaintable &&
	 !(paint instanceof TextPainterPaintable)) // painter, write image
      {
	 writePainter((PainterPaintable) paint);
      }
      else if(paint instanceof ShapePaintable) { // line
	 // shapes are not exported
	 ;
      }
      else if(paint instanceof TablePaintable) { // table
	 writeTable((TablePaintable) paint);
      }
      else {
	 // default paint mechanism
	 PPTShape g2d = new PPTShape(paint); 
	 // PPTShape turns the paintable's drawing calls into slide shapes.
	 paint.paint(g2d);
      }
   }
   
   /**
    * Add picture to the slide show.
    */
   private void addPictury(Image image, Rectangle bounds) throws IOException {
      byte[] pictureData = getImageBytes(image);
      int idx = ppt.addPicture(pictureData, Picture.PNG);
      org.apache.poi.hslf.model.Picture pict = new org.apache.poi.hslf.model.Picture(idx);
      pict.setAnchor(bounds);
      slide.addShape(pict);
   }
   
   private void writePainter(PainterPaintable paint) throws IOException {
      Color bg = paint.getBackground();
      
      // For a chart whose background is plot-only, the paintable's own background is dropped so
      // the fallback colour lookup decides.
      if(paint instanceof ChartPainterPaintable &&
	 ((ChartElement) paint.getElement()).getChartDescriptor().getPlotDescriptor().isBackgroundPlotOnly())
      {
	 bg = null;
      }
      
      bg = bg == null ? getBackgroundColor(paint.getElement()) : bg;
      writePainter(paint, paint.getPainter(), paint.getForeground(), bg, 
		   null, paint.getBounds());
   }
   
   /**
    * Order of lookup: the section band of the element (or of its parent element), then the tabular
    * sheet cell, then a Color sheet background. Returns null if none is found.
    */
   private Color getBackgroundColor(ReportElement elem) {
      Color bg = null;
      
      if(elem instanceof BaseElement) {
	 BaseElement te = (BaseElement) elem;
	 
	 if(te.getParent() instanceof BaseElement) {
	    te = (BaseElement) te.getParent();
	 }
	 
	 if(bg == null && te.isInSection()) {
	    SectionBand sec = getSectionBand(te);
	    bg = sec == null ? null : sec.getBackground();
	 }
      }
      
      // sheet based
      if(bg == null && sheet != null && sheet instanceof TabularSheet) {
	 TabularSheet ts = (TabularSheet) sheet;
	 Point cell = ts.getElementCell(elem);
	 
	 if(cell != null) {
	    Object obj = ts.getCellBackground(cell.y, cell.x);
	    // Cell backgrounds that are not Colors are ignored.
	    bg = (obj == null || !(obj instanceof Color)) ? bg : (Color) obj;
	 }
      }
      
      if(bg == null && sheet != null) {
	 Object c = sheet.getBackground();
	 
	 if(c != null && c instanceof Color) {
	    bg = (Color) c;
	 }
      }
      
      return bg;
   }
   
   /**
    * Find the parent section band element, if can.
    */
   private SectionBand getSectionBand(Object elem) {
      // Walks up the parents and returns null at the first parent that is not a BaseElement.
      if(elem instanceof SectionBand) {
	 return (SectionBand) elem;
      }
      else if(!(elem instanceof BaseElement)) {
	 return null;
      }
      
      return getSectionBand(((BaseElement) elem).getParent());
   }
   
   /**
    * Write painter.
    */
   private void writePainter(PainterPaintable paint, Painter painter, 
			     Color fg, Color bg, Dimension size, Rectangle bounds) 
      throws IOException
   {
      // The size falls back to the paintable's bounds, then to the given bounds.
      size = (size == null && paint != null) ?
		   new Dimension(paint.getBounds().getSize()) : size;
      size = (size == null) ? new Dimension(bounds.width, bounds.height) : size;
      
      // The image is one pixel larger each way than the area filled with bg.
      Image bufImage =
	 Tool.createImage(size.width + 1, size.height + 1, true);
      Graphics g = bufImage.getGraphics();
      g.setColor(bg);
      g.fillRect(0, 0, size.width, size.height);
      g.setColor(fg);
      
      if(paint != null) {
	 // Moves the paintable's page position to the image origin. Bounds at (100, 50) draw at (0,
	 // 0).
	 g.translate(-paint.getBounds().x, -paint.getBounds().y);
	 paint.paint(g);
      }
      else {
	 painter.paint(g, 0, 0, size.width, size.height);
      }
      
      g.dispose();
      g = null;
      int idx = ppt.addPicture(getImageBytes(bufImage), Picture.PNG);
      Picture pict = new Picture(idx);
      // The picture is anchored back at the original page bounds.
      pict.setAnchor(bounds);
      slide.addShape(pict);
      bufImage = null;
   }
   
   /**
    * Convert the images to the bytes stream.
    */
   private byte[] getImageBytes(Image image) throws IOException {
      // From the second buffered image on, the top-left pixel is shifted by the running count in
      // index before encoding, so two identical images usually give different bytes. The image
      // passed in is changed in place, and index grows by one for every buffered image written.
      if(image instanceof BufferedImage) {
	 if(index > 0) {
	    BufferedImage bufImage = (BufferedImage) image;
	    int color = bufImage.getRGB(0, 0);
	    Color _color = new Color(color);
	    bufImage.setRGB(0, 0, changeColor(_color, index).getRGB());
	 }
	 
	 index++;
      }
      
      ByteArrayOutputStream img = new ByteArrayOutputStream(); 
      Common.writeImage(image, img);
      return img.toByteArray();
   }
   
   private void writeTable(TablePaintable paint) throws IOException {
      final PPTShape shape = new PPTShape(paint);
      
      // While the table paints, it reports each object through this listener. The "start" command
      // disables the PPTShape's own drawing and draws the object into an image at its bounds
      // instead. Any other command turns drawing on again.
      paint.listener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	       // Set on every event, so a command other than "start" always turns drawing back on.
	       shape.disabled = "start".equals(e.getActionCommand());
	       
	       if(shape.disabled) {
		  TablePaintable.ObjectInfo obj = (TablePaintable.ObjectInfo) e.getSource();
		  Rectangle bounds = obj.bounds;
		  Image image = Tool.createImage(bounds.width, bounds.height, false);
		  Graphics g = image.getGraphics();
		  g.setColor(shape.bcolor);
		  g.fillRect(0, 0, bounds.width, bounds.height);
		  // Moves the object's page position to the image origin. For bounds at (120, 40), drawing
		  // at (120, 40) lands at (0, 0).
		  g.translate(-bounds.x, -bounds.y);
		  
		  if(obj.obj instanceof Presenter) {
		     Presenter pobj = (Presenter) obj.obj;
		     g.setColor(shape.color);
		     pobj.paint(g, obj.obj2,
				bounds.x, bounds.y, bounds.width, bounds.height);
		  }
		  else if(obj.obj instanceof Component) {
		     Component comp = (Component) obj.obj;
		     comp.printAll(g);
		  }
		  else if(obj.obj instanceof Painter) {
		     int rw = bounds.width, rh = bounds.height;
		     // For painters, obj2 must be a Size; any other type fails the cast.
		     Size size = (Size) obj.obj2;
		     
		     Common.paint(g, bounds.x, bounds.y, rw, rh, 
				  (Painter) obj.obj, 0, 0, rw, rh, rw, rh, 
				  shape.color, shape.bcolor, size.width, size.height);
		  }
		  
		  try {
		     addPictury(image, bounds);
		  }
		  catch(IOException ex) {
		     // Logged only, because actionPerformed cannot throw IOException.
		     ReportLog.print(ex, ReportLog.ERROR);
		  }
	       }
	    }
	 };
      
      paint.paint(shape);
   }
   
   /**
    * Closes the caller's stream after writing, so nothing more can be written to it.
    */
   private void end() throws IOException {
      ppt.write(getOutput());
      getOutput().close();
   }
   
   /**
    * Shape2, handle filling color.
    */
   public static class Shape2
      extends org.apache.poi.hslf.model.SimpleShape
   {
      public Shape2() {
	 super(null, null);
	 // The superclass gets no container, so one is built here. This applies the option and
	 // property values from createSpContainer.
	 _escherContainer = createSpContainer(false);
      }
      
      protected EscherContainerRecord createSpContainer(boolean isChildShape) {
	 EscherContainerRecord spContainer = super.createSpContainer(isChildShape);
	 spContainer.getChildById(EscherSpRecord.RECORD_ID).setOptions((short) 18);
	 
	 EscherOptRecord opts = (EscherOptRecord) getEscherChild(spContainer, EscherOptRecord.RECORD_ID);
	 
	 setEscherProperty(opts, (short) 511, 0x00080000);
	 setEscherProperty(opts, (short) 447, 0x00100000);
	 
	 return spContainer;
      }
   }
   
   /**
    * Default graphics 2D for PowerPoint.
    */
   class PPTShape extends EmptyGraphics {
      public PPTShape(Paintable pt) {
	 // Drawing starts clipped to the whole page.
	 clip = new Rectangle(0, 0, pgsize.width, pgsize.height);
	 this.pt = pt;
      }
      
      /**
       * Get the current clipping area.
       */
      public Shape getClip() {
	 return clip;
      }

      /**
       * Intersects the current clip with the specified shape and
       * enables or disables clipping.
       * @param s the specified <code>Shape</code> to be intersected
       *		with the current <code>clip</code>s.
       */
      public void clip(Shape s) {
	 Rectangle nclip = s.getBounds();
	 clipRect(nclip.x, nclip.y, nclip.width, nclip.height);
      }

      /**
       * Set background color.
       * @param c color.
       */
      public void setBackground(Color c) {
	 bcolor = c;
      }

      /**
       * Get color.
       */
      public Color getColor() {
	 return color;
      }

      /**
       * Set color.
       */
      public void setColor(Color c) {
	 color = c;
      }
      
      /**
       * Sets the current clipping area.
       * @param s the specified <code>Shape</code> to be used for
       *		the current clip.
       */
      public void setClip(Shape s) {
	 Rectangle nclip = s.getBounds();
	 setClip(nclip.x, nclip.y, nclip.width, nclip.height);
      }
      
      /**
       * Fill Shape.
       */
      public void fill(Shape s) {
	 // Only rectangles are filled; other shapes are ignored. Coordinates are truncated to int.
	 if(s instanceof Rectangle2D) {
	    Rectangle2D r = (Rectangle2D) s;
	    fillRect((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
	 }
      }
      
      /**
       * Draws an image, scaling it if necessary.
       */
      public boolean drawImage(Image image, int x, int y, ImageObserver i) {
	 return drawImage(image, x, y, image.getWidth(i), image.getHeight(i), i);
      }
      
      /**
       * Draws an image, scaling it if necessary.
       */
      public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver i) {
	 // Drawing stays off while a table object is being drawn as an image.
	 if(disabled) {
	    return false;
	 }

	 try {
	    Rectangle bounds = getVisibleArea(x, y, width, height);
	    Rectangle vis = clip.intersection(new Rectangle(x, y, width, height));
	    BufferedImage bufImage = (BufferedImage)
	       Tool.createImage(bounds.width, bounds.height, true);
	    Graphics gg = bufImage.getGraphics();
	    gg.drawImage(image, x - vis.x, y - vis.y, width, height, null);
	    gg.dispose();
	    gg = null;
	    addPictury(bufImage, bounds);
	    return true;
	 }
	 catch(IOException e) {
	    ReportLog.print(e, ReportLog.ERROR);
	 }
	 
	 return false;
      }
      
      /**
       * Fills the specified rectangle.  The left and right edges of the
       * rectangle are at <code>x</code> and <code>x&nbsp;+&nbsp;width</code>.
       * The top and bottom
       * edges are at <code>y</code> and <code>y&nbsp;+&nbsp;height</code>.
       * The resulting rectangle covers an area
       * <code>width</code> pixels wide by 
       * <code>height</code> pixels tall.
       * The rectangle is filled using the graphics context's current color.
       * @param         x the <i>x</i> coordinate
       *                         of the rectangle to be filled.
       * @param         y the <i>y</i> coordinate
       *                         of the rectangle to be filled.
       * @param         width the width of the rectangle to be filled.
       * @param         height the height of the rectangle to be filled.
       * @see           java.awt.Graphics#clearRect(int, int, int, int)
       * @see           java.awt.Graphics#drawRect(int, int, int, int)
       */
      public void fillRect(int x, int y, int w, int h) {
	 if(disabled) {
	    return;
	 }
	 
	 Rectangle nclip = getVisibleArea(x, y, w, h);
	 Shape2 shape = new Shape2();
	 shape.setFillColor(color);
	 shape.setAnchor(nclip);
	 slide.addShape(shape);
      }
      
      private Rectangle getVisibleArea(int x, int y, int w, int h) {
	 // The area is clipped first and then shifted by the paintable's virtual clip origin. For
	 // example, clip (0,0,612,792) and rect (600,10,50,20) give (600,10,12,20); a virtual clip at
	 // y=100 then moves y to -90.
	 Rectangle nclip = clip.intersection(new Rectangle(x, y, w, h));

	 // offset by the virtual clip of the paintable, if any
	 if(pt instanceof BasePaintable) {
	    BasePaintable paintable = (BasePaintable) pt;
	    Rectangle retpt = paintable.getVirtualClip();

	    if(retpt != null) {
	       nclip.y -= retpt.y;
	       nclip.x -= retpt.x;
	    }
	 }

	 return nclip;
      }
      
      /**
       * Intersects the current clip with the specified rectangle.
       * The resulting clipping area is the intersection of the current
       * clipping area and the specified rectangle.  This method can
       * only be used to make the current clip smaller.
       * To set the current clip larger, use any of the setClip methods. 
       * @param x the <i>x</i> coordinate of the rectangle to intersect the clip
       * @param y the <i>y</i> coordinate of the rectangle to intersect the clip
       * @param width the width of the rectangle to intersect the clip
       * @param height the height of the rectangle to intersect the clip
       * @see	java.awt.Graphics#setClip(int, int, int, int)
       * @see	java.awt.Graphics#setClip(Shape)
       */
      public void clipRect(int x, int y, int w, int h) {
	 // With no clip set, the rectangle becomes the clip as given.
	 if(clip != null) {
	    Rectangle2D nc = clip.createIntersection(new Rectangle2D.Float(x, y, w, h));
	    setClip((int) nc.getX(), (int) nc.getY(), (int) nc.getWidth(), (int) nc.getHeight());
	 }
	 else {
	    setClip(x, y, w, h);
	 }
      }
      
      /**
       * Sets the current clip to the rectangle specified by the given
       * coordinates.
       * @param x the <i>x</i> coordinate of the new clip rectangle 
       * @param y the <i>y</i> coordinate of the new clip rectangle
       * @param width the width of the new clip rectangle
       * @param height the height of the new clip rectangle
       * @see	java.awt.Graphics#clipRect
       * @see	java.awt.Graphics#setClip(Shape)
       */
      public void setClip(int x, int y, int w, int h) {
	 clip = new Rectangle(x, y, w, h);
      }
      
      /**
       * Draws a line between the coordinates (x1,y1) and (x2,y2).
       */
      public void drawLine(int x1, int y1, int x2, int y2) {
	 if(disabled) {
	    return;
	 }
	 
	 // try to optimize the problem caused by thick line
	 if(oline != null && oline.getLineColor().equals(color)) {
	    Rectangle bounds = oline.getAnchor();
	    
	    int x = x1;
	    int y = y1;
	    int w = x2 - x;
	    int h = y2 - y;
	    
	    if((oline.getLineWidth() == 1 && (bounds.equals(new Rectangle(x, y - 1, w, h)) ||
					      bounds.equals(new Rectangle(x - 1, y, w, h)))) ||
	       (oline.getLineWidth() == 2 && (bounds.equals(new Rectangle(x, y - 2, w, h)) ||
					      bounds.equals(new Rectangle(x - 2, y, w, h)))))
	    {
	       oline.setLineWidth(oline.getLineWidth() + 1);
	       return;
	    }
	 }
	 
	 Line line = new Line();
	 
	 if(stroke != null) {
	    // The stroke is cast to BasicStroke; a stroke of any other type fails here.
	    BasicStroke s = (BasicStroke) stroke;
	    line.setLineWidth(s.getLineWidth());
	    float[] daS = s.getDashArray();
	    if(daS != null && daS.length > 0) {
	       // map the dash length to a PowerPoint line dashing style
	       switch((int)daS[0]) {
		  case 1:
		     line.setLineDashing(Line.PEN_PS_DASH);
		     break;
		  case 3:
		     line.setLineDashing(Line.PEN_DASHDOTDOT);
		     break;
		  case 6:
		     line.setLineDashing(Line.PEN_DOTGEL);
		     break;
		  case 9:
		     line.setLineDashing(Line.PEN_DASH);
		     break;
	       }
	    }
	 }
	 
	 Rectangle nclip = getVisibleArea(Math.min(x1, x2), Math.min(y1, y2),
					  Math.abs(x2 - x1), Math.abs(y2 - y1));
	 
	 // Rectangles that do not overlap the clip come back with a negative width or height. Any such
	 // line is dropped.
	 if(nclip.width < 0 || nclip.height < 0) {
	    return;
	 }
	 
	 line.setLineColor(color);
	 line.setAnchor(nclip);

	 if((x2 < x1) != (y2 < y1)) {
	    EscherSpRecord sp =
	       line.getSpContainer().getChildById(EscherSpRecord.RECORD_ID);
	    sp.setFlags(sp.getFlags() | EscherSpRecord.FLAG_FLIPVERT);
	 }
	 slide.addShape(line);
	 // Kept as the candidate for the next merge; lines that are skipped below leave it unchanged.
	 oline = line;
      }
      
      /**
       * Get an internal copy of the clip area.
       */
      public Rectangle getClipBounds() {
	 return new Rectangle(clip);
      }
      
      /**
       * Set the affine transform to be applied to all shapes.
       * @param tx AffineTransform
       */
      public void setTransform(AffineTransform tx) {
	 this.tx = tx;
      }
      
      /**
       * Set stroke, line width.
       */
      public void setStroke(Stroke stroke) {
	 this.stroke = stroke;
      }
      
      /**
       * Draw the specified GeneralPath.
       * @param shape path.
       */
      public void draw(Shape shape) {
	 // Only Line2D shapes are drawn; other shapes are ignored.
	 if(shape instanceof Line2D) {
	    Line2D l = (Line2D) shape;
	    drawLine((int) l.getX1(), (int) l.getY1(), (int) l.getX2(), (int) l.getY2());
	 }
      }
      
      /**
       * Draws an outlined round-cornered rectangle using this graphics
       * context's current color.  The left and right edges of the rectangle
       * are at <code>x</code> and <code>x&nbsp;+&nbsp;width</code>,
       * respectively. The top and bottom edges of the rectangle are at
       * <code>y</code> and <code>y&nbsp;+&nbsp;height</code>.
       * @param x the <i>x</i> coordinate of the rectangle to be drawn.
       * @param y the <i>y</i> coordinate of the rectangle to be drawn.
       * @param width the width of the rectangle to be drawn.
       * @param height the height of the rectangle to be drawn.
       * @param arcWidth the horizontal diameter of the arc at the
       *           four corners.
       * @param arcHeight the vertical diameter of the arc at the
       *          four corners.
       * @see	java.awt.Graphics#fillRoundRect
       */
      public void drawRoundRect(int x, int y, int w, int h, int arcw, int arch) {
	 if(disabled) {
	    return;
	 }
	 
	 // shape type 2, round rectangle
	 AutoShape shape = new AutoShape(2);
	 shape.setLineColor(color);
	 Color fill = null;

	 // The fill comes from the painter's background, else a Color page background, else white.
	 if(pt instanceof PainterPaintable) {
	    PainterPaintable pp = (PainterPaintable) pt;
	    fill = pp.getBackground();
	 }

	 if(fill == null && pg.getBackground() instanceof Color) {
	    fill = (Color) pg.getBackground();
	 }

	 shape.setFillColor(fill == null ? Color.white : fill);
	 shape.setAnchor(new Rectangle(x, y, w, h));
	 slide.addShape(shape);
      }
      
      /**
       * Draws the text given by the specified string, using this
       * graphics context's current font and color. The baseline of the
       * first character is at position (<i>x</i>,&nbsp;<i>y</i>) in this
       * graphics context's coordinate system.
       * @param str the string to be drawn.
       * @param x the <i>x</i> coordinate.
       * @param y the <i>y</i> coordinate.
       * @see        java.awt.Graphics#drawBytes
       * @see        java.awt.Graphics#drawChars
       */
      public void drawString(String str, int x, int y) {
	 drawString(str, (float) x, (float) y);
      }
      
      /**
       * Draw a 3-D highlighted outline of the specified rectangle.
       * The edges of the rectangle are highlighted so that they
       * appear to be beveled and lit from the upper left corner. 
       * <p>
       * The colors used for the highlighting effect are determined
       * based on the current color.
       * The resulting rectangle covers an area that is
       * <code>width&nbsp;+&nbsp;1</code> pixels wide
       * by <code>height&nbsp;+&nbsp;1</code> pixels tall.
       * @param         x the <i>x</i> coordinate of the rectangle to be drawn.
       * @param         y the <i>y</i> coordinate of the rectangle to be drawn.
       * @param         width the width of the rectangle to be drawn.
       * @param         height the height of the rectangle to be drawn.
       * @param	raised a boolean that determines whether the rectangle
       *			appears to be raised above the surface
       *			or sunk into the surface.
       * @see           java.awt.Graphics#fill3DRect
       */
      public void draw3DRect(int x, int y, int width, int height, boolean raised) {
	 // The top and left edges take one shade and the bottom and right the other. The current color
	 // is restored afterwards.
	 Color c = getColor();
	 Color brighter = c.brighter();
	 Color darker = c.darker();
	 
	 setColor(raised ? brighter : darker);
	 drawLine(x, y, x, y + height);
	 drawLine(x + 1, y, x + width - 1, y);
	 setColor(raised ? darker : brighter);
	 drawLine(x + 1, y + height, x + width, y + height);
	 drawLine(x + width, y, x + width, y + height - 1);
	 setColor(c);
      }

      /**
       * Draws the text given by the specified string, using this
       * graphics context's current font and color. The baseline of the
       * first character is at position (<i>x</i>,&nbsp;<i>y</i>) in this
       * graphics context's coordinate system.
       * @param str the string to be drawn.
       * @param cx the <i>x</i> coordinate.
       * @param cy the <i>y</i> coordinate.
       * @see        java.awt.Graphics#drawBytes
       * @see        java.awt.Graphics#drawChars
       */
      public void drawString(String str, float cx, float cy) {
	 if(disabled) {
	    return;
	 }
	 
	 FontMetrics metrics = Common.getFontMetrics(getFont());
	 int h = metrics.getHeight();
	 int bx, by, bw, bh;
	 by = (int) (cy - h * 0.75);
	 Rectangle nclip;

	 // Nothing is drawn when the baseline point lies outside the clip.
	 if(clip == null || clip.contains(new Point((int) cx, (int) cy)))  {
	    /* cut */
	    int i;

	    // Keeps the longest prefix whose measured width is no more than the clip width. If every
	    // prefix fits, the whole string stays.
	    for(i = 0; i < str.length(); i++) {
	       Rectangle2D str_rect = metrics.getStringBounds(str, 0, i, this);

	       if(str_rect.getWidth() > clip.width) {
		  i--;
		  break;
	       }
	    }
	    
	    str = str.substring(0, i);
	 }
	 else {
	    return;
	 }
	 
	 TextBox text = new TextBox();
	 slide.addShape(text);
	 RichTextRun[] rruns = text.getTextRun().getRichTextRuns();
	 rruns[0].setText(str);
	 text.setMarginTop(0);
	 text.setMarginLeft(0);
	 text.setMarginBottom(0);
	 text.setMarginRight(0);
	 Font font = getFont();
	 rruns[0].setFontName(font.getName());

	 if(font.isBold()) {
	    rruns[0].setBold(font.isBold());
	 }

	 if(font.isItalic()) {
	    rruns[0].setItalic(true);
	 }

	 rruns[0].setFontSize(font.getSize());

	 // use large font, need to shrink
	 String[] fonts = {"Arial", "Courier", "Dialog", "\u00b7\u00c2\u00cb\u00ce", "Verdana", "Serif",
			   "Centry"};

	 // Names that contain any entry of the list get their size reduced by an eighth, using integer
	 // division. For example, 16 becomes 14.
	 for(int i = 0; i < fonts.length; i++) {
	    if(font.getName().indexOf(fonts[i]) != -1) {
	       rruns[0].setFontSize(font.getSize() - font.getSize() / 8);
	       break;
	    }
	 }

	 rruns[0].setFontColor(color);
	 Rectangle2D str_rect = metrics.getStringBounds(text.getText(), this);
	 bx = (int) cx;
	 // The box is 25 points wider than the measured text and one line high. The margins were set
	 // to zero so the text starts at the anchor.
	 bw = (int) str_rect.getWidth() + 25;
	 bh = metrics.getHeight();
	 nclip = new Rectangle(bx, by, bw, bh);
	 text.setAnchor(nclip);
      }
      
      AffineTransform tx;
      Rectangle clip;
      Stroke stroke;
      Color color;
      Color bcolor;
      Paintable pt;
      boolean disabled;
      Line oline;
   }

   /**
    * Change color
    */
   private Color changeColor(Color color, int offset) {
      int r = color.getRed();
      r = r < 40 ? r + offset : r - offset;
      int g = color.getGreen();
      g = g < 40 ? g + offset : g - offset;
      int b = color.getBlue();
      b = b < 40 ? b + offset : b - offset;
      return new Color(Math.min(Math.max(r, 0), 255), Math.min(Math.max(g, 0), 255),
		       Math.min(Math.max(b, 0), 255));
   }

   private ReportSheet sheet;
   private HSLFSlideShow document;
   private SlideShow ppt;
   private Slide slide;
   private Dimension pgsize;
   private StylePage pg;
   /**
    * Number of buffered images encoded so far; it sets the pixel shift in getImageBytes.
    */
   private int index = 0;
}
