/*
 * Hosts an editor for one script function behind a toolbar whose buttons act on whichever script
 * panel the subclass returns from getCurrentScriptPanel at the moment of the click. Save and Save
 * and Close ask the subclass to update, and only on success is the caller's listener from show or
 * setActionListener notified. The two auto-complete toggles and the option dialog read and write
 * DesignEnv properties, and the option dialog then calls setOptions so the subclass can apply the
 * new values. The search dialog keeps its match position in its own fields across Find, Replace
 * and Replace All clicks.
 */
package fendato.util.gui;

import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.script.ScriptEnv;
import fendato.widget.Grid2Layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * ScriptDialog is the abstract jdialog support edit script with a script panel
 */
public abstract class ScriptDialog extends JDialog
{
   /**
    * Only this value of type changes the title suffix; any other type, including the default 0, is
    * titled as Javascript.
    */
   public static int SQL  = 6;

   /**
    * Buttons are added to the toolbar in the order written, and every action looks up the current
    * script panel when it fires, so a subclass may switch panels after construction.
    */
   public ScriptDialog(Component gui) {
      super(Common2D.findFrame(gui));

      this.catalog = Catalog.getCatalog();
      getContentPane().setLayout(new BorderLayout(5, 10));
      bar.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
      bar.setFloatable(false);

      saveCloseB = Common2D.createToolButton(this.getClass(),"/fendato/report/design/images/saveX.gif");
      saveCloseB.setToolTipText(catalog.getString("Save and Close"));
      bar.add(saveCloseB);
      // Disposes before notifying the listener, so the listener sees a closed dialog; if update()
      // returns false the dialog stays open and the listener is not called.
      okListener = new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            if(update()) {
               dispose();

               if(listener != null) {
                  listener.actionPerformed(evt);
               }
            }
         }
      };

      saveCloseB.addActionListener(okListener);

      saveB = Common2D.createToolButton(this.getClass(),"/fendato/report/design/images/save.gif");
      saveB.setToolTipText(catalog.getString("Save"));
      bar.add(saveB);
      // Like Save and Close but calls update(false) and leaves the dialog open; the listener still
      // hears of each successful save.
      saveListener = new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            if(update(false)) {
               if(listener != null) {
                  listener.actionPerformed(evt);
               }
            }
         }
      };

      saveB.addActionListener(saveListener);

      checkB = Common2D.createToolButton(this.getClass(), "/fendato/report/design/images/checkmark.gif");
      checkB.setToolTipText(catalog.getString("Check"));
      bar.add(checkB);
      // Shows a pass or error message only; nothing is saved.
      checkB.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel script = getCurrentScriptPanel();

	    checkSyntax(script);
	 }
      });

      bar.add(new JSeparator(JSeparator.VERTICAL) {
	 // keep the separator narrow inside the toolbar
	 public Dimension getMaximumSize() {
	    return new Dimension(7, 25);
	 }
      });

      deleteB = Common2D.createToolButton(this.getClass(), "/fendato/report/design/images/delete.gif");
      deleteB.setToolTipText(catalog.getString("Clear"));
      bar.add(deleteB);
      deleteB.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel script = getCurrentScriptPanel();

	    script.clear();
	 }
      });

      cutB = Common2D.createToolButton(this.getClass(), "/fendato/report/design/images/cut.gif");
      cutB.setToolTipText(catalog.getString("Cut"));
      bar.add(cutB);
      cutB.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel script = getCurrentScriptPanel();

	    script.cut();
	 }
      });

      copyB = Common2D.createToolButton(this.getClass(), "/fendato/report/design/images/copy.gif");
      copyB.setToolTipText(catalog.getString("Copy"));
      bar.add(copyB);
      copyB.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel script = getCurrentScriptPanel();

	    script.copy();
	 }
      });

      pasteB = Common2D.createToolButton(this.getClass(), "/fendato/report/design/images/paste.gif");
      pasteB.setToolTipText(catalog.getString("Paste"));
      bar.add(pasteB);
      pasteB.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel script = getCurrentScriptPanel();

	    script.paste();
	 }
      });

      searchOptionB = Common2D.createToolButton(this.getClass(), "/fendato/report/design/images/search.gif");
      searchOptionB.setToolTipText(catalog.getString("Search and Replace"));
      bar.add(searchOptionB);
      // Each click builds a new SearchDialog, so its match state starts fresh with start at -1 and
      // reset true; focus goes to the panel before the non-modal dialog appears.
      searchOptionListener = new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel panel = getCurrentScriptPanel();

	    panel.requestFocus();

	    Tool.show(new SearchDialog());
	 }
      };

      searchOptionB.addActionListener(searchOptionListener);

      bar.add(new JSeparator(JSeparator.VERTICAL) {
	 // keep the separator narrow inside the toolbar
	 public Dimension getMaximumSize() {
	    return new Dimension(7, 25);
	 }
      });

      undoB = Common2D.createToolButton(this.getClass(), "/fendato/report/design/images/undo.gif");
      undoB.setToolTipText(catalog.getString("Undo"));
      bar.add(undoB);
      undoB.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel script = getCurrentScriptPanel();

	    script.undo();
	 }
      });

      bar.add(new JSeparator(JSeparator.VERTICAL) {
	 // keep the separator narrow inside the toolbar
	 public Dimension getMaximumSize() {
	    return new Dimension(7, 25);
	 }
      });

      // The trailing true makes a toggle button; it starts selected unless the stored
      // auto.complete value is not exactly "true", and each click writes "true" or "false" back.
      autoB = Common2D.createToolButton(this.getClass(), "/fendato/report/design/images/autocomp.gif", true);
      autoB.setToolTipText(catalog.getString("Auto Complete"));
      bar.add(autoB);
      autoB.setSelected(DesignEnv.getProperty("auto.complete", "true")
					    .equals("true"));
      autoB.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent e) {
	    DesignEnv.setProperty("auto.complete", autoB.isSelected() + "");
	 }
      });

      // Same pattern as the toggle above, but off by default because the fallback is "false".
      auto2B = Common2D.createToolButton(this.getClass(), "/fendato/report/design/images/automouse.gif", true);
      auto2B.setToolTipText(catalog.getString("Auto Complete on Click"));
      bar.add(auto2B);
      auto2B.setSelected(DesignEnv.getProperty("auto.complete.click", "false")
				     .equals("true"));
      auto2B.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent e) {
	    DesignEnv.setProperty("auto.complete.click", auto2B.isSelected() + "");
	 }
      });

      autoOptionB = Common2D.createToolButton(this.getClass(), "/fendato/report/design/images/autotimer.gif");
      autoOptionB.setToolTipText(catalog.getString("Edit Option"));
      bar.add(autoOptionB);
      // autoOptionListener is a field initializer, which runs before this constructor body, so it
      // is already set here.
      autoOptionB.addActionListener(autoOptionListener);
      // Closing the window does nothing by itself; the subclass's close() decides whether to save
      // or dispose, and its return value is ignored here.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
	 public void windowClosing(WindowEvent evt)  {
	    close();
	 }
      });
   }

   /**
    * The focus request is queued on the event thread, so it runs after the dialog is shown; it is
    * queued on setVisible(false) as well.
    */
   public void setVisible(boolean b) {
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            getCurrentScriptPanel().requestTextFocus();
         }
      });

      super.setVisible(b);
   }

   /**
    * setTitle computes the suffix from type now, so setDialogType must be called first; with type
    * SQL and function "f" the title becomes "f {SQL Expression}".
    */
   public void setFunction(String function) {
      setTitle(function);
      this.function = function;
   }

   public String getFunction() {
      return function;
   }

   /**
    * Changing the type does not refresh an existing title.
    */
   public void setDialogType(int type) {
      if(this.type != type) {
	 this.type = type;
      }
   }

   /**
    * Stores the listener before showing, so saves made while the dialog is open reach it.
    */
   public void show(ActionListener listener) {
      this.listener = listener;
      Tool.show(this);
   }

   public void dispose() {
      super.dispose();
   }

   /**
    * Closes without calling update, so nothing is saved and the listener is not notified.
    */
   public void cancel() {
      dispose();
   }

   /**
    * Appends the script kind in braces, for example "calc {Javascript}" for any type other than
    * SQL.
    */
   public void setTitle(String title) {
      String textType = "Javascript";

      if(type == SQL) {
	 textType = "SQL Expression";
      }

      super.setTitle(title+" {"+textType+"}");
   }

   public void setActionListener(ActionListener listener) {
      this.listener = listener;
   }

   public boolean isOK() {
      return ok;
   }

   public boolean isChanged() {
      return changed;
   }

   public void setChanged(boolean changed) {
      this.changed = changed;
   }

   /**
    * Called on every toolbar and search action, so it must return a panel whenever the dialog is
    * visible.
    */
   public abstract ScriptPanel getCurrentScriptPanel();

   /**
    * Called by the option dialog's OK button after all option properties have been written.
    */
   public abstract void setOptions();

   /**
    * Used by Save and Close; returning false keeps the dialog open.
    */
   public abstract boolean update();

   /**
    * Used by the Save button with false.
    */
   public abstract boolean update(boolean rollback);

   /**
    * Called when the user closes the window.
    */
   public abstract boolean close();

   public abstract String getScript();

   public abstract void setScript(String script);

   /**
    * check() reports a failure by throwing; the exception text is shown as an error and false
    * returned, otherwise a pass message is shown and true returned.
    */
   private boolean checkSyntax(ScriptPanel script) {
      String text = script.getTitle();

      try {
	 script.check();
	 GuiTool.showMessageDialog(this,
	       catalog.getString("Passed basic syntax checking"),
	       text, JOptionPane.INFORMATION_MESSAGE);
      }
      catch(Exception e) {
	 GuiTool.showMessageDialog(this, e.toString(), text,
				    JOptionPane.ERROR_MESSAGE);
	 return false;
      }

      return true;
   }

   /**
    * Returns true when the check passes or when the user answers Yes to saving anyway; any other
    * answer to the confirm dialog returns false.
    */
   public boolean check(ScriptPanel scr) {
      String text = scr.getTitle();

      try {
	 scr.check();
      }
      catch(Exception e) {
	 int option = GuiTool.showConfirmDialog(this,
	    e.toString() + "\nContinue to save?", text,
	     JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);

	 return option == JOptionPane.YES_OPTION;
      }

      return true;
   }

   /**
    * Opens a modal OptionDialog owned by the frame that holds this dialog.
    */
   ActionListener autoOptionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	 Tool.show(new OptionDialog(ScriptDialog.this));
      }
   };

   /**
    * Lays out the controls and wires OK and Cancel first, then loads their initial states from
    * DesignEnv at the end of the constructor.
    */
   public class OptionDialog extends JDialog {
      public OptionDialog(Component gui) {
	 super(Common2D.findFrame(gui), true);

	 String text = catalog.getString("Edit Option");
	 setTitle(text);

	 getContentPane().setLayout(new BorderLayout());
	 JPanel inner1 = new JPanel();

	 inner1.setLayout(new BorderLayout());
	 JPanel keyPanel = new JPanel();

	 text = catalog.getString("Auto-complete Keys");
	 keyPanel.setBorder(new TitledBorder(text));
	 keyPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 10));
	 keyPanel.add(tabCB);
	 keyPanel.add(enterCB);
	 keyPanel.add(spaceCB);
	 inner1.add(keyPanel, BorderLayout.NORTH);

	 JPanel timerPanel = new JPanel();
	 text = catalog.getString("Auto-complete Delay");
	 timerPanel.setBorder(new TitledBorder(text));
	 timerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
	 timerPanel.add(slider);
	 inner1.add(timerPanel, BorderLayout.CENTER);

	 JPanel otherPanel = new JPanel();
	 text = catalog.getString("Display");
	 otherPanel.setBorder(new TitledBorder(text));
	 otherPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
	 otherPanel.add(lineNumCB);
	 otherPanel.add(livePropsCB);
	 inner1.add(otherPanel, BorderLayout.SOUTH);

	 JPanel inner2 = new JPanel();

	 inner2.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
	 getContentPane().add(inner1, BorderLayout.CENTER);
	 getContentPane().add(inner2, BorderLayout.SOUTH);

	 JButton btn;

	 text = catalog.getString("OK");
	 inner2.add(btn = new JButton(text));
	 btn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	       // The slider value is stored as a decimal string, for example "300".
	       DesignEnv.setProperty("auto.complete.delay",
	          Integer.toString(slider.getValue()));

	       // Keys are joined with semicolons: Tab and Space give "TAB;SPACE", Enter alone gives
	       // ";ENTER", and no box checked falls back to "TAB".
	       String keys = "";

	       if(tabCB.isSelected()) {
		  keys = keys + "TAB";
	       }

	       if(enterCB.isSelected()) {
		  keys = keys + ";ENTER";
	       }

	       if(spaceCB.isSelected()) {
		  keys = keys + ";SPACE";
	       }

	       if(keys.length() == 0) {
		  keys = "TAB";
	       }

	       DesignEnv.setProperty("auto.complete.keys", keys);
	       DesignEnv.setProperty("script.line.numbers", lineNumCB.isSelected() + "");
	       DesignEnv.setProperty("script.show.live", livePropsCB.isSelected() + "");
	       // Runs after every property is written so the subclass reads the new values.
	       setOptions();
	       OptionDialog.this.dispose();
	    }
	 });

	 text = catalog.getString("Cancel");
	 inner2.add(btn = new JButton(text));
	 btn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	       OptionDialog.this.dispose();
	    }
	 });

	 // The stored delay defaults to 300 and must parse as an integer; the slider keeps it within 0
	 // to 2000.
	 text = DesignEnv.getProperty("auto.complete.delay", "300");
	 slider.setValue(Integer.parseInt(text));

	 Hashtable<Integer,JLabel> table = new Hashtable<>();

	 // Labels sit at 0, 500, 1000, 1500 and 2000, and only the first carries " ms".
	 for(int i = 0; i <= 2000; i+= 500) {
	    table.put(new Integer(i), new JLabel(i + (i == 0 ? " ms" : "")));
	 }

	 slider.setPaintTicks(true);
	 slider.setMajorTickSpacing(500);
	 slider.setMinorTickSpacing(100);
	 // With minor ticks every 100, dragging snaps the delay to multiples of 100.
	 slider.setSnapToTicks(true);
	 slider.setPaintLabels(true);
	 slider.setLabelTable(table);

	 // Keys are matched by substring, so ";ENTER" and "TAB;ENTER" both select Enter; when unset,
	 // Tab and Enter start checked.
	 text = DesignEnv.getProperty("auto.complete.keys", "TAB;ENTER");
	 tabCB.setSelected(text.indexOf("TAB") >= 0);
	 enterCB.setSelected(text.indexOf("ENTER") >= 0);
	 spaceCB.setSelected(text.indexOf("SPACE") >= 0);
	 // equalsIgnoreCase is false for null or any text other than "true", so line numbers start off
	 // unless explicitly enabled.
	 lineNumCB.setSelected("true".equalsIgnoreCase(
			     DesignEnv.getProperty("script.line.numbers")));
	 livePropsCB.setSelected("true".equalsIgnoreCase(
			     DesignEnv.getProperty("script.show.live", "true")));
      }

      public Dimension getPreferredSize() {
	 return new Dimension(350, 300);
      }

      JSlider slider;
      {
	 slider = new JSlider(0, 2000);
      }
      /**
       * These initializers use the outer catalog, which the ScriptDialog constructor sets before
       * any option dialog can be built.
       */
      JCheckBox tabCB = new JCheckBox(catalog.getString("Tab Key"));
      JCheckBox enterCB = new JCheckBox(catalog.getString("Enter Key"));
      JCheckBox spaceCB = new JCheckBox(catalog.getString("Space Key"));
      JCheckBox lineNumCB = new JCheckBox(catalog.getString("Show Line Numbers"));
      JCheckBox livePropsCB = new JCheckBox(catalog.getString("Show Live Objects"));
   }

   /**
    * Non-modal and owned by this ScriptDialog, so the user can keep editing while searching.
    */
   public class SearchDialog extends JDialog {
      public SearchDialog() {
	 super(ScriptDialog.this, false);
	 String text = catalog.getString("Search Option");

	 setTitle(text);
	 getContentPane().setLayout(new BorderLayout());
	 Grid2Layout grid = new Grid2Layout(new Insets(0 ,0, 0, 3));
	 // Grid2Layout placement flags for buttons, text fields and labels
	 int buttonFlags = 72;
	 int fieldFlags = 192;
	 int labelFlags = 132;
	 final JPanel inner = new JPanel(grid);

	 text = catalog.getString("Search and Replace");
	 inner.setBorder(new TitledBorder(text));
	 getContentPane().add(inner,BorderLayout.CENTER);
	 Grid2Layout grid1 = new Grid2Layout(new Insets(2, 2, 3, 6));
	 JPanel inner1 = new JPanel(grid1);

	 inner.add(inner1, grid.at(0, 0, 4, 1,buttonFlags).setWeightX(1));
	 inner1.add(new JLabel(catalog.getString("Find")+": "),
		    grid1.at(0, 0, 1, 1, labelFlags).setWeightX(0));
	 findTF = new JTextField(30);
	 inner1.add(findTF, grid1.at(0, 1, 1, 1, fieldFlags).setWeightX(1));
	 inner1.add(new JLabel(catalog.getString("Replace With") + ": "),
		    grid1.at(1, 0, 1, 1, labelFlags).setWeightX(0));
	 replaceTF = new JTextField(30);
	 inner1.add(replaceTF, grid1.at(1, 1, 1, 1, fieldFlags).setWeightX(1));

	 JButton findB = new JButton(catalog.getString("Find (Next)"));
	 inner.add(findB, grid.at(0, 1, 1, 1, buttonFlags).setWeightX(0));
	 findB.addActionListener(findListener);
	 inner.add(replaceB, grid.at(1, 1, 1, 1, buttonFlags).setWeightX(0));
	 replaceB.addActionListener(replaceListener);
	 inner.add(replaceAllB, grid.at(2, 1, 1, 1, buttonFlags).setWeightX(0));
	 replaceAllB.addActionListener(replaceAllListener);

	 JButton closeB = new JButton(catalog.getString("Close"));
	 inner.add(closeB, grid.at(3, 1, 1, 1, buttonFlags).setWeightX(0));
	 closeB.addActionListener(closeListener);

	 // With start at -1 the Replace buttons begin disabled.
	 setEnabled();
      }

      /**
       * Replace needs a current match: start must point at one and no replace or failed search may
       * have happened since the last Find.
       */
      private void setEnabled() {
	 boolean state = this.start >= 0 && !this.reset;

	 replaceB.setEnabled(state);
	 replaceAllB.setEnabled(state);
      }

      public Dimension getPreferredSize() {
	 return new Dimension(350, 200);
      }

      /**
       * A changed search string restarts from -1; on a hit find returns the match as x = start and
       * y = end, e.g. (4, 9), and currIndex takes 9 so the next Find continues after that match.
       */
      ActionListener findListener = new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel scriptPanel = getCurrentScriptPanel();
	    String findStg = findTF.getText();

	    if(!findStg.equals(lastSrchStg)) {
               lastSrchStg = findStg;
               currIndex = -1;
            }

            Point pnt = scriptPanel.find(findStg, currIndex, reset);
	    reset = false;
            start = (int) pnt.getX();

            // An empty search string counts as a miss even if find reports a position.
            if(!"".equals(findStg) && start >= 0) {
	       currIndex = (int) pnt.getY();
               scriptPanel.highlight(start, currIndex);
            }
            else {
               // currIndex still -1 means nothing was found since the search last restarted;
               // otherwise earlier matches existed and the end was reached.
               String message = currIndex == -1 ? "No occurrence found" :
		  "No more occurrence found";
               scriptPanel.highlight(0, 0);
               GuiTool.showMessageDialog(SearchDialog.this,
                  catalog.getString(message),
		  catalog.getString("Script Search"),
		  JOptionPane.ERROR_MESSAGE);

	       // Resets the state so the next Find starts over with reset passed as true.
	       currIndex = -1;
               start = -1;
	       reset = true;
            }

	    setEnabled();
	 }
      };

      ActionListener replaceListener = new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel panel = getCurrentScriptPanel();

	    // Replaces the current match; with start 4 and replacement "abc", currIndex becomes 7, the
	    // end of the inserted text.
	    panel.replace(replaceTF.getText(), start, currIndex);
	    currIndex = start + replaceTF.getText().length();
	    // Disables Replace until the next Find locates a new match.
	    reset = true;
	    setEnabled();
	 }
      };

      ActionListener replaceAllListener = new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel panel = getCurrentScriptPanel();

	    panel.replaceAll(findTF.getText(), replaceTF.getText());
	    // Disables Replace until the next Find; currIndex is left where it was.
	    reset = true;
	    setEnabled();
	 }
      };

      ActionListener closeListener = new ActionListener() {
	 public void actionPerformed(ActionEvent evt) {
	    ScriptPanel panel = getCurrentScriptPanel();

	    // Clears the highlight the same way a failed search does.
	    panel.highlight(0, 0);
	    SearchDialog.this.dispose();
	 }
      };

      JTextField findTF;
      JTextField replaceTF;

      JButton replaceB = new JButton(catalog.getString("Replace"));
      JButton replaceAllB = new JButton(catalog.getString("Replace All"));

      /**
       * Offset where the current match begins, or -1 when there is none.
       */
      int start = -1;
      /**
       * End of the last match or replacement, passed to find as its starting point; -1 restarts
       * the search.
       */
      int currIndex = -1;
      /**
       * Passed to find as its third argument on the next Find, then cleared.
       */
      boolean reset = true;
      /**
       * Starts null, so the first Find always restarts from -1.
       */
      String lastSrchStg;
   }

   protected JButton saveCloseB = null;
   protected JButton saveB = null;
   protected JButton checkB = null;
   protected JButton deleteB = null;
   protected JButton cutB = null;
   protected JButton copyB = null;
   protected JButton pasteB = null;
   protected JButton undoB = null;
   protected JButton autoOptionB = null;
   protected JButton searchOptionB = null;

   /**
    * Notified with the button's event after each successful save.
    */
   protected ActionListener listener;
   /**
    * Kept in protected fields so subclasses can trigger the same save paths.
    */
   protected ActionListener okListener;
   protected ActionListener saveListener;
   protected ActionListener searchOptionListener;
   protected boolean ok = false;
   protected boolean changed = false;
   /**
    * Defaults to 0, which titles the dialog as Javascript.
    */
   protected int type;
   protected JToggleButton autoB, auto2B;
   protected JToolBar bar = new JToolBar();
   protected String function;
   /**
    * Assigned at the start of the constructor, before any button or inner dialog reads it.
    */
   protected Catalog catalog = null;
   private ScriptEnv scriptenv = null;
}
