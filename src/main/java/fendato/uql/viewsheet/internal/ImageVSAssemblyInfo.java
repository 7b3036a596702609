package fendato.uql.viewsheet.internal;

import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ImageVSAssemblyInfo is the info of an image of a viewsheet: the name of
 * the image shown, whether it lies behind the other assemblies as a
 * background, its layer (z index) and the color its highlight is drawn in.
 */
public class ImageVSAssemblyInfo extends OutputVSAssemblyInfo {
   /**
    * Create the info, 2 cells wide and 3 high.
    */
   public ImageVSAssemblyInfo() {
      super();
      setSize(new Dimension(2, 3));
   }

   /**
    * Get the name of the image, or null if none is set.
    */
   public String getImage() {
      return image;
   }

   /**
    * Set the name of the image.
    */
   public void setImage(String image) {
      this.image = image;
   }

   /**
    * Check if the image lies behind the other assemblies.
    */
   public boolean isAsBackground() {
      return background;
   }

   /**
    * Set if the image lies behind the other assemblies.
    */
   public void setAsBackground(boolean background) {
      this.background = background;
   }

   /**
    * Get the layer of the image, higher over lower.
    */
   public int getZIndex() {
      return zindex;
   }

   /**
    * Set the layer of the image.
    */
   public void setZIndex(int zindex) {
      this.zindex = zindex;
   }

   /**
    * Get the color of the highlight, or null for the foreground.
    */
   public Color getHighlightForeground() {
      return highlight;
   }

   /**
    * Set the color of the highlight.
    */
   public void setHighlightForeground(Color highlight) {
      this.highlight = highlight;
   }

   /**
    * Write the background flag, the layer and the highlight color.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" background=\"" + background + "\" zindex=\"" + zindex + "\"");

      if(highlight != null) {
         writer.print(" highlight=\"" + highlight.getRGB() + "\"");
      }
   }

   /**
    * Read the background flag, the layer and the highlight color.
    */
   @Override
   protected void parseAttributes(Element elem) {
      super.parseAttributes(elem);
      background = "true".equals(Tool.getAttribute(elem, "background"));
      String val = Tool.getAttribute(elem, "zindex");
      zindex = val == null ? 0 : Integer.parseInt(val);
      val = Tool.getAttribute(elem, "highlight");
      highlight = val == null ? null : new Color(Integer.parseInt(val), true);
   }

   /**
    * Write the name of the image.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(image != null) {
         writer.println("<image><![CDATA[" + image + "]]></image>");
      }
   }

   /**
    * Read the name of the image.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "image");
      image = node == null ? null : Tool.getValue(node);
   }

   /**
    * Copy the image, the background flag, the layer and the highlight.
    */
   @Override
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean changed = super.copyViewInfo(info);
      ImageVSAssemblyInfo info2 = (ImageVSAssemblyInfo) info;

      if(!Tool.equals(image, info2.image) || background != info2.background ||
         zindex != info2.zindex || !Tool.equals(highlight, info2.highlight))
      {
         image = info2.image;
         background = info2.background;
         zindex = info2.zindex;
         highlight = info2.highlight;
         changed = true;
      }

      return changed;
   }

   private String image;
   private boolean background;
   private int zindex;
   private Color highlight;
}
