/*
 * Stand-in for oracle.olapi.data.source.FundamentalMetadataObject of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.data.source;

/**
 * A fundamental data type, such as string or double.
 */
public class FundamentalMetadataObject {
   public FundamentalMetadataObject(String name) {
      this.name = name;
   }

   public Source getSource() {
      return new Source("fmo." + name);
   }

   private String name;
}
