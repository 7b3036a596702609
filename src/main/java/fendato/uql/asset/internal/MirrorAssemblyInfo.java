package fendato.uql.asset.internal;

/**
 * MirrorAssemblyInfo is the info of a mirror assembly: it keeps what the
 * mirror shows.
 */
public interface MirrorAssemblyInfo {
   /**
    * Get what the mirror shows.
    */
   public MirrorAssemblyImpl getImpl();

   /**
    * Set what the mirror shows.
    */
   public void setImpl(MirrorAssemblyImpl impl);
}
