/*
 * Edits the named groups of an OrderInfo in a modal dialog. Each group is a name in an ordered
 * list with its own ConditionList, and there is also a choice for how rows outside every group are
 * handled. The constructor lays out a group tab and an option tab, then populate copies the names
 * into groupMD and their conditions into the conditions table. The ConditionPane cond shows one
 * group at a time, and lastGroup records which group it holds. That group's list is written back
 * into the table whenever the selection moves, a group is moved, or OK is pressed. Only OK writes
 * anything to the OrderInfo; Cancel just disposes.
 */
package fendato.report.design.binding;

import fendato.report.design.ConditionPane;
import fendato.report.ReportLog;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.OrderInfo;
import fendato.report.internal.binding.SimpleNamedGroupInfo;
import fendato.uql.ConditionList;
import fendato.uql.util.XNamedGroupInfo;
import fendato.util.Catalog;
import fendato.util.internal.JTextField2;
import fendato.util.internal.Property2Panel;
import fendato.widget.Grid2Layout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class NamedGroupDialog extends JDialog {
    /**
     * Shown when a typed name is already in the list; the prompt then repeats.
     */
    static final String dup_group = Catalog.getString("Named group already exist!");
    /**
     * Shown when a prompt returns a zero-length name, after which the prompt repeats.
     */
    static final String blank_group = Catalog.getString("Named group name can not be blank space!");

    /**
     * Runs after every field initializer, so groupPane, optionPane and the listeners already
     * exist. columns is what cond is validated against for each selected group, and sort is read
     * by populate and written only by update.
     */
    public NamedGroupDialog(Frame parent, ColumnInfo columns, OrderInfo sort) {
        super(parent);

        this.columns = columns;
        this.sort = sort;
        setModal(true);
        setTitle(Catalog.getString("Named Group Definition"));

        folder.add(groupPane, Catalog.getString("Group Definition"));
        folder.add(optionPane, Catalog.getString("Option"));
        getContentPane().add(folder, BorderLayout.CENTER);

        // build the button panel
        Container buttonPane = new JPanel();

        buttonPane.add(okB);
        buttonPane.add(new JLabel("     "));
        buttonPane.add(cancelB);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);

        okB.addActionListener(okListener);
        cancelB.addActionListener(cancelListener);

        // cond must know the columns before populate, because selecting the first group inside
        // populate fires groupListener, which fills cond with that group's conditions.
        cond.validate(columns); //set column info
        populate();
    }

    /**
     * Called after each change to the list or selection so the buttons and options match the
     * current group count and selection.
     */
    private void setEnabled() {
        // the cond pane is only enabled when a group is selected.
        cond.setEnabled(this.groupMD.size() > 0 && groupLT.getSelectedIndex() >= 0);

        groupPane.setEnabled();
        optionPane.setEnabled();
    }

    /**
     * Reloads all dialog state from sort: reset empties the list and table, then each group name
     * is appended in sort's order and its condition is stored under that name.
     */
    private void populate() {
        reset();

        XNamedGroupInfo ginfo = sort.getNamedGroupInfo();
        String[] groups = sort.getGroupNames();

        for(int i = 0; i < groups.length; i++) {
            groupMD.addElement(groups[i]);
            conditions.put(groups[i], ginfo.getGroupCondition(groups[i]));
        }

        // 1: put all others together, 2: leave others in their own group
        switch(sort.getOthers()) {
        // Values other than 1 and 2 leave the radio buttons as they are; on first load that is the
        // OptionPane default, put all others together.
        case 1:
            putallRB.setSelected(true);
            break;
        case 2:
            leaveRB.setSelected(true);
            break;
        }

        // Selecting the first group fires groupListener, which loads its conditions into cond and
        // sets lastGroup to 0; with no groups nothing is selected.
        if(groupMD.size() != 0) {
            groupLT.setSelectedIndex(0);
        }
    }

    /**
     * Writes the dialog's edits back to sort, replacing its named group info with a new
     * SimpleNamedGroupInfo rather than changing the old one.
     */
    private void update() {
        // store the conditions of the selected group, shown in the condition pane
        if(groupLT.getSelectedIndex() >= 0) {
            // Without this step the edits made to the selected group since it was selected would
            // be lost, because the table only holds lists saved by updateGroup.
            updateGroup(groupLT.getSelectedIndex());
        }

        // rebuild the named group info from the group list
        SimpleNamedGroupInfo ginfo = new SimpleNamedGroupInfo();

        // Groups are passed in list order, so arrow-button moves decide the order of
        // setGroupCondition calls; a list of [B, A] calls it for B, then A.
        for(int i = 0; i < groupMD.size(); i++) {
            String gn = (String) groupMD.elementAt(i);
            ginfo.setGroupCondition(gn, (ConditionList) conditions.get(gn));
        }

        sort.setNamedGroupInfo(ginfo);

        // Maps the radio buttons to the others codes that populate also reads: 1 for put all
        // together, 2 for leave in own group.
        if(putallRB.isSelected()) {
            sort.setOthers(1);
        }
        else if(discardRB.isSelected()) {
            // the others setting is left unchanged
        }
        else if(leaveRB.isSelected()) {
            sort.setOthers(2);
        }
    }

    /**
     * Empties the list and table and forgets lastGroup, so no later selection change saves cond
     * into an index that no longer exists; sort is untouched until OK.
     */
    private void reset() {
        groupMD.removeAllElements();
        conditions.clear();
        lastGroup = -1;

        setEnabled();
    }

    /**
     * Stores cond's current list under the name at index, replacing what was saved for that group;
     * index must be within groupMD or elementAt throws. Always returns true.
     */
    public boolean updateGroup(int index) {
        String group = (String) groupMD.elementAt(index);

        conditions.put(group, cond.getConditionList());
        return true;
    }

    /**
     * Commits all edits to sort through update, then closes the dialog.
     */
    ActionListener okListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            update();
            dispose();
        }
    };

    /**
     * Closes without calling update, so sort keeps what it had when the dialog opened and the
     * edits in groupMD and the table are dropped.
     */
    ActionListener cancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    };

    ListSelectionListener groupListener = new ListSelectionListener() {
        // update the last selected group before changing to another one.
        public void valueChanged(ListSelectionEvent e) {
            // -1 when the selection is cleared, for example after the model is reset.
            int index = groupLT.getSelectedIndex();

            if(index != -1) {
                // Saves cond into the previous group only when the selection really moved and a
                // previous group exists; a false result from updateGroup would reselect the old
                // group and stop.
                if(index != lastGroup) {
                    if(lastGroup >= 0 && !updateGroup(lastGroup)) {
                        groupLT.setSelectedIndex(lastGroup);
                        return;
                    }
                }

                // Clamped to the last valid index; index 2 with three groups gives 2, and
                // lastGroup now names the group cond is about to show.
                lastGroup = Math.min(index, groupMD.size() - 1);

                if(lastGroup >= 0) {
                    String name = (String) groupMD.elementAt(index);

                    // Column info is set again before loading, because the cleared-selection
                    // branch below replaces it with an empty ColumnInfo.
                    cond.validate(columns);
                    cond.populate((ConditionList) conditions.get(name));
                }
                else {
                    // build a conditon pane with validation information.
                    cond.validate(columns);
                    cond.populate(null);
                }
            }
            else {
                // build a conditon pane with no validation information.
                cond.validate(new ColumnInfo());
                cond.populate(null);
            }

            // setting up the pane availability
            setEnabled();
        }
    };

    /**
     * Deletes the selected group from both the list and the condition table, then selects a
     * neighbour.
     */
    ActionListener deleteGroupListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int index = groupLT.getSelectedIndex();

            if(index != -1) {
                String group = (String) groupMD.elementAt(index);

                groupMD.removeElementAt(index);
                conditions.remove(group);

                // select the next group, or the last one if the removed was last.
                int newIndex = index >= groupMD.size() ? groupMD.size() - 1 : index;

                // lastGroup is set to the new index first, so groupListener sees no change and
                // does not save cond, which still shows the deleted group's conditions, into the
                // neighbour.
                lastGroup = newIndex;
                groupLT.setSelectedIndex(newIndex);
            }

            setEnabled();
        }
    };

    /**
     * Returns null if the user cancels. A zero-length or already listed name shows a message and
     * asks again by recursion, so the result is either null or a name not yet in groupMD.
     */
    private String getNewNamedGroupName() {
        String name = JOptionPane.showInputDialog(this, Catalog.getString("Group Name"));
        if(name != null) {
            if(name.length() == 0) {
                JOptionPane.showMessageDialog(this, blank_group);
                name = getNewNamedGroupName();
            }
            else if(groupMD.contains(name)) {
                JOptionPane.showMessageDialog(this, dup_group);
                name = getNewNamedGroupName();
            }
        }
        return name;
    }

    /**
     * Same rules as getNewNamedGroupName, but prefilled with old, and old itself is accepted.
     * Renaming A and typing A again returns A, while typing an existing B repeats the prompt.
     */
    private String getRenamedNamedGroupName(String old) {
        String name = (String) JOptionPane.showInputDialog(this,
            Catalog.getString("Group Name"), "Rename Group", JOptionPane.QUESTION_MESSAGE, null, null, old);
        if(name != null) {
            if(name.length() == 0) {
                JOptionPane.showMessageDialog(this, blank_group);
                name = getRenamedNamedGroupName(old);
            }
            else if(groupMD.contains(name) && !name.equals(old)) {
                JOptionPane.showMessageDialog(this, dup_group);
                name = getRenamedNamedGroupName(old);
            }
        }
        return name;
    }

    /**
     * Appends the named group with an empty ConditionList so every listed name has a table entry.
     */
    ActionListener newGroupListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            String group = getNewNamedGroupName();

            if(group != null && group.length() > 0) {
                groupMD.addElement(group);
                conditions.put(group, new ConditionList());
            }

            // Runs even if the prompt was cancelled. Selecting the last entry fires groupListener,
            // which saves the previous group's edits and loads the new, empty list.
            groupLT.setSelectedIndex(groupMD.size() - 1);
            setEnabled();
        }
    };

    ActionListener renameGroupListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int index = groupLT.getSelectedIndex();
            if(index != -1) {
                String old = (String) groupMD.elementAt(index);
                String newname = getRenamedNamedGroupName(old);
                // The group keeps its position and its conditions move from the old key to the new
                // one. Edits still in cond are saved later under the new name, because lastGroup
                // holds the index, not the name.
                if(newname != null && newname.length() > 0) {
                    groupMD.setElementAt(newname, index);
                    ConditionList cond = (ConditionList) conditions.get(old);
                    conditions.remove(old);
                    conditions.put(newname, cond);
                }
            }
            setEnabled();
        }
    };

    /**
     * Empties all groups in the dialog only; sort changes only if OK follows.
     */
    ActionListener clearListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            reset();
        }
    };

    /**
     * Swaps the selected group with its neighbour in the given direction, -1 for up and +1 for
     * down as wired in NamedGroupPane.
     */
    class GroupMoveListener implements ActionListener {
        int direction = 1;

        public GroupMoveListener(int dir) {
            direction = dir;
        }

        public void actionPerformed(ActionEvent e) {
            int index = groupLT.getSelectedIndex();

            if(index < 0) {
                return;
            }

            int nindex = index + direction;

            if(nindex >= 0 && nindex < groupMD.size()) {
                // cond's edits are saved before the swap, since afterwards the name at lastGroup
                // belongs to a different group.
                updateGroup(lastGroup); // store last updated values.

                String temp = (String) groupMD.elementAt(nindex);

                groupMD.setElementAt(groupMD.elementAt(index), nindex);
                groupMD.setElementAt(temp, index);
                index = nindex;
                // Resetting lastGroup keeps the reselection below from saving cond again into the
                // swapped slot. With A selected in [A, B, C] and direction +1, the list becomes
                // [B, A, C] with index 1 selected.
                lastGroup = -1;
            }

            // Setting the model clears the selection, so the following setSelectedIndex fires
            // groupListener and reloads cond from the table.
            groupLT.setModel(groupMD);
            groupLT.setSelectedIndex(index);
        }
    }

    // NamedGroupPane
    static class NamedGroupPane extends JPanel {
        private final NamedGroupDialog dialog;

        /**
         * Builds the group tab from the dialog's own components and wires their listeners. The
         * dialog fields it reads must already be set when the dialog's field initializer calls it.
         * The arrow buttons are created here; image load failures are logged and construction
         * continues.
         */
        public NamedGroupPane(final NamedGroupDialog dialog) {
            super();

            this.dialog = dialog;

            JScrollPane groupSP = new JScrollPane(dialog.groupLT);
            groupSP.setName("Groups");
            groupSP.setPreferredSize(new Dimension(100, 120));

            try {
                dialog.upGroupB = new JButton(
                    new ImageIcon(this.getClass().getResource("/fendato/report/design/images/small_uparrow.gif")));
                dialog.upGroupB.setName("upGroupB");
                dialog.downGroupB = new JButton(
                    new ImageIcon(this.getClass().getResource("/fendato/report/design/images/small_downarrow.gif")));
                dialog.downGroupB.setName("downGroupB");
                dialog.upGroupB.setPreferredSize(new Dimension(12, 12));
                dialog.downGroupB.setPreferredSize(new Dimension(12, 12));
                dialog.upGroupB.setBorder(null);
                dialog.downGroupB.setBorder(null);
            }
            catch(Exception ex) {
                ReportLog.print(ex);
            }

            JPanel labelPane = new JPanel();
            labelPane.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
            labelPane.add(new JLabel(Catalog.getString("Group Names") + ":   "));
            labelPane.add(dialog.upGroupB);
            labelPane.add(dialog.downGroupB);

            JPanel groupPane = new JPanel();
            Grid2Layout grid = new Grid2Layout(new Insets(0,0,0,0));
            groupPane.setLayout(grid);
            groupPane.add(labelPane, grid.at(0,0,1,1).setWeightY(0));
            groupPane.add(groupSP, grid.at(1,0,1,1).setWeightY(1));

            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
            buttonPane.add(dialog.newGroupB);
            buttonPane.add(dialog.deleteGroupB);
            buttonPane.add(dialog.renameGroupB);
            buttonPane.add(dialog.clearB);

            Grid2Layout grid2 = new Grid2Layout(new Insets(0,0,0,2));
            setLayout(grid2);
            add(buttonPane, grid2.at(0,0,1,2,1));
            add(groupPane, grid2.at(1,0,1,1,128).setWeightX(0));
            add(dialog.cond, grid2.at(1,1,1,1,192).setWeightX(1));

            // set listeners
            dialog.groupLT.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
            // With single selection, getSelectedIndex names the one group that cond edits.
            dialog.groupLT.addListSelectionListener(dialog.groupListener);
            dialog.newGroupB.addActionListener(dialog.newGroupListener);
            dialog.deleteGroupB.addActionListener(dialog.deleteGroupListener);
            dialog.renameGroupB.addActionListener(dialog.renameGroupListener);
            dialog.upGroupB.addActionListener(dialog.new GroupMoveListener(-1));
            dialog.downGroupB.addActionListener(dialog.new GroupMoveListener(1));
            dialog.clearB.addActionListener(dialog.clearListener);
        }

        /**
         * Delete and rename need a selection; up needs a group above it and down needs one below.
         * With three groups and index 2 selected, up is enabled and down is not.
         */
        public void setEnabled() {
            final int index = dialog.groupLT.getSelectedIndex();
            final boolean selected = index >= 0;

            dialog.deleteGroupB.setEnabled(selected && dialog.groupMD.size() > 0);
            dialog.renameGroupB.setEnabled(selected && dialog.groupMD.size() > 0);
            dialog.upGroupB.setEnabled(index > 0);
            dialog.downGroupB.setEnabled(index < dialog.groupMD.size() - 1);
            dialog.clearB.setEnabled(dialog.groupMD.size() > 0);
       }
    }

    // OptionPane
    static class OptionPane extends JPanel {
        private final NamedGroupDialog dialog;

        /**
         * Builds the option tab with the two others choices in one button group. Put all others
         * together starts selected, and populate keeps it when sort's code is neither 1 nor 2.
         */
        public OptionPane(final NamedGroupDialog dialog) {
            super();

            this.dialog = dialog;

            setLayout(new BorderLayout(5,5));

            Property2Panel pan0 = new Property2Panel();
            Property2Panel pan1 = new Property2Panel();
            pan1.add(Catalog.getString("Others"), new Object[][] { {dialog.putallRB}, {dialog.leaveRB} });
            ButtonGroup bg = new ButtonGroup();
            bg.add(dialog.putallRB);
            bg.add(dialog.leaveRB);

            dialog.putallRB.setSelected(true);

            add(pan1, BorderLayout.CENTER);

            setEnabled();
        }

        /**
         * The others options are enabled only while at least one named group exists.
         */
        public void setEnabled() {
            final boolean hasGroups = dialog.groupMD.size() > 0;
            dialog.putallRB.setEnabled(hasGroups);
            dialog.otherTF.setEnabled(hasGroups);
            dialog.leaveRB.setEnabled(hasGroups);
        }
    }

    JTabbedPane folder     = new JTabbedPane();

    ColumnInfo  columns;

    // data model
    DefaultListModel groupMD = new DefaultListModel();
    /**
     * Maps each group name to its ConditionList. Keys must match the names in groupMD, since
     * rename, delete and update look conditions up by name.
     */
    Hashtable conditions = new Hashtable();

    // components
    JList  groupLT     = new JList(groupMD);

    JButton upGroupB;
    JButton downGroupB;
    JButton newGroupB     = new JButton(Catalog.getString("New"));
    JButton deleteGroupB  = new JButton(Catalog.getString("Delete"));
    JButton renameGroupB  = new JButton(Catalog.getString("Rename"));
    JButton clearB        = new JButton(Catalog.getString("Clear All"));
    JButton okB           = new JButton(Catalog.getString("OK"));
    JButton cancelB       = new JButton(Catalog.getString("Cancel"));

    JRadioButton discardRB = new JRadioButton(Catalog.getString("Discard all others"));
    JRadioButton putallRB = new JRadioButton(Catalog.getString("Put all others together"));
    JRadioButton leaveRB  = new JRadioButton(Catalog.getString("Leave others in their own group"));
    JTextField otherTF   = new JTextField2(Catalog.getString("others"), 20);

    ConditionPane cond = new ConditionPane();

    /**
     * Index of the group whose conditions cond currently holds, or -1 when nothing should be saved
     * back.
     */
    int lastGroup     = -1;   // last selected group index

    /**
     * These must stay after the fields their constructors use, since Java runs field initializers
     * in declaration order. Both panes read the list, buttons, cond and listeners.
     */
    NamedGroupPane groupPane = new NamedGroupPane(this);
    OptionPane optionPane = new OptionPane(this);

    OrderInfo sort;
}
