package fendato.report;

import java.util.Enumeration;

/**
 * An element that shows a bean: a report component made of elements.
 */
public interface BeanElement extends CompositeElement {
   /**
    * Get the bean.
    */
   public BeanSheet getBean();

   /**
    * Get the name of the bean.
    */
   public String getBeanName();

   /**
    * Set the name of the bean.
    */
   public void setBeanName(String name);

   /**
    * Get the names of the bean properties.
    */
   public Enumeration getBeanProperties();

   /**
    * Get a bean property.
    */
   public Object getBeanProperty(String name);

   /**
    * Set a bean property.
    */
   public void setBeanProperty(String name, Object value);

   /**
    * Remove all bean properties.
    */
   public void removeAllBeanProperties();

   /**
    * Set the report of the bean.
    */
   public void setBean(BeanSheet bean);

   /**
    * Get the ids of the elements of the bean.
    */
   public String[] getAllElements();

   /**
    * Get an element of the bean by id.
    */
   public ReportElement getElement(String id);

   /**
    * Set the style sheet class of the element.
    */
   public void setCSSClass(String cssClass);
}
