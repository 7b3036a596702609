package fendato.sree;

/**
 * RepletEntry, a replet of the repository with its registry settings.
 */
public class RepletEntry extends RepositoryEntry {
   /**
    * Create a replet entry.
    * @param path the replet path.
    */
   public RepletEntry(String path) {
      super(path, REPLET);
   }

   /**
    * Get the alias shown in place of the name.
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
    * Get the label: the alias if set.
    */
   public String getLabel() {
      return alias != null && alias.length() > 0 ? alias : super.getLabel();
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
    * Check if the replet is a report file rather than a class.
    */
   public boolean isFileReplet() {
      return fileReplet;
   }

   /**
    * Set if the replet is a report file.
    */
   public void setFileReplet(boolean fileReplet) {
      this.fileReplet = fileReplet;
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
    * Check if the replet is generated ahead by the scheduler.
    */
   public boolean isPregenerated() {
      return pregenerated;
   }

   /**
    * Set if the replet is generated ahead by the scheduler.
    */
   public void setPregenerated(boolean pregenerated) {
      this.pregenerated = pregenerated;
   }

   private String alias;
   private boolean bursting;
   private boolean fileReplet;
   private boolean paramOnly;
   private boolean portlet;
   private boolean pregenerated;
}
