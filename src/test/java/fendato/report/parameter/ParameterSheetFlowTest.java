package fendato.report.parameter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParameterSheetFlowTest {
   /**
    * A flow whose sheets B and C link to each other, reached from START
    * through A: the check of each link ends, and the loop makes the flow
    * invalid.
    */
   @Test
   void loopAfterStartIsInvalid() {
      ParameterSheetFlow flow = new ParameterSheetFlow();
      String[][] links = {{ParameterSheetLink.START_POINT, "A"}, {"A", "B"}, {"B", "C"},
                          {"C", "B"}};

      for(String[] link : links) {
         flow.addInfo(new ParameterSheetInfo(link[1]));
         flow.addLink(new ParameterSheetLink(link[0], link[1]));
      }

      assertFalse(flow.isCycleLink(ParameterSheetLink.START_POINT, "A"));
      assertFalse(flow.isValid());
   }
}
