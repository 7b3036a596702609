/*
 * A modal dialog shown when a lock request fails. Its title names the current lock holder, found
 * through the repository for the request's type, or shows a generic failure message when no lock
 * is found. The user picks or types a wait time; OK parses it into waitingTime, Cancel resets it
 * to zero, and both close the dialog. Callers show the dialog and then read getWaitingTime.
 */
package fendato.util.team;

import fendato.util.Catalog;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * ClockWaitTimeDlg to select the wait time for waiting 
 * before getting the lock.
 */
public class ClockWaitTimeDlg extends JDialog {
	/**
	 * Constructor
	 */
	public ClockWaitTimeDlg (Window parent, LockRequest req) {
		super(Common2D.findFrame(parent));

		LockRepository rep = LockRepository.Center.getRepository(req.getType());
		Lock lock = rep.getLock(req.getType(), req.getPath());
		String title;
		// getLock can return null, for example when no unexpired lock exists for the path, so the
		// title falls back to a generic message.
		if(lock != null) {
			title = catalog.getString("designer.team.lock.LockBy", lock.getUser());
		}
		else {
			title = catalog.getString("designer.team.lock.otherException");
		}
		setTitle(title);
		setResizable(false);
		setSize(new Dimension(250, 150));
		panel.setLayout(borderLayout);
		panel1.setLayout(borderLayout1);
		panel2.setLayout(flowLayout);
		panel3.setLayout(flowLayout);
		label1.setText(catalog.getString("designer.team.lock.getLockFailed"));
		label2.setText(catalog.getString("designer.team.lock.inputTime"));
		panel1.add(label1, BorderLayout.NORTH);
		panel1.add(label2, BorderLayout.CENTER);
		// Editable, so typed text that is not among optionVals also reaches the parse in
		// setWaitingTime.
		valCB.setEditable(true);
		label3.setText(catalog.getString("m"));
		panel2.add(valCB);
		panel2.add(label3);
		btOk.setText(catalog.getString("OK"));
		btCancel.setText(catalog.getString("Cancel"));

		btOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setWaitingTime();
				dispose();
			}
		});
		btCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				waitingTime = 0.0;
				dispose();
			}
		});
		panel3.add(btOk);
		panel3.add(btCancel);
		panel.add(panel1, BorderLayout.NORTH);
		panel.add(panel2, BorderLayout.CENTER);
		panel.add(panel3, BorderLayout.SOUTH);
		getContentPane().add(panel, null);
		// Pressing Enter acts like OK.
		getRootPane().setDefaultButton(btOk);

		// Once modal, setVisible(true) blocks until one of the buttons calls dispose, so
		// getWaitingTime can be read right afterwards.
		setModal(true);
	}

	public double getWaitingTime() {
		return waitingTime;
	}

	private void setWaitingTime() {
		try {
			// Text "2" gives 2.0. Text such as "abc", or a null item, throws; the error dialog is
			// shown, waitingTime keeps its previous value, and OK still disposes.
			waitingTime = (new Double(valCB.getSelectedItem().toString())).doubleValue();
		}
		catch (Exception e) {
			GuiTool.showMessageDialog(Common2D.findFrame(this), Catalog.getCatalog().getString("designer.team.lock.inputTimeError"),
				Catalog.getCatalog().getString("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	final static String[] optionVals = new String[] {"0.5", "1", "2", "5", "10", "15", "20", "25", "30" };

	private JPanel panel = new JPanel();
	private JPanel panel1 = new JPanel();
	private JPanel panel2 = new JPanel();
	private JPanel panel3 = new JPanel();
	private JButton btOk = new JButton();
	private JButton btCancel = new JButton();
	private JLabel label1 = new JLabel();
	private JLabel label2 = new JLabel();
	private JLabel label3 = new JLabel();
	private BorderLayout borderLayout = new BorderLayout();
	private BorderLayout borderLayout1 = new BorderLayout();
	private FlowLayout flowLayout = new FlowLayout();
	private JComboBox valCB = new JComboBox(optionVals);
	private Catalog catalog = Catalog.getCatalog();
	/**
	 * Stays 0.0 unless OK parses a value.
	 */
	private double waitingTime = 0.0;
}
