/*
 * Gives bean tools an icon for the toggle menu button: getIcon loads a GIF resource via
 * SimpleBeanInfo.loadImage and smoothly rescales it to 16x16 or 32x32 by requested type.
 */
package fendato.widget;

import java.awt.Image;
import java.beans.SimpleBeanInfo;

/**
 * This class extends the SimpleBeanInfo class for the ToggleMenuButton
 * component.
 *
 */
public class ToggleMenuButtonBeanInfo extends SimpleBeanInfo {
    public Image getIcon(int iconType) {
        switch(iconType) {
        case ICON_COLOR_16x16:
        case ICON_MONO_16x16:
            return loadImage("beans/ToggleMenuButtonBean.gif").getScaledInstance(16, 16,
                Image.SCALE_SMOOTH);
        case ICON_COLOR_32x32:
        case ICON_MONO_32x32:
            return loadImage("beans/ToggleMenuButtonBean32.gif").getScaledInstance(32,
                32, Image.SCALE_SMOOTH);
        // Any other icon type returns null, matching SimpleBeanInfo's own default of no icon.
        default:
            return null;
        }
    }
}
