package fendato.analytic.alert;

import fendato.sree.schedule.ScheduleCondition;

import java.beans.BeanInfo;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * TargetTrigger defines the trigger condition for a target.
 */
public interface TargetTrigger extends ScheduleCondition, Cloneable {
   /**
    * Gets the trigger display name for an alert.
    *
    * @return the trigger display name.
    */
   public String getDisplayName();

   /**
    * Gets the description of the trigger for an alert.
    *
    * @return the trigger description.
    */
   public String getDescription();

   /**
    * Gets the bean info of the trigger for an alert.
    *
    * @return the bean info.
    */
   public BeanInfo getBeanInfo();

   /**
    * Writes the analytic trigger meta data in XML.
    *
    * @param writer the specified print writer.
    */
   public void writeMetaDataXML(PrintWriter writer);

   /**
    * Parses the analytic trigger meta data in XML.
    *
    * @param elem the specified Element.
    */
   public void parseMetaDataXML(Element elem) throws Exception;

   /**
    * Writes the analytic trigger reference data in XML.
    *
    * @param writer the specified print writer.
    */
   public void writeReferenceXML(PrintWriter writer);

   /**
    * Parses the analytic trigger reference data in XML.
    *
    * @param elem the specified Element.
    */
   public void parseReferenceXML(Element elem) throws Exception;

   /**
    * Clone this object.
    * @return the cloned object.
    */
   public Object clone();
}
