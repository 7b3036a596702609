package fendato.sree.store.impl;

import fendato.sree.store.DataStorage;
import fendato.sree.store.VersionInfo;

/**
 * DefaultVersionedArchive, default repository with version control.
 */
public class DefaultVersionedArchive extends DefaultReportArchive {
   /**
    * Constructor.
    */
   public DefaultVersionedArchive() throws Exception {
   }

   /**
    * Constructor.
    * @param path path of the archive directory.
    * @param storage the inner file storage.
    */
   public DefaultVersionedArchive(String path, DataStorage storage) throws Exception {
      super(path, storage);
   }

   /**
    * Constructor.
    * @param path path of the archive directory.
    * @param storage the inner file storage.
    * @param version the version.
    */
   public DefaultVersionedArchive(String path, DataStorage storage, String version)
      throws Exception
   {
      super(path, storage, version);
   }

   /**
    * Get the data storage class name.
    */
   @Override
   protected String getStorageClass() {
      // Names CVSStorage as the storage class, making this archive keep its data under cvs.
      return "fendato.sree.store.impl.CVSStorage";
   }

   /**
    * Check if the archive is versioned.
    */
   @Override
   public boolean isVersioned() {
      return true;
   }

   /**
    * Add new version information.
    * @param vs the old array of versions.
    * @param vi the added version info.
    */
   @Override
   protected VersionInfo[] addVersionInfo(VersionInfo[] vs, VersionInfo vi) {
      // Returns a new array with vi appended last; the array passed in is not modified. Null or
      // empty input gives a one-element array.
      VersionInfo vs2[] = null;

      if(vs != null && vs.length > 0) {
         vs2 = new VersionInfo[vs.length + 1];
         System.arraycopy(vs, 0, vs2, 0, vs.length);
      }
      else {
         vs2 = new VersionInfo[1];
      }

      vs2[vs2.length - 1] = vi;
      return vs2;
   }
}
