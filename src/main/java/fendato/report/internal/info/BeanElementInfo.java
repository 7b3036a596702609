package fendato.report.internal.info;

import fendato.report.BeanPropertyDefinition;
import fendato.report.BeanSheet;
import fendato.report.ReportLog;
import fendato.report.bean.BeanUtil;
import fendato.report.bean.ElementPropertyDescriptor;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds bean property values by name, plus type and editor descriptors that are built once from a
 * bean sheet.
 */
public class BeanElementInfo extends ElementInfo {
  /**
   * Get a bean property.
   */
  public Object getBeanProperty(String name) {
    return valuemap.get(name);
  }

  /**
   * Set a bean property.
   */
  public void setBeanProperty(String name, Object value) {
    // A null value removes the entry instead of storing it, because a Hashtable cannot hold null
    // values.
    if (value == null) {
      valuemap.remove(name);
    }
    else {
      valuemap.put(name, value);
    }
  }

  /**
   * Get enumeration of bean properties.
   */
  public Enumeration getBeanProperties() {
    // Once descriptors exist, this lists every defined property, including those without a value.
    // Before that, it lists only the names that have values.
    return (descmap != null) ? descmap.keys() : valuemap.keys();
  }

  /**
   * Remove all the bean properties.
   */
  public void removeAllBeanProperties() {
    valuemap.clear();
  }

  /**
   * Get the property editor.
   */
  public String getPropertyEditor(String name) {
    if(descmap != null) {
      Descriptor val = (Descriptor) descmap.get(name);
      return val != null ? val.editor : null;
    }

    return null;
  }

  /**
   * Get the property type.
   */
  public String getPropertyType(String name) {
    if(descmap != null) {
      Descriptor val = (Descriptor) descmap.get(name);
      return val != null ? val.type : null;
    }

    return null;
  }

  /**
   * Update bean definitions.
   */
  public void updateBeanDefinitions(BeanSheet sheet) {
    // Descriptors are built only once, so later calls with a different sheet change nothing.
    if(sheet == null || descmap != null) {
      return;
    }

    // create descriptor map from bean sheet
    descmap = new Hashtable();

    for(Enumeration e = sheet.getBeanPropertyDefinitions();
        e.hasMoreElements();)
      {
        String pname = (String) e.nextElement();
        BeanPropertyDefinition prop =
          sheet.getBeanPropertyDefinition(pname);
        Descriptor info = new Descriptor();

        // get property editor from element property type
        ElementPropertyDescriptor desc =
          BeanUtil.getPropertyDescriptor(sheet,
            prop.getElementID(), prop.getElementProperty());

        if(prop != null) {
          info.type = prop.getType().getName();
        }

        if(desc != null) {
          info.editor = desc.getPropertyEditor();
        }

        descmap.put(pname, info);

        // add default if not set
        if(valuemap.get(pname) == null) {
          setBeanProperty(pname, sheet.getBeanProperty(pname));
        }
      }
  }

  /**
   * Clones the element info.
   * @return a clone of this instance.
   */
  public Object clone() {
    try {
      BeanElementInfo einfo = (BeanElementInfo) super.clone();
      // The clone gets its own value table, so setting a property on one copy does not change the
      // other. The values themselves are shared.
      einfo.valuemap = (Hashtable) valuemap.clone();
      return einfo;
    }
    catch(Exception ex) {
      ReportLog.print(ex, ReportLog.INFO);
      return null;
    }
  }

  /**
   * Type holds a class name and editor holds an editor name. Either may stay null.
   */
  static class Descriptor implements Serializable {
    public String type;
    public String editor;
  }

  private Hashtable valuemap = new Hashtable();
  private Hashtable descmap = null;
}
