package fendato.widget;

import java.awt.Image;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for fendato.widget.Spinner.
 */ 
public class SpinnerBeanInfo extends SimpleBeanInfo {
   /**
    * This method returns an image object that can be used to 
    * represent the bean in toolboxes, toolbars, etc.   Icon images
    * will typically be GIFs, but may in future include other formats.
    * <p>
    * Beans aren't required to provide icons and may return null from
    * this method.
    * <p>
    * There are four possible flavors of icons (16x16 color,
    * 32x32 color, 16x16 mono, 32x32 mono).  If a bean choses to only
    * support a single icon we recommend supporting 16x16 color.
    * <p>
    * We recommend that icons have a "transparent" background
    * so they can be rendered onto an existing background.
    *
    * @param iconKind  The kind of icon requested.  This should be
    *    one of the constant values ICON_COLOR_16x16, ICON_COLOR_32x32, 
    *    ICON_MONO_16x16, ICON_MONO_32x32.
    * @return  An image object representing the requested icon.
    *    May return null if no suitable icon is available.
    */
   public Image getIcon(int iconKind) {
      switch(iconKind) {
         case ICON_COLOR_16x16:
         case ICON_MONO_16x16:
            // Both color and mono 16x16 requests share one image, scaled to exactly 16x16 whatever
            // the file's own size.
            return loadImage("beans/SpinnerBean.gif").getScaledInstance(
               16, 16, Image.SCALE_SMOOTH);
         case ICON_COLOR_32x32:
         case ICON_MONO_32x32:
            // Both 32x32 kinds share the larger image, scaled to exactly 32x32.
            return loadImage("beans/SpinnerBean32.gif").getScaledInstance(
               32, 32, Image.SCALE_SMOOTH);
         // Any other kind gets no icon, which a BeanInfo may return.
         default:
            return null;
      }
   }   

}
