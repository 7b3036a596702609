/*
 * Supplies the icons a bean builder tool shows for the OptionBox bean, loading a GIF resource with
 * SimpleBeanInfo.loadImage and scaling it smoothly to 16 or 32 pixels square; color and mono
 * requests share an image.
 */
package fendato.widget;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo supplying the icons of the OptionBox bean.
 */
public class OptionBoxBeanInfo extends SimpleBeanInfo {
   @Override
   public Image getIcon(int type) {
      switch(type) {
      case BeanInfo.ICON_COLOR_16x16:
      case BeanInfo.ICON_MONO_16x16:
         return loadImage("beans/OptionBoxBean.gif").getScaledInstance(
                 16, 16, Image.SCALE_SMOOTH);
      case BeanInfo.ICON_COLOR_32x32:
      case BeanInfo.ICON_MONO_32x32:
         return loadImage("beans/OptionBoxBean32.gif").getScaledInstance(
                 32, 32, Image.SCALE_SMOOTH);
      // Any other icon kind yields null, so no icon is offered.
      default:
         return null;
      }
   }
}
