package fendato.analytic.olap.sqlserver.gui;

import fendato.analytic.olap.sqlserver.SQLServerDomain;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The property pane of an XML for Analysis domain: an edit of a field goes
 * into the domain and tells the dialog holding the pane that a value
 * changed; filling the pane from the domain is no change.
 */
public class SQLServerPropertyTest {
   @Test
   public void editGoesToDomainAndMarksChange() {
      SQLServerDomain domain = new SQLServerDomain();
      domain.setURL("http://127.0.0.1:1/xmla");
      SQLServerProperty pane = new SQLServerProperty();
      pane.setDomain(domain);
      List changes = new ArrayList();
      pane.addPropertyChangeListener("valueChanged", e -> changes.add(e.getNewValue()));

      // filling the fields sets the flag, populate clears it at the end
      pane.populate();
      assertEquals(Boolean.FALSE, changes.get(changes.size() - 1));
      changes.clear();

      findField(pane, "http://127.0.0.1:1/xmla").setText("http://127.0.0.1:2/xmla");
      assertEquals("http://127.0.0.1:2/xmla", domain.getURL());
      assertEquals(List.of(Boolean.TRUE), changes);
   }

   private static JTextField findField(Container parent, String text) {
      for(Component comp : parent.getComponents()) {
         if(comp instanceof JTextField && text.equals(((JTextField) comp).getText())) {
            return (JTextField) comp;
         }

         if(comp instanceof Container) {
            JTextField field = findField((Container) comp, text);

            if(field != null) {
               return field;
            }
         }
      }

      return null;
   }
}
