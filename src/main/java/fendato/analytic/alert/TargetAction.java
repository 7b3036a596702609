package fendato.analytic.alert;

import java.beans.BeanInfo;
import java.io.PrintWriter;
import java.security.Principal;

import org.w3c.dom.Element;

/**
 * A target action defines an action can be performed when a target
 * configure by user is violated (the alert condition is true).
 */
public interface TargetAction extends Cloneable {
   /**
    * Get the display name of this action. This name will be used to
    * display the action type in graphic user interface.
    */
   public String getDisplayName();

   /**
    * Get the description of this action.
    */
   public String getDescription();

   /**
    * Get a bean info describing this action. The bean info can be used
    * to specify editing property sheet. getPropertyDescritors() must
    * not be overriden. The actual target action application must not
    * depend on this method to function properly.
    */
   public BeanInfo getBeanInfo();

   /**
    * Execute this action.
    */
   public void execute(Target target, Principal principal) throws Throwable;
   
   /**
    * Write the meta data of the target action.
    */
   public void writeMetaDataXML(PrintWriter writer);

   /**
    * Parse the meta data of the target action.
    */
   public void parseMetaDataXML(Element elem) throws Exception;

   /**
    * Write the reference of the target action.
    */
   public void writeReferenceXML(PrintWriter writer);

   /**
    * Parse the reference of the target action.
    */
   public void parseReferenceXML(Element elem) throws Exception;

   /**
    * Clone this action. This function should only copy configuration
    * settings of the action (the meta data).
    */
   public Object clone();
}
