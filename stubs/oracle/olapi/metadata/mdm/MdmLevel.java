/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmLevel of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

/**
 * A level of a hierarchy: the members at it.
 */
public class MdmLevel extends MdmDimension {
   public MdmLevel(String id, String name, String desc, MdmPrimaryDimension primary) {
      super(id, name, desc, primary);
   }
}
