package fendato.sree;

/**
 * ViewsheetEntry, a viewsheet of the repository. Its identifier is the
 * asset identifier of the viewsheet.
 */
public class ViewsheetEntry extends RepositoryEntry {
   /**
    * Create a global viewsheet entry.
    * @param path the viewsheet path.
    */
   public ViewsheetEntry(String path) {
      this(path, null);
   }

   /**
    * Create a viewsheet entry.
    * @param path the viewsheet path.
    * @param owner the owner of a user viewsheet.
    */
   public ViewsheetEntry(String path, String owner) {
      super(path, VIEWSHEET, owner);
   }

   /**
    * Get the asset identifier.
    */
   public String getIdentifier() {
      return identifier;
   }

   /**
    * Set the asset identifier.
    */
   public void setIdentifier(String identifier) {
      this.identifier = identifier;
   }

   /**
    * Check if the entry is a snapshot of a viewsheet.
    */
   public boolean isSnapshot() {
      return snapshot;
   }

   /**
    * Set if the entry is a snapshot of a viewsheet.
    */
   public void setSnapshot(boolean snapshot) {
      this.snapshot = snapshot;
   }

   private String identifier;
   private boolean snapshot;
}
