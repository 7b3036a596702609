package fendato.sree.internal;

import java.io.Serializable;

/**
 * ArchiveSearchResult, an archived report found by a search: its path and
 * version.
 */
public class ArchiveSearchResult implements Serializable {
   /**
    * Create a search result.
    * @param name the path of the archived report.
    * @param version its version, or null if not versioned.
    */
   public ArchiveSearchResult(String name, String version) {
      this.name = name;
      this.version = version;
   }

   /**
    * Get the path of the archived report.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the version of the archived report.
    */
   public String getVersion() {
      return version;
   }

   public String toString() {
      return version == null ? name : name + " [" + version + "]";
   }

   private String name;
   private String version;
}
