/*
 * Gives builder tools the icons for RadioBox: getIcon loads a GIF relative to this class and
 * scales it to the requested size.
 */
package fendato.widget;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.SimpleBeanInfo;

public class RadioBoxBeanInfo extends SimpleBeanInfo {
  @Override
  public Image getIcon(int type) {
    Image image = null;

    // Colour and mono requests share an image; other icon kinds get null.
    switch(type) {
    case BeanInfo.ICON_COLOR_16x16:
    case BeanInfo.ICON_MONO_16x16:
      image = loadImage("beans/RadioBoxBean.gif");
      return image.getScaledInstance(16, 16, Image.SCALE_SMOOTH);

    case BeanInfo.ICON_COLOR_32x32:
    case BeanInfo.ICON_MONO_32x32:
      image = loadImage("beans/RadioBoxBean32.gif");
      return image.getScaledInstance(32, 32, Image.SCALE_SMOOTH);

    default:
      return null;
    }
  }
}
