/*
 * Stand-in for oracle.olapi.data.source.FundamentalMetadataProvider of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.data.source;

/**
 * The fundamental data types.
 */
public class FundamentalMetadataProvider {
   public FundamentalMetadataObject getStringDataType() {
      return new FundamentalMetadataObject("string");
   }

   public FundamentalMetadataObject getNumberDataType() {
      return new FundamentalMetadataObject("number");
   }

   public FundamentalMetadataObject getDoubleDataType() {
      return new FundamentalMetadataObject("double");
   }

   public FundamentalMetadataObject getFloatDataType() {
      return new FundamentalMetadataObject("float");
   }

   public FundamentalMetadataObject getIntegerDataType() {
      return new FundamentalMetadataObject("integer");
   }

   public FundamentalMetadataObject getShortDataType() {
      return new FundamentalMetadataObject("short");
   }

   public FundamentalMetadataObject getDateDataType() {
      return new FundamentalMetadataObject("date");
   }

   public FundamentalMetadataObject getBooleanDataType() {
      return new FundamentalMetadataObject("boolean");
   }

   public FundamentalMetadataObject getEmptyDataType() {
      return new FundamentalMetadataObject("empty");
   }

   public FundamentalMetadataObject getValueDataType() {
      return new FundamentalMetadataObject("value");
   }

   public FundamentalMetadataObject getVoidDataType() {
      return new FundamentalMetadataObject("void");
   }
}
