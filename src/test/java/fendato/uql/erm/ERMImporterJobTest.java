/*
 * Imports one ERwin XML model twice, as logical models and as partitions, and checks that entities
 * joined by a relationship land in the same group. Both imports read the shared XML string, and
 * list turns their enumerations into lists. ERMImporter.setDbOwner is static state that prefixes
 * table names, so it is set only around the partition import and reset in finally. The second test
 * changes only ModelType to show that each import returns null for a model type it does not take.
 */
package fendato.uql.erm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * An ERwin XML model is imported as logical models and as partitions, one
 * per group of entities joined by relationships.
 */
public class ERMImporterJobTest {
   /**
    * Model 7 has three entities: EMP's attribute DEPT_ID points through relationship R1 to DEPT's
    * attribute ID, and NOTE has no relationship, which gives two groups. Each entity also has a
    * drawing location in one stored display.
    */
   private static final String XML =
      "<ERwin><Model id=\"7\" ModelType=\"3\">" +
      "<ModelProps><Default_Datatype>NUMBER</Default_Datatype></ModelProps>" +
      "<Entity_Groups>" +
      "<Entity id=\"E1\"><EntityProps><Name>Dept</Name><Physical_Name>DEPT</Physical_Name></EntityProps>" +
      "<Attribute_Groups><Attribute id=\"A1\" Name=\"ID\"><AttributeProps>" +
      "<Datatype>INTEGER</Datatype></AttributeProps></Attribute>" +
      "<Attribute id=\"A2\" Name=\"TITLE\"><AttributeProps>" +
      "<Logical_Datatype>VARCHAR(20)</Logical_Datatype></AttributeProps></Attribute>" +
      "</Attribute_Groups></Entity>" +
      "<Entity id=\"E2\"><EntityProps><Name>Emp</Name><Physical_Name>EMP</Physical_Name></EntityProps>" +
      "<Attribute_Groups><Attribute id=\"A3\" Name=\"DEPT_ID\"><AttributeProps>" +
      "<Parent_Relationship>R1</Parent_Relationship><Parent_Attribute>A1</Parent_Attribute>" +
      "<Attribute_Required>true</Attribute_Required></AttributeProps></Attribute>" +
      "</Attribute_Groups></Entity>" +
      "<Entity id=\"E3\"><EntityProps><Name>Note</Name><Physical_Name>NOTE</Physical_Name></EntityProps>" +
      "</Entity>" +
      "</Entity_Groups>" +
      "<Relationship_Groups><Relationship id=\"R1\"><RelationshipProps>" +
      "<Relationship_Child_Entity>E2</Relationship_Child_Entity>" +
      "<Relationship_Parent_Entity>E1</Relationship_Parent_Entity>" +
      "</RelationshipProps></Relationship></Relationship_Groups>" +
      "<Subject_Area_Groups><Subject_Area><Stored_Display_Groups><Stored_Display>" +
      "<Drawing_Object_Entity_Groups>" +
      "<Drawing_Object_Entity><Drawing_Object_EntityProps>" +
      "<DO_Reference_Object>E1</DO_Reference_Object><DO_Location>(10,20,30,40)</DO_Location>" +
      "</Drawing_Object_EntityProps></Drawing_Object_Entity>" +
      "<Drawing_Object_Entity><Drawing_Object_EntityProps>" +
      "<DO_Reference_Object>E2</DO_Reference_Object><DO_Location>(50,60,70,80)</DO_Location>" +
      "</Drawing_Object_EntityProps></Drawing_Object_Entity>" +
      "<Drawing_Object_Entity><Drawing_Object_EntityProps>" +
      "<DO_Reference_Object>E3</DO_Reference_Object><DO_Location>(1,2,3,4)</DO_Location>" +
      "</Drawing_Object_EntityProps></Drawing_Object_Entity>" +
      "</Drawing_Object_Entity_Groups></Stored_Display></Stored_Display_Groups>" +
      "</Subject_Area></Subject_Area_Groups>" +
      "</Model></ERwin>";

   /**
    * Collections.list would fail on null, so a null enumeration is passed through as null.
    */
   private static List<Object> list(Enumeration e) {
      return e == null ? null : Collections.list(e);
   }

   private static ByteArrayInputStream in(String xml) {
      return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
   }

   @Test
   void modelIsImportedAsLogicalModelsAndPartitions() throws Exception {
      // Two models are expected because Dept and Emp share R1 and Note stands alone; each name is
      // the model id 7, L and the group index, as in 7L0.
      List<Object> models = list(ERMImporter.importModels(in(XML)));

      assertEquals(2, models.size());
      XLogicalModel lm = (XLogicalModel) models.get(0);
      assertEquals("7L0", lm.getName());
      assertNotNull(lm.getEntity("Emp"));
      XEntity dept = lm.getEntity("Dept");
      // INTEGER maps to integer, and VARCHAR(20), read from Logical_Datatype, maps to string.
      assertEquals("integer", dept.getAttribute("ID").getDataType());
      assertEquals("string", dept.getAttribute("TITLE").getDataType());
      // no type given: the model's default datatype
      assertEquals("float", lm.getEntity("Emp").getAttribute("DEPT_ID").getDataType());
      XLogicalModel lm2 = (XLogicalModel) models.get(1);
      assertEquals("7L1", lm2.getName());
      assertNotNull(lm2.getEntity("Note"));
      // Dept belongs only to the first group.
      assertNull(lm2.getEntity("Dept"));

      // Table names of the partitions are expected with this owner as a prefix, as in dbo.DEPT.
      ERMImporter.setDbOwner("dbo");

      try {
         List<Object> parts = list(ERMImporter.importPartitions(in(XML)));

         assertEquals(2, parts.size());
         XPartition p = (XPartition) parts.get(0);
         assertEquals("7P0", p.getName());
         List<Object> tables = list(p.getTables());
         // The test does not rely on the order of getTables, so the names are sorted before
         // comparing.
         Collections.sort((List) tables);
         assertEquals(List.of("dbo.DEPT", "dbo.EMP"), tables);
         // location value "(y,x,...)"
         assertEquals(new Rectangle(20, 10, -1, -1), p.getBounds("dbo.DEPT"));
         // From (50,60,70,80), the first value 50 becomes y and the second 60 becomes x; width and
         // height come out as -1, so only the position is taken.
         assertEquals(new Rectangle(60, 50, -1, -1), p.getBounds("dbo.EMP"));
         List<Object> rels = list(p.getRelationships());
         assertEquals(1, rels.size());
         XRelationship r = (XRelationship) rels.get(0);
         // The child entity of R1 gives the dependent side, and DEPT_ID, whose Parent_Attribute A1
         // is ID, gives the independent column.
         assertEquals("dbo.EMP", r.getDependentTable());
         assertEquals("DEPT_ID", r.getDependentColumn());
         assertEquals("dbo.DEPT", r.getIndependentTable());
         assertEquals("ID", r.getIndependentColumn());
         XPartition p2 = (XPartition) parts.get(1);
         assertEquals(List.of("dbo.NOTE"), list(p2.getTables()));
         // NOTE has no relationship, so its partition lists none.
         assertFalse(p2.getRelationships().hasMoreElements());
      }
      finally {
         // Reset so the static owner does not leak into later imports.
         ERMImporter.setDbOwner(null);
      }
   }

   @Test
   void modelOfOtherTypeIsNotImported() throws Exception {
      // a physical-only model has no logical models, a logical-only one no partitions
      assertNull(ERMImporter.importModels(in(XML.replace("ModelType=\"3\"", "ModelType=\"2\""))));
      // Both checks change only ModelType in the same XML, so the type alone decides; the value 3
      // in the shared model lets both imports succeed.
      assertNull(ERMImporter.importPartitions(in(XML.replace("ModelType=\"3\"", "ModelType=\"1\""))));
   }
}
