/*
 * Exposes a bean element to report scripts. Names defined by the element's bean sheet are read and
 * written through the element's bean property accessors, with values converted to the declared
 * type on write. Every other name falls through to the inherited element properties. The set of
 * bean property names is built lazily on first lookup and then cached in this instance. Cloning
 * re-runs init on the copy so it gets its own elements array bound to that copy.
 */
package fendato.report.script;

import fendato.report.BeanElement;
import fendato.report.BeanSheet;
import fendato.report.ReportLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * BeanScriptable is used to manipulate a bean element in a
 * report.
 */
public class BeanScriptable extends ElementScriptable {
   @Override
   public String getClassName() {
      return "BeanElement";
   }

   protected void init() {
      addProperty("beanName", "getBeanName", "setBeanName", String.class,
                  BeanElement.class);
      addProperty("lineAfter", "isLineAfter", "setLineAfter", boolean.class,
                  BeanElement.class);
      // The elements array resolves its bean through this scriptable on every access instead of
      // holding the bean itself.
      addProperty("elements", new BeanElementArray(this));
   }

   @Override
   public Object get(String name, Scriptable start) {
      if(hasBeanProperty(name)) {
         Object val = getBeanElement().getBeanProperty(name);

         // A null bean property value reaches scripts as undefined, not null.
         return val == null ? Undefined.instance : val;
      }
      else {
         return super.get(name, start);
      }
   }

   @Override
   public boolean has(String name, Scriptable start) {
      return super.has(name, start) || hasBeanProperty(name);
   }

   @Override
   public void put(String name, Scriptable scope, Object value) {
      if(hasBeanProperty(name)) {
         Class cls = getBeanElement().getBean().getBeanPropertyDefinition(name).getType();
         // The script value is converted to the type the bean sheet declares, so the element
         // always stores the declared type.
         value = PropertyDescriptor.convert(value, cls);

         getBeanElement().setBeanProperty(name, value);
      }
      else {
         super.put(name, scope, value);
      }
   }

   @Override
   public Object[] getIds() {
      Vector ids = new Vector();
      BeanElement tbl = getBeanElement();

      // add bean properties
      if(tbl != null) {
         BeanSheet bean = tbl.getBean();
         // Without a bean sheet, names come from the element's stored bean properties, so they
         // appear in ids even though hasBeanProperty reports false for them.
         Enumeration names = bean != null ? bean.getBeanPropertyDefinitions() :
            tbl.getBeanProperties();

         for(int i = 0; names.hasMoreElements(); i++) {
            ids.addElement(names.nextElement());
         }
      }

      // add js property
      Object[] cids = super.getIds();
      Object[] all = new Object[ids.size() + cids.length];
      ids.copyInto(all);
      // Bean property names come first in the result, followed by the inherited ids.
      System.arraycopy(cids, 0, all, ids.size(), cids.length);

      return all;
   }

   /**
    * Get the declear type of the specified variable property.
    */
   @Override
   public Class getType(String name, Scriptable scope) {
      if(hasBeanProperty(name)) {
         return getBeanElement().getBean().getBeanPropertyDefinition(name).getType();
      }

      return super.getType(name, scope);
   }

   protected BeanElement getBeanElement() {
      return (BeanElement) getElement();
   }

   private boolean hasBeanProperty(String name) {
      if(getBeanElement() == null) {
         return false;
      }

      // The name table is filled once per instance and then reused for every later lookup.
      if(beanprops == null) {
         beanprops = new Hashtable();

         try {
            BeanSheet bean = getBeanElement().getBean();

            if(bean != null) {
               Enumeration names = bean.getBeanPropertyDefinitions();

               while(names.hasMoreElements()) {
                  String name0 = (String) names.nextElement();
                  beanprops.put(name0, name0);
               }
            }
         }
         // if any bad error happens, log it. report will not fail simply
         // because script error.
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      // Each key maps to itself, so a non-null lookup means the name is a defined bean property.
      return beanprops.get(name) != null;
   }

   /**
    * Reset for cloning.
    */
   @Override
   public Object clone() {
      BeanScriptable obj = (BeanScriptable) super.clone();
      obj.init();
      return obj;
   }

   private Hashtable beanprops = null;
}
