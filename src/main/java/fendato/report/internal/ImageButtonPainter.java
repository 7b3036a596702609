package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.util.Encoder;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * ImageButtonPainter paints a image button.
 *
 */
public class ImageButtonPainter extends FieldPainter {
   public ImageButtonPainter(ReportElement obj) {
      super(obj);
   }

   /**
    * Get the value, which is the image resource name.
    */
   @Override
   public Object getValue() {
      return getResource();
   }

   /**
    * Setting the value is not supported and is ignored.
    */
   @Override
   public void setValue(Object obj) {
   }
   
   
   /**
    * Get the image resource name.
    */
   public String getResource() {
      return resource;
   }
   
   /**
    * Set image resource name.
    */
   public void setResource(String resource) {
      this.resource = resource;
      // Drop the cached image so the next getIcon loads the new resource.
      icon = null;
   }

   /**
    * Paint the child painter in a rectangle.
    * @param g graphics to paint.
    * @param x x starting position.
    * @param y y starting position.
    * @param w width of the area to paint.
    * @param h height of the area to paint.
    */
   public void paint(Graphics g, int x, int y, int w, int h) {
      g = transformGraphics(g);
      Image icon = getIcon();

      if(icon != null) {
	 // The image is centered in the area, e.g. w 100 and an image 40 wide give x + 30. An image
	 // larger than the area gets a negative offset.
	 g.drawImage(icon, x + (w - icon.getWidth(null)) / 2, 
		     y + (h - icon.getHeight(null)) / 2, null);
      }
      else {
	 // With no image, the label baseline is placed 70% of the way down the area.
	 g.drawString("Submit", x, (int) (y + 0.7 * h));
      }
   }

   /**
    * Get the preferred size of the painter.
    * @return preferred size.
    */
   public Dimension getPreferredSize() {
      Image icon = getIcon();
      // The 40 x 20 default applies only when no image could be produced.
      return (icon == null) ? new Dimension(40, 20) :
	 new Dimension(icon.getWidth(null), icon.getHeight(null));
   }

   /**
    * Get the icon.
    */
   public Image getIcon() {
      if(icon == null) {
	 // The image loader's stream is tried first. If none is found, Tool.getImage is given the name
	 // and this painter.
	 if(resource != null && resource.length() > 0) {
	    InputStream input = MetaImage.getImageLoader()
	       .getResourceAsStream(resource);

	    // retry without the leading '/' if the resource was not found
	    if(input == null && resource.startsWith("/")) {
	       input = MetaImage.getImageLoader()
		  .getResourceAsStream(resource.substring(1));
	    }

	    if(input != null) {
	       icon = Tool.getImage(input);
	    } 
	    else {
	       icon = Tool.getImage(this, resource);
	    }

	    // Wait for loading to finish, so width and height are known before painting and sizing.
	    waitImage(icon);
	 }
	 else {
	    // default image
	    icon = Tool.createImage(40, 18, false);
	    Graphics g = icon.getGraphics();
	    g.setColor(Color.lightGray);
	    g.fillRect(0, 0, 40, 18);
	    g.draw3DRect(0, 0, 39, 17, true);
	 }
      }

      return icon;
   }

   /**
    * Set the icon.
    */
   public void setIcon(Image icon) {
      this.icon = icon;
   }

   /**
    * Clone.
    */
   @Override
   public Object clone() {
      try {
	 return (ImageButtonPainter) super.clone();
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return null;
      }
   } 

   private void readObject(ObjectInputStream stream) 
      throws ClassNotFoundException, IOException 
   {
      stream.defaultReadObject();

      // The read order must match writeObject: bytes first, then width and height only when bytes
      // is not null.
      byte[] bytes = (byte[]) stream.readObject();

      if(bytes != null) {
	 icon = Encoder.decodeImage(stream.readInt(), stream.readInt(), bytes);
      }
   }

   private void writeObject(ObjectOutputStream stream) 
      throws IOException 
   {
      stream.defaultWriteObject();

      // The icon is transient, so it is loaded here to place its image data in the stream.
      if(resource != null) {
	 getIcon();
      }
      
      byte[] bytes = icon != null ? Encoder.encodeImage(icon) : null;

      stream.writeObject(bytes);

      if(bytes != null) {
	 stream.writeInt(icon.getWidth(null));
	 stream.writeInt(icon.getHeight(null));
      }
      
   }

   private transient Image icon = null;
   private String resource;
}
