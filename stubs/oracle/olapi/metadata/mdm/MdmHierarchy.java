/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmHierarchy of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

/**
 * A hierarchy of a dimension.
 */
public class MdmHierarchy extends MdmDimension {
   public MdmHierarchy(String id, String name, String desc, MdmPrimaryDimension primary,
                       boolean isDefault)
   {
      super(id, name, desc, primary);
      this.isDefault = isDefault;
   }

   public boolean isDefaultHierarchy() {
      return isDefault;
   }

   private boolean isDefault;
}
