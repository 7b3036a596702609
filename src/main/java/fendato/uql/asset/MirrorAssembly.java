package fendato.uql.asset;

import java.security.Principal;

/**
 * MirrorAssembly shows another assembly: one of the same worksheet, or,
 * for an outer mirror, one of another worksheet whose copy the worksheet
 * keeps and takes anew when the mirror is updated.
 */
public interface MirrorAssembly {
   /**
    * Get the entry of the worksheet an outer mirror shows an assembly of,
    * or null.
    */
   public AssetEntry getEntry();

   /**
    * Get the name of the assembly shown.
    */
   public String getAssemblyName();

   /**
    * Get the assembly shown, from the mirror's worksheet, or null.
    */
   public Assembly getAssembly();

   /**
    * Check if the mirror shows an assembly of another worksheet.
    */
   public boolean isOuterMirror();

   /**
    * Set the time the worksheet the assembly was taken from was last
    * modified.
    */
   public void setLastModified(long modified);

   /**
    * Check if the mirror takes the assembly anew when its worksheet opens.
    */
   public boolean isAutoUpdate();

   /**
    * Set if the mirror takes the assembly anew when its worksheet opens.
    */
   public void setAutoUpdate(boolean auto);

   /**
    * Take the assembly of an outer mirror anew from its worksheet.
    * @param rep the repository of the worksheet.
    * @param user the user who reads it.
    */
   public void updateMirror(AssetRepository rep, Principal user) throws Exception;
}
