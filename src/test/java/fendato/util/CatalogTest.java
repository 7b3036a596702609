/*
 * Looks up messages in resource bundle catalogs: with and without arguments, by key prefix, and
 * from a fallback bundle. It also resolves the catalog through a getter registered for a thread
 * group, and parses locale strings. The getter test registers state on a thread group and on the
 * current thread, and undoes both at the end.
 */
package fendato.util;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Principal;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class CatalogTest {
   @Test
   void lookupsWithArguments() {
      // Bundle path and locale together pick the catalog used by the first test.
      Catalog catalog = Catalog.getResCatalog("fendato/util/srinter", Locale.ENGLISH);

      assertEquals("Operation lock failed.",
         catalog.getString("common.team.processOperationFailed", "lock"));
      // the program's own catalog fills in two arguments
      assertEquals("The year must be from 1900 to 2100.",
         Catalog.getCatalog().getString("common.widget.yearRangeParam", "1900", "2100"));
      // An unknown key comes back as the text itself, with its placeholder left as is when no
      // argument is given.
      assertEquals("Unknown {0} text", catalog.getString("Unknown {0} text"));
      assertEquals("Unknown x text", catalog.getString("Unknown {0} text", "x"));
      // Unlike getString, an unknown id gives null here.
      assertNull(catalog.getIDString("no.such.id"));
      assertEquals(Locale.ENGLISH, catalog.getLocale());

      // The wildcard returns keys and values flattened in turn, so twelve entries are six pairs,
      // with pairs[0] a key and pairs[1] its text.
      String[] pairs = catalog.getStrings("common.team.*");
      assertEquals(12, pairs.length);
      assertEquals(catalog.getString(pairs[0]), pairs[1]);

      // a missing first bundle falls back to the second
      Catalog two = Catalog.getResCatalog("no/such/bundle", "fendato/util/srinter", Locale.ENGLISH);
      assertEquals("Communication with the server failed.",
         two.getString("common.team.commError"));
   }

   @Test
   void getterOfThreadGroup() throws Exception {
      final Catalog mine = Catalog.getResCatalog("no/such/bundle", Locale.GERMAN);
      ThreadGroup group = new ThreadGroup("catalog");
      // Only threads of this group get the German catalog from this getter.
      Catalog.setCatalogGetter(group, new Catalog.CatalogGetter() {
         public Catalog getCatalog(Principal user, String type) {
            return mine;
         }
      });

      final Catalog[] found = new Catalog[1];
      // The lambda cannot assign a local, so the result comes back through a one-slot array.
      Tool.invokeThread(group, () -> found[0] = Catalog.getCatalog(null, Catalog.REPORT));

      assertSame(mine, found[0]);
      // Outside the group, the default catalog is returned.
      assertNotSame(mine, Catalog.getCatalog());

      // a thread registered with the group (as a team request is) finds its getter too
      KeyRing.start(Thread.currentThread(), group);

      try {
         assertSame(mine, Catalog.getCatalog());
      }
      finally {
         // Unregistered in finally so the test thread does not stay tied to the group.
         KeyRing.stop(Thread.currentThread());
      }

      // Removing the getter keeps it from reaching other tests.
      Catalog.setCatalogGetter(group, null);
   }

   @Test
   void parseLocale() {
      assertEquals(Locale.US, Catalog.parseLocale("en_US"));
      assertNull(Catalog.parseLocale(""));
      // A string with a space and too many parts is rejected rather than giving null.
      assertThrows(IllegalArgumentException.class, () -> Catalog.parseLocale("a b_c_d_e"));
   }
}
