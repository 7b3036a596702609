package fendato.report.internal.info;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The info of a band of a section: where it is (kind, group level, index),
 * its size, borders and colors, and the infos of the elements in it.
 */
public class SectionBandInfo implements XMLSerializable, Serializable, Cloneable {
   /**
    * Get the group level of the band.
    */
   public int getLevel() {
      return level;
   }

   /**
    * Set the group level of the band.
    */
   public void setLevel(int level) {
      this.level = level;
   }

   /**
    * Get the kind of band: Header, Content or Footer.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the kind of band: Header, Content or Footer.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * Get the index of the band among the bands of its kind.
    */
   public int getIndex() {
      return index;
   }

   /**
    * Set the index of the band among the bands of its kind.
    */
   public void setIndex(int index) {
      this.index = index;
   }

   /**
    * Get whether the band is shown.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set whether the band is shown.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Get the height in inches.
    */
   public double getHeight() {
      return height;
   }

   /**
    * Set the height in inches.
    */
   public void setHeight(double height) {
      this.height = height;
   }

   /**
    * Get whether a band without values is left out.
    */
   public boolean isSuppressBlank() {
      return suppressBlank;
   }

   /**
    * Set whether a band without values is left out.
    */
   public void setSuppressBlank(boolean suppressBlank) {
      this.suppressBlank = suppressBlank;
   }

   /**
    * Get whether the band shrinks to its elements.
    */
   public boolean isShrinkToFit() {
      return shrinkToFit;
   }

   /**
    * Set whether the band shrinks to its elements.
    */
   public void setShrinkToFit(boolean shrinkToFit) {
      this.shrinkToFit = shrinkToFit;
   }

   /**
    * Get whether the band is drawn under the next band.
    */
   public boolean isUnderlay() {
      return underlay;
   }

   /**
    * Set whether the band is drawn under the next band.
    */
   public void setUnderlay(boolean underlay) {
      this.underlay = underlay;
   }

   /**
    * Get the top border style.
    */
   public int getTopBorder() {
      return topBorder;
   }

   /**
    * Set the top border style.
    */
   public void setTopBorder(int topBorder) {
      this.topBorder = topBorder;
   }

   /**
    * Get the left border style.
    */
   public int getLeftBorder() {
      return leftBorder;
   }

   /**
    * Set the left border style.
    */
   public void setLeftBorder(int leftBorder) {
      this.leftBorder = leftBorder;
   }

   /**
    * Get the bottom border style.
    */
   public int getBottomBorder() {
      return bottomBorder;
   }

   /**
    * Set the bottom border style.
    */
   public void setBottomBorder(int bottomBorder) {
      this.bottomBorder = bottomBorder;
   }

   /**
    * Get the right border style.
    */
   public int getRightBorder() {
      return rightBorder;
   }

   /**
    * Set the right border style.
    */
   public void setRightBorder(int rightBorder) {
      this.rightBorder = rightBorder;
   }

   /**
    * Get the background color.
    */
   public Color getBackground() {
      return background;
   }

   /**
    * Set the background color.
    */
   public void setBackground(Color background) {
      this.background = background;
   }

   /**
    * Get the top border color.
    */
   public Color getTopBorderColor() {
      return topBorderColor;
   }

   /**
    * Set the top border color.
    */
   public void setTopBorderColor(Color topBorderColor) {
      this.topBorderColor = topBorderColor;
   }

   /**
    * Get the left border color.
    */
   public Color getLeftBorderColor() {
      return leftBorderColor;
   }

   /**
    * Set the left border color.
    */
   public void setLeftBorderColor(Color leftBorderColor) {
      this.leftBorderColor = leftBorderColor;
   }

   /**
    * Get the bottom border color.
    */
   public Color getBottomBorderColor() {
      return bottomBorderColor;
   }

   /**
    * Set the bottom border color.
    */
   public void setBottomBorderColor(Color bottomBorderColor) {
      this.bottomBorderColor = bottomBorderColor;
   }

   /**
    * Get the right border color.
    */
   public Color getRightBorderColor() {
      return rightBorderColor;
   }

   /**
    * Set the right border color.
    */
   public void setRightBorderColor(Color rightBorderColor) {
      this.rightBorderColor = rightBorderColor;
   }

   /**
    * Add the info of an element in the band.
    */
   public void addElement(SectionContainedElementInfo info) {
      elems.addElement(info);
   }

   /**
    * Get the infos of the elements in the band.
    */
   public Enumeration getElements() {
      return elems.elements();
   }

   /**
    * Write the band as a SectionBandInfo element.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<SectionBandInfo");
      writer.print(" level=\"" + level + "\"");

      if(type != null) {
         writer.print(" type=\"" + Tool.escape(type) + "\"");
      }

      writer.print(" index=\"" + index + "\"");
      writer.print(" visible=\"" + visible + "\"");
      writer.print(" height=\"" + height + "\"");
      writer.print(" suppressBlank=\"" + suppressBlank + "\"");
      writer.print(" shrinkToFit=\"" + shrinkToFit + "\"");
      writer.print(" underlay=\"" + underlay + "\"");
      writer.print(" topBorder=\"" + topBorder + "\"");
      writer.print(" leftBorder=\"" + leftBorder + "\"");
      writer.print(" bottomBorder=\"" + bottomBorder + "\"");
      writer.print(" rightBorder=\"" + rightBorder + "\"");

      if(background != null) {
         writer.print(" background=\"" + background.getRGB() + "\"");
      }


      if(topBorderColor != null) {
         writer.print(" topBorderColor=\"" + topBorderColor.getRGB() + "\"");
      }


      if(leftBorderColor != null) {
         writer.print(" leftBorderColor=\"" + leftBorderColor.getRGB() + "\"");
      }


      if(bottomBorderColor != null) {
         writer.print(" bottomBorderColor=\"" + bottomBorderColor.getRGB() + "\"");
      }


      if(rightBorderColor != null) {
         writer.print(" rightBorderColor=\"" + rightBorderColor.getRGB() + "\"");
      }

      writer.println(">");

      for(int i = 0; i < elems.size(); i++) {
         ((SectionContainedElementInfo) elems.elementAt(i)).writeXML(writer);
      }

      writer.println("</SectionBandInfo>");
   }

   /**
    * Read the band from a SectionBandInfo element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val;

      if((val = Tool.getAttribute(elem, "level")) != null) {
         level = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "type")) != null) {
         type = val;
      }

      if((val = Tool.getAttribute(elem, "index")) != null) {
         index = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "visible")) != null) {
         visible = "true".equals(val);
      }

      if((val = Tool.getAttribute(elem, "height")) != null) {
         height = Double.parseDouble(val);
      }

      if((val = Tool.getAttribute(elem, "suppressBlank")) != null) {
         suppressBlank = "true".equals(val);
      }

      if((val = Tool.getAttribute(elem, "shrinkToFit")) != null) {
         shrinkToFit = "true".equals(val);
      }

      if((val = Tool.getAttribute(elem, "underlay")) != null) {
         underlay = "true".equals(val);
      }

      if((val = Tool.getAttribute(elem, "topBorder")) != null) {
         topBorder = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "leftBorder")) != null) {
         leftBorder = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "bottomBorder")) != null) {
         bottomBorder = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "rightBorder")) != null) {
         rightBorder = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "background")) != null) {
         background = new Color(Integer.parseInt(val), true);
      }

      if((val = Tool.getAttribute(elem, "topBorderColor")) != null) {
         topBorderColor = new Color(Integer.parseInt(val), true);
      }

      if((val = Tool.getAttribute(elem, "leftBorderColor")) != null) {
         leftBorderColor = new Color(Integer.parseInt(val), true);
      }

      if((val = Tool.getAttribute(elem, "bottomBorderColor")) != null) {
         bottomBorderColor = new Color(Integer.parseInt(val), true);
      }

      if((val = Tool.getAttribute(elem, "rightBorderColor")) != null) {
         rightBorderColor = new Color(Integer.parseInt(val), true);
      }

      elems = new Vector();
      NodeList list = Tool.getChildNodesByTagName(elem, "SectionContainedElementInfo");

      for(int i = 0; i < list.getLength(); i++) {
         SectionContainedElementInfo info = new SectionContainedElementInfo();
         info.parseXML((Element) list.item(i));
         elems.addElement(info);
      }
   }

   /**
    * Copy the band and the infos of its elements.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      SectionBandInfo info = (SectionBandInfo) super.clone();
      info.elems = new Vector();

      for(int i = 0; i < elems.size(); i++) {
         info.elems.addElement(((SectionContainedElementInfo) elems.elementAt(i)).clone());
      }

      return info;
   }

   private int level = -1;
   private String type = "Content";
   private int index;
   private boolean visible = true;
   private double height;
   private boolean suppressBlank;
   private boolean shrinkToFit;
   private boolean underlay;
   private int topBorder;
   private int leftBorder;
   private int bottomBorder;
   private int rightBorder;
   private Color background;
   private Color topBorderColor;
   private Color leftBorderColor;
   private Color bottomBorderColor;
   private Color rightBorderColor;
   private Vector elems = new Vector();
}
