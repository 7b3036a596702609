/*
 * Stand-in for oracle.express.olapi.data.full.ExpressDataProvider of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.express.olapi.data.full;

import oracle.express.mdm.UnsupportedDatabaseException;
import oracle.express.olapi.transaction.ExpressTransactionProvider;
import oracle.jdbc.OracleConnection;
import oracle.olapi.data.source.CursorManagerSpecification;
import oracle.olapi.data.source.FundamentalMetadataProvider;
import oracle.olapi.data.source.Source;
import oracle.olapi.data.source.SpecifiedCursorManager;
import oracle.olapi.metadata.mdm.MdmMetadataProvider;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The data provider of a connection to a database: its OLAP metadata, as
 * served for the database's URL, and the cursors of sources.
 */
public class ExpressDataProvider {
   public ExpressDataProvider(OracleConnection conn, ExpressTransactionProvider tp) {
      this.conn = conn;
   }

   /**
    * Serve the OLAP metadata (with the cells of its measures) of the database
    * of a URL.
    */
   public static void serve(String url, MdmMetadataProvider metadata) {
      served.put(url, metadata);
   }

   public void initialize() throws SQLException, UnsupportedDatabaseException {
      metadata = (MdmMetadataProvider) served.get(conn.getMetaData().getURL());

      if(metadata == null) {
         throw new UnsupportedDatabaseException("No OLAP metadata in " +
                                                conn.getMetaData().getURL());
      }
   }

   public MdmMetadataProvider getDefaultMetadataProvider() {
      return metadata;
   }

   public FundamentalMetadataProvider getFundamentalMetadataProvider() {
      return new FundamentalMetadataProvider();
   }

   public CursorManagerSpecification createCursorManagerSpecification(Source source) {
      return new CursorManagerSpecification(source);
   }

   public SpecifiedCursorManager createCursorManager(CursorManagerSpecification spec) {
      return new SpecifiedCursorManager(spec);
   }

   private static Map served = new HashMap();
   private OracleConnection conn;
   private MdmMetadataProvider metadata;
}
