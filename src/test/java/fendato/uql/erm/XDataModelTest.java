package fendato.uql.erm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XDataModelTest {
   /**
    * A copy of a data model has virtual private models of its own: roles
    * assigned in the copy leave the original as it was.
    */
   @Test
   void copyHasItsOwnVirtualPrivateModels() {
      XDataModel model = new XDataModel("orders");
      VirtualPrivateModel vpm = new VirtualPrivateModel("east");
      vpm.addRole("sales");
      model.addVirtualPrivateModel(vpm);

      XDataModel copy = (XDataModel) model.clone();
      copy.getVirtualPrivateModel("east").addRole("admin");
      copy.getVirtualPrivateModel("east").setPriority(2);

      assertFalse(vpm.isRoleAssigned("admin"));
      assertEquals(0, vpm.getPriority());
      assertTrue(copy.getVirtualPrivateModel("east").isRoleAssigned("sales"));
   }
}
