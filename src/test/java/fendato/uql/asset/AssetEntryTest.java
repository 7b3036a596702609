package fendato.uql.asset;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * An asset entry is bound to by its identifier: it must read back to the same entry.
 */
class AssetEntryTest {
   @Test
   void identifierRoundTrip() throws Exception {
      AssetEntry user = new AssetEntry(AssetRepository.USER_SCOPE, 2, "sales/a^b", "ann");
      AssetEntry global = new AssetEntry(AssetRepository.GLOBAL_SCOPE, 2, "sales/q1", null);

      assertEquals("4^2^ann^sales/a^b", user.toIdentifier());
      assertEquals(user, AssetEntry.createAssetEntry(user.toIdentifier()));
      AssetEntry global2 = AssetEntry.createAssetEntry(global.toIdentifier());
      assertEquals(global, global2);
      assertNull(global2.getUser());
      assertEquals("sales/q1", global2.getPath());
      assertNull(AssetEntry.createAssetEntry("orders"));

      // the XML form, as a materialized view's dependencies are stored, keeps the properties
      user.setProperty("description", "Q1 <sales>");
      java.io.StringWriter buf = new java.io.StringWriter();
      user.writeXML(new java.io.PrintWriter(buf, true));
      AssetEntry user2 = new AssetEntry();
      user2.parseXML(fendato.util.Tool.parseXML(new java.io.StringReader(buf.toString()))
         .getDocumentElement());
      assertEquals(user, user2);
      assertEquals("Q1 <sales>", user2.getProperty("description"));
   }
}
