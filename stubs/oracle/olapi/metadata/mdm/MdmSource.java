/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmSource of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

import oracle.olapi.data.source.Source;

/**
 * A metadata object with data: its source.
 */
public abstract class MdmSource extends MdmObject {
   public MdmSource(String id, String name, String desc) {
      super(id, name, desc);
   }

   public abstract Source getSource();
}
