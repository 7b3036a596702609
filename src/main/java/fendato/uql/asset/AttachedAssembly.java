package fendato.uql.asset;

/**
 * AttachedAssembly is a worksheet assembly attached to the data of a
 * source, such as a named group or a condition: it applies to the tables
 * that read that source.
 */
public interface AttachedAssembly extends WSAssembly {
   /**
    * Get how the assembly is attached: 1 to a source, 3 to the column of a
    * source, 4 to a data type.
    */
   public int getAttachedType();

   /**
    * Set how the assembly is attached.
    */
   public void setAttachedType(int type);

   /**
    * Get the source the assembly is attached to.
    */
   public SourceInfo getAttachedSource();

   /**
    * Set the source the assembly is attached to.
    */
   public void setAttachedSource(SourceInfo source);
}
