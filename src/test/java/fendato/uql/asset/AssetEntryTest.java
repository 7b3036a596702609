package fendato.uql.asset;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * An asset entry is bound to by its identifier: it must read back to the same entry.
 */
class AssetEntryTest {
   @Test
   void identifierRoundTrip() {
      AssetEntry user = new AssetEntry(AssetRepository.USER_SCOPE, 2, "sales/a^b", "ann");
      AssetEntry global = new AssetEntry(AssetRepository.GLOBAL_SCOPE, 2, "sales/q1", null);

      assertEquals("4^2^ann^sales/a^b", user.toIdentifier());
      assertEquals(user, AssetEntry.createAssetEntry(user.toIdentifier()));
      AssetEntry global2 = AssetEntry.createAssetEntry(global.toIdentifier());
      assertEquals(global, global2);
      assertNull(global2.getUser());
      assertEquals("sales/q1", global2.getPath());
      assertNull(AssetEntry.createAssetEntry("orders"));
   }
}
