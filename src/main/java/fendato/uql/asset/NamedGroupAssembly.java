package fendato.uql.asset;

import fendato.uql.erm.DataRef;

/**
 * NamedGroupAssembly is a named group of a worksheet: groups of values, each
 * named and defined by the condition its values meet. It is attached to the
 * column of a source (attached type 3), or to any column of a data type
 * (attached type 4); a report or a table groups that column by it.
 */
public interface NamedGroupAssembly extends AttachedAssembly {
   /**
    * Get the groups and their conditions.
    */
   public NamedGroupInfo getNamedGroupInfo();

   /**
    * Set the groups and their conditions.
    */
   public void setNamedGroupInfo(NamedGroupInfo info);

   /**
    * Get how the named group is attached: 3 to the column of a source, 4 to
    * a data type.
    */
   public int getAttachedType();

   /**
    * Set how the named group is attached.
    */
   public void setAttachedType(int type);

   /**
    * Get the source whose column the named group is attached to, or null.
    */
   public SourceInfo getAttachedSource();

   /**
    * Set the source whose column the named group is attached to.
    */
   public void setAttachedSource(SourceInfo source);

   /**
    * Get the column the named group is attached to, or null.
    */
   public DataRef getAttachedAttribute();

   /**
    * Set the column the named group is attached to.
    */
   public void setAttachedAttribute(DataRef attr);

   /**
    * Get the data type the named group is attached to, or null.
    */
   public String getAttachedDataType();

   /**
    * Set the data type the named group is attached to.
    */
   public void setAttachedDataType(String type);

   /**
    * Check that the named group is attached to what its attached type
    * names.
    * @throws Exception if it is not.
    */
   public void checkValidity() throws Exception;
}
