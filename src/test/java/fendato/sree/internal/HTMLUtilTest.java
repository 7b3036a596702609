package fendato.sree.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLDecoder;

import org.junit.jupiter.api.Test;

class HTMLUtilTest {
   /**
    * A name with a dash, a currency sign and a character beyond the basic
    * plane, encoded for a link, reads back whole in UTF-8, the form in which
    * a browser sends a letter above 0xFF.
    */
   @Test
   void encodeKeepsCharactersAbove0xFF() throws Exception {
      String name = "Sales \u2013 East \u20ac \ud83d\ude00";
      assertEquals(name, URLDecoder.decode(HTMLUtil.encode(name), "UTF-8"));
   }
}
