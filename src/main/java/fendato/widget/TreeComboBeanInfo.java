package fendato.widget;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.SimpleBeanInfo;

/**
 * This class defines BeanInfo for the TreeCombo Bean.
 */
public class TreeComboBeanInfo extends SimpleBeanInfo {
   /**
    * Get the icon for the bean.
    * @param iconType the type of the icon.
    */
   public Image getIcon(int iconType) {
      switch(iconType) {
      // Mono requests get the same colour image as colour requests.
      case BeanInfo.ICON_COLOR_16x16:
      case BeanInfo.ICON_MONO_16x16:
         return loadImage("beans/TreeComboBean.gif").getScaledInstance(
            16, 16, Image.SCALE_SMOOTH);
      case BeanInfo.ICON_COLOR_32x32:
      case BeanInfo.ICON_MONO_32x32:
         return loadImage("beans/TreeComboBean32.gif").getScaledInstance(
            32, 32, Image.SCALE_SMOOTH);
      // Unsupported icon types yield null, meaning no icon.
      default:
         break;
      }
      return null;
   }
}
