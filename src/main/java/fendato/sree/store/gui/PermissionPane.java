/*
 * Builds the panel for editing read, write and delete permissions, with one tab for each. Each tab
 * is a PermPane that holds an available list and a selected list for users, and the same pair for
 * roles. The ">>" and "<<" buttons move the highlighted names between the two lists. The
 * constructor loads the same users and roles into all three tabs. setPermission then moves a
 * Permission's names onto the selected side, and getPermission reads the selected sides back into
 * a new Permission. When it is shown, the checkbox makes getPermission return null and disables
 * every tab.
 */
package fendato.sree.store.gui;

import fendato.sree.security.Permission;
import fendato.util.Catalog;
import fendato.util.gui.GuiTool;

import java.awt.BorderLayout;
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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * PermissionPane, this class is the pane to define permission for
 * a file as well as a folder.
 *
 */
public class PermissionPane extends JPanel {
	public PermissionPane(boolean useFolder, String[] users, String[] roles) {
		setLayout(new BorderLayout());

		if(!useFolder) {
			add(defCB, BorderLayout.NORTH);
		}

		JTabbedPane tabbedpane = new JTabbedPane(JTabbedPane.BOTTOM);
		add(tabbedpane, BorderLayout.CENTER);
		tabbedpane.add(rpane, Catalog.getCatalog().getString("Read"));
		tabbedpane.add(wpane, Catalog.getCatalog().getString("Write"));
		tabbedpane.add(dpane, Catalog.getCatalog().getString("Delete"));

		rpane.setUsers(users);
		wpane.setUsers(users);
		dpane.setUsers(users);
		rpane.setRoles(roles);
		wpane.setRoles(roles);
		dpane.setRoles(roles);

		// if no folder permission is set, force the caller
		// to always specify a permission. Otherwise, give the user the
		// choice of using the folder permission, or specifying a different
		// permission.
		defCB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				rpane.setEnabled(!defCB.isSelected());
				wpane.setEnabled(!defCB.isSelected());
				dpane.setEnabled(!defCB.isSelected());
			}
		});
		// The listener is registered first so that this call fires it. For a non-folder the box
		// goes from unselected to selected, and the event disables all three tabs. For a folder
		// the state does not change, so no event fires and the tabs stay enabled.
		defCB.setSelected(!useFolder);
	}

	/**
	 * Get the permission, or null if the folder permission is used.
	 */
	public Permission getPermission() {
		// A selected checkbox means the folder's permission applies, and null signals that to the
		// caller.
		if(defCB.isSelected()) {
			return null;
		}

		Permission permission = new Permission();

		permission.setReadUsers(rpane.getSelectedUsers());
		permission.setWriteUsers(wpane.getSelectedUsers());
		permission.setDeleteUsers(dpane.getSelectedUsers());

		permission.setReadRoles(rpane.getSelectedRoles());
		permission.setWriteRoles(wpane.getSelectedRoles());
		permission.setDeleteRoles(dpane.getSelectedRoles());

		return permission;
	}

	/**
	 * Set selected users and roles.
	 */
	public void setPermission(Permission permission) {
		// This expects a non-null permission whose six arrays are all non-null, because each array
		// is looped over by length. It also relies on setUsers and setRoles having already filled
		// the available lists, so that each name can be taken out of the available list and is not
		// shown on both sides.
		rpane.setSelectedUsers(permission.getReadUsers());
		wpane.setSelectedUsers(permission.getWriteUsers());
		dpane.setSelectedUsers(permission.getDeleteUsers());

		rpane.setSelectedRoles(permission.getReadRoles());
		wpane.setSelectedRoles(permission.getWriteRoles());
		dpane.setSelectedRoles(permission.getDeleteRoles());
	}

	/**
	 * Only the read tab is checked: empty write or delete lists pass. With the checkbox off and no
	 * read user or role, the message is shown and false is returned.
	 */
	public boolean verify() {
		if(!defCB.isSelected() && rpane.getSelectedUsers().length == 0
		   && rpane.getSelectedRoles().length == 0) {
			GuiTool.showMessageDialog(PermissionPane.this,
				Catalog.getCatalog().getString(
				"viewer.permissionPane.atLeastOneRead"));
			return false;
		}

		return true;
	}

	/**
	 * One tab's editor. Its ArrayListModel fields back the four JLists, so every move or set goes
	 * through those models.
	 */
	private static class PermPane extends JPanel {
		public PermPane() {
			setLayout(new GridBagLayout());
			add("Users", users_LT, users2_LT, userAddB, userDelB);
			add("Roles", roles_LT, roles2_LT, roleAddB, roleDelB);
			users_LT.addListSelectionListener(selListener);
			users2_LT.addListSelectionListener(selListener);
			roles_LT.addListSelectionListener(selListener);
			roles2_LT.addListSelectionListener(selListener);
			// All lists start empty with no selection, so this leaves all four move buttons
			// disabled.
			setEnabled();

			userAddB.addActionListener(new MoveListener(users_LT, users2_LT));
			userDelB.addActionListener(new MoveListener(users2_LT, users_LT));
			roleAddB.addActionListener(new MoveListener(roles_LT, roles2_LT));
			roleDelB.addActionListener(new MoveListener(roles2_LT, roles_LT));
		}

		/**
		 * Lays out one group. The first row holds the type label, a blank spacer and a "select"
		 * label that ends the row. The next row holds the available list, the button box and the
		 * selected list, which ends the row. Both lists span 5 rows and share the extra space
		 * equally.
		 */
		private void add(String type, JList list, JList list2,
				JButton addb, JButton delb) {
			GridBagConstraints gbc0 = new GridBagConstraints();
			gbc0.anchor = GridBagConstraints.CENTER;
			add(new JLabel(Catalog.getCatalog().getString(type) + ":"), gbc0);
			GridBagConstraints gbc1 = new GridBagConstraints();
			add(new JLabel(""), gbc1);
			GridBagConstraints gbc15 = new GridBagConstraints();
			gbc15.anchor = GridBagConstraints.CENTER;
			gbc15.gridwidth = GridBagConstraints.REMAINDER;
			add(new JLabel(Catalog.getCatalog().getString(
				"viewer.permission.select", type) + ":"), gbc15);
			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.weighty = 1.0;
			gbc2.weightx = 1.0;
			gbc2.fill = GridBagConstraints.BOTH;
			gbc2.gridheight = 5;
			JScrollPane scroll = new JScrollPane(list);
			scroll.setPreferredSize(new Dimension(100, 80));
			add(scroll, gbc2);
			Box box = Box.createVerticalBox();
			box.add(Box.createVerticalStrut(15));
			box.add(addb);
			box.add(Box.createVerticalStrut(15));
			box.add(delb);
			box.add(Box.createVerticalStrut(15));
			GridBagConstraints gbc3 = new GridBagConstraints();
			gbc3.insets = new Insets(0, 5, 0, 5);
			add(box, gbc3);
			GridBagConstraints gbc4 = new GridBagConstraints();
			gbc4.weighty = 1.0;
			gbc4.weightx = 1.0;
			gbc4.fill = GridBagConstraints.BOTH;
			gbc4.gridheight = 5;
			gbc4.gridwidth = GridBagConstraints.REMAINDER;
			scroll = new JScrollPane(list2);
			scroll.setPreferredSize(new Dimension(100, 80));
			add(scroll, gbc4);
		}

		public void setUsers(String[] users) {
			users_MD.setElements(users);
		}

		public void setRoles(String[] roles) {
			roles_MD.setElements(roles);
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			users_LT.setEnabled(b);
			roles_LT.setEnabled(b);
			users2_LT.setEnabled(b);
			roles2_LT.setEnabled(b);
			setEnabled();
		}

		public String[] getSelectedUsers() {
			return users2_MD.getItems();
		}

		public void setSelectedUsers(String[] users) {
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
		 * A move button is enabled only when its source list is enabled and has an item selected.
		 * It is re-run on every selection change through selListener.
		 */
		public void setEnabled() {
			userAddB.setEnabled(users_LT.isEnabled() &&
				users_LT.getSelectedIndex() >= 0);
			userDelB.setEnabled(users2_LT.isEnabled() &&
				users2_LT.getSelectedIndex() >= 0);
			roleAddB.setEnabled(roles_LT.isEnabled() &&
				roles_LT.getSelectedIndex() >= 0);
			roleDelB.setEnabled(roles2_LT.isEnabled() &&
				roles2_LT.getSelectedIndex() >= 0);
		}

		/**
		 * Field initializers run before the constructor body, so this listener exists by the time
		 * the constructor registers it.
		 */
		ListSelectionListener selListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				setEnabled();
			}
		};

		static class MoveListener implements ActionListener {
			/**
			 * Both lists must use DefaultListModel, because actionPerformed casts their models to
			 * it.
			 */
			public MoveListener(JList list, JList list2) {
				source = list;
				target = list2;
			}

			public void actionPerformed(ActionEvent evt) {
				DefaultListModel md = (DefaultListModel) source.getModel();
				DefaultListModel md2 = (DefaultListModel) target.getModel();
				int[] selected = source.getSelectedIndices();

				// getSelectedIndices is ascending, so removing from the end keeps the earlier
				// indices valid. For example, with [1,3] selected, 3 is removed and then 1. Going
				// forward would remove 1 first, and index 3 would then point at the former index
				// 4. The moved items are appended to the target in reverse order.
				for(int i = selected.length - 1; i >= 0 ; i--) {
					md2.addElement(md.elementAt(selected[i]));
					md.removeElementAt(selected[i]);
				}
			}

			JList source;
			JList target;
		}

		/**
		 * The plain _MD models hold the names still available, and the 2_MD models hold the chosen
		 * ones that getSelected* returns.
		 */
		ArrayListModel users_MD = new ArrayListModel();
		ArrayListModel roles_MD = new ArrayListModel();
		ArrayListModel users2_MD = new ArrayListModel();
		ArrayListModel roles2_MD = new ArrayListModel();
		JList users_LT = new JList(users_MD);
		JList roles_LT = new JList(roles_MD);
		JList users2_LT = new JList(users2_MD);
		JList roles2_LT = new JList(roles2_MD);
		JButton userAddB = new JButton(">>");
		JButton userDelB = new JButton("<<");
		JButton roleAddB = new JButton(">>");
		JButton roleDelB = new JButton("<<");
	}

	private static class ArrayListModel extends DefaultListModel {
		public void setElements(Object[] list) {
			// This replaces the contents rather than appending to them.
			removeAllElements();

			for(int i = 0; i < list.length; i++) {
				addElement(list[i]);
			}
		}

		public String[] getItems() {
			String[] items = new String[size()];

			for(int i = 0; i < items.length; i++) {
				// Every element must be a String, or this cast throws ClassCastException.
				items[i] = (String) elementAt(i);
			}

			return items;
		}

		public void removeElements(String[] list) {
			for(int i = 0; i < list.length; i++) {
				// DefaultListModel.removeElement removes only the first equal element, and names
				// that are not present are skipped.
				removeElement(list[i]);
			}
		}
	}

	private JCheckBox defCB = new JCheckBox(
		Catalog.getCatalog().getString("common.useFolderPermission"));
	private PermPane rpane = new PermPane();
	private PermPane wpane = new PermPane();
	private PermPane dpane = new PermPane();
}
