/*
 * Embeds a library report sheet (a BeanSheet) as a composite element of another report. loadBean
 * fetches the sheet from LibManager by name on first use and works on a clone of it. Whenever that
 * clone is loaded, reset or given new element info, the user properties stored in BeanElementInfo
 * are copied onto it. The clone's elements are exposed through getComposite, getAllElements and
 * getElement under names prefixed with this element's full name. A weakly referenced listener
 * clears the clone when the library reports a reload of the same name, and resetPrint clears the
 * once-per-cycle flags used by evaluate and execute.
 */
package fendato.report.internal;

import fendato.report.BeanElement;
import fendato.report.BeanSheet;
import fendato.report.ChartElement;
import fendato.report.CompositeLens;
import fendato.report.Context;
import fendato.report.LibManager;
import fendato.report.Position;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionLens;
import fendato.report.StylePage;
import fendato.report.TableElement;
import fendato.report.XSessionManager;
import fendato.report.css.CSSApplyer;
import fendato.report.css.CSSStyle;
import fendato.report.internal.info.BeanElementInfo;
import fendato.report.internal.info.ElementInfo;
import fendato.uql.VariableTable;
import fendato.util.Tool;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

/**
 * BeanElementDef contains the information about a bean.
 */
public class BeanElementDef extends CompositeElementDef
   implements BeanElement, CSSApplyer
{
   /**
    * Create a BeanElementDef.
    */
   public BeanElementDef(ReportSheet sheet, String name) {
      super(sheet, null);
      // Only records the name; the library lookup waits until the first loadBean call.
      setBeanName(name);
   }

   /**
    * Set bean name.
    */
   public void setBeanName(String name) {
      this.name = name;
      // With the bean cleared, the next loadBean looks up the library sheet for the new name.
      resetBean();
   }

   /**
    * Get bean name.
    */
   public String getBeanName() {
      return name;
   }

   /**
    * Create element information.
    */
   @Override
   protected ElementInfo createElementInfo() {
      return new BeanElementInfo();
   }

   /**
    * Set the element information.
    */
   @Override
   public void setElementInfo(ElementInfo einfo) {
      this.einfo = einfo;
      // Replacing the info replaces the stored properties, so they are pushed onto the bean at
      // once, loading it first if needed.
      syncBeanProperties();
   }

   /**
    * Copy the properties of this element to the embedded bean.
    */
   private void syncBeanProperties() {
      loadBean();

      // The bean stays null when the library has no sheet of this name outside design time; the
      // properties then live only in the info.
      if(bean != null) {
         Enumeration props = getBeanProperties();
         BeanElementInfo info = (BeanElementInfo) einfo;

         while(props.hasMoreElements()) {
            String pname = (String) props.nextElement();

            // Each property is set on its own, so one failure is logged and the rest are still
            // applied.
            try {
               bean.setBeanProperty(pname, info.getBeanProperty(pname));
            }
            catch(Exception ex) {
               ReportLog.print(ex, ReportLog.ERROR);
            }
         }
      }
   }

   /**
    * Get the value of a property.
    */
   @Override
   public Object getBeanProperty(String name) {
      // A stored value wins; the bean's own value is only a fallback when the info holds null for
      // the name.
      Object value = ((BeanElementInfo) einfo).getBeanProperty(name);

      loadBean();

      if(value == null && bean != null) {
         value = bean.getBeanProperty(name);
      }

      return value;
   }

   /**
    * Set the value of a property.
    */
   @Override
   public void setBeanProperty(String name, Object value) {
      ((BeanElementInfo) einfo).setBeanProperty(name, value);
      // The value is stored in the info first so it survives a reload; if this call loads the
      // bean, initBean has already applied it and it is set again below.
      loadBean();

      if(bean != null) {
         try {
            bean.setBeanProperty(name, value);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   /**
    * Get all the user defined properties.
    */
   @Override
   public Enumeration getBeanProperties() {
      return ((BeanElementInfo) einfo).getBeanProperties();
   }

   /**
    * Remove all the user-defined bean properties.
    */
   @Override
   public void removeAllBeanProperties() {
      ((BeanElementInfo) einfo).removeAllBeanProperties();
   }

   /**
    * Get the bean.
    */
   @Override
   public BeanSheet getBean() {
      // Loads on demand; still null when the name is missing from the library outside design time.
      loadBean();
      return bean;
   }

   /**
    * Set the bean.
    */
   @Override
   public void setBean(BeanSheet bean) {
      // The given sheet is used as is, not cloned; with null, initBean leaves elems unchanged and
      // the next loadBean fetches from the library again.
      this.bean = bean;
      initBean();
   }

   /**
    * Reset the bean so it gets reloaded.
    */
   public void resetBean() {
      // Only the bean is dropped; elems keeps its list until initElements runs with a loaded bean.
      bean = null;
   }

   /**
    * Check if the bean is already loaded.
    */
   public boolean isBeanLoaded() {
      return bean != null;
   }

   /**
    * Check if the ID is dynamically generated.
    */
   @Override
   protected boolean isDynamicID() {
      return false;
   }

   /**
    * Get the rendering composite of this element.
    */
   @Override
   public CompositeLens getComposite() {
      // Loading first fills elems; the lens reads the elems field on every call, so a later reload
      // is seen.
      loadBean();

      return new CompositeLens() {
         @Override
         public Object nextElement(Context ctx) {
            if(elems != null && index < elems.size()) {
               Object obj = elems.elementAt(index++);

               // index has already been incremented, so index == 1 is the first element; inside a
               // section an image in that slot gets a new default Position as its anchor.
               if(isInSection() && index == 1 && obj instanceof ImageElementDef) {
                  ((ImageElementDef) obj).setAnchor(new Position());
               }

               return obj;
            }
            else if(getReport().isDesignTime() && index == 0) {
               // At design time with no elements, one placeholder text is handed out once; the
               // increment makes the next call return null.
               index++;
               return "<< Empty Report Bean: " + name + " >>";
            }

            return null;
         }

         @Override
         public void reset() {
            // Rewinds the cursor so the same lens can be walked again.
            index = 0;
         }

         int index = 0;
      };
   }

   /**
    * Set the variable.
    */
   public void setVariable(VariableTable vars) {
      this.vars = vars;
   }

   /**
    * Get the variable.
    */
   public VariableTable getVariable() {
      // Never null; when no table is set, a new empty one is returned each time and is not kept.
      return vars == null ? new VariableTable() : vars;
   }

   /**
    * Reset for printing.
    */
   @Override
   public void resetPrint() {
      super.resetPrint();
      beanExecuted = false;
      // Clearing both flags lets the next evaluate run runOnInit again and the next execute run
      // the query again.
      executed = false;

      loadBean();

      if(bean != null) {
         ReportSheet sheet = getReport();

         if(sheet != null) {
            // The mode is only copied when a report is attached.
            bean.setReportMode(sheet.getReportMode());
         }

         bean.reset();
         // Properties are applied after reset, so the stored values are the last ones set on the
         // bean before printing.
         setProperties(bean);
      }
   }

   /**
    * Print the element.
    * @return true if in the current page.
    */
   @Override
   public boolean print(StylePage page, ReportSheet sheet) {
      loadBean();

      if(bean == null) {
         ReportLog.print("Bean not found: " + name, ReportLog.ERROR);
         // A missing bean prints nothing on this page.
         return false;
      }

      // Called on every print call, not once per cycle.
      bean.runOnLoad();

      if(isInSection() || !executed) {
         // execute itself returns at once when executed is set, so the query runs at most once
         // between resetPrint calls in both cases.
         execute(sheet);
      }

      // The bean starts from this sheet's current print box and print head; the rectangle is a new
      // copy.
      bean.printBox = new Rectangle(sheet.printBox);
      bean.printHead = new Position(sheet.printHead);

      return super.print(page ,sheet);
   }

   /**
    * Execute the bean.
    */
   public void execute(ReportSheet sheet) {
      loadBean();

      // Never runs at design time, and at most once until resetPrint clears the flag.
      if(bean == null || (sheet != null && sheet.isDesignTime()) || executed) {
         return;
      }

      try {
         XSessionManager.getSessionManager().execute(bean,
                                             vars == null ? new VariableTable() : vars);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      // Set even after a failure, so a failing query is not retried until resetPrint.
      executed = true;
   }

   /**
    * Evaluate the element content.
    */
   @Override
   public void evaluate() {
      loadBean();
      super.evaluate();

      if(!beanExecuted && !getReport().isDesignTime()) {
         // The flag is set even when there is no bean, so a bean loaded later in the same cycle
         // does not get runOnInit.
         beanExecuted = true;

         if(bean != null) {
            bean.runOnInit();
         }
      }
   }

   /**
    * Set report for a BeanElementDef.
    */
   void setReport(ReportSheet sheet, boolean resetState) {
      super.setReport(sheet);

      // Dropping the bean and elements makes the next access load a new copy that picks up the new
      // report's modes; the one-argument form always does this.
      if(resetState) {
         bean = null;
         elems = null;
         beanExecuted = false;
      }
   }

   @Override
   public void setReport(ReportSheet sheet) {
      setReport(sheet, true);
   }

   /**
    * Get the type of this element.
    */
   @Override
   public String getType() {
      return "Bean";
   }

   /**
    * Set if the element is from meta template.
    */
   @Override
   public void setFromMetaTemplate(boolean from) {
      super.setFromMetaTemplate(from);
      // Passes the flag on to the contained elements as well.
      setFromMetaTemplateAll(this, from);
   }

   /**
    * Load bean from bean library.
    */
   protected void loadBean() {
      if(bean != null) {
         return;
      }

      // A missing name is treated as a usage error rather than a missing library entry.
      if(name == null) {
         throw new RuntimeException("Bean name not set: " + getID());
      }

      // The manager is kept so finalize can unregister the listener.
      mgr = LibManager.getManager();
      bean = mgr.getBean(name);

      if(bean == null) {
         ReportLog.print("Warning: Bean not found in library: " + name, ReportLog.WARNING);
         ReportSheet report = getReport();

         // At design time a blank sheet holding a placeholder image stands in, so the element
         // shows something; otherwise the bean stays null and initElements changes nothing.
         if(report.isDesignTime()) {
            Image img = Tool.getImage(this,
               "/fendato/report/images/missingbean.gif");
            bean = new BeanSheet();
            bean.addImage(img);
         }

         initElements();
      }
      else {
         // Property changes made through this element go to the clone, not to the object the
         // library returned.
         bean = (BeanSheet) bean.clone();
         initBean();
      }

      // Removing first keeps repeated loads from registering the same listener twice.
      mgr.removeActionListener(reloadListener);
      mgr.addActionListener(reloadListener);
   }

   /**
    * Initialize a bean.
    */
   private void initBean() {
      if(bean != null) {
         bean.setReportMode(getReport().getReportMode());
         bean.setPrintMode(getReport().isPrintMode());
         // The bean takes the report's report and print modes and uses this element as its parent
         // scope before the stored properties are applied.
         bean.setParentScope(this);
         setProperties(bean);
      }

      initElements();
   }

   /**
    * Initialize the bean elements.
    */
   private void initElements() {
      if(bean != null) {
         // Each element is renamed as this element's full name, a dot and its ID.
         elems = bean.getAllElements();

         for(int i = 0; i < elems.size(); i++) {
            ReportElement elem =
               (ReportElement) elems.elementAt(i);
            setFullName(getFullName(), elem);
         }
      }
   }

   /**
    * Set the full name of this element. It should be called whenever full
    * name is changed.
    */
   @Override
   public void setFullName(String fname) {
      super.setFullName(fname);
      initElements();
   }

   /**
    * Get all previewable elements in this page.
    */
   @Override
   public String[] getAllElements() {
      loadBean();
      // Returns an empty array when there are no elements; IDs keep element order.
      String[] elems2 = new String[elems == null ? 0 : elems.size()];

      for(int i = 0; i < elems2.length; i++) {
         elems2[i] = ((BaseElement) elems.elementAt(i)).getID();
      }

      return elems2;
   }

   /**
    * Get element.
    */
   @Override
   public ReportElement getElement(String id) {
      loadBean();

      // Linear search returning the first element whose ID matches, or null.
      for(int i = 0; elems != null && i < elems.size(); i++) {
         BaseElement elem = (BaseElement) elems.elementAt(i);

         if(elem.getID().equals(id)) {
            return elem;
         }
      }

      return null;
   }

   /**
    * Names elem as prefix.ID, so prefix "Bean1" and ID "Table2" give "Bean1.Table2"; section
    * contents recurse over every band with the same prefix, so they are named directly under the
    * bean and not under the section, and a cube names its table and chart the same way.
    */
   private void setFullName(final String prefix, ReportElement elem) {
      elem.setFullName(prefix + "." + elem.getID());

      if(elem instanceof SectionElementDef) {
         SectionLens.Visitor visitor = new SectionLens.Visitor() {
            @Override
            public void visit(SectionBand sb, Object obj) {
               for(int j = 0; j < sb.getElementCount(); j++) {
                  ReportElement elem2 = sb.getElement(j);
                  setFullName(prefix, elem2);
               }
            }
         };

         ((SectionElementDef) elem).getSection().visit(visitor);
      }
      else if(elem instanceof CubeElementDef) {
         TableElement tbl = ((CubeElementDef) elem).getTableElement();
         ChartElement chart = ((CubeElementDef) elem).getChartElement();
         tbl.setFullName(prefix + "." + tbl.getID());
         chart.setFullName(prefix + "." + chart.getID());
      }
   }

   /**
    * Set property of all the elements in the bean.
    */
   private void setProperties(BeanSheet bean) {
      // The parameter shadows the field; values come from the element info, and each failure is
      // logged without stopping the loop.
      Enumeration props = getBeanProperties();
      BeanElementInfo info = (BeanElementInfo) einfo;

      while(props.hasMoreElements()) {
         String pname = (String) props.nextElement();
         Object val = info.getBeanProperty(pname);

         try {
            bean.setBeanProperty(pname, val);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   /**
    * Finalize this object.
    */
   @Override
   public void finalize() {
      // Errors from the superclass are ignored so the listener is still removed.
      try {
         super.finalize();
      }
      catch(Throwable ex) {
      }

      if(mgr != null) {
         mgr.removeActionListener(reloadListener);
      }
   }

   /**
    * Listener that drops the loaded bean when the library reloads it.
    */
   transient ActionListener reloadListener = new ReloadListener(this);

   /**
    * Weak referenced listener.
    */
   static class ReloadListener implements ActionListener {
      public ReloadListener(BeanElementDef base) {
         // The weak reference keeps the library's registration from holding this element in
         // memory.
         this.ref = new WeakReference<>(base);
      }

      @Override
      public void actionPerformed(ActionEvent evt) {
         // While the element is alive, a reload event naming its bean drops the loaded copy so the
         // next access fetches a new one; once it is collected, the listener removes itself on the
         // next event.
         if(this.ref.get() != null) {
            BeanElementDef base = (BeanElementDef) ref.get();

            if(evt.getActionCommand().equals(base.name)) {
               base.bean = null;
            }
         }
         else {
            LibManager.getManager().removeActionListener(this);
         }
      }

      Reference ref;
   }

   /**
    * A shallow copy drops the bean and elements so it loads its own; otherwise the bean is cloned
    * and the element list taken from the cloned bean.
    */
   public Object clone(boolean shallow) {
      BeanElementDef def = (BeanElementDef) clone();

      if(shallow) {
         // Only the reference copied by clone is dropped; the copy loads its own bean when first
         // used.
         def.bean = null;
         def.elems = null;
         def.beanExecuted = false;
      }
      else {
         // The bean is cloned with shallow false; initElements then replaces elems from that
         // clone, so the copied list below only remains when there is no bean.
         def.bean = this.bean == null ? null :
            (BeanSheet) this.bean.clone(shallow);
         def.elems = this.elems == null ? null : (Vector) this.elems.clone();
         def.initElements();

         if(def.elems != null) {
            for(int i = 0; i < def.elems.size(); i++) {
               // Contained elements are reset so the copy starts without state carried over from
               // the original.
               if(def.elems.get(i) instanceof BaseElement) {
                  ((BaseElement) def.elems.get(i)).reset();
               }
            }
         }
      }

      return def;
   }

   /**
    * The copy gets its own reload listener, so a reload of the bean reaches it too.
    */
   @Override
   public Object clone() {
      // super.clone copies the field that points at the original's listener, so it is replaced;
      // the new one is registered only when the original had loaded a bean and so has a manager.
      BeanElementDef def = (BeanElementDef) super.clone();
      def.reloadListener = new ReloadListener(def);

      if(def.mgr != null) {
         def.mgr.addActionListener(def.reloadListener);
      }

      return def;
   }

   @Override
   public String toString() {
      // For ID "Bean1" and bean name "Sales" this gives "Bean1 [Sales]".
      return getID() + " [" + name + "]";
   }

   @Override
   public void applyCSSStyle(CSSStyle style) {
      loadBean();

      // Nothing to style when no elements could be loaded.
      if(elems == null) {
         return;
      }

      Enumeration e = elems.elements();

      while(e.hasMoreElements()) {
         ReportElement oelem = (ReportElement) e.nextElement();

         // elements that support CSS apply the style themselves, others
         // get the colors and font set directly
         if(oelem instanceof CSSApplyer) {
            ((CSSApplyer) oelem).applyCSSStyle(style);
         }
         else {
            // Only the parts of the style that are set overwrite the element's own values.
            if(style.getBackground() != null) {
               oelem.setBackground(style.getBackground());
            }

            if(style.getForeground() != null) {
               oelem.setForeground(style.getForeground());
            }

            if(style.getFont() != null) {
               oelem.setFont(style.getFont());
            }
         }
      }
   }

   /**
    * Private clone of the library sheet; null means not loaded yet.
    */
   private transient BeanSheet bean = null;
   private transient Vector elems = null;
   /**
    * Set once runOnInit has been handled in the current print cycle.
    */
   private transient boolean beanExecuted = false;
   private transient LibManager mgr;
   private transient VariableTable vars = null;
   /**
    * Set once the bean's query has been handled in the current print cycle.
    */
   private transient boolean executed = false;
   /**
    * The only persistent field; all the others are rebuilt from it after deserialization.
    */
   private String name;
}
