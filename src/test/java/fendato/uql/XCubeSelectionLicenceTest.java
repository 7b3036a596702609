package fendato.uql;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * A cube selection needs the OLAP component of the licence.
 */
public class XCubeSelectionLicenceTest {
   @Test
   void unlicensedOlapIsRefused() {
      RuntimeException ex = assertThrows(RuntimeException.class, XCubeSelection::new);
      assertTrue(ex.getMessage().contains("OLAP"));
   }
}
