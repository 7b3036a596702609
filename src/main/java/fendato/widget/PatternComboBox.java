/*
 * Shows the current Paint in a bordered cell with an arrow button to its east; the arrow toggles a
 * popup window holding a grid of PatternCell choices built from menupatterns. Clicking a cell
 * stores its paint as the selection, closes the popup and fires an ActionEvent through the
 * multicaster chain. The static openedwin field is shared by all instances, so opening one box's
 * popup hides any other box's popup. popup needs the box to be showing on screen, since it reads
 * getLocationOnScreen.
 */
package fendato.widget;

import fendato.util.Tool;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;

/**
 * This class is a combobox widget that permits choosing from a set of
 * pre-defined Paint's. Nearly identical in operation to a JComboBox.
 */
public class PatternComboBox extends JPanel implements FocusListener, ActionListener, Popdownable {
  /**
   * The starting pattern comes from Tool.getPaint(id); the menu is built here, while the popup
   * window is only created when popup runs.
   */
  public PatternComboBox(int id) {
    setLayout(new BorderLayout());

    cell.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.LOWERED));
    add(cell, BorderLayout.CENTER);
    cell.setPreferredSize(new Dimension(18, 18));

    // The arrow icon is loaded as a classpath resource from the root-relative path.
    URL url = getClass().getResource("/fendato/widget/images/menuarrow.gif");
    arrow = new JButton(new ImageIcon(url));
    arrow.setName("Arrow");
    arrow.setPreferredSize(new Dimension(12, 18));
    add(arrow, BorderLayout.EAST);

    arrow.addActionListener(this);
    arrow.addFocusListener(this);
    menu = new PatternMenu();

    cell.setPattern(Tool.getPaint(id));
  }

  /**
   * Get the default list of pattern values that can be chosen from.
   */
  public Paint[] getPatterns() {
    return menupatterns;
  }

  /**
   * set the chosen pattern.
   */
  public void setSelectedPattern(Paint pattern) {
    if(menu == null) {
      menu = new PatternMenu();
    }

    menu.setSelectedPattern(pattern);
    cell.setPattern(pattern);
  }

  /**
   * get the chosen pattern.
   */
  public Paint getSelectedPattern() {
    return cell.getPattern();
  }

  /**
   * Set the selected index when the popup menu has the default set of patterns.
   */
  public void setSelectedIndex(int indx) {
    // indx must lie in 0..19, the range of menupatterns, or the array access throws
    // ArrayIndexOutOfBoundsException.
    setSelectedPattern(menupatterns[indx]);
  }

  /**
   * Get the selected index when the popup menu has the default set of patterns.
   */
  public int getSelectedIndex() {
    Paint pattern = getSelectedPattern();

    // Matching is by identity, not equals. setSelectedIndex(3) stores menupatterns[3] itself, so
    // this returns 3, but an equal Paint held in a different object yields -1.
    for(int i = 0; i < menupatterns.length; i++) {
      if(menupatterns[i] == pattern) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Enable / disable this combo box.
   */
  @Override
  public void setEnabled(boolean val) {
    // The arrow is disabled too, so the popup can't be opened from the button while disabled.
    super.setEnabled(val);
    arrow.setEnabled(val);
  }

  /**
   * Pop up the menu.
   */
  public void popup() {
    if(menu == null) {
      menu = new PatternMenu();
    }

    // The window is built and filled with the menu once per opening; popdown disposes it and nulls
    // popwin, so the next popup builds a new one.
    if(popwin == null) {
      popwin = createWindow();
      popwin.getContentPane().add(menu, BorderLayout.CENTER);
    }

    // openedwin is static, so at most one popup across all PatternComboBox instances stays visible
    // when opened through this method.
    if(openedwin != null && openedwin != popwin) {
      openedwin.setVisible(false);
    }

    // close the popup when the host window is moved
    if(moveListener == null) {
      // Registered once per instance on the host window, so moving that window closes the popup.
      moveListener = new MoveListener();
      fendato.widget.util.Tool.findWindow(this).addComponentListener(moveListener);
    }

    // The popup sits directly under the box: with the box at screen (100, 200) and 18 high, it is
    // placed at (100, 218).
    Point loc = getLocationOnScreen();
    popwin.setLocation(loc.x, loc.y + getSize().height);
    // Shrinking to 1x1 before pack lets the window take the menu's preferred size.
    popwin.setSize(1, 1);
    popwin.pack();
    popwin.setVisible(true);

    // The grabber is made on the first opening and reset on later ones rather than created again.
    if(grabber != null) {
      grabber.reset();
    }
    else {
      grabber = new MouseGrabber(this);
    }

    // The location is applied again after the window is shown and the grabber is set up.
    popwin.setLocation(loc.x, loc.y + getSize().height);
    arrow.requestFocus();
    popwin.toFront();

    openedwin = popwin;
  }

  /**
   * Pop down the menu.
   */
  @Override
  public void popdown() {
    // Does nothing when no popup exists. openedwin is cleared only if it still refers to this
    // box's window, so another box's record is left alone.
    if(popwin != null) {
      if(grabber != null) {
        grabber.clear();
      }

      popwin.dispose();

      if(openedwin == popwin) {
        openedwin = null;
      }

      popwin = null;
    }
  }

  /**
   * Test if the menu is popped up.
   */
  public boolean isPopuped() {
    // False once popdown has nulled popwin, even though the disposed window object is gone.
    return popwin != null && popwin.isVisible();
  }

  /**
   * Action listener support.
   */
  protected ActionListener actionListener = null;

  public void addActionListener(ActionListener l) {
    // The multicaster chains listeners; removing the last one leaves null, which
    // processActionEvent checks before dispatching.
    actionListener = AWTEventMulticaster.add(actionListener, l);
  }

  public void removeActionListener(ActionListener l) {
    actionListener = AWTEventMulticaster.remove(actionListener, l);
  }

  public void processActionEvent(ActionEvent e) {
    if(actionListener != null) {
      actionListener.actionPerformed(e);
    }
  }

  /**
   * The visible cell beside the arrow; getSelectedPattern reads the selection from it.
   */
  private PatternCell cell = new PatternCell(); // current cell
  private JButton arrow;
  private PatternMenu menu;
  private JWindow popwin = null;
  private MoveListener moveListener;
  /**
   * The cell painted with a black outline, set both by the menu search and by a click on a cell.
   */
  private Component selectedCell;
  private Paint[] menupatterns = {
                                   Tool.getPaint(0), Tool.getPaint(1), Tool.getPaint(2),
                                   Tool.getPaint(3), Tool.getPaint(4), Tool.getPaint(5),
                                   Tool.getPaint(6), Tool.getPaint(7), Tool.getPaint(8),
                                   Tool.getPaint(9), Tool.getPaint(10), Tool.getPaint(11),
                                   Tool.getPaint(12), Tool.getPaint(13), Tool.getPaint(14),
                                   Tool.getPaint(15), Tool.getPaint(16), Tool.getPaint(17),
                                   Tool.getPaint(18), Tool.getPaint(19)
                                 };
  private MouseGrabber grabber;

  /**
   * The arrow button toggles: a visible popup is closed, otherwise one is opened.
   */
  public void actionPerformed(ActionEvent e) {
    if(popwin != null && popwin.isVisible()) {
      popdown();
    }
    else {
      popup();
    }
  }

  // focus listener
  public void focusLost(FocusEvent e) {
  }

  public void focusGained(FocusEvent e) {
  }

  /**
   * PatternComboBox will close when its host window is moved
   */
  private class MoveListener extends ComponentAdapter implements Serializable {
    @Override
    public void componentMoved(ComponentEvent evt) {
      popdown();
    }
  }

  // use swing if available
  protected JWindow createWindow() {
    // Looks up JWindow by reflection, first trying the constructor taking a Window owner from
    // findWindow, then the Frame one with findFrame; any other failure returns null.
    try {
      Class c_win = Class.forName("javax.swing.JWindow");
      Constructor ctor = null;
      Object[] args = new Object[] {null};

      try {
        ctor = c_win.getConstructor(new Class[] {Window.class});
        args[0] = fendato.widget.util.Tool.findWindow(this);
      }
      catch(Exception e) {
        ctor = c_win.getConstructor(new Class[] {Frame.class});
        args[0] = fendato.widget.util.Tool.findFrame(this);
      }

      return (JWindow) ctor.newInstance(args);
    }
    catch(Exception e) {
      return null;
    }
  }

  /**
   * The menu that is shown when you click on the arrow on the combo box.
   */
  private class PatternMenu extends JPanel {
    public PatternMenu() {
      setLayout(new BorderLayout());
      JPanel pan = new JPanel();
      pan.setBorder(new BevelBorder(BevelBorder.RAISED));
      add(pan, BorderLayout.CENTER);

      int nrows = (int) Math.ceil(menupatterns.length / 5.0f);
      Grid2Layout grdl = new Grid2Layout(new Insets(2, 2, 2, 2));
      pan.setLayout(grdl);
      cells = new PatternCell[menupatterns.length];

      // five cells per row
      for(int i = 0; i < menupatterns.length; i++) {
        // Five cells per row: index 7 goes to row 7 / 5 = 1, column 7 % 5 = 2, so 20 patterns fill
        // 4 rows.
        cells[i] = new PatternCell(menupatterns[i]);
        pan.add(cells[i], grdl.at(i / 5, i % 5));
      }
    }

    /**
     * Compares with equals, unlike getSelectedIndex. A matching cell becomes selectedCell; when
     * none matches, the pattern is put in the other cell, which becomes selectedCell instead.
     */
    public void setSelectedPattern(Paint pattern) {
      for(int i = 1; i < cells.length; i++) {
        if(cells[i].getPattern().equals(pattern)) {
          selectedCell = cells[i];
          return;
        }
      }

      selectedCell = other;
      other.setPattern(pattern);
    }

    PatternCell[] cells;
    JButton otherB;
    PatternCell other = new PatternCell();
    PatternCell recent = new PatternCell();
  }

  /**
   * PatternCell represents a cell in the menu of pattern choices.
   */
  private class PatternCell extends JComponent {
    public PatternCell() {
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);
      setPreferredSize(new Dimension(15, 15));
      setBorder(new LineBorder(java.awt.Color.gray));
    }

    public PatternCell(Paint pattern) {
      this();
      setPattern(pattern);
    }

    public void setPattern(Paint pattern) {
      this.pattern = pattern;
      repaint();
    }

    public Paint getPattern() {
      return pattern;
    }

    @Override
    public void paintComponent(Graphics g) {
      Dimension dim = getSize();
      Insets ins = getInsets();
      // x2 and y2 are the width and height inside the insets, used as fill sizes and as line end
      // points.
      int x2 = dim.width - ins.left - ins.right,
          y2 = dim.height - ins.top - ins.bottom;

      // With no pattern, the cell is filled white and crossed with two gray diagonals.
      if(pattern == null) {
        g.setColor(java.awt.Color.white);
        g.fillRect(ins.left, ins.top, dim.width - ins.left - ins.right, dim.height - ins.top - ins.bottom);
        g.setColor(java.awt.Color.gray);
        g.drawLine(ins.left, ins.top, x2, y2);
        g.drawLine(x2, ins.top, ins.left, y2);
      }
      else {
        g.setColor(java.awt.Color.black);

        // Without Graphics2D the paint can't be applied, so the area is filled plain black.
        if(g instanceof Graphics2D) {
          ((Graphics2D) g).setPaint(pattern);
          ((Graphics2D) g).fillRect(ins.left, ins.top, x2, y2);
        }
        else {
          g.fillRect(ins.left, ins.top, x2, y2);
        }
      }

      // The selected cell gets a black outline one pixel inside its insets.
      if(selectedCell == this) {
        g.setColor(java.awt.Color.black);
        g.drawRect(ins.left, ins.top, x2 - 1, y2 - 1);
      }
    }

    @Override
    public void processMouseEvent(MouseEvent evt) {
      // A null event is handled like a click. selectedCell is assigned after setSelectedPattern,
      // overriding the menu search's choice. The action command is the paint's toString, or "" for
      // a null pattern.
      if(evt == null || evt.getID() == MouseEvent.MOUSE_CLICKED) {
        PatternComboBox.this.setSelectedPattern(pattern);
        PatternComboBox.this.selectedCell = this;
        popdown();
        String command = pattern == null ? "" : pattern.toString();
        processActionEvent(new ActionEvent(PatternComboBox.this, ActionEvent.ACTION_PERFORMED, command));
      }

      // Only real events reach the superclass, which would not accept null.
      if(evt != null) {
        super.processMouseEvent(evt);
      }
    }

    @Override
    public Dimension getMinimumSize() {
      // Keeps the cell from shrinking below its preferred size, 15x15 unless changed.
      return getPreferredSize();
    }

    private Paint pattern = null;
  }

  /**
   * Static, so it holds the last popup opened by any instance.
   */
  private static JWindow openedwin = null;
}
