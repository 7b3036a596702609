package fendato.sree;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * RepletContext holds the registry settings of a replet: its name, alias,
 * description, layout, priority, template and requests, and its flags.
 */
public class RepletContext implements Serializable, Cloneable {
   /**
    * Create a replet context of the default priority (5).
    */
   public RepletContext(String name, String alias, String desc, String layout,
                        RepletRequest initReq, RepletRequest defReq)
   {
      this(name, alias, desc, layout, initReq, defReq, 5);
   }

   /**
    * Create a replet context.
    * @param name the replet name.
    * @param alias the name shown for it, or null.
    * @param desc the description.
    * @param layout the layout of its page.
    * @param initReq the request sent when the replet is created.
    * @param defReq the default request for its parameters.
    * @param priority the priority, 1 to 10.
    */
   public RepletContext(String name, String alias, String desc, String layout,
                        RepletRequest initReq, RepletRequest defReq,
                        int priority)
   {
      this.name = name;
      this.alias = alias;
      this.desc = desc;
      this.layout = layout;
      this.initReq = initReq;
      this.defReq = defReq;
      this.priority = priority;
   }

   /**
    * Get the replet name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the alias.
    */
   public String getAlias() {
      return alias;
   }

   /**
    * Set the alias.
    */
   public void setAlias(String alias) {
      this.alias = alias;
   }

   /**
    * Get the description.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Set the description.
    */
   public void setDescription(String desc) {
      this.desc = desc;
   }

   /**
    * Get the layout.
    */
   public String getLayout() {
      return layout;
   }

   /**
    * Set the layout.
    */
   public void setLayout(String layout) {
      this.layout = layout;
   }

   /**
    * Get the request sent when the replet is created.
    */
   public RepletRequest getInitRequest() {
      return initReq;
   }

   /**
    * Set the request sent when the replet is created.
    */
   public void setInitRequest(RepletRequest req) {
      this.initReq = req;
   }

   /**
    * Get the default request.
    */
   public RepletRequest getDefaultRequest() {
      return defReq;
   }

   /**
    * Set the default request.
    */
   public void setDefaultRequest(RepletRequest req) {
      this.defReq = req;
   }

   /**
    * Get the priority.
    */
   public int getPriority() {
      return priority;
   }

   /**
    * Set the priority.
    */
   public void setPriority(int priority) {
      this.priority = priority;
   }

   /**
    * Get the template of a template replet.
    */
   public String getTemplate() {
      return template;
   }

   /**
    * Set the template.
    */
   public void setTemplate(String template) {
      this.template = template;
   }

   /**
    * Check if the replet is shown in the repository.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set if the replet is shown in the repository.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Check if the replet is a report file, not registered by class.
    */
   public boolean isDirectFile() {
      return directFile;
   }

   /**
    * Set if the replet is a report file.
    */
   public void setDirectFile(boolean directFile) {
      this.directFile = directFile;
   }

   /**
    * Check if the replet only shows its parameters.
    */
   public boolean isParamOnly() {
      return paramOnly;
   }

   /**
    * Set if the replet only shows its parameters.
    */
   public void setParamOnly(boolean paramOnly) {
      this.paramOnly = paramOnly;
   }

   /**
    * Check if the replet is a portlet.
    */
   public boolean isPortlet() {
      return portlet;
   }

   /**
    * Set if the replet is a portlet.
    */
   public void setPortlet(boolean portlet) {
      this.portlet = portlet;
   }

   /**
    * Check if the replet bursts.
    */
   public boolean isBursting() {
      return bursting;
   }

   /**
    * Set if the replet bursts.
    */
   public void setBursting(boolean bursting) {
      this.bursting = bursting;
   }

   /**
    * Check if the replet is one of the server itself, such as a parameter
    * sheet.
    */
   public boolean isSystem() {
      return system;
   }

   /**
    * Set if the replet is one of the server itself.
    */
   public void setSystem(boolean system) {
      this.system = system;
   }

   /**
    * Check if the replet was made by its user (in My Reports).
    */
   public boolean isUserDefined() {
      return userDefined;
   }

   /**
    * Set if the replet was made by its user.
    */
   public void setUserDefined(boolean userDefined) {
      this.userDefined = userDefined;
   }

   /**
    * Check if the replet was changed since it was saved.
    */
   public boolean isChanged() {
      return changed;
   }

   /**
    * Set if the replet was changed since it was saved.
    */
   public void setChanged(boolean changed) {
      this.changed = changed;
   }

   /**
    * Get the parameters the replet asks for a request.
    * @param req the request name, such as create or customize.
    * @return the parameters, null if the context holds none for the request.
    */
   public RepletParameters getRepletParameters(String req) {
      return (RepletParameters) params.get(req);
   }

   /**
    * Set the parameters the replet asks for a request.
    */
   public void setRepletParameters(String req, RepletParameters parameters) {
      if(parameters == null) {
         params.remove(req);
      }
      else {
         params.put(req, parameters);
      }
   }

   /**
    * Get the report mode of the replet (the Replet report mode).
    */
   public int getReportMode() {
      return reportMode;
   }

   /**
    * Set the report mode of the replet.
    */
   public void setReportMode(int reportMode) {
      this.reportMode = reportMode;
   }

   /**
    * Get the viewer actions of the replet, shown after those of the
    * replet.viewer.actions setting; null if it has none.
    */
   public ViewerAction[] getViewerActions() {
      return viewerActions;
   }

   /**
    * Copy the context.
    */
   public Object clone() {
      try {
         RepletContext context = (RepletContext) super.clone();
         context.params = (Hashtable) params.clone();
         return context;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   public String toString() {
      return "RepletContext[" + name + "]";
   }

   private String name;
   private String alias;
   private String desc;
   private String layout;
   private RepletRequest initReq;
   private RepletRequest defReq;
   private int priority;
   private String template;
   private boolean visible = true;
   private boolean directFile;
   private boolean paramOnly;
   private boolean portlet;
   private boolean bursting;
   private boolean system;
   private boolean userDefined;
   private boolean changed;
   private Hashtable params = new Hashtable();
   private int reportMode;
   private ViewerAction[] viewerActions;
}
