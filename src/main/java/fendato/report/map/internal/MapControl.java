/*
 * Provides the on-map controls in a panel with three areas: a top toolbar with a close button and
 * a flyout toggle, a west column with a zoom slider and reset, pick, zoom and pan tools, and a
 * hidden centre list of one checkbox per map layer. populate loads these controls from a map
 * painter's attributes with the listeners detached and attaches them again at the end. User
 * changes then reach registered ActionListeners as "change" events, and closing sends "close".
 * Callers read the chosen state back through getZoom, getToolType, isLayerVisible and isBack.
 */
package fendato.report.map.internal;

import fendato.report.internal.MapPainterPaintable;
import fendato.report.internal.binding.MapAttr;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.report.map.MapPainter;
import fendato.report.map.MapTableLens;
import fendato.util.Catalog;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Map control, provides controls for manipulate a map, including toolbar.
 */
public class MapControl extends JPanel {
   /**
    * Create a map control with default catalog.
    */
   public MapControl() {
      this(Catalog.getCatalog());
   }

   /**
    * Create a map control with specified bundle.
    * @param catalog resource bundle
    */
   public MapControl(Catalog catalog) {
      // The catalog must be assigned before initComponents runs, because building the toolbars
      // looks up every tooltip through it.
      this.catalog = catalog;
      initComponents();
   }

   /**
    * Initialize components.
    */
   private void initComponents() {
      setLayout(new BorderLayout());
      add(createToolbar(), BorderLayout.NORTH);
      add(createControlPanel(), BorderLayout.WEST);
      // The flyout button's listener refers to this panel but reads the field only when clicked,
      // so creating the panel after the toolbar is enough. Building it also fills visibleChecks
      // with one checkbox per manager layer.
      visiblePanel = new VisiblePanel();
      add(visiblePanel, BorderLayout.CENTER);
      doLayout();
      // The layer list starts hidden, and toggleVisible is the only place that shows it and widens
      // the control to fit.
      visiblePanel.setVisible(false);
   }

   /**
    * Create a toolbars contains close and show visible buttons.
    */
   private JComponent createToolbar() {
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());

      JToolBar leftToolbar = new JToolBar();
      leftToolbar.setFloatable(false);
      leftToolbar.setBorderPainted(false);

      closeButton = new JButton();
      closeButton.setIcon(new ImageIcon(getClass().getResource(
         "/fendato/report/design/images/close.gif")));
      closeButton.setToolTipText(catalog.getString("Close"));
      closeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            closeControl();
         }
      });
      leftToolbar.add(closeButton);
      GridBagConstraints gridBagConstraints;
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      panel.add(leftToolbar, gridBagConstraints);

      // An empty label that takes all the horizontal weight fills the middle cell, which pushes
      // the close button to the left edge and the flyout button to the right.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 1.0d;
      panel.add(new JLabel(), gridBagConstraints);

      JToolBar rightToolbar = new JToolBar();
      rightToolbar.setFloatable(false);
      rightToolbar.setBorderPainted(false);

      expandIcon = new ImageIcon(getClass().getResource(
         "/fendato/report/design/images/expand.gif"));
      collapseIcon = new ImageIcon(getClass().getResource(
         "/fendato/report/design/images/collapse.gif"));
      flyoutButton = new JButton();
      flyoutButton.setIcon(expandIcon);
      flyoutButton.setToolTipText(catalog.getString("Show Visible Layers"));
      flyoutButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            // Each click flips the layer list, and toggleVisible also swaps this button's icon and
            // tooltip to match.
            toggleVisible(!visiblePanel.isVisible());
         }
      });
      rightToolbar.add(flyoutButton);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 2;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.EAST;
      panel.add(rightToolbar, gridBagConstraints);

      return panel;
   }

   /**
    * Create a control panel.
    */
   private JComponent createControlPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());

      zoomSlider = new JSlider();
      zoomSlider.setOrientation(JSlider.VERTICAL);
      zoomSlider.setMinimum(0);
      // The slider works on ten times the natural log of the zoom level, so 0 to 57 covers zoom 1
      // to about 300: ln(300) is about 5.70, and times 10 that is 57.03, truncated to 57.
      zoomSlider.setMaximum((int) (Math.log(300) * 10));
      zoomSlider.setValue(0);
      GridBagConstraints gridBagConstraints;
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.VERTICAL;
      gridBagConstraints.weighty = 1.0d;
      panel.add(zoomSlider, gridBagConstraints);

      JToolBar toolbar = new JToolBar();
      toolbar.setOrientation(JToolBar.VERTICAL);
      toolbar.setFloatable(false);
      toolbar.setBorderPainted(false);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      panel.add(toolbar, gridBagConstraints);

      // Grouping the tool toggles keeps at most one of them selected, so selecting one clears the
      // others.
      ButtonGroup group = new ButtonGroup();
      backButton = new JButton();
      backButton.setIcon(new ImageIcon(getClass().getResource(
         "/fendato/report/design/images/back.gif")));
      backButton.setToolTipText(catalog.getString("Reset"));
      group.add(backButton);
      toolbar.add(backButton);

      pickButton = new JToggleButton();
      pickButton.setIcon(new ImageIcon(getClass().getResource(
         "/fendato/report/design/images/pick_tool.gif")));
      pickButton.setToolTipText(catalog.getString("Select"));
      group.add(pickButton);
      toolbar.add(pickButton);

      zoomButton = new JToggleButton();
      zoomButton.setIcon(new ImageIcon(getClass().getResource(
         "/fendato/report/design/images/zoom.gif")));
      zoomButton.setToolTipText(catalog.getString("Zoom"));
      group.add(zoomButton);
      toolbar.add(zoomButton);

      panButton = new JToggleButton();
      panButton.setIcon(new ImageIcon(getClass().getResource(
         "/fendato/report/design/images/pan.gif")));
      panButton.setToolTipText(catalog.getString("Pan"));
      group.add(panButton);
      toolbar.add(panButton);

      // Pick is the default tool until populate applies the map's own tool type.
      pickButton.setSelected(true);

      return panel;
   }

   /**
    * Adds listeners to all buttons and sliders in this control.
    */
   private void addListener() {
      // Only populate attaches these listeners, never the constructor, so the slider and tool
      // buttons report nothing until the control has been populated once.
      zoomSlider.addChangeListener(listener);
      zoomButton.addActionListener(listener);
      pickButton.addActionListener(listener);
      panButton.addActionListener(listener);
      backButton.addActionListener(listener);
   }

   /**
    * Removes listeners from all butons and sliders in this control.
    */
   private void removeListener() {
      // populate detaches the listeners before it sets values in code, so filling in the controls
      // does not come back as user changes.
      zoomSlider.removeChangeListener(listener);
      zoomButton.removeActionListener(listener);
      pickButton.removeActionListener(listener);
      panButton.removeActionListener(listener);
      backButton.removeActionListener(listener);
   }

   /**
    * Closes this control.
    */
   private void closeControl() {
      // Listeners receive "close" while the control is still visible, and hiding follows.
      fireEvent("close");
      setVisible(false);
   }

   /**
    * Fires an action event.
    * @param command command string
    */
   private void fireEvent(String command) {
      // actionListener is null until a listener is added and becomes an AWTEventMulticaster chain
      // when there are several, so one call reaches all of them.
      if(actionListener != null) {
         ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
         actionListener.actionPerformed(event);
      }
   }

   /**
    * Sets visible panel visible or not.
    * @param v true for visible panel, false otherwise
    */
   private void toggleVisible(boolean v) {
      // A request that matches the current state is ignored, so the width is never adjusted twice
      // in the same direction.
      if(v == visiblePanel.isVisible()) {
         return;
      }

      if(!v) {
         visiblePanel.setVisible(false);

         flyoutButton.setIcon(expandIcon);
         flyoutButton.setToolTipText(catalog.getString("Show Visible Layers"));

         Rectangle bound = getBounds();
         // The control narrows by the list's preferred width less 23, the same amount the show
         // branch adds, so showing and then hiding gives back the original width.
         bound.width -= visiblePanel.getPreferredSize().width - 23;
         setBounds(bound);
      }
      else {
         visiblePanel.setVisible(true);
         flyoutButton.setIcon(collapseIcon);
         flyoutButton.setToolTipText(
            catalog.getString("Hide Visible Layers"));

         Rectangle bound = getBounds();
         bound.width += visiblePanel.getPreferredSize().width - 23;
         setBounds(bound);

         // Sizing the panel directly runs VisiblePanel.setSize, which places the down button and
         // recomputes which rows show at the new height.
         visiblePanel.setSize(visiblePanel.getPreferredSize().width, bound.height - 25);
      }
   }

   /**
    * Add an action listener.
    * @param listener registered listener
    */
   public void addActionListener(ActionListener listener) {
      actionListener = AWTEventMulticaster.add(actionListener, listener);
   }

   /**
    * Remove an action listener.
    * @param listener removed listener
    */
   public void removeActionListener(ActionListener listener) {
      actionListener =  AWTEventMulticaster.remove(actionListener, listener);
   }

   /**
    * Populate this control with specified map painter paintable.
    * @param mapPaintable map painter paintable
    */
   public void populate(MapPainterPaintable mapPaintable) {
      removeListener();

      // The layer list is collapsed on every populate, which returns the control to its narrow
      // width.
      if(visiblePanel.isVisible()) {
         toggleVisible(false);
      }

      MapPainter painter = (MapPainter) mapPaintable.getPainter();
      MapTableLens lens = painter.getMapTableLens();

      // Without a table lens nothing is loaded, but the listeners are still attached before
      // returning so the control keeps reporting changes.
      if(lens == null) {
         addListener();
         return;
      }

      MapAttr mattr = (MapAttr) lens.getXMapInfo();

      Enumeration layers = MapLayerManager.getManager().getLayers();

      while(layers.hasMoreElements()) {
         MapLayer layer = (MapLayer) layers.nextElement();
         // Checkboxes are looked up by the MapLayer keys that were taken from the manager when the
         // visible panel was built.
         JCheckBox checkbox = (JCheckBox) visibleChecks.get(layer);
         boolean show = mattr.isGeographyColumn(layer);

         // A layer that is not itself a geography column is still offered when it is parameterized
         // and the attributes hold a layer of higher level. For example, a level 1 layer is
         // enabled if the attributes contain a level 3 layer.
         if(!show && mattr.isParameterized(layer)) {
            Enumeration geoLayers = mattr.getLayers();

            while(geoLayers.hasMoreElements()) {
               MapLayer _layer = (MapLayer) geoLayers.nextElement();

               if(layer.getLevel() < _layer.getLevel()) {
                  show = true;
                  break;
               }
            }
         }

         if(show) {
            checkbox.setEnabled(true);
            checkbox.setSelected(mattr.isLayerVisible(layer));

            // An enabled layer is drawn black once the zoom level reaches its threshold and gray
            // below it: threshold 2 at zoom 1.5 is gray, and at zoom 2 it is black.
            if(layer.getZoomThreshold() <= mattr.getZoomLevel()) {
               checkbox.setForeground(Color.black);
            }
            else {
               checkbox.setForeground(Color.gray);
            }
         }
         else {
            // Layers that do not apply are disabled and unchecked, so isLayerVisible reports false
            // for them.
            checkbox.setEnabled(false);
            checkbox.setSelected(false);
         }
      }

      // The slider gets (int)(ln(zoom) * 10), so zoom 20 gives ln 20 of about 2.996, which becomes
      // 29. The slider model clamps results outside 0 to 57, so a zoom below 1 or above about 300
      // lands on an end.
      zoomSlider.setValue((int) (Math.log(mattr.getZoomLevel()) * 10));
      // The conversion loses precision, so the slider value and the exact level are both
      // remembered. While the slider is untouched, getZoom then returns 20 rather than exp(2.9),
      // which is about 18.17.
      ovalue = zoomSlider.getValue();

      olevel = mattr.getZoomLevel();

      // tool types: 1 is pan, 2 is zoom, anything else is pick
      switch(mattr.getToolType()) {
      case 1:
         panButton.setSelected(true);
         break;
      case 2:
         zoomButton.setSelected(true);
         break;
      default:
         pickButton.setSelected(true);
         break;
      }

      addListener();
   }

   /**
    * Check if reset zoom level button selected.
    * @return true if reset, false otherwise
    */
   public boolean isBack() {
      // The reset button's listener sets back, and it stays true until a caller clears it with
      // setBack(false).
      return back;
   }

   /**
    * Set reset zoom level button selected.
    * @param b set to reset if true, reset false otherwise
    */
   public void setBack(boolean b) {
      this.back = b;
   }

   /**
    * Get zoom level.
    * @return current zoom level
    */
   public double getZoom() {
      // If the slider still holds the value populate set, the stored exact level is returned.
      // Otherwise the level is rebuilt as e raised to the slider value over ten, so 40 gives
      // exp(4.0), about 54.6.
      if(ovalue == zoomSlider.getValue()) {
         return olevel;
      }

      return Math.exp(zoomSlider.getValue() / 10.0);
   }

   /**
    * Check if the specified layer is visible.
    * @param layer specified map layer
    * @return true if visible, false otherwise
    */
   public boolean isLayerVisible(MapLayer layer) {
      JCheckBox checkbox = (JCheckBox) visibleChecks.get(layer);
      return checkbox.isSelected();
   }

   /**
    * Get selected tool type.
    * @return tool type: 0 for pick, 1 for pan, 2 for zoom
    */
   public int getToolType() {
      int tool = 0;
      
      // Zoom is checked before pan, and anything else counts as pick. These are the same codes
      // that populate accepts from the map attributes.
      if(zoomButton.isSelected()) {
         tool = 2;
      }
      else if(panButton.isSelected()) {
         tool = 1;
      }

      return tool;
   }

   /**
    * Visible panel.
    */
   private class VisiblePanel extends JPanel {
      /**
       * Create a visible panel.
       */
      public VisiblePanel() {
         initComponents();
         initListeners();
      }

      /**
       * Initialize components.
       */
      private void initComponents() {
         // With a null layout every child is placed by hand: the up button at the top, checkboxes
         // in 25 pixel rows from y 20, and the down button wherever setSize puts it.
         setLayout(null);

         upBtn = new JButton();
         upBtn.setIcon(new ImageIcon(getClass().getResource(
            "/fendato/report/design/images/up.gif")));
         upBtn.setBounds(25, 0, 16, 16);
         upBtn.setFocusPainted(false);
         upBtn.setBorder(null);
         add(upBtn);

         downBtn = new JButton();
         downBtn.setIcon(new ImageIcon(getClass().getResource(
            "/fendato/report/design/images/down.gif")));
         downBtn.setBorder(null);
         downBtn.setFocusPainted(false);
         downBtn.setSize(16, 16);
         add(downBtn);

         MapLayerManager manager = MapLayerManager.getManager();
         Enumeration layers = manager.getLayers();
         visibleChecks = new HashMap();
         // y is the top of the next row, and mw is the widest checkbox seen so far, which becomes
         // the preferred width.
         int y = 20;
         int mw = 0;

         while(layers.hasMoreElements()) {
            MapLayer layer = (MapLayer) layers.nextElement();
            JCheckBox checkbox = new JCheckBox();
            checkbox.setText(layer.getName());
            checkbox.setSize(new Dimension(checkbox.getPreferredSize().width, 25));
            checkbox.setLocation(0, y);
            checkbox.addActionListener(visibleListener);

            y += 25;
            add(checkbox);
            visibleChecks.put(layer, checkbox);

            if(checkbox.getPreferredSize().width > mw) {
               mw = checkbox.getPreferredSize().width;
            }

            // The first and last checkboxes are kept so resetVisible can tell whether rows are cut
            // off at the top or the bottom. The last one is known when the enumeration has no more
            // elements.
            if(topCheckbox == null) {
               topCheckbox = checkbox;
            }

            if(!layers.hasMoreElements()) {
               bottomCheckbox = checkbox;
            }
         }

         // The height is fixed at 210, which matches the cap in getVisiblePanelHeight.
         setPreferredSize(new Dimension(mw, 210));
      }

     /**
      * Initialize listeners.
      */
      private void initListeners() {
         upBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               // The up arrow shifts rows down to reveal earlier layers, and the down arrow shifts
               // them up to reveal later ones.
               move(false);
            }
         });
         downBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               move(true);
            }
         });
      }

      /**
       * One of the buttons is clicked.
       * @param down true if pressed down buttion, false pressed up buttion
       */
      private void move(boolean down) {
         for(JCheckBox checkbox : (Collection<JCheckBox>) visibleChecks.values()) {
            // Every row moves one 25 pixel step. resetVisible then hides the arrow at an end once
            // the end row is in view, which stops further scrolling that way.
            int y = down ? (checkbox.getY() - 25) : (checkbox.getY() + 25);
            checkbox.setLocation(checkbox.getX(), y);
         }

         resetVisible();
      }

      /**
       * Reset visible panel properties.
       */
      private void resetVisible() {
         for(JCheckBox checkbox : (Collection<JCheckBox>) visibleChecks.values()) {
            int y = checkbox.getY();
            // A row shows only while its top lies between 20 and the capped height less 45. At
            // height 210 that range is 20 to 165, so the rows at 20, 45 and so on up to 145 show,
            // six at a time.
            checkbox.setVisible(y >= 20 && y <= getVisiblePanelHeight() - 45);
         }

         // An arrow is offered only when the end row in its direction is hidden, so with few
         // layers both arrows stay hidden.
         upBtn.setVisible(topCheckbox != null && !topCheckbox.isVisible());
         downBtn.setVisible(bottomCheckbox != null && !bottomCheckbox.isVisible());
      }

      /**
       * Re-set size of visible panel.
       * @param w visible panel width
       * @param h visible panel height
       */
      public void setSize(int w, int h) {
         super.setSize(w, h);
         // The down button sits 20 pixels above the capped bottom, which is y 190 for a height of
         // 210.
         downBtn.setLocation(25, getVisiblePanelHeight() - 20);
         resetVisible();
      }

      /**
       * Caculate visible panel height.
       * @return conservative visible panel height
       */
      private int getVisiblePanelHeight() {
         // Taller sizes are treated as 210, so the row window and the down button never go below
         // the preferred height.
         return getHeight() > 210 ? 210 : getHeight();
      }

      private JButton upBtn;
      private JButton downBtn;
      private JCheckBox topCheckbox;
      private JCheckBox bottomCheckbox;
   }

   /**
    * Property changed listener listens to buttons and sliders in
    * tool bar and control panel.
    */
   private class PropChangeListener
      implements ChangeListener, ActionListener
   {
      /**
       * Called when a change occurs.
       * @param event change event
       */
      public void stateChanged(ChangeEvent event) {
         // No events fire while the thumb is being dragged, so a drag reports one change when it
         // is released.
         if(!zoomSlider.getValueIsAdjusting()) {
            fireEvent("change");
         }
      }

      /**
       * Called when a action performs.
       * @param event action event
       */
      public void actionPerformed(ActionEvent event) {
         AbstractButton button = (AbstractButton) event.getSource();

         // The reset button always reports and raises the back flag, while a tool toggle reports
         // only when the click leaves it selected.
         if(button == backButton) {
            back = true;
            fireEvent("change");
         }
         else if(button.isSelected()) {
            fireEvent("change");
         }
      }
   }

   /**
    * Field initializers run before the constructor body, so both listeners already exist when
    * initComponents builds the checkboxes. The null assignment to visibleChecks also happens
    * before VisiblePanel fills the map.
    */
   private ActionListener visibleListener = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
         // Checkbox clicks are wired at construction rather than through addListener, so they fire
         // even before populate.
         fireEvent("change");
      }
   };

   private PropChangeListener listener = new PropChangeListener();
   private JButton backButton = null;
   private JButton closeButton = null;
   private JButton flyoutButton = null;
   private JSlider zoomSlider = null;
   /**
    * ovalue and olevel are the slider value and the exact zoom level recorded by populate, and
    * getZoom compares against them.
    */
   private int ovalue = 0;
   private double olevel = 0;
   private JToggleButton zoomButton = null;
   private JToggleButton pickButton = null;
   private JToggleButton panButton = null;
   private VisiblePanel visiblePanel = null;
   private HashMap visibleChecks = null;
   private Icon expandIcon = null;
   private Icon collapseIcon = null;
   private Catalog catalog;
   private ActionListener actionListener = null;
   private boolean back = false;
}
