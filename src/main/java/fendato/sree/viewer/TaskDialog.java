package fendato.sree.viewer;

import fendato.sree.RepletRepository;
import fendato.sree.SreeLog;
import fendato.sree.schedule.RepletAction;
import fendato.sree.schedule.ScheduleAction;
import fendato.sree.schedule.ScheduleCondition;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.schedule.TimeCondition;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;
import fendato.util.gui.PropertyPanel;
import fendato.util.internal.JTextField2;
import fendato.widget.DateTimeCombo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that edits a schedule task of the repository: its name, when
 * it runs (once at a date and time, or every day at the time) and the
 * replet it generates, with the output and archive options of that action.
 * OK saves the task in the repository as the viewer's user.
 */
class TaskDialog extends JDialog {
   /**
    * Show the dialog.
    * @param parent the component the dialog is shown over.
    * @param task the task to edit, null for a new task.
    * @param viewer the viewer whose repository and user the task is saved with.
    */
   public static void showDialog(Component parent, ScheduleTask task, Viewer viewer) {
      Tool.show(new TaskDialog(parent, task, viewer));
   }

   /**
    * Create the dialog.
    */
   public TaskDialog(Component parent, ScheduleTask task, Viewer viewer) {
      super(Common2D.findFrame(parent), Catalog.getCatalog().getString("Schedule Task"), true);

      this.viewer = viewer;
      this.task = task == null ? new ScheduleTask("") : task;
      this.engine = viewer.getRepletRepository();

      typeCB.addItem(catalog.getString("Run Once"));
      typeCB.addItem(catalog.getString("Every Day"));

      // the first time condition and the first replet action are edited
      for(int i = 0; i < this.task.getConditionCount(); i++) {
         ScheduleCondition cond = this.task.getCondition(i);

         if(cond instanceof TimeCondition && tcond == null) {
            tcond = (TimeCondition) cond;
         }
      }

      for(int i = 0; i < this.task.getActionCount(); i++) {
         ScheduleAction act = this.task.getAction(i);

         if(act instanceof RepletAction && action == null) {
            action = (RepletAction) act;
         }
      }

      if(action == null) {
         action = new RepletAction();
      }

      nameTF.setText(this.task.getName());
      // a task keeps its name, it is saved under it
      nameTF.setEditable(task == null);
      enabledCB.setSelected(this.task.isEnabled());
      repletTF.setText(action.getRepletName() == null ? "" : action.getRepletName());

      if(tcond != null && tcond.getType() == TimeCondition.EVERY_DAY) {
         Calendar cal = Calendar.getInstance();

         cal.set(Calendar.HOUR_OF_DAY, tcond.getHour());
         cal.set(Calendar.MINUTE, tcond.getMinute());
         cal.set(Calendar.SECOND, tcond.getSecond());
         typeCB.setSelectedIndex(1);
         timeCB.setDate(cal.getTime());
      }
      else if(tcond != null) {
         timeCB.setDate(tcond.getDate());
      }

      PropertyPanel fields = new PropertyPanel(new Insets(3, 5, 1, 5));

      fields.setFields(new Object[][] {
         {catalog.getString("Task") + ":", nameTF},
         {"", enabledCB},
         {catalog.getString("Run") + ":", typeCB},
         {catalog.getString("Date/Time") + ":", timeCB},
         {catalog.getString("Replet") + ":", repletTF},
         {"", outputB},
         {"", archiveB}});

      JPanel buttons = new JPanel();
      JButton okB = new JButton(catalog.getString("OK"));
      JButton cancelB = new JButton(catalog.getString("Cancel"));

      buttons.add(okB);
      buttons.add(cancelB);
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(fields, BorderLayout.CENTER);
      getContentPane().add(buttons, BorderLayout.SOUTH);

      outputB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            ActionOutputDialog.showDialog(TaskDialog.this, action, null);
         }
      });
      archiveB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            ActionArchiveDialog.showDialog(TaskDialog.this, engine,
               TaskDialog.this.viewer.getPrincipal(), action, null);
         }
      });
      okB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            if(save()) {
               dispose();
            }
         }
      });
      cancelB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            dispose();
         }
      });

      pack();
   }

   /**
    * Put the fields into the task and save it.
    * @return false if a field is missing or the repository refused the task.
    */
   private boolean save() {
      String name = nameTF.getText().trim();
      String replet = repletTF.getText().trim();
      Date date = timeCB.getDate();

      if(name.length() == 0 || replet.length() == 0 || date == null) {
         GuiTool.showMessageDialog(this, catalog.getString("viewer.taskDialog.missingField"));
         return false;
      }

      Calendar cal = Calendar.getInstance();
      TimeCondition cond;

      cal.setTime(date);
      cond = typeCB.getSelectedIndex() == 1 ?
         TimeCondition.at(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                          cal.get(Calendar.SECOND)) :
         TimeCondition.at(date);

      setFirst(cond);
      action.setRepletName(replet);

      if(task.getActionCount() == 0 || indexOf(action) < 0) {
         task.addAction(action);
      }

      task.setName(name);
      task.setEnabled(enabledCB.isSelected());

      try {
         engine.setScheduleTask(viewer.getPrincipal(), name, task);
         return true;
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         GuiTool.showMessageDialog(this, ex.toString());
         return false;
      }
   }

   /**
    * Replace the time condition edited, or add the condition.
    */
   private void setFirst(TimeCondition cond) {
      for(int i = 0; i < task.getConditionCount(); i++) {
         if(task.getCondition(i) == tcond) {
            task.setCondition(i, cond);
            tcond = cond;
            return;
         }
      }

      task.addCondition(cond);
      tcond = cond;
   }

   private int indexOf(ScheduleAction act) {
      for(int i = 0; i < task.getActionCount(); i++) {
         if(task.getAction(i) == act) {
            return i;
         }
      }

      return -1;
   }

   private Catalog catalog = Catalog.getCatalog();
   private Viewer viewer;
   private RepletRepository engine;
   private ScheduleTask task;
   private TimeCondition tcond;
   private RepletAction action;
   private JTextField nameTF = new JTextField2(20);
   private JTextField repletTF = new JTextField2(20);
   private JCheckBox enabledCB = new JCheckBox(Catalog.getCatalog().getString("Enabled"));
   private JComboBox typeCB = new JComboBox();
   private DateTimeCombo timeCB = new DateTimeCombo(20);
   private JButton outputB = new JButton(Catalog.getCatalog().getString("Output Options") + "...");
   private JButton archiveB = new JButton(Catalog.getCatalog().getString("Archive Options") + "...");
}
