/*
 * Edits a replet's read permission, either as "use default permissions" or as an explicit set of
 * users and roles. The outer pane pairs a checkbox with RepletPermPane, which shows an available
 * list and a selected list for users and for roles. Its ">>" and "<<" buttons move entries between
 * the two lists. getPermission and setPermission convert between this state and a Permission
 * object, with null standing for default permissions. verify rejects a custom permission that
 * grants read access to nobody.
 */
package fendato.sree.design.ide;

import fendato.sree.security.Permission;
import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * RepletPermissionPane, defines users/roles that are allowed to access the replet.
 * An option can be set to use the default permissions instead.
 */
public class RepletPermissionPane extends JPanel
{
	/**
	 * The listener is attached after setSelected, so rpane's initial enabled state is set
	 * directly from the defaultSecurity value.
	 */
	public RepletPermissionPane(boolean defaultSecurity, String[] users, String[] roles) {
		setLayout(new BorderLayout());
		
		add(defCB, BorderLayout.NORTH);
		add(rpane, BorderLayout.CENTER);
		rpane.setUsers(users);
		rpane.setRoles(roles);
		defCB.setSelected(defaultSecurity);
		rpane.setEnabled(!defaultSecurity);
		
		defCB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				rpane.setEnabled(!defCB.isSelected());
			}
		});
	}

	/**
	 * Get the permission of this replet.
	 * @return the permission of the replet.
	 */
	public Permission getPermission() {
		// Returns null rather than an empty Permission, matching setPermission, which treats null
		// as default.
		if(defCB.isSelected()) {
			return null;
		}

		Permission cat = new Permission();
		cat.setReadUsers(rpane.getSelectedUsers());
		cat.setReadRoles(rpane.getSelectedRoles());
		
		return cat;
	}

	/**
	 * Set the permission to this permission pane.
	 * @param cat the permission to set.
	 */
	public void setPermission(Permission cat) {
		// A null permission means the default permissions are used.
		defCB.setSelected(cat == null);

		// For a null permission only the checkbox changes, so the lists keep whatever they held
		// before.
		if(cat == null) {
			return;
		}
		// These rely on the constructor having filled the available lists, because each selected
		// name is removed from them.
		rpane.setSelectedUsers(cat.getReadUsers());
		rpane.setSelectedRoles(cat.getReadRoles());
	}

	/**
	 * Verify the options in this permission pane.
	 */
	public boolean verify() {
		// Only checked when custom permissions are chosen; the dialog is shown over this pane, and
		// false tells the caller not to proceed.
		if(!defCB.isSelected() && rpane.getSelectedUsers().length == 0 &&
		   rpane.getSelectedRoles().length == 0) {
			JOptionPane.showMessageDialog(this, Catalog.getString(
				"At least one user/group must have read permission!"));
			return false;
		}

		return true;
	}

	/**
	 * Check if the default permissions are used.
	 */
	public boolean isDefaultSecurity() {
		return defCB.isSelected();
	}

	JCheckBox defCB = new JCheckBox(Catalog.getString("Use default permissions"));
	RepletPermPane rpane = new RepletPermPane();

	/**
	 * Pane to show users and roles lists.
	 */
	static class RepletPermPane extends JPanel {
		public RepletPermPane() {
			setLayout(new GridBagLayout());
			// Each call lays out one group: a header row of labels, then the available list, a
			// button column and the selected list.
			add("Users", users_LT, users2_LT, userAddB, userDelB);
			add("Roles", roles_LT, roles2_LT, roleAddB, roleDelB);
			
			users_LT.addListSelectionListener(selListener);
			users2_LT.addListSelectionListener(selListener);
			roles_LT.addListSelectionListener(selListener);
			roles2_LT.addListSelectionListener(selListener);
			
			// All lists are still empty here, so every move button starts disabled.
			setEnabled();
			
			// Add buttons move entries from the available list to the selected list; delete
			// buttons move them back.
			userAddB.addActionListener(new MoveListener(users_LT, users2_LT));
			userDelB.addActionListener(new MoveListener(users2_LT, users_LT));
			roleAddB.addActionListener(new MoveListener(roles_LT, roles2_LT));
			roleDelB.addActionListener(new MoveListener(roles2_LT, roles_LT));
		}
		
		private void add(String title, JList list1, JList list2, JButton add1, JButton del1) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.CENTER;
			add(new JLabel(Catalog.getString(title) + ":"), constraints);
			
			constraints = new GridBagConstraints();
			add(new JLabel(""), constraints);
			
			constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			// This label ends the header row through REMAINDER, and its catalog key is built from
			// the title, for example "Selected Users".
			add(new JLabel(Catalog.getString("Selected " + title) + ":"), constraints);
			
			constraints = new GridBagConstraints();
			constraints.weighty = 1;
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.BOTH;
			// A height of five rows lets each list span the height of the button column beside it.
			constraints.gridheight = 5;
			
			JComponent scroll = new JScrollPane(list1);
			scroll.setPreferredSize(new Dimension(100, 80));
			add(scroll, constraints);
			
			Container vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(15));
			vbox.add(add1);
			vbox.add(Box.createVerticalStrut(15));
			vbox.add(del1);
			vbox.add(Box.createVerticalStrut(15));
			constraints = new GridBagConstraints();
			constraints.insets = new Insets(0, 5, 0, 5);
			add(vbox, constraints);
			
			constraints = new GridBagConstraints();
			constraints.weighty = 1;
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.gridheight = 5;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			
			scroll = new JScrollPane(list2);
			scroll.setPreferredSize(new Dimension(100, 80));
			add(scroll, constraints);
		}

		/**
		 * Set existing users.
		 */
		public void setUsers(String[] users) {
			users_MD.setElements(users);
		}

		/**
		 * Set existing roles.
		 */
		public void setRoles(String[] roles) {
			roles_MD.setElements(roles);
		}
	
		/**
		 * Disabling the lists also disables every move button through setEnabled(), since each
		 * button needs an enabled source list.
		 */
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			users_LT.setEnabled(enabled);
			roles_LT.setEnabled(enabled);
			users2_LT.setEnabled(enabled);
			roles2_LT.setEnabled(enabled);
			
			setEnabled();
		}

		public String[] getSelectedUsers() {
			return users2_MD.getItems();
		}

		public void setSelectedUsers(String[] users) {
			// removeElement drops only the first equal entry, and names not present in the
			// available list are skipped.
			users_MD.removeElements(users);
			users2_MD.setElements(users);
		}

		public String[] getSelectedRoles() {
			return roles2_MD.getItems();
		}

		public void setSelectedRoles(String[] roles) {
			roles_MD.removeElements(roles);
			roles2_MD.setElements(roles);
		}

		/**
		 * A button is on only when its source list is enabled and has a selection; selListener
		 * reruns this on every selection change.
		 */
		public void setEnabled() {
			userAddB.setEnabled(users_LT.isEnabled() && users_LT.getSelectedIndex() >= 0);
			userDelB.setEnabled(users2_LT.isEnabled() && users2_LT.getSelectedIndex() >= 0);
			roleAddB.setEnabled(roles_LT.isEnabled() && roles_LT.getSelectedIndex() >= 0);
			roleDelB.setEnabled(roles2_LT.isEnabled() && roles2_LT.getSelectedIndex() >= 0);
		}

		/**
		 * Move the selected items from one list to the other.
		 */
		static class MoveListener implements ActionListener {
			JList list1, list2;
			
			public MoveListener(JList list1, JList list2) {
				this.list1 = list1;
				this.list2 = list2;
			}
			
			public void actionPerformed(ActionEvent e) {
				// Both lists must use DefaultListModel for these casts; the ArrayListModel used by
				// this pane qualifies.
				DefaultListModel model1 = (DefaultListModel) list1.getModel();
				DefaultListModel model2 = (DefaultListModel) list2.getModel();
				int[] idxs = list1.getSelectedIndices();
				
				// Indices are visited from highest to lowest so each removal does not shift those
				// still to move; selecting rows 1 and 3 appends row 3 and then row 1 to the
				// target.
				for(int i = idxs.length - 1; i >= 0; i--) {
					model2.addElement(model1.elementAt(idxs[i]));
					model1.removeElementAt(idxs[i]);
				}
			}
		}

		ListSelectionListener selListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				setEnabled();
			}
		};

		ArrayListModel users_MD = new ArrayListModel(), roles_MD = new ArrayListModel();
		ArrayListModel users2_MD = new ArrayListModel(), roles2_MD = new ArrayListModel();
		JList users_LT = new JList(users_MD);
		JList roles_LT = new JList(roles_MD);
		JList users2_LT = new JList(users2_MD);
		JList roles2_LT = new JList(roles2_MD);
		JButton userAddB = new JButton(">>");
		JButton userDelB = new JButton("<<");
		JButton roleAddB = new JButton(">>");
		JButton roleDelB = new JButton("<<");
	}

	/**
	 * Model for list.
	 */
	static class ArrayListModel extends DefaultListModel {
		/**
		 * Set the elements in the model.
		 */
		public void setElements(Object[] elem) {
			// Replaces rather than merges: the model is cleared, then the new elements are added
			// in array order.
			removeAllElements();

			for(int i = 0; i < elem.length; i++) {
				addElement(elem[i]);
			}
		}

		/**
		 * Get the elements from the model.
		 */
		public String[] getItems() {
			String[] items = new String[size()];

			for(int i = 0; i < items.length; i++) {
				// The cast requires every element to be a String, as are the arrays passed in by
				// this pane.
				items[i] = (String) elementAt(i);
			}

			return items;
		}

		/**
		 * Remove the elements from the model.
		 */
		public void removeElements(String[] elems) {
			for(int i = 0; i < elems.length; i++) {
				removeElement(elems[i]);
			}
		}
	}
}
