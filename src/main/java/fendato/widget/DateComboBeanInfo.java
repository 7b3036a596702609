/*
 * Gives builder tools this bean's icon by mapping each of the four standard icon kinds to one of
 * two GIF resources, scaled to that square size.
 */
package fendato.widget;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.SimpleBeanInfo;

public class DateComboBeanInfo extends SimpleBeanInfo {

   // get the icon for the bean.
   @Override
   public Image getIcon(int type) {
      switch(type) {
         case BeanInfo.ICON_COLOR_16x16:
         case BeanInfo.ICON_MONO_16x16:
            // Mono requests fall through to the same colour image, scaled to exactly 16 by 16
            // whatever the GIF's own size.
            return loadImage("beans/DateComboBean.gif").
               getScaledInstance(16, 16, Image.SCALE_SMOOTH);
         case BeanInfo.ICON_COLOR_32x32:
         case BeanInfo.ICON_MONO_32x32:
            return loadImage("beans/DateComboBean32.gif").
               getScaledInstance(32, 32, Image.SCALE_SMOOTH);
      }

      return null;
   }
}
