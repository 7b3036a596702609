/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmSchema of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema (a catalog folder): its sub-schemas and measures.
 */
public class MdmSchema extends MdmObject {
   public MdmSchema(String id, String name, String desc) {
      super(id, name, desc);
   }

   public void addSubSchema(MdmSchema schema) {
      schemas.add(schema);
   }

   public void addMeasure(MdmMeasure measure) {
      measures.add(measure);
   }

   public List getSubSchemas() {
      return schemas;
   }

   public List getMeasures() {
      return measures;
   }

   private List schemas = new ArrayList();
   private List measures = new ArrayList();
}
