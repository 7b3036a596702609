package fendato.util.gui;

import fendato.util.script.ScriptEnvRepository;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ScriptTreeModelTest {
   /**
    * A node that is not a child of the parent has no index.
    */
   @Test
   void foreignNodeHasNoIndex() {
      ScriptTreeModel model = new ScriptTreeModel(ScriptEnvRepository.getScriptEnv());
      Object node = new ScriptTreeModel.ScriptableNode("noSuchObject", "x", "x");

      assertEquals(-1, model.getIndexOfChild(model.getRoot(), node));
   }
}
