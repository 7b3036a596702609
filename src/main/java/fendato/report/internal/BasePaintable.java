/*
 * Wraps one report element for painting and for XML output, together with its layout frame,
 * virtual clip, link target and the user object (usually a BindingInfo) that placed it.
 * Section-related state, namely the body row, the group header level and the in-section flag, is
 * derived from that user object and the element's parent. writeAttributes and writeProperties emit
 * the element's attributes, properties, script and click handler, and parseAttributes reads both
 * kinds back. Images travel as deflated Ascii85 text in CDATA through writeImage and parseImage.
 * Static helpers store colors and fonts in object streams as RGB integers and StyleFont strings,
 * and most methods cast the element to BaseElement.
 */
package fendato.report.internal;

import fendato.report.ChartElement;
import fendato.report.CubeElement;
import fendato.report.EditRegionElement;
import fendato.report.FieldElement;
import fendato.report.Hyperlink;
import fendato.report.Paintable;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.StyleFont;
import fendato.report.TableElement;
import fendato.report.TextElement;
import fendato.util.Encoder;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class of report element paintables.
 */
public abstract class BasePaintable implements Paintable, XMLSerializable {
   /**
    * Create a empty paintable.
    */
   protected BasePaintable() {
   }

   /**
    * Create a paintable to paint the given report element.
    */
   public BasePaintable(ReportElement elem) {
      // The element may be null; the check below then skips deriving target, user object, frame
      // and editable state, leaving them unset.
      this.elem = elem;

      if(elem != null) {
         // A non-null element must be a BaseElement, as this cast requires it.
         BaseElement belem = (BaseElement) elem;
         ReportSheet report = belem.getReport();

         this.target = elem.getTarget();
         this.userObj = belem.getUserObject();

         if(report != null) {
            // Only at design time does the paintable start with the element's frame; otherwise
            // frame stays null until setFrame is called.
            if(report.isDesignTime()) {
               // used for paint report element in design mode
               this.frame = ((BaseElement) elem).getFrame();
            }

            // For meta template elements the editable flag is recomputed here: true only when the
            // direct parent is an EditRegionElement, false for any other parent.
            if(belem.isFromMetaTemplate()) {
               // the element is inside the section edit region
               // elements must be inserted into editregion directly for the
               // edit to work properly
               belem.setEditable(belem.getParent() instanceof EditRegionElement);
            }
         }
      }
   }

   /**
    * Get the wrapped report element.
    */
   public ReportElement getElement() {
      return elem;
   }

   /**
    * Get the row number of this element in section body.
    */
   public final int getRow() {
      // Computed on the first call and cached; a user object that is not a BindingInfo gives -1,
      // and later setUserObject calls do not reset the cached value.
      if(row == null) {
         row = userObj instanceof BindingInfo ?
            new Integer(((BindingInfo) userObj).getRow()) : new Integer(-1);
      }

      return row.intValue();
   }

   /**
    * Set the user object of this paintable.
    */
   public void setUserObject(Object userObj) {
      this.userObj = userObj;

      // The element's own parent decides the in-section flag, so elem must be a non-null
      // BaseElement here.
      Object parent = ((BaseElement) elem).getParent();

      try {
         // A band holding a cube is reached through the CubeElementDef, so one level is skipped to
         // test the band itself, and an exception here leaves parent as it was. The flag becomes
         // true only for a SectionBand parent with a BindingInfo user object; e.g. a BindingInfo
         // under any other container gives false.
         if(parent instanceof CubeElementDef) {
            // SectionBand inside CubeElement
            parent = ((BaseElement) parent).getParent();
         }
      }
      catch(Exception e) {
      }

      ((BaseElement) elem).setInSection(parent instanceof SectionBand &&
         userObj instanceof BindingInfo);
   }

   /**
    * Get the target of this paintable.
    */
   public String getTarget() {
      return target;
   }

   /**
    * Set the target of this paintable.
    */
   public void setTarget(String target) {
      this.target = target;
   }

   /**
    * Get the user object of this paintable.
    */
   public Object getUserObject() {
      return userObj;
   }

   /**
    * Check if this paintable is waiting for report completion.
    */
   public boolean isWaitingForReport() {
      return false;
   }

   /**
    * Set the actual position and size of this paintable.
    */
   public void setFrame(Rectangle bounds) {
      this.frame = bounds;
   }

   /**
    * Get the position and size of this paintable.
    */
   public Rectangle getFrame() {
      return frame;
   }

   /**
    * Set the virtual clip for this paintable.
    */
   public void setVirtualClip(Rectangle vclip) {
      this.vclip = vclip;
   }

   /**
    * Get the virtual clip for this paintable.
    */
   public Rectangle getVirtualClip() {
      return vclip;
   }

   /**
    * Called after generation of a page is complete.
    */
   public void complete() {
   }

   /**
    * Clear any cached data used for generation.
    */
   public void clearCache() {
   }

   /**
    * Get the group level of the group header this paintable is printed in,
    * -1 if it is not in one.
    */
   public int getGroupLevel() {
      return getGroupLevel(userObj);
   }

   /**
    * Get the group level of the binding to print the element.
    */
   protected short getGroupLevel(Object uro) {
      // All three checks must pass for a level: the binding type is "Header", the parent is a
      // SectionBand, and that band has a binding for this element's ID. Any other case, including
      // a null user object, gives -1.
      if(uro instanceof BindingInfo) {
         BindingInfo binfo = (BindingInfo) uro;

         if(binfo.getType().equals("Header")) {
            Object container = ((BaseElement) elem).getParent();

            if(container instanceof SectionBand) {
               SectionBand band = (SectionBand) container;

               if(band != null) {
                  if(band.getBinding(elem.getID()) != null) {
                     return (short) binfo.getLevel();
                  }
               }
            }
         }
      }

      return -1;
   }

   /**
    * Get the hyperlink from paintable.
    * @return the hyperlink from paintable.
    */
   public Hyperlink.Ref getHyperlink() {
      return null;
   }

   /**
    * Check if this element is inside a section band.
    */
   public boolean isInSection() {
      // Gives false when no element is wrapped or it is not a BaseElement, instead of failing on
      // the cast.
      return elem instanceof BaseElement && ((BaseElement) elem).isInSection();
   }

   /**
    * Check if this element is editable.
    */
   public boolean isEditable() {
      return elem instanceof BaseElement && ((BaseElement) elem).isEditable();
   }

   /**
    * Write this paintable to a printstream.
    */
   public void writeXML(PrintWriter out) {
   }

   /**
    * Parse this paintable from a dom element.
    */
   public void parseXML(Element elem) throws Exception {
   }

   /**
    * Write the attributes of this paintable to a printstream.
    */
   protected void writeAttributes(PrintWriter out) {
      // Writes attributes only: the caller must already have written the opening tag name, and the
      // final println closes the start tag with ">". ID, FullName and Target are escaped, while
      // numbers and booleans are written as they are.
      BaseElement belem = (BaseElement) this.elem;

      if(belem.getID() != null) {
         out.print("ID=\"" + escape(belem.getID()) + "\" ");
      }

      if(belem.getFullName() != null) {
         out.print("FullName=\"" + escape(belem.getFullName()) + "\" ");
      }

      out.print("Alignment=\"" + belem.getAlignment() + "\" Indent=\"" + 
         belem.getIndent() + "\" Hindent=\"" + belem.getHindent() + "\" Spacing=\"" +
         belem.getSpacing() + "\" Block=\"" + belem.isBlock() + "\" Continuation=\"" +
         belem.isContinuation() + "\" Visible=\"" + belem.isVisible() + 
         "\" KeepWithNext=\"" + belem.isKeepWithNext() + "\"");

      Font fnt = null;

      // Font precedence: a TextPaintable's own font, then the element's font; no Font attribute is
      // written when both are null.
      if(this instanceof TextPaintable) {
         fnt = ((TextPaintable) this).getFont();
      }

      fnt = (fnt == null) ? belem.getFont() : fnt;

      if(fnt != null) {
         out.print(" Font=\"" + StyleFont.toString(fnt) + "\"");
      }

      Color bg = belem.getBackground();

      // Without its own background, an element that is neither a field nor text takes the
      // background of an enclosing SectionBand, looking through one CubeElement level; e.g. a
      // chart in a cube inside a band takes the band's color.
      if(bg == null && this.elem instanceof BaseElement &&
         !(this.elem instanceof FieldElement) &&
         !(this.elem instanceof TextElement))
      {
         Object container = belem.getParent();

         if(container instanceof CubeElement) {
            container = ((BaseElement) container).getParent();
         }

         if(container != null && container instanceof SectionBand) {
            bg = ((SectionBand) container).getBackground();
         }
      }


      // For text paintables the paintable's own background replaces whatever was found above, even
      // when it is null, so the band fallback never applies to them.
      if(this instanceof TextPaintable) {
         bg = ((TextPaintable) this).getBackground();
      }

      if(bg != null) {
         // Colors are written as the signed getRGB integer, which parseAttributes turns back with
         // new Color(int); e.g. opaque white is written as -1.
         out.print(" Background=\"" + bg.getRGB() + "\"");
      }

      Color fg = belem.getForeground();

      // As with the background, a TextPaintable's foreground always wins, null included.
      if(this instanceof TextPaintable) {
         fg = ((TextPaintable) this).getForeground();
      }

      if(fg != null) {
         out.print(" Foreground=\"" + fg.getRGB() + "\"");
      }

      if(target != null) {
         out.print(" Target=\"" + escape(target) + "\"");
      }

      // Both flags are always written, and parseAttributes reads any value other than "true" as
      // false.
      out.print(" inSection=\"" + ((BaseElement) elem).isInSection() + "\"");
      out.print(" isEditable=\"" + ((BaseElement) elem).isEditable() + "\"");

      out.println(">");
   }

   /**
    * Write the properties of this paintable to a printstream.
    */
   protected void writeProperties(PrintWriter out) {
      BaseElement belem = (BaseElement) this.elem;
      Enumeration names = belem.getPropertyNames();

      while(names.hasMoreElements()) {
         String key = (String) names.nextElement();

         // The "query" property, matched ignoring case, is left out for chart, section and table
         // elements; all other properties, and all properties of other element types, are written.
         if( (!(this.elem instanceof ChartElement) &&
            !(this.elem instanceof SectionElement) &&
               !(this.elem instanceof TableElement)) ||
            !key.equalsIgnoreCase("query"))
         {
            // Names and values pass through cdata so text containing "]]>" cannot end the section
            // early; String.valueOf writes a null value as the text "null".
            out.println("<property><name><![CDATA[" + cdata(key) + "]]></name><value><![CDATA[" +
               cdata(belem.getProperty(key)) + "]]></value></property>");
         }
      }

      if(elem.getScript() != null) {
         out.println("<script><![CDATA[" + cdata(elem.getScript()) + "]]></script>");
      }

      if(elem.getOnClick() != null) {
         out.println("<onClick><![CDATA[" + cdata(elem.getOnClick()) + "]]></onClick>");
      }
   }

   /**
    * Split any CDATA end sequence in the text so it stays inside CDATA sections.
    */
   protected static String cdata(Object obj) {
      // Each "]]>" is split across two CDATA sections: "a]]>b" becomes "a]]]]><![CDATA[>b", which
      // a parser reads back as "a]]>b".
      return Tool.replaceAll(String.valueOf(obj), "]]>", "]]]]><![CDATA[>");
   }

   /**
    * Write a image to the report printstream.
    */
   public void writeImage(PrintWriter out, Image img) {
      // A MetaImage is unwrapped to its underlying image; if it holds none, nothing is written,
      // not even an empty Image element.
      if(img instanceof MetaImage) {
         img = ((MetaImage) img).getImage();

         if(img == null) {
            return;
         }
      }

      // The encoding chain is image bytes, then deflate, then Ascii85 text, and parseImage undoes
      // these steps in reverse order.
      byte[] imgdata = Encoder.encodeImage(img);
      imgdata = Encoder.deflate(imgdata);
      imgdata = Encoder.encodeAscii85(imgdata);
      ByteArrayOutputStream tmp = new ByteArrayOutputStream();

      for(int i = 0; i < imgdata.length; i++) {
         // escape '\' and '>' so the parser can diff the image string
         // from the end '>' of the Image element
         if(imgdata[i] == '>' || imgdata[i] == '\\') {
            tmp.write('\\');
         }

         tmp.write(imgdata[i]);
      }

      imgdata = tmp.toByteArray();
      // A negative size means the image has not finished loading, so the code waits once and reads
      // the size again; if it is still unknown, an empty Image element with no data is written.
      int imgwidth = img.getWidth(null), imgheight = img.getHeight(null);

      if(imgwidth < 0 || imgheight < 0) {
         Tool.waitForImage(img);
         imgwidth = img.getWidth(null);
         imgheight = img.getHeight(null);
      }

      if(imgwidth < 0 || imgheight < 0) {
         out.println("<Image></Image>");
         return;
      }

      // Width and height are written because parseImage needs both to rebuild the image from its
      // bytes.
      out.println("<Image Width=\"" + img.getWidth(null) + "\" Height=\"" +
         img.getHeight(null) + "\">");
      out.print("<![CDATA[");
      String data = new String(imgdata);

      // The data is split into lines of at most 80 characters; e.g. 200 characters give lines of
      // 80, 80 and 40. An exception on one line is logged and the remaining lines are still
      // written.
      for(int i = 0; i < imgdata.length; i += 80) {
         try {
            out.println(data.substring(i, i + Math.min(imgdata.length - i, 80)));
         }
         catch(Exception exc) {
            ReportLog.print(exc, ReportLog.ERROR);
         }
      }

      out.println("]]>");
      out.println("</Image>");
   }

   /**
    * Parse the image from xml element.
    */
   public Image parseImage(Element elem) throws IOException {
      // An element without a value gives null; once a value exists, a missing Width or Height is
      // an IOException, and a non-numeric one a NumberFormatException.
      if(Tool.getValue(elem) == null) {
         return null;
      }

      String attr = Tool.getAttribute(elem, "Width");

      if(attr == null) {
         throw new IOException("Image width missing.");
      }

      int width = Integer.parseInt(attr);

      attr = Tool.getAttribute(elem, "Height");

      if(attr == null) {
         throw new IOException("Image height missing.");
      }

      int height = Integer.parseInt(attr);
      // This reverses writeImage: line breaks are removed, backslash escapes undone, and any
      // whitespace left is dropped before Ascii85 decoding, inflating and rebuilding at the stored
      // size.
      String str = Tool.getValue(elem);
      str = Tool.replaceAll(str, "\n", "");
      str = Tool.replaceAll(str, "\\\\", "\\");
      str = Tool.replaceAll(str, "\\>", ">");

      ByteArrayOutputStream tmp = new ByteArrayOutputStream();

      for(int i = 0; i < str.length(); i++) {
         char ch = str.charAt(i);

         // Each remaining character is kept as one byte, which fits the ASCII-only Ascii85 text.
         if(!Character.isWhitespace(ch)) {
            tmp.write((byte) ch);
         }
      }

      byte[] imgdata = tmp.toByteArray();
      imgdata = Encoder.decodeAscii85(imgdata);
      imgdata = Encoder.inflate(imgdata);
      Image img = Encoder.decodeImage(width, height, imgdata);
      tmp.close();

      return img;
   }

   /**
    * Parse the attributes of this paintable from a dom element.
    */
   public void parseAttributes(Element root) throws IOException {
      // Absent attributes keep the element's current value, except Background, which is reset to
      // null, and inSection and isEditable, which become false. A malformed number throws
      // NumberFormatException out of this method.
      BaseElement belem = (BaseElement) this.elem;
      String attr;

      if((attr = Tool.getAttribute(root, "ID")) != null) {
         belem.setID(attr);
      }

      if((attr = Tool.getAttribute(root, "FullName")) != null) {
         belem.setFullName(attr);
      }

      if((attr = Tool.getAttribute(root, "Alignment")) != null) {
         belem.setAlignment(Integer.parseInt(attr));
      }

      if((attr = Tool.getAttribute(root, "Indent")) != null) {
         belem.setIndent(Double.valueOf(attr).doubleValue());
      }

      if((attr = Tool.getAttribute(root, "Hindent")) != null) {
         belem.setHindent(Integer.parseInt(attr));
      }

      if((attr = Tool.getAttribute(root, "Font")) != null) {
         // StyleFont.decode is the counterpart of the StyleFont.toString used in writeAttributes.
         belem.setFont(StyleFont.decode(attr));
      }

      if((attr = Tool.getAttribute(root, "Foreground")) != null) {
         belem.setForeground(new Color(Integer.parseInt(attr)));
      }

      if((attr = Tool.getAttribute(root, "Background")) != null) {
         belem.setBackground(new Color(Integer.parseInt(attr)));
      }
      else {
         belem.setBackground(null);
      }

      if((attr = Tool.getAttribute(root, "Spacing")) != null) {
         belem.setSpacing(Integer.parseInt(attr));
      }

      if((attr = Tool.getAttribute(root, "Block")) != null) {
         belem.setBlock(Boolean.valueOf(attr).booleanValue());
      }

      if((attr = Tool.getAttribute(root, "Continuation")) != null) {
         belem.setContinuation(Boolean.valueOf(attr).booleanValue());
      }

      if((attr = Tool.getAttribute(root, "Visible")) != null) {
         belem.setVisible(Boolean.valueOf(attr).booleanValue());
      }

      if((attr = Tool.getAttribute(root, "KeepWithNext")) != null) {
         belem.setKeepWithNext(Boolean.valueOf(attr).booleanValue());
      }

      if((attr = Tool.getAttribute(root, "Target")) != null) {
         // The target is stored on this paintable, not on the element.
         this.target = attr;
      }

      if(this.elem != null) {
         // Only the exact text "true" sets either flag; a missing attribute or "TRUE" gives false.
         String str = Tool.getAttribute(root, "inSection");
         ((BaseElement) this.elem).setInSection("true".equals(str));

         str = Tool.getAttribute(root, "isEditable");
         ((BaseElement) this.elem).setEditable("true".equals(str));
      }

      // Child elements are scanned for the property, script and onClick tags that writeProperties
      // emits; other tags and non-element nodes such as text are ignored.
      NodeList list = root.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         if(list.item(i) instanceof Element) {
            Element elem = (Element) list.item(i);

            if(elem.getTagName().equals("property")) {
               NodeList childList = elem.getChildNodes();
               String key = null;
               String value = null;

               // Within one property, the last name child and the last value child win, and a
               // property missing either one is skipped.
               for(int j = 0; j < childList.getLength(); j++) {
                  if(childList.item(j) instanceof Element) {
                     Element pelem = (Element) childList.item(j);

                     if(pelem.getTagName().equals("name")) {
                        key = Tool.getValue(pelem);
                     }
                     else if(pelem.getTagName().equals("value")) {
                        value = Tool.getValue(pelem);
                     }
                  }
               }

               if(key != null && value != null) {
                  this.elem.setProperty(key, value);
               }
            }
            else if(elem.getTagName().equals("script")) {
               this.elem.setScript(Tool.getValue(elem));
            }
            else if(elem.getTagName().equals("onClick")) {
               this.elem.setOnClick(Tool.getValue(elem));
            }
         }
      }
   }

   /**
    * Escape the string so it doesn't mistaken the characters such as '"' for
    * element.
    */
   public static String escape(String str) {
      // Used for the ID, FullName and Target attribute values written by writeAttributes.
      return Tool.escape(str);
   }

   /**
    * elem, frame and row are transient, so Java serialization skips them; after deserialization
    * row is null and getRow recomputes it. vclip, target and userObj are not transient.
    */
   protected transient ReportElement elem;
   private transient Rectangle frame;
   private transient Integer row = null;
   private Rectangle vclip;
   private String target;
   private Object userObj;

   /* Serialization Methods */

   static Color readColor(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      // A color is stored as an Integer RGB value or null, the format writeColor produces, so
      // reads and writes must follow the same order on both sides.
      Integer rgb = (Integer) in.readObject();

      return rgb == null ? null : new Color(rgb.intValue());
   }

   static void writeColor(ObjectOutputStream out, Color fg)
      throws IOException
   {
      // Writing a null object for a null color lets readColor give null back.
      out.writeObject(fg == null ? null : new Integer(fg.getRGB()));
   }

   static Font readFont(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      // Fonts are stored as StyleFont strings, with null meaning no font, matching writeFont.
      String style = (String) in.readObject();

      return style == null ? null : StyleFont.decode(style);
   }

   static void writeFont(ObjectOutputStream out, Font ft)
      throws IOException
   {
      out.writeObject(ft == null ? null : StyleFont.toString(ft));
   }
}
