package fendato.util.gui;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import fendato.report.ReportLog;
import fendato.report.design.script.JSValueEditor;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.script.JavaScriptSyntaxView;
import fendato.util.script.ScriptEnv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.View;
import javax.swing.tree.TreePath;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * ScriptPanel is the panel base class to allow the entry of script.
 */
public class ScriptPanel extends JPanel {
   public ScriptPanel() {
      super();
      init();
   }

   public ScriptPanel(String title) {
      this();
      setTitle(title);
   }

   /**
    * Field initializers run before this body, so the flags are set before init reads them. The
    * no-argument constructor shows all three trees.
    */
   public ScriptPanel(boolean ptree, boolean ftree, boolean otree) {
      this.ptreeVisible = ptree;
      this.ftreeVisible = ftree;
      this.otreeVisible = otree;
      init();
   }

   public ScriptPanel(boolean ptree, boolean ftree, boolean otree, String title) {
      this(ptree, ftree, otree);
      setTitle(title);
   }

   /**
    * Initialize the panel.
    */
   public void init() {
      setLayout(new BorderLayout());
      JPanel upper = new JPanel();
      upper.setLayout(new GridLayout(1, 3));

      // initialize 3 trees
      try {
         if(ptreeVisible) {
            ptree = new ScriptTree(Catalog.getCatalog().getString("Properties"));
            ptree.addMouseListener(mouseListener);
            ptreeScr = new JScrollPane(ptree);
            ptreeScr.setPreferredSize(new Dimension(150, 150));
            ptreeScr.setBorder(new TitledBorder(
               Catalog.getCatalog().getString("Properties")));
            upper.add(ptreeScr);
         }

         if(ftreeVisible) {
            ftree = new ScriptTree(Catalog.getCatalog().getString("Functions"));
            ftree.addMouseListener(mouseListener);
            JScrollPane fcr = new JScrollPane(ftree);
            fcr.setPreferredSize(new Dimension(150, 150));
            fcr.setBorder(new TitledBorder(
               Catalog.getCatalog().getString("Functions")));
            upper.add(fcr);
         }

         if(otreeVisible) {
            otree = new ScriptTree(Catalog.getCatalog().getString("Operators"));
            otree.addMouseListener(mouseListener);
            JScrollPane ocr = new JScrollPane(otree);
            ocr.setPreferredSize(new Dimension(150, 150));
            ocr.setBorder(new TitledBorder(
               Catalog.getCatalog().getString("Operators")));
            upper.add(ocr);
         }
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }

      JScrollPane upperSCR = new JScrollPane(textPnl);
      upperSCR.getVerticalScrollBar().setUnitIncrement(10);
      textPnl.setLayout(new BorderLayout(1, 1));
      textPnl.add(text, BorderLayout.CENTER);
      textPnl.setBackground(Color.lightGray);

      // initialize the text area
      text.setFont(new Font("DialogInput", Font.PLAIN, 12));

      // initialize line numbers
      lineNums.setEditable(false);
      lineNums.setFont(new Font("DialogInput", Font.PLAIN, 12));
      lineNums.setBackground(new Color(250, 250, 250));
      lineNums.setDocument(new PlainDocument() {
	    // don't allow listeners on this document
	    public void addDocumentListener(DocumentListener listener) {}
      });

      idLT.setFont(new Font("Dialog", Font.PLAIN, 11));
      text.setName("ScriptText");

      // insert the parts
      if(upper.getComponentCount() > 0) {
         JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					upper, upperSCR);
         sp.setOneTouchExpandable(true);
         sp.setDividerLocation(150);
         add(sp, BorderLayout.CENTER);
      }
      else {
	 add(upperSCR, BorderLayout.CENTER);
      }

      // initialize the id panel
      idCR = new JScrollPane(idLT) {
	 public Dimension getPreferredSize() {
	    Dimension dim = super.getPreferredSize();
	    Dimension idim = idLT.getPreferredSize();

	    // The width is the list width plus 5, kept within 100 to 600. The height is the list
	    // height plus 5, capped at 200.
	    return new Dimension(Math.max(Math.min(dim.width + 5, 600), 100),
				 Math.min(idim.height + 5, 200));
	 }
      };

      idLT.setCellRenderer(new DefaultListCellRenderer() {
         public Component getListCellRendererComponent(JList list, Object value,
                                                       int index, boolean isSelected,
                                                       boolean cellHasFocus)
         {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected,
                                                             cellHasFocus);

            // show edit value label in bold
            if(value.equals(Catalog.getCatalog().getString("Edit Value"))) {
               c.setFont(new Font("Dialog", Font.BOLD, 11));
            }

            return c;
         }
      });

      // initialize the text area listeners
      text.getDocument().addUndoableEditListener(undoMgr);
      text.getDocument().addDocumentListener(editListener);
      text.addKeyListener(keyListener);
      text.addFocusListener(focusListener);
      idLT.addKeyListener(keyListener);
      idLT.addMouseListener(selListener);
      text.addMouseListener(clickListener);

      initComponents();
   }

   /**
    * Set the dialog title.
    */
   public void setTitle(String title) {
      this.title = title;
   }

   /**
    * Get the dialog title.
    */
   public String getTitle() {
      return title;
   }

   /**
    * Set the cursor to the text area.
    */
   public void requestTextFocus() {
      text.requestFocus();
   }

   /**
    * Update the <tt>text's</tt> UI.
    */
   public void updateTextAreaUI() {
      BasicTextAreaUI ui =  new BasicTextAreaUI() {
         public View create(Element el) {
            return new JavaScriptSyntaxView(el);
         }
      };

      text.setUI(ui);
   }

   /**
    * Initialize the components in the panel.
    */
   private void initComponents() {
      String language = "js";
      String[][] replaceTable = null;
      String lang = "js";

      replaceTable = new String[][] {{"][", "]["}, {"[", "["}, {"]", "]"}};
      LSBRACKET = '[';
      RSBRACKET = ']';
      specialList = new char[] {']', '\'', ';', ')', '(', '}', '{'};

      if(ptree != null) {
         ptree.clear();
         ptree.setReplacement(replaceTable);
         ptree.load(new String[] { "/fendato/report/design/" + lang +
               "Properties.tree", /* standard report properties */
         "/fendato/sree/design/" + lang +
          "Properties.tree"});       /* standard portal properties */
      }

      if(ftree != null) {
         ftree.clear();
         ftree.load(new String[] { "/fendato/report/design/" + lang +
               "Functions.tree", /* standard report function */
         "/fendato/sree/design/" + lang +
          "Functions.tree"});   /* standard function */
      }

      if(otree != null) {
         otree.clear();
         otree.load(new String[] { "/fendato/report/design/" + lang +
            "Operators.tree"});
      }

      // Signatures come from the property and function files only. Operators have none.
      loadSignatures(new String[] {
         "/fendato/report/design/" + lang +
         "Properties.tree", /* standard report properties */
         "/fendato/sree/design/" + lang +
         "Properties.tree",       /* standard portal properties */
         "/fendato/report/design/" + lang +
         "Functions.tree", /* standard report function */
         "/fendato/sree/design/" + lang +
         "Functions.tree"     /* standard function */
      });

      updateTextAreaUI();
   }

   /**
    * Get the text area text.
    */
   public String getText() {
      return text.getText();
   }

   /**
    * Set the text area text.
    */
   public void setText(String text2) {
      // The listeners are detached so loaded text is not undoable, does not mark the panel
      // changed, and does not trigger auto-complete. The line numbers are therefore synced
      // explicitly.
      text.getDocument().removeUndoableEditListener(undoMgr);
      text.getDocument().removeDocumentListener(editListener);

      text.setText(text2);
      text.setCaretPosition(0);
      syncLineNumbers();
      text.getDocument().addDocumentListener(editListener);
      text.getDocument().addUndoableEditListener(undoMgr);
      changed = false;
   }

   /**
    * Check the text area syntax.
    */
   public void check() throws Exception {
      // Blank text or a missing env skips the check. Compile errors propagate to the caller.
      if(getText() != null && getText().trim().length() != 0 && env != null) {
	 env.compile(getText());
      }
   }

   /**
    * Return true if the line numbers are shown.
    */
   public boolean isShowLineNumbers() {
      return linenum;
   }

   /**
    * Set whether to show the line numbers.
    */
   public void setShowLineNumbers(boolean linenum) {
      if(this.linenum != linenum) {
	 this.linenum = linenum;

	 if(linenum) {
	    // Pinning the preferred size keeps the gutter from resizing as numbers are appended.
	    // syncLineNumbers only works once linenum is true.
	    Dimension lsize = lineNums.getPreferredSize();
	    lineNums.setPreferredSize(lsize);
	    syncLineNumbers();
	    textPnl.add(lineNums, BorderLayout.WEST);
	 }
	 else {
	    textPnl.remove(lineNums);
	 }

	 textPnl.validate();
      }
   }

   /**
    * Find the specified string in text.
    * @param expr the specified string.
    * @param start the specified start position of searching.
    * @param reset a flag to indicate whether reset the context of
    * searching.
    * @return highlight range.
    */
   public Point find(String expr, int start, boolean reset) {
      try {
         // Without a reset, the search continues after the previous match, so repeated calls step
         // through all matches.
         if(start == -1 || reset) {
            input = new PatternMatcherInput(text.getText());
            matcher = new Perl5Matcher();
            input.setCurrentOffset(start == -1 ? 0 : start);
         }

         if(matcher.contains(input, new Perl5Compiler().compile(expr))) {
            return new Point(input.getMatchBeginOffset(),
                             input.getMatchEndOffset());
         }
      }
      catch(MalformedPatternException re) {
      }

      // (-1, -1) means no match or a malformed pattern.
      return new Point(-1, -1);
   }

   /**
    * Change the highlight selection range.
    */
   public void highlight(int start, int end) {
      text.setSelectionStart(start);
      text.setSelectionEnd(end);
   }

   /**
    * Replace the content specified by the range to a new string.
    */
   public void replace(String rep, int start, int end) {
      text.replaceRange(rep, start, end);
   }

   /**
    * Replace all the occurs of a specified regular expression with
    * a new string.
    * @param expr the specified regular expressions.
    * @param rep the specified new string.
    */
   public void replaceAll(String expr, String rep) {
      PatternMatcherInput input = new PatternMatcherInput(text.getText());
      Perl5Matcher matcher = new Perl5Matcher();

      try {
         while(matcher.contains(input, new Perl5Compiler().compile(expr))) {
            int begin = input.getMatchBeginOffset();
            int end = input.getMatchEndOffset();
            replace(rep, begin, end);

            // The input is rebuilt from the edited text and resumes after the inserted string, so
            // replaced text is not matched again. Exceptions stop the loop and leave earlier
            // replacements in place. After an empty match the search moves one more character on,
            // and it ends once it passes the end of the text.
            input = new PatternMatcherInput(text.getText());
            int next = begin + rep.length() + (end == begin ? 1 : 0);

            if(next > text.getText().length()) {
               break;
            }

            input.setCurrentOffset(next);
         }
      }
      catch(Exception ex) {
      }
   }

   /**
    * Return true if the live properties are shown.
    */
   public boolean isShowLiveProperties() {
      return liveprops;
   }

   /**
    * Set whether to show the live properties.
    */
   public void setShowLiveProperties(boolean liveprops) {
      // A change only takes effect when the property tree exists. Once noliveProps is set,
      // enabling only records the flag.
      if(this.liveprops != liveprops && ptreeVisible) {
	 this.liveprops = liveprops;

	 if(liveprops) {
	    if(!noliveProps) {
	       ptreeScr.setViewportView(livetree);
	    }
	 }
	 else {
	    ptreeScr.setViewportView(ptree);
	 }

	 ptreeScr.validate();
      }
   }

   /**
    * Set the event object.
    */
   public void setEventObject(Object evt) {
      this.event = evt;
   }

   /**
    * Check if changed.
    */
   public boolean isChanged() {
      return changed;
   }

   /**
    * Set the change flag for the text content.
    */
   public void setChanged(boolean changed) {
      this.changed = changed;
   }

   /**
    * Set the script environment. Extending classes should override
    * this method and then call this method.
    */
   public void setScriptEnv(ScriptEnv env) {
      this.env = env;

      // env must not be null here when an event was set.
      if(event != null) {
	 env.put("event", event);
      }

      if(ptreeVisible) {
	 livetree = new ScriptTree("");
	 livetree.setModel(new ScriptTreeModel(env));
	 livetree.addMouseListener(liveListener);
      }

      // The flag is cleared first because setShowLiveProperties ignores an unchanged value. This
      // forces the new live tree into view.
      if(liveprops) {
	 liveprops = false;
	 setShowLiveProperties(true);
      }
   }

   /**
    * Set a user defined property tree. This will override the default.
    */
   public void setPropertyTree(String[] props) {
      if(!ptreeVisible) {
         return;
      }

      ptree.clearAll();

      for(int i = 0; i < props.length; i++) {
         ptree.addLine(props[i]);
      }

      ptree.resetModel();
      ptree.setIcons("/fendato/uql/jdbc/gui/images/table.gif",
                     "/fendato/uql/jdbc/gui/images/column.gif");
      ptree.expandRow(1);
      // Setting the flag first forces the switch back to the user tree. noliveProps then keeps the
      // live tree out.
      liveprops = true;
      setShowLiveProperties(false);
      noliveProps = true;
   }

   /**
    * Add user defined functions to function panel.
    */
   public void addUserFunctions(Object[] fslist) {
      if(ftree != null) {
	 ftree.clearAll();

	 // The standard function files are reloaded on each call, so repeated calls replace the user
	 // functions rather than add more.
	 ftree.load(new String[] { "/fendato/report/design/jsFunctions.tree", /* standard report function */
				   "/fendato/sree/design/jsFunctions.tree"});   /* standard function */

	 if(fslist != null && fslist.length > 0) {
	    String[] arr = new String[fslist.length + 1];
	    arr[0] = Catalog.getCatalog().getString("User Defined");

	    for(int i = 0; i < fslist.length; i++) {
	       Object fs = fslist[i];

	       if(fs != null) {
		  // The leading tab makes each entry a child of the "User Defined" line.
		  arr[i + 1] = "\t" + fs + "()\t" + fs + "()";
	       }
	    }

	    for(int i = 0; i < arr.length; i++) {
	       ftree.addLine(arr[i]);
	    }
	 }

	 ftree.resetModel();
      }

      liveprops = true;
      setShowLiveProperties(false);
   }

   /**
    * Set a user defined function tree. This will override the default.
    */
   public void setFunctionTree(String[] funcs) {
      if(ftree != null) {
         ftree.clearAll();
         ftree.load(funcs);
      }
   }

   /**
    * Set a user defined operator tree. This will override the default.
    */
   public void setOperatorTree(String[] ops) {
      if(otree != null) {
         otree.clearAll();
         otree.load(ops);
      }
   }

   /**
    * Undo last operation.
    */
   public void undo() {
      try {
	 undoMgr.undo();
      }
      catch(CannotUndoException ex) {
      }
   }

   /**
    * Copy the selected part in text area.
    */
   public void copy() {
      text.copy();
   }

   /**
    * Cut the selected part in text area.
    */
   public void cut() {
      text.cut();
   }

   /**
    * Clear the text area.
    */
   public void clear() {
      // The cleared text goes to the clipboard and can be undone.
      text.selectAll();
      text.cut();
   }

   /**
    * Paste from another expression.
    */
   public void paste() {
      text.paste();
   }

   /**
    * Overridden the default implementation so set focus method usable
    * in all environment.
    */
   public void requestFocus() {
      text.requestFocus();
   }

   /**
    * Set the enable or disable property of this panel.
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);

      if(ptree != null) {
	 ptree.setEnabled(enabled);
      }

      if(ftree != null) {
	 ftree.setEnabled(enabled);
      }

      if(otree != null) {
	 otree.setEnabled(enabled);
      }

      if(livetree != null) {
	 livetree.setEnabled(enabled);
      }

      text.setEnabled(enabled);
      lineNums.setEnabled(enabled);

      // Disabling clears the text through setText, which leaves no undo entry and resets changed.
      if(!enabled) {
	 setText("");
      }
   }

   /**
    * Clean variables to free memory.
    */
   public void dispose() {
      if(idWin != null) {
         idWin.setVisible(false);
	 idWin.dispose();
	 idWin = null;
      }
   }

   /**
    * Return true if show auto complete after click.
    */
   private boolean isAutoOnClick() {
      // Completion on click needs the panel enabled and the property set to "true".
      return isEnabled() && DesignEnv.getProperty("auto.complete.click", "false").equalsIgnoreCase("true");
   }

   /**
    * Create a model based on the prefix. Value that doesn't have the prefix is
    * not added to the model.
    *
    * @param prefix the prefix string to filter the values in the model.
    * @param values all the values.
    */
   protected DefaultListModel createModel(String prefix, Object[] values) {
      DefaultListModel model = new DefaultListModel();

      for(int i = 0; i < values.length; i++) {
	 // An empty prefix keeps every value, including ones that are not strings.
	 if(prefix.length() == 0 ||
	    (values[i] instanceof String) &&
	    values[i].toString().startsWith(prefix)) {
	    model.addElement(values[i]);
	 }
      }

      // A single option equal to the prefix is dropped, since it would complete nothing. For
      // example, the prefix "abc" with {"abc"} gives an empty list.
      if(model.size() == 1 && model.get(0).equals(prefix)) {
	 model.removeElementAt(0);
      }

      return model;
   }

   /**
    * Get the class/type of the specified variable.
    * @param parent the specified variable.
    * @param scope an object that defines the scope.
    * @return the variable class/type.
    */
   protected String getType(Object parent, Object scope) {
      return null;
   }

   /**
    * Get the global identifiers.
    */
   protected Object[] getGlobalIds() {
      return getIds(null, null, true);
   }

   /**
    * Get the current id.
    */
   protected Object getCurrentId() {
      return null;
   }

   /**
    * Get the sub ids of the specified identifier chain.
    * @param path the specified id chain.
    */
   public Object[] getIds(Object[] path) {
      try {
	 Object scope = env.getScope(getCurrentId(), null);
         int i = 0;

	 // The scope descends through all but the last two ids. The second-to-last id is the parent
	 // whose children are listed, and the last id is the partial text used as the filter. For
	 // example, {"a","b","c"} lists the ids of b inside a.
	 while(scope != null && i < path.length - 2) {
	    scope = env.getScope(path[i], scope);
            i++;
	 }

	 return getIds(path[path.length - 2], scope, false);
      }
      catch(Throwable ex) {
	 // Any failure, including a null env or a path shorter than 2, gives an empty list.
	 return new Object[] {};
      }
   }

   /**
    * Get the sub ids of the specified identifier.
    * @param parent the specified identifier.
    */
   public Object[] getIds(Object parent, Object scope, boolean global) {
      Object[] array = env.getIds(parent, scope, global);
      sigset.clear();

      for(int i = 0; i < array.length; i++) {
	 String opt = array[i].toString();
	 // Ids that have a signature are replaced in the array by the signature text. sigset remembers
	 // which entries were replaced, so insertAutoComplete can strip their argument lists.
	 String sig = sigmap == null ? null : (String) sigmap.get(opt);

	 if(sig != null) {
	    if(sig.length() == 0) {
	       if(parent == null) {
		  sig = (String) sigmap.get("Global." + opt);
	       }
	       else {
		  String type = getType(parent, scope);

		  if(type != null) {
		     sig = (String) sigmap.get(type + "." + opt);
		  }
	       }
	    }

	    if(sig != null && sig.length() != 0) {
	       array[i] = sig;
	       sigset.add(sig);
	    }
	 }
      }

      return array;
   }

   /**
    * If need auto complete, display auto complete list.
    * @param end the end position of text.
    */
   private void checkAutoComplete(int end, boolean enter) throws Exception {
      // A non-numeric property value throws NumberFormatException to the caller. A delay of 0
      // shows the list synchronously.
      int delay = Integer.parseInt(DesignEnv.getProperty("auto.complete.delay", "300"));

      if(delay == 0) {
         autoComplete(end, enter);
      }
      else {
         synchronized(this) {
            // Every keystroke replaces the pending check with a later deadline, so only the timer
            // of the last keystroke finds its deadline reached. For example, with a delay of 300,
            // keys at t=0 and t=100 give a deadline of 401. The first timer fires near 300 and is
            // ignored, and the second fires near 400 and runs, within the 5 ms slack.
            autoCheck = new AutoCheck(System.currentTimeMillis() + delay + 1, end, enter);
         }

         Timer timer = new Timer(delay, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               synchronized(ScriptPanel.this) {
                  if(autoCheck != null &&
                     System.currentTimeMillis() + 5 >= autoCheck.getTime())
                  {
                     try {
                        autoComplete(autoCheck.getPosition(), autoCheck.isForce());
                     }
                     catch(Exception exc) {
                        ReportLog.print(exc, ReportLog.TRACE);
                     }

                     // The check is cleared once it has run, so any later timer that fires does
                     // nothing.
                     autoCheck = null;
                  }
               }
            }
         });

         timer.setRepeats(false);
         timer.start();
      }
   }

   /**
    * If need auto complete, display auto complete list.
    * @param end the end position of text.
    */
   protected void autoComplete(int end, boolean enter) throws Exception {
      Document doc = text.getDocument();
      autoIds = findID(doc, end);
      autoEditor = getEditor(doc, end);

      if(autoIds.length > 0 || enter || autoEditor != null) {
	 boolean ok = true;
	 Object[] opts = new Object[] {};

	 // expanding object
	 if(autoIds.length == 1) {
	    opts = getGlobalIds();
	    ok = opts != null;
	 }
	 // deep chain
	 else if(autoIds.length > 1) {
	    opts = getIds(autoIds);
	 }
	 else if(autoEditor == null) {
	    ok = false;
	 }

	 if(ok) {
            if(autoIds.length == 0) {
               currId = "";
            }
            else {
               currId = autoIds[autoIds.length - 1].toString();
            }

            DefaultListModel model = createModel(currId, opts);

            if(autoEditor != null) {
               model.insertElementAt(Catalog.getCatalog().getString("Edit Value"), 0);
            }

            if(model.size() > 0) {
               idLT.setModel(model);
               idLT.setSelectedIndex(0);
               idLT.ensureIndexIsVisible(0);

               Rectangle rect = text.modelToView(end);
               Point pos = text.getLocationOnScreen();

               if(idWin == null) {
                  // The window is created once and reused. dispose releases it, and the next
                  // completion creates it again.
                  Dialog parentDlg = Common2D.findDialog(this);

                  // parent the window so it stays in front of the dialog window
                  if(parentDlg != null) {
                     idWin = new JWindow(parentDlg);
                  }
                  else {
                     idWin = new JWindow(Common2D.findFrame(this));
                  }

                  idWin.getContentPane().setLayout(new BorderLayout());
                  idWin.getContentPane().add(idCR, BorderLayout.CENTER);
               }

               idWin.pack();
               Dimension size = idWin.getSize();

               // The window opens above the caret line and 10 pixels to its right, and it never
               // goes above screen top 0.
               int y = Math.max(0, pos.y + rect.y - size.height);
               idWin.setLocation(pos.x + rect.x + rect.width + 10, y);
               idWin.setVisible(true);
               text.requestFocus();

               // to solve the lost of focus problem when do auto complete
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     text.requestFocus();
                  }
               });
            }
	 }
      }
   }

   /**
    * Insert the current auto-complete option to the text.
    */
   protected void insertAutoComplete() {
      Object selected = idLT.getSelectedValue();

      // The "Edit Value" entry opens the value editor instead of inserting text.
      if(selected.equals(Catalog.getCatalog().getString("Edit Value"))) {
         if(autoEditor != null) {
            if(idWin != null) {
               idWin.setVisible(false);
            }

            autoEditor.setLocationRelativeTo(text);
            autoEditor.setVisible(true);
            return;
         }
      }
      else {
         String opt = selected.toString();
         boolean script = sigset.contains(opt);

         // remove the matched part
         if(currId.length() > 0) {
            // The list was filtered by the prefix currId, so the option always starts with it and
            // only the rest is inserted.
            opt = opt.substring(currId.length());
         }

         if(script) {
            // remove balanced ( [ ]
            StringBuffer buf = new StringBuffer();
            char bclose = 0;

            for(int i = 0; i < opt.length(); i++) {
               char c = opt.charAt(i);

               if(bclose == 0) {
                  buf.append(c);

                  if(c == '(') {
                     bclose = ')';
                  }
                  else if(c == '[') {
                     bclose = ']';
                  }
               }
               else if(bclose == c) {
                  bclose = 0;
                  buf.append(c);
               }
            }

            selected = buf.toString();
         }
         else {
            selected = opt;
         }
      }

      Document doc = text.getDocument();

      try {
         int end = text.getCaretPosition();
         int start = end - currId.length();
         String str = selected.toString();

         // if adding an id into a bracket, add quote. e.g.
         // cat.col[col] -> cat.col['col']
         if(selected instanceof String && autoIds.length > 1 && start > 0) {
            String lc = doc.getText(start - 1, 1);

            // An option containing a dot cannot follow a dot, so the dot is turned into a bracket
            // and the option is quoted. For example, t.a.b becomes t['a.b'].
            if(selected.toString().indexOf('.') >= 0 && lc.equals(".")) {
               doc.remove(start - 1, 1);
               doc.insertString(start - 1, "[", null);
               lc = "[";
            }

            if(lc.equals("[")) {
               // When part of the id was already typed, the opening quote goes before the typed
               // text.
               if(start < end) {
                  doc.insertString(start, "'", null);
                  end++;
                  str = str + "']";
               }
               else {
                  str = "'" + str + "']";
               }
            }
         }

         // if appending '()', move caret before the ')'.
         int off = str.endsWith("()") || str.endsWith("[]") ? -1 : 0;
         doc.insertString(end, str, null);
         text.setCaretPosition(end + str.length() + off);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Syncronize the line numbers to text.
    */
   private void syncLineNumbers() {
      int num = lineNums.getLineCount() - text.getLineCount();

      // A difference of exactly 1 is the in-sync state. More than 1 means the text lost lines, and
      // 0 or less means it gained lines.
      if(linenum && (num > 1 || num <= 0)) {
	 if(num > 1) {
	    try {
	       // This truncates from the start of the gutter line whose index equals the text's line
	       // count. For example, with 2 text lines and "1\n2\n3\n4\n", it keeps "1\n2\n".
	       int pos = lineNums.getLineStartOffset(text.getLineCount());
	       lineNums.replaceRange("", pos, lineNums.getText().length());
	    }
	    catch(BadLocationException ex) {
	       ReportLog.print(ex, ReportLog.ERROR);
	    }
	 }
	 else {
	    int lnum = lineNums.getLineCount();

	    // Each appended number ends with a newline, so the gutter always holds one more line than
	    // the text once it is in sync. For example, with 3 text lines and an empty gutter (1
	    // line), num is -2 and 3 numbers are appended, giving 4 gutter lines.
	    for(int cnt = 0, len = -num + 1; cnt < len; lnum++, cnt++) {
	       lineNums.append(lnum + baseLineCnt + "\n");
	    }
	 }

	 lineNums.repaint(300);
      }
   }

   /**
    * Check if the object is an identifier or identifier with function call.
    * func(), var, var[], var[i], var[i][x][m][n], etc.
    */
   protected static boolean isIdentifier(Object obj) {
      if(!(obj instanceof String)) {
	 return false;
      }

      String str2 = (String) obj;

      // Names ending in "()" or "[]" pass without checking their characters. An empty string also
      // passes.
      if(str2.endsWith("()") || str2.endsWith("[]")) {
	 return true;
      }

      for(int i = 0; i < str2.length(); i++) {
	 if(i == 0 && !Character.isJavaIdentifierStart(str2.charAt(i)) ||
	    !Character.isJavaIdentifierPart(str2.charAt(i))) {
	    return false;
	 }
      }

      return true;
   }

   /**
    * Inserts the selected auto-complete option when the list is clicked.
    */
   MouseListener selListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
         if(idWin.isVisible()) {
            insertAutoComplete();
         }
      }
   };

   MouseListener mouseListener = new MouseAdapter() {
      /** Handle mouse events. */
      public void mousePressed(MouseEvent event) {
	 ScriptTree tree2 = (ScriptTree) event.getSource();
	 String name = tree2.getSelectedValue();

	 // As in the live tree, a press inserts only when it lands on the current selection.
	 if(!Tool.equals(tree2.getPathForLocation(event.getX(), event.getY()),
			 tree2.getSelectionPath())) {
	    return;
	 }

	 if(name != null) {
	    try {
               text.getDocument().insertString(text.getCaretPosition(), name, null);
	    }
	    catch(Exception exc) {
	       ReportLog.print(exc, ReportLog.ERROR);
	    }
	 }
      }
   };

   MouseListener liveListener = new MouseAdapter() {
      /** Handle mouse events. */
      public void mousePressed(MouseEvent event) {
	 ScriptTree tree2 = (ScriptTree) event.getSource();
	 TreePath path = tree2.getPathForLocation(event.getX(), event.getY());
	 TreePath current = tree2.getSelectionPath();

	 // Only a press on the already selected node inserts text, so the first click just selects it.
	 if(current == null ||
	    !Tool.equals(path, current)) {
	    return;
	 }

	 Object node = current.getLastPathComponent();

	 if(current != null && tree2.getModel().isLeaf(node)) {
	    Object[] array = current.getPath();
	    String name = "";

	    // Index 0 is the tree root and is not part of the inserted name.
	    for(int i = 1; i < array.length; i++) {
	       ScriptTreeModel.ScriptableNode snode =
		  (ScriptTreeModel.ScriptableNode) array[i];

	       if(name.length() > 0) {
		  if(isIdentifier(snode.name)) {
		     name += "." + snode.name;
		  }
		  else {
		     // Names that are not identifiers are quoted in brackets. For example, the path
		     // Table1, "my col" inserts Table1['my col'].
		     name += LSBRACKET + "'" + snode.name + "'" + RSBRACKET;
		  }
	       }
	       else {
		  name += snode.name;
	       }
	    }

	    try {
               text.getDocument().insertString(text.getCaretPosition(), name, null);
	    }
	    catch(Exception exc) {
	       ReportLog.print(exc, ReportLog.ERROR);
	    }
	 }
      }
   };

   /**
    * Mouse click listener listens to mouse click in the text area.
    */
   MouseListener clickListener = new MouseAdapter() {
      public void mousePressed(MouseEvent event) {
	 try {
            if(idWin != null) {
               idWin.setVisible(false);
            }

            if(env != null && isAutoOnClick()) {
               checkAutoComplete(text.getCaretPosition(), true);
            }
	 }
	 catch(Exception ex) {
	    ReportLog.print(ex, ReportLog.DEBUG);
	 }
      }
   };

   /**
    * Key listener listens to key actions in the text area.
    */
   KeyListener keyListener = new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
	 if(evt.getKeyCode() == KeyEvent.VK_Z && evt.isControlDown()) {
	    undo();
	    evt.consume();

            if(idWin != null) {
               idWin.setVisible(false);
            }
	 }
	 else if (idWin != null && idWin.isVisible()) {
            // The accept keys are found by substring match in the property. For example,
            // "TAB;SPACE" accepts Tab and Space.
            String str = DesignEnv.getProperty("auto.complete.keys", "TAB;ENTER");
            boolean tab = str.indexOf("TAB") >= 0;
            boolean enter = str.indexOf("ENTER") >= 0;
            boolean space = str.indexOf("SPACE") >= 0;

            if(tab && evt.getKeyCode() == KeyEvent.VK_TAB ||
               enter && evt.getKeyCode() == KeyEvent.VK_ENTER ||
               space && evt.getKeyCode() == KeyEvent.VK_SPACE)
            {
               insertAutoComplete();
               evt.consume();
            }
	    else if(evt.getKeyCode() == KeyEvent.VK_UP) {
	       int idx = idLT.getSelectedIndex();

	       if(idx > 0) {
		  idLT.setSelectedIndex(idx - 1);
		  idLT.ensureIndexIsVisible(idx - 1);
	       }

	       // Arrow keys are consumed so they move the list selection and not the caret.
	       evt.consume();
	    }
	    else if(evt.getKeyCode() == KeyEvent.VK_DOWN) {
	       int idx = idLT.getSelectedIndex();

	       if(idx < idLT.getModel().getSize() - 1) {
		  idLT.setSelectedIndex(idx + 1);
		  idLT.ensureIndexIsVisible(idx + 1);
	       }

	       evt.consume();
	    }
            else if(evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
               idWin.setVisible(false);
               evt.consume();
            }
            else {
               // Any other key hides the list. A typed character reopens it through editListener.
               idWin.setVisible(false);
            }
         }
      }
   };

   /**
    * Edit listener listens to text area modification events.
    */
   DocumentListener editListener = new DocumentListener() {
      public void insertUpdate(final DocumentEvent event) {
	 changed = true;
	 syncLineNumbers();

         if(idWin != null) {
            idWin.setVisible(false);
         }

	 // Only single-character inserts drive auto-indent and auto-complete, so pastes and
	 // programmatic inserts skip both.
	 if(event.getLength() != 1) {
	    return;
	 }

         final Document doc = event.getDocument();

	 // auto indent
	 try {
	    if(doc.getText(event.getOffset(), event.getLength()).charAt(0) ==
	       '\n') {
	       // The backward scan leaves bpos at the start of the previous line and spos at its first
	       // non-blank character. For example, "    x = 1" followed by Enter copies the four
	       // spaces after the newline. On a line with only blanks, all of them are copied.
	       int spos = event.getOffset(), bpos = 0;

	       for(int i = event.getOffset() - 1; i >= 0; i--) {
		  char ch = doc.getText(i, 1).charAt(0);

		  if(ch == '\n') {
		     bpos = i + 1;
		     break;
		  }

		  if(ch != ' ' && ch != '\t') {
		     spos = i;
		  }
	       }

	       if(spos > bpos) {
		  final int pos = event.getOffset() + 1;
		  final String ind = doc.getText(bpos, spos - bpos);

		  // The new indent is inserted later because a document may not be changed from inside its
		  // own listener notification.
		  SwingUtilities.invokeLater(new Runnable() {
	             public void run() {
                        try {
                           doc.insertString(pos, ind, null);
                        }
                        catch(Exception ex) {
                        }
                     }
		  });
	       }
	    }
	    // check auto complete
	    else {
	       if(env != null && DesignEnv.getProperty("auto.complete", "true").equals("true")) {
		  checkAutoComplete(event.getOffset() + 1, false);
	       }
	    }
         }
	 catch(Exception ex) {
	    ReportLog.print(ex, ReportLog.ERROR);
	 }
      }

      public void removeUpdate(DocumentEvent event) {
	 changed = true;
	 syncLineNumbers();
      }

      public void changedUpdate(DocumentEvent event) {
	 syncLineNumbers();
      }
   };

   FocusListener focusListener = new FocusAdapter() {
      public void focusGained(FocusEvent evt) {
	 // The event object is visible to scripts only while the text area has permanent focus.
	 if(!evt.isTemporary() && env != null && event != null) {
	    env.put("event", event);
	 }
      }

      public void focusLost(FocusEvent evt) {
	 if(!evt.isTemporary()) {
	    if(env != null) {
	       env.remove("event");
	    }

	    // if focus moved to auto complete window, don't hide window
	    if(idWin != null && idWin.isVisible()) {
               // Hiding is deferred until focus has settled, and the list stays open if focus went
               // to the text or the list.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     if(idWin != null && !text.hasFocus() && !idLT.hasFocus()) {
                        idWin.setVisible(false);
                     }
                  }
               });
	    }
	 }
      }
   };

   protected ScriptTree ptree, ftree, otree;
   protected JTree livetree;

   /**
    * Get the id chain, split by dot or square bracket, that ends at the
    * specified position.
    * @param doc the document.
    * @param end end position.
    * @return the id chain.
    */
   protected Object[] findID(Document doc, int end) throws Exception {
      // bp1 is the start of the line containing end. Only that line is parsed.
      int bp1 = 0;

      for(int i = end - 1; i >= 0; i--) {
	 if(doc.getText(i, 1).charAt(0) == '\n') {
	    bp1 = i + 1;
	    break;
	 }
      }

      int start = bp1;
      int quot = -1;
      int bracket = 0;
      Vector ids = new Vector();
      int i = start;
      char lch = (char) -1, ch = (char) -1;

      for(i = start; i < end; i++) {
	 lch = ch;
         ch = doc.getText(i, 1).charAt(0);
	 // skip comments
	 char ch2 = i < end - 1 ? doc.getText(i + 1, 1).charAt(0) : (char) -1;

	 // When a comment opens before end, no completion is offered.
	 if(quot == -1 && ch == '/' && (ch2 == '/' || ch2 == '*')) {
	    return new Object[] {};
	 }

	 // this or property
	 if(quot == -1 && (ch == '.' || ch == LSBRACKET)) {
	    if(start < i) {
	       ids.addElement(doc.getText(start, i - start));
	    }

	    if(ch == LSBRACKET) {
	       bracket = 1;
	    }

	    start = i + 1;
	 }
	 else if(quot == -1 && bracket != 0 && ch == RSBRACKET) {
	    String key = doc.getText(start, i - start);
	    bracket = 0;

	    if(key.length() > 0) {
	       try {
		  ids.addElement(Integer.valueOf(key));
	       }
	       catch(Exception e) {
		  ids.addElement(new Integer(0));
	       }
	    }

	    start = i + 1;
	 }
	 else if(ch == quot) {
	    quot = -1;

	    if(bracket != 0) {
	       ids.addElement(doc.getText(start, i - start));
	    }
	    else {
	       // only keep last property chain
	       ids.removeAllElements();
	    }

	    start = i + 1;
	 }
	 else if(ch == '\'' || ch == '"') {
	    quot = ch;
	    start = i + 1;
	 }
	 else if(bracket != 0 && !Character.isJavaIdentifierPart(ch) && quot == -1) {
	    // invalid in bracket, start over
	    start = i;
	    ids.removeAllElements();
	    bracket = 0;
	 }
	 else if(!Character.isJavaIdentifierPart(ch) &&
		 (bracket == 0 || !Character.isDigit(ch) && quot == -1)) {
	    start = i + 1;
	    ids.removeAllElements();
	 }
      }

      // don't auto complete if inside a string
      if(quot != -1 && bracket == 0) {
	 ids.removeAllElements();
      }
      // the last id is not finished, return its content. e.g.
      // Table[... -> Table, ['... -> ['
      else if(start < end) {
	 ids.addElement(doc.getText(start, end - start));
      }
      // after a space, only complete on click or after '='
      else if(!Character.isJavaIdentifierPart(ch) &&
              (isAutoOnClick() || lch == '=' || !Character.isSpace(ch))) {
         boolean hasCh = false;

         for(int j = 0; j < specialList.length; j++) {
            if(ch == specialList[j]) {
               hasCh = true;
               break;
            }
         }

         // After a closing bracket, quote, semicolon, brace or parenthesis, nothing is completed.
         if(!hasCh) {
            ids.addElement("");
         }
      }

      return ids.toArray();
   }

   /**
    * Get editor for an existing value.
    */
   protected JSValueEditor getEditor(Document doc, int end)
      throws Exception
   {
      return null;
   }

   /**
    * Load JavaScript signatures.
    */
   private static void loadSignatures(String[] resource) {
      // Signatures are static and loaded once. Later calls with other resources are ignored.
      if(sigmap == null) {
	 sigmap = new Hashtable();
	 String parent = null;

	 for(int i = 0; i < resource.length; i++) {
	    try {
	       InputStream input = ScriptPanel.class.getResourceAsStream(resource[i]);

	       if(input != null) {
		  BufferedReader reader = new BufferedReader(
		     new InputStreamReader(input));
		  String line;

		  while((line = reader.readLine()) != null) {
		     // a line without leading tab is the parent name
		     if(!line.startsWith("\t")) {
			parent = line.trim();
			continue;
		     }

		     // Child lines have the form tab, signature, tab, option. Lines without exactly two
		     // fields are skipped.
		     String[] sarr = Tool.split(line.trim(), '\t');

		     if(sarr.length != 2) {
			continue;
		     }

		     String sig = sarr[0];
		     String opt = sarr[1];

		     if(opt.endsWith("[][]")) {
			opt = opt.substring(0, opt.length() - 2);
		     }

		     // When an option name repeats, an empty signature is stored. getIds then looks it up
		     // qualified by "Global." or by the parent type.
		     if(sigmap.get(opt) != null) {
			// id already exists on root level (Global), this option must be ambiguous
			// so no signature is used
			sigmap.put(opt, "");
		     }
		     else {
			sigmap.put(opt, sig);
		     }

		     if(parent != null) {
			sigmap.put(parent + "." + opt, sig);
		     }

		     // also map the name after the last dot
		     int lidx = opt.lastIndexOf('.', opt.indexOf("(") + 1);

		     if(lidx >= 0) {
			sigmap.put(opt.substring(lidx + 1), sig);
		     }
		  }

		  reader.close();
	       }
	    }
	    catch(Exception ex) {
	       ReportLog.print(ex, ReportLog.ERROR);
	    }
	 }
      }
   }

   /**
    * AutoCheck object that is used to check if an auto complete panel should
    * be displayed only after a short continuous period.
    */
   static class AutoCheck {
      public AutoCheck(long time, int position, boolean force) {
         this.time = time;
         this.position = position;
         this.force = force;
      }

      public long getTime() {
         return time;
      }

      public int getPosition() {
         return position;
      }

      public boolean isForce() {
         return force;
      }

      long time;
      int position;
      boolean force;
   }

   protected JTextArea text = new JTextArea(6, 30);

   // line area.
   protected JTextArea lineNums = new JTextArea(6, 4);
   // identifier list.
   protected JList idLT = new JList();
   // identifier list panel.
   protected JScrollPane idCR;
   // identifier list window.
   protected JWindow idWin;
   // current identifier string in editing.
   protected String currId = "";
   // auto complete identifier chain.
   protected Object[] autoIds = {};
   // event.
   protected Object event = null;
   // interpreter environment.
   protected ScriptEnv env = null;
   // hashmap of identifier to signature.
   protected static Hashtable sigmap = null;
   // set of signatures in the current identifier panel.
   protected HashSet sigset = new HashSet();
   // script title.
   protected String title = "Script";
   JSValueEditor autoEditor = null;
   AutoCheck autoCheck = null;

   boolean changed = false;
   JScrollPane ptreeScr;
   /**
    * An empty JTextArea reports one line, so this starts at 0 and the gutter numbers begin at 1.
    */
   int baseLineCnt = 1 - lineNums.getLineCount();
   JPanel textPnl = new JPanel();
   UndoManager undoMgr = new UndoManager();
   boolean linenum = false;
   boolean liveprops = false, noliveProps = false;
   PatternMatcherInput input = null;
   Perl5Matcher matcher = null;
   char LSBRACKET = '[';
   char RSBRACKET = ')';
   char[] specialList = new char[]{']', '\'', ';', ')', '(', '}', '{'};

   boolean ptreeVisible = true;
   boolean ftreeVisible = true;
   boolean otreeVisible = true;
}
