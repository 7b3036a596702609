package fendato.report;

import fendato.report.filter.HighlightGroup;

import java.awt.Color;
import java.text.Format;

/**
 * <tt>MapElement</tt> is an element that renders a map.
 */
public interface MapElement extends PainterElement {
   /**
    * Get the table that supplies the data of this map.
    */
   public TableLens getTable();

   /**
    * Set the table that supplies the data of this map.
    */
   public void setTable(TableLens table);

   /**
    * Get the highlights that are applied to the map.
    */
   public HighlightGroup getHighlightGroup();

   /**
    * Set the highlights that are applied to the map.
    */
   public void setHighlightGroup(HighlightGroup group);

   /**
    * Indicates if adhoc highlighting is enabled for this map element.
    */
   public boolean isAdhocEnabled();

   /**
    * Sets if adhoc highlighting is enabled for this map element.
    */
   public void setAdhocEnabled(boolean enabled);

   /**
    * Get the color of a feature with no data under it.
    */
   public Color getFeatureBackground();

   /**
    * Set the color of a feature with no data under it.
    */
   public void setFeatureBackground(Color color);

   /**
    * Check if to render sibling features on top.
    * If there is a feature line/point on top of another feature polygon area,
    * whether to re-render that child features on top.
    */
   public boolean isRenderSiblingFeatures();

   /**
    * Set if to render sibling features on top.
    * If there is a feature line/point on top of another feature polygon area,
    * whether to re-render that child features on top.
    */
   public void setRenderSiblingFeatures(boolean render);

   /**
    * Check if to show labels.
    */
   public boolean isShowLabels();

   /**
    * Set if to show labels.
    */
   public void setShowLabels(boolean show);

   /**
    * Check if to show values.
    */
   public boolean isShowValues();

   /**
    * Set if to show values.
    */
   public void setShowValues(boolean show);

   /**
    * Get number format used on the value.
    */
   public Format getValueFormat();

   /**
    * Set number format used on the value.
    */
   public void setValueFormat(Format fmt);

   /**
    * Get the legend position.
    */
   public int getLegendPosition();

   /**
    * Set the legend position.
    */
   public void setLegendPosition(int legendPos);

   /**
    * Get the legend border.
    */
   public int getLegendBorder();

   /**
    * Set the legend border.
    */
   public void setLegendBorder(int legendBorder);

   /**
    * Check if the aspect ratio is kept.
    */
   public boolean isMaintainAspectRatio();

   /**
    * Set if the aspect ratio is kept.
    */
   public void setMaintainAspectRatio(boolean preserve);

   /**
    * Indicates if the label is determined automatically.
    */
   public boolean isAutomaticLabel();

   /**
    * Sets if the label is determined automatically.
    */
   public void setAutomaticLabel(boolean auto);

   /**
    * Get the hyperlink of the features, or null.
    */
   public Hyperlink getHyperlink();

   /**
    * Set the hyperlink of the features.
    */
   public void setHyperlink(Hyperlink link);
}
