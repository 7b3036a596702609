/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmObject of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

/**
 * An object of the OLAP metadata: its id, name and short description.
 */
public class MdmObject {
   public MdmObject(String id, String name, String desc) {
      this.id = id;
      this.name = name;
      this.desc = desc;
   }

   public String getID() {
      return id;
   }

   public String getName() {
      return name;
   }

   public String getShortDescription() {
      return desc;
   }

   private String id;
   private String name;
   private String desc;
}
