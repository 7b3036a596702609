/*
 * A modal Swing dialog that shows one message line and a row of answer buttons chosen by a bit
 * mask, then records which button was pressed. Each constructor passes modal=true to JDialog and
 * calls init. init puts the message panel in the center and the chosen buttons in the south,
 * wiring each button to its listener. Every listener stores an answer code in value and disposes
 * the dialog, so the caller reads value once the modal dialog closes. value stays 0 if the window
 * is closed without a button.
 */
package fendato.report.io.crystal;

import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfirmDialogEx extends JDialog {

    public ConfirmDialogEx(Dialog parent, String title, String message,
			   int yncOptions) {
	super(parent, title, true);
	init(message, yncOptions);
    }

    public ConfirmDialogEx(Frame parent, String title, String message,
			   int yncOptions) {
	super(parent, title, true);
	init(message, yncOptions);
    }

    /**
     * The buttons and listeners are fields with initializers, so they already exist when a
     * constructor body reaches this call. With YES_NO_ALL_CANCEL_OPTION (0x7) all three bit tests
     * pass, and the buttons appear as Yes, No, Yes to All, No to All, Cancel. A mask of 0 shows
     * only the message.
     */
    void init(String message, int yncOptions) {
	JPanel msgpanel = new JPanel();
	msgpanel.add(new JLabel(message));
	getContentPane().add(msgpanel, BorderLayout.CENTER);

	JPanel buttonPanel = new JPanel();

	// bit 0x1: yes/no, bit 0x4: yes/no to all, bit 0x2: cancel
	if((yncOptions & 0x0001) > 0) {
	    buttonPanel.add(yesB);
	    yesB.addActionListener(yesListener);

	    buttonPanel.add(noB);
	    noB.addActionListener(noListener);
	}

	if((yncOptions & 0x0004) > 0) {
	    buttonPanel.add(yesAllB);
	    yesAllB.addActionListener(yesAllListener);

	    buttonPanel.add(noAllB);
	    noAllB.addActionListener(noAllListener);
	}

	if((yncOptions & 0x0002) > 0) {
	    buttonPanel.add(cancelB);
	    cancelB.addActionListener(cancelListener);
	}

	getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    }

    /**
     * Each listener stores its code before disposing, so value is already set by the time the
     * modal show call returns.
     */
    ActionListener yesListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    ConfirmDialogEx.this.value = YES_OPTION;
	    ConfirmDialogEx.this.dispose();
	}
    };

    ActionListener noListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    ConfirmDialogEx.this.value = NO_OPTION;
	    ConfirmDialogEx.this.dispose();
	}
    };

    ActionListener yesAllListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    ConfirmDialogEx.this.value = YESALL_OPTION;
	    ConfirmDialogEx.this.dispose();
	}
    };

    ActionListener noAllListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    ConfirmDialogEx.this.value = NOALL_OPTION;
	    ConfirmDialogEx.this.dispose();
	}
    };

    ActionListener cancelListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    ConfirmDialogEx.this.value = CANCEL_OPTION;
	    ConfirmDialogEx.this.dispose();
	}
    };


    public int value = 0;

    JButton yesB = new JButton(Catalog.getCatalog().getString("Yes"));
    JButton noB = new JButton(Catalog.getCatalog().getString("No"));
    JButton yesAllB = new JButton(Catalog.getCatalog().getString("Yes to All"));
    JButton noAllB = new JButton(Catalog.getCatalog().getString("No to All"));
    JButton cancelB = new JButton(Catalog.getCatalog().getString("Cancel"));

    /**
     * Each mask combines the option bits: 0x3 is yes/no plus cancel, 0x5 is yes/no plus the to-all
     * pair, and 0x7 is all three.
     */
    public static final int YES_NO_OPTION = 0x0001;
    public static final int YES_NO_CANCEL_OPTION = 0x0003;
    public static final int YES_NO_ALL_OPTION = 0x0005;
    public static final int YES_NO_ALL_CANCEL_OPTION = 0x0007;

    /**
     * These are the answer codes stored in value, one per button, all different from the initial
     * 0.
     */
    public static final int YES_OPTION = 1;
    public static final int NO_OPTION = 2;
    public static final int YESALL_OPTION = 3;
    public static final int NOALL_OPTION = 4;
    public static final int CANCEL_OPTION = 5;

}
