/*
 * Checks that the named group dialog keeps a condition appended to the group already on display
 * when OK is pressed straight away. A sort order holds a named group info whose West group has an
 * empty condition list, and that sort order is passed to the dialog. The test types into the first
 * text field of the condition pane, clicks every button labelled Append, then presses OK. It reads
 * the result back through the same sort order.
 */
package fendato.report.design.binding;

import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.OrderInfo;
import fendato.report.internal.binding.SimpleNamedGroupInfo;
import fendato.uql.ConditionList;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.*;

class NamedGroupDialogTest {
   /**
    * A condition appended to the group shown is kept when OK is pressed
    * without selecting another group first.
    */
   @Test
   void okKeepsConditionsOfSelectedGroup() {
      ColumnInfo columns = new ColumnInfo("Fields");
      columns.add(new Field("Region"));
      SimpleNamedGroupInfo ginfo = new SimpleNamedGroupInfo();
      ginfo.setGroupCondition("West", new ConditionList());
      OrderInfo sort = new OrderInfo(OrderInfo.SORT_ASC);
      sort.setNamedGroupInfo(ginfo);
      NamedGroupDialog dialog = new NamedGroupDialog(null, columns, sort);

      // The finally block disposes of the dialog even when an assertion fails.
      try {
         ((JTextField) ConditionFilterPaneTest.find(dialog.cond, JTextField.class, 0))
            .setText("West");
         // Every button with the text Append is clicked; if the pane held two such buttons, two
         // conditions would be appended and the size check would fail.
         List buttons = new ArrayList();
         ConditionFilterPaneTest.collect(dialog.cond, JButton.class, buttons);
         buttons.stream().filter(b -> "Append".equals(((JButton) b).getText()))
            .forEach(b -> ((JButton) b).doClick());
         dialog.okB.doClick();

         // The West list started empty, so a size of one means exactly the appended condition
         // reached the named group info.
         assertEquals(1, sort.getNamedGroupInfo().getGroupCondition("West").getSize());
      }
      finally {
         dialog.dispose();
      }
   }
}
