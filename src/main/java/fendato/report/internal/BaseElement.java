package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleConstants;
import fendato.report.StylePage;
import fendato.report.internal.info.ElementInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * BaseElement is the base of every report element. The attributes an element shares with its
 * kind (id, font, colors, alignment, properties ...) are kept in its element info; the element
 * itself holds its place in the report and its print state.
 */
public class BaseElement implements ReportElement, StyleConstants, Serializable {
   /**
    * Create an element that belongs to no report yet.
    */
   public BaseElement() {
      einfo = createElementInfo();
   }

   /**
    * Create an element that takes the current attributes of a report.
    * @param report the report the element is added to.
    * @param block true if the element takes a whole line.
    */
   public BaseElement(ReportSheet report, boolean block) {
      this();
      this.report = report;
      this.block = block;

      if(report != null) {
         setAlignment(report.getCurrentAlignment());
         setIndent(report.getCurrentIndent());
         setSpacing(report.getCurrentLineSpacing());
         setFont(report.getCurrentFont());
         setForeground(report.getCurrentForeground());
         setBackground(report.getCurrentBackground());
      }
   }

   /**
    * Create an element that takes the attributes of another element.
    * @param base the element to copy attributes from.
    * @param block true if the element takes a whole line.
    */
   public BaseElement(BaseElement base, boolean block) {
      this(base.getReport(), block);
      setContext(base);
      this.parent = base.parent;
   }

   /**
    * Create the element info of this kind of element.
    */
   protected ElementInfo createElementInfo() {
      return new ElementInfo();
   }

   /**
    * Get the style sheet class of the element, or null.
    */
   public String getCSSClass() {
      return einfo.getCSSClass();
   }

   /**
    * Set the style sheet class of the element.
    */
   public void setCSSClass(String cssClass) {
      einfo.setCSSClass(cssClass);
   }

   /**
    * Get the element info, the attributes of the element.
    */
   public ElementInfo getElementInfo() {
      return einfo;
   }

   /**
    * Set the element info.
    */
   public void setElementInfo(ElementInfo einfo) {
      this.einfo = einfo;
   }

   @Override
   public String getID() {
      return id;
   }

   @Override
   public void setID(String id) {
      this.id = id;
   }

   @Override
   public String getFullName() {
      return fullName == null ? getID() : fullName;
   }

   @Override
   public void setFullName(String name) {
      this.fullName = name;
   }

   @Override
   public String getType() {
      return type;
   }

   /**
    * Set the element type name.
    */
   public void setType(String type) {
      this.type = type;
   }

   @Override
   public int getAlignment() {
      return einfo.getAlignment();
   }

   @Override
   public void setAlignment(int align) {
      einfo.setAlignment(align);
   }

   @Override
   public double getIndent() {
      return einfo.getIndent();
   }

   @Override
   public void setIndent(double indent) {
      einfo.setIndent(indent);
   }

   /**
    * Get the horizontal indent in points.
    */
   public int getHindent() {
      return hindent;
   }

   /**
    * Set the horizontal indent in points.
    */
   public void setHindent(int hindent) {
      this.hindent = hindent;
   }

   @Override
   public Font getFont() {
      return einfo.getFont();
   }

   @Override
   public void setFont(Font font) {
      einfo.setFont(font);
   }

   @Override
   public Color getForeground() {
      return einfo.getForeground();
   }

   @Override
   public void setForeground(Color color) {
      einfo.setForeground(color);
   }

   @Override
   public Color getBackground() {
      return einfo.getBackground();
   }

   @Override
   public void setBackground(Color color) {
      einfo.setBackground(color);
   }

   @Override
   public int getSpacing() {
      return einfo.getSpacing();
   }

   @Override
   public void setSpacing(int spacing) {
      einfo.setSpacing(spacing);
   }

   @Override
   public boolean isVisible() {
      return einfo.isVisible();
   }

   @Override
   public void setVisible(boolean visible) {
      einfo.setVisible(visible);
   }

   @Override
   public boolean isKeepWithNext() {
      return einfo.isKeepWithNext();
   }

   @Override
   public void setKeepWithNext(boolean keep) {
      einfo.setKeepWithNext(keep);
   }

   @Override
   public String getScript() {
      return script;
   }

   @Override
   public void setScript(String script) {
      this.script = script;
      resetScript();
   }

   @Override
   public String getOnClick() {
      return onClick;
   }

   @Override
   public void setOnClick(String script) {
      this.onClick = script;
   }

   @Override
   public String getTarget() {
      return einfo.getTarget();
   }

   @Override
   public void setTarget(String target) {
      einfo.setTarget(target);
   }

   @Override
   public String getProperty(String name) {
      return einfo.getProperty(name);
   }

   @Override
   public void setProperty(String name, String value) {
      einfo.setProperty(name, value);
   }

   /**
    * Enumerate the names of the element's properties.
    */
   public java.util.Enumeration getPropertyNames() {
      return einfo.getPropertyNames();
   }

   /**
    * Take the alignment, indent, spacing, font and colors of another element (or context).
    */
   @Override
   public void setContext(ReportElement context) {
      setAlignment(context.getAlignment());
      setIndent(context.getIndent());
      setSpacing(context.getSpacing());
      setFont(context.getFont());
      setForeground(context.getForeground());
      setBackground(context.getBackground());
   }

   /**
    * Get the preferred size of the element, one line of its font by default.
    */
   @Override
   public Size getPreferredSize() {
      Font font = getFont();

      return new Size(0, font == null ? 0 : Common.getHeight(font, null));
   }

   @Override
   public void setUserObject(Object obj) {
      this.userObj = obj;
   }

   @Override
   public Object getUserObject() {
      return userObj;
   }

   /**
    * Check if the element is left out when the report is printed on paper.
    */
   public boolean isHideOnPrint() {
      return einfo.isHideOnPrint();
   }

   /**
    * Set whether the element is left out when the report is printed on paper.
    */
   public void setHideOnPrint(boolean hide) {
      einfo.setHideOnPrint(hide);
   }

   /**
    * Get the report the element belongs to.
    */
   public ReportSheet getReport() {
      return report;
   }

   /**
    * Set the report the element belongs to.
    */
   public void setReport(ReportSheet report) {
      this.report = report;
   }

   /**
    * Get the outermost report the element prints in.
    */
   public ReportSheet getTopReport() {
      return report == null ? null : report.getTopReport();
   }

   /**
    * Get the container of the element (a section band, a fixed container, an edit region ...),
    * or null if it is directly in the report.
    */
   public Object getParent() {
      return parent;
   }

   /**
    * Set the container of the element.
    */
   public void setParent(Object parent) {
      this.parent = parent;
   }

   /**
    * Check if the element is inside a section band.
    */
   public boolean isInSection() {
      return inSection;
   }

   /**
    * Set whether the element is inside a section band.
    */
   public void setInSection(boolean inSection) {
      this.inSection = inSection;
   }

   /**
    * Check if the element takes a whole line.
    */
   public boolean isBlock() {
      return block;
   }

   /**
    * Set whether the element takes a whole line.
    */
   public void setBlock(boolean block) {
      this.block = block;
   }

   /**
    * Check if the element starts a new line.
    */
   public boolean isNewline() {
      return false;
   }

   /**
    * Check if the element ends its line.
    */
   public boolean isLastOnLine() {
      return false;
   }

   /**
    * Check if the element only moves the print position (space, tab, newline, break).
    */
   public boolean isFlowControl() {
      return false;
   }

   /**
    * Check if the element may be split across areas and pages.
    */
   public boolean isBreakable() {
      return true;
   }

   /**
    * Check if the element continues from the previous page.
    */
   public boolean isContinuation() {
      return continuation;
   }

   /**
    * Set whether the element continues from the previous page.
    */
   public void setContinuation(boolean continuation) {
      this.continuation = continuation;
   }

   /**
    * Check if the element was printed since the last reset.
    */
   public boolean isPrinted() {
      return printed;
   }

   /**
    * Check if the element can be grouped by a viewer (tables and charts bound to data).
    */
   public boolean isGroupable() {
      return this instanceof Groupable;
   }

   /**
    * Check if the element may be edited in a viewer.
    */
   public boolean isEditable() {
      return editable;
   }

   /**
    * Set whether the element may be edited in a viewer.
    */
   public void setEditable(boolean editable) {
      this.editable = editable;
   }

   /**
    * Check if the element comes from a meta template.
    */
   public boolean isFromMetaTemplate() {
      return meta;
   }

   /**
    * Set whether the element comes from a meta template.
    */
   public void setFromMetaTemplate(boolean meta) {
      this.meta = meta;
   }

   /**
    * Get the frame (area) of the page where the element was last printed.
    */
   public Rectangle getFrame() {
      return frame;
   }

   /**
    * Set the frame of the page where the element is printed.
    */
   public void setFrame(Rectangle frame) {
      this.frame = frame;
   }

   /**
    * Check if the element is printed: it is visible, and not hidden on paper while the report
    * goes to a printer.
    */
   public boolean checkVisible() {
      return isVisible() && !(isHideOnPrint() && report != null && report.isPrintMode());
   }

   /**
    * Evaluate the element before it is laid out (painters compute their contents).
    */
   public void evaluate() {
   }

   /**
    * Reset the element so it prints from the start.
    */
   public void reset() {
      resetPrint();
      printed = false;
      einfo.setPrinted(false);
   }

   /**
    * Reset the print state, so the next print starts from the beginning of the element.
    */
   public void resetPrint() {
      continuation = false;
   }

   /**
    * Move back to the start of a paintable of the element (the paintable is printed again on
    * the next page).
    */
   public void rewind(fendato.report.Paintable paintable) {
   }

   /**
    * Set the meta template flag of an element and of the elements it holds (a bean's report,
    * the bands of a section).
    */
   protected static void setFromMetaTemplateAll(ReportElement elem, boolean from) {
      if(elem instanceof BaseElement) {
         ((BaseElement) elem).meta = from;
      }

      if(elem instanceof fendato.report.BeanElement &&
         ((fendato.report.BeanElement) elem).getBean() != null)
      {
         java.util.Vector all = ((fendato.report.BeanElement) elem).getBean().getAllElements();

         for(int i = 0; i < all.size(); i++) {
            setFromMetaTemplateAll((ReportElement) all.get(i), from);
         }
      }
      else if(elem instanceof SectionElementDef) {
         for(fendato.report.SectionBand band : ((SectionElementDef) elem).getAllBands()) {
            for(int i = 0; i < band.getElementCount(); i++) {
               setFromMetaTemplateAll(band.getElement(i), from);
            }
         }
      }
   }

   /**
    * Drop the compiled script of the element.
    */
   public void resetScript() {
      scriptObj = null;
   }

   /**
    * Get the compiled script of the element.
    */
   public Object getScriptObject() {
      return scriptObj;
   }

   /**
    * Set the compiled script of the element.
    */
   public void setScriptObject(Object obj) {
      this.scriptObj = obj;
   }

   /**
    * Print the element. The base method records the frame and the printed state; subclasses
    * add their paintables and return true if the element continues in the next area.
    * @param page the page to print to.
    * @param report the report being printed.
    * @return true if more of the element remains to be printed.
    */
   public boolean print(StylePage page, ReportSheet report) {
      if(report.printBox != null) {
         frame = report.printBox;
      }

      // the element's script runs once, when the element starts to print
      if(!printed) {
         runScript(report);
      }

      printed = true;
      einfo.setPrinted(true);
      return false;
   }

   /**
    * Run the script of the element (outside design time), with the element's scriptable as the
    * scope. A failing script is logged and the element prints as it is.
    */
   protected void runScript(ReportSheet report) {
      if(script == null || script.trim().length() == 0 || report == null ||
         report.isDesignTime())
      {
         return;
      }

      try {
         ReportScriptEnv env = report.getScriptEnv();

         if(env == null) {
            return;
         }

         if(getID() != null) {
            env.put(getID(), this);
         }

         if(scriptObj == null) {
            scriptObj = report.compileScript(script);
         }

         env.exec(this, scriptObj, null);
      }
      catch(Exception ex) {
         ReportLog.print("Script of " + getID() + " failed:\n" + script, ReportLog.ERROR);
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Write the minimal state of the element (used by paintables that are serialized).
    */
   public void writeObjectMin(ObjectOutputStream out) throws IOException {
      out.writeObject(getID());
      out.writeObject(getType());
      out.writeObject(getTarget());
      out.writeObject(userObj instanceof Serializable ? userObj : null);
      out.writeObject(getFont());
      out.writeObject(getForeground());
      out.writeObject(getBackground());
      out.writeInt(getAlignment());
      out.writeBoolean(editable);
      out.writeObject(getProperty("hyperlink.tooltip"));
   }

   /**
    * Read the minimal state of the element written by writeObjectMin.
    */
   public void readObjectMin(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      setID((String) in.readObject());
      setType((String) in.readObject());
      setTarget((String) in.readObject());
      userObj = in.readObject();
      setFont((Font) in.readObject());
      setForeground((Color) in.readObject());
      setBackground((Color) in.readObject());
      setAlignment(in.readInt());
      editable = in.readBoolean();
      setProperty("hyperlink.tooltip", (String) in.readObject());
   }

   /**
    * Create a copy of the element, with its own element info.
    */
   @Override
   public Object clone() {
      try {
         BaseElement elem = (BaseElement) super.clone();

         if(einfo != null) {
            elem.einfo = (ElementInfo) einfo.clone();
         }

         elem.scriptObj = null;
         return elem;
      }
      catch(CloneNotSupportedException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Get the string representation.
    */
   @Override
   public String toString() {
      return getID() + " [" + getType() + "]";
   }

   protected ElementInfo einfo;
   protected transient ReportSheet report;
   private transient Object parent;
   private String id;
   private int hindent = 0;
   private String script;
   private String onClick;
   private String type = "Element";
   private String fullName;
   private transient Object userObj;
   private boolean block = false;
   private boolean inSection = false;
   private boolean continuation = false;
   private boolean printed = false;
   private boolean editable = false;
   private boolean meta = false;
   private transient Rectangle frame;
   private transient Object scriptObj;
}
