package fendato.uql.viewsheet.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.viewsheet.VSFormat;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * An image assembly showing a presenter is painted in the styles of its
 * format.
 */
class VSUtilTest {
   @Test
   void presenterWithOnlyABackgroundDrawsInBlack() throws Exception {
      VSFormat fmt = new VSFormat();
      fmt.setBackground(Color.red);
      byte[] png = VSUtil.getVSImageBytes("java:presenter:ShadowPresenter;value=A",
                                          null, 40, 20, fmt);
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
      // the presenter's frame, drawn in the graphics colour
      assertEquals(Color.black.getRGB(), img.getRGB(0, 0));
   }
}
