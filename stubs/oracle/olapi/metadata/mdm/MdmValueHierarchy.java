/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmValueHierarchy of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

/**
 * A hierarchy without levels.
 */
public class MdmValueHierarchy extends MdmHierarchy {
   public MdmValueHierarchy(String id, String name, String desc, MdmPrimaryDimension primary,
                            boolean isDefault)
   {
      super(id, name, desc, primary, isDefault);
   }
}
