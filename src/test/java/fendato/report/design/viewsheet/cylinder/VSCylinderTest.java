package fendato.report.design.viewsheet.cylinder;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.viewsheet.internal.CylinderVSAssemblyInfo;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The image of a cylinder assembly is filled from its base up to its value.
 */
class VSCylinderTest {
   @Test
   void fillRisesToTheValue() {
      CylinderVSAssemblyInfo info = new CylinderVSAssemblyInfo();
      info.setMinValue("0");
      info.setMaxValue("100");
      info.setValue(Double.valueOf(50));
      info.setMargin(new Insets(5, 5, 5, 5));
      VSCylinder cylinder = VSCylinder.getCylinder(info.getFace());
      cylinder.setAssemblyInfo(info);
      cylinder.setPixelSize(new Dimension(110, 210));

      BufferedImage img = cylinder.getContentImage();

      // the content is the pixel size without the margin
      assertEquals(100, img.getWidth());
      assertEquals(200, img.getHeight());
      // face 30 fills in #2060C0 below the middle, the empty body #E0E0E0 above
      int x = img.getWidth() - 20;
      assertEquals(0x2060C0, img.getRGB(x, 150) & 0xFFFFFF);
      assertEquals(0xE0E0E0, img.getRGB(x, 60) & 0xFFFFFF);
   }
}
