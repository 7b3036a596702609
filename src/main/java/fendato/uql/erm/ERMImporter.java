/*
 * Reads an ERwin XML export with the DOM parser and turns its first Model element into logical
 * models of XEntity objects or into XPartition table groups, depending on the ModelType attribute.
 * Both public entry points list the entity elements, then walk the relationships depth-first from
 * each entity not yet placed, so every result is one group of entities linked by relationships.
 * Relationships are rebuilt as XRelationship objects by matching each child attribute's
 * Parent_Relationship value to a relationship id. Partitions also get each table's diagram bounds
 * and table names prefixed with the shared static dbOwner, so setDbOwner must be called before
 * importPartitions for the prefix to apply.
 */
package fendato.uql.erm;

import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ERMImporter imports ERwin ERM models as logical models and/or partitions,
 * depending on the model type.
 */
public class ERMImporter
{
	// Type names in XLogicalModel
	private static HashMap typeMap = new HashMap();
	static {
		// Keys are upper-case type names with any parenthesised length already removed by mapType;
		// a type missing from this map becomes "string".
		typeMap.put("BINARY","string");
		typeMap.put("BOOLEAN","boolean");
		typeMap.put("CHAR","char");
		typeMap.put("DATE","date");
		typeMap.put("DECIMAL","float");
		typeMap.put("FLOAT","float");
		typeMap.put("HUGE","long");
		typeMap.put("INTEGER","integer");
		typeMap.put("LONG","long");
		typeMap.put("LONG FLOAT","double");
		typeMap.put("MONEY","string");
		typeMap.put("NCHAR","char");
		typeMap.put("NUMBER","float");
		typeMap.put("NVARCHAR","string");
		typeMap.put("SHORTFLOAT","float");
		typeMap.put("SMALLINT","short");
		typeMap.put("TEXT","string");
		typeMap.put("TIME","timeInstant");
		typeMap.put("TIMESTAMP","timeInstant");
		typeMap.put("UNIQUEID","string");
		typeMap.put("VARCHAR","string");
	}

	// Database owner.  Used to derive table name + qualifier.
	private static String dbOwner = "";

	/**
	 * Method importModels.  Derives Logical Models from ERwin ERM model
	 * if possible.
	 * @param in  Input Stream representing the XML Input
	 * @return  Enumeration of XLogicalModel objects returned
	 * @exception Exception
	 */
	public static Enumeration importModels(InputStream in) throws Exception
	{
		Document dom = Tool.parseXML(in);
		// Only the first Model element in the document is read; any later ones are ignored.
		NodeList modelNodeList = dom.getElementsByTagName("Model");
		List models = new Vector();
		Element modelNode = null;

		if (modelNodeList != null)
		{
			modelNode = (Element)modelNodeList.item(0);
			if (modelNode != null)
			{
				// For any other ModelType the method returns null, not an empty enumeration, so
				// callers must check for null.
				String modelType = Tool.getAttribute(modelNode, "ModelType");
				// Do we have a Logical or Both?
				if (!modelType.equals("1") && !modelType.equals("3"))
				{
					return null;
				}

				String modelId = Tool.getAttribute(modelNode, "id");
				List entities = importEntities(modelNode);
				XEntity e = null;
				XEntity currentEntity = null;
				XLogicalModel lm = null;
				boolean isNew = true;
				int index = 0;

				if (entities != null)
				{
					// Each entity either already belongs to a model built from an earlier entity
					// or becomes the seed of a new model, so entities end up grouped by
					// connectivity.
					for (int i=0; i<entities.size(); i++)
					{
						currentEntity = (XEntity) entities.get(i);
						String currentName = currentEntity.getName();
						isNew = true;

						// Membership is tested by entity name, so two entities sharing a Name are
						// treated as one.
						for (int j=0; j<models.size(); j++)
						{
							lm =  (XLogicalModel) models.get(j);
							e = lm.getEntity(currentName);
							if (e != null)
							{
								isNew = false;
								break;
							}
						}

						if (isNew)
						{
							// Models are numbered in creation order; with model id "M1" the first
							// two are named "M1L0" and "M1L1".
							lm = new XLogicalModel(modelId + "L" + index++);

							// The seed is added before the search so the search's own getEntity
							// check stops it from being added again.
							lm.addEntity(currentEntity);
							// Find all related... from current and add
							depthFirstSearch(currentEntity,
											 importRelationships(modelNode, "Logical"), lm, modelNode);
							models.add(lm);
						}
					}
				}
			}
		}
		return new IteratorEnumeration(models.iterator());
	}

	/**
	 * Method importPartitions.  Derives Partitions from ERwin ERM model.
	 * @param in  Input Stream representing the XML Input
	 * @return  Enumeration of XPartition objects returned
	 * @exception Exception
	 */
	public static Enumeration importPartitions(InputStream in) throws Exception
	{
		Document dom = Tool.parseXML(in);
		NodeList modelNodeList = dom.getElementsByTagName("Model");
		Element modelNode = null;
		List partitions = new Vector();

		if (modelNodeList != null)
		{
			modelNode = (Element)modelNodeList.item(0);
			if (modelNode != null)
			{
				String modelType = Tool.getAttribute(modelNode, "ModelType");
				// Do we have a Physical or Both?
				if (!modelType.equals("2") && !modelType.equals("3"))
				{
					return null;
				}

				String modelId = Tool.getAttribute(modelNode, "id");
				// Partitions work on raw entity elements because tables are identified by
				// Physical_Name, not the logical Name used by XEntity.
				List entities = importEntityElements(modelNode);

				Element current = null;
				String currentName = null;
				XPartition p= null;
				int index = 0;

				if (entities != null)
				{
					for (int i=0; i<entities.size(); i++)
					{
						current = (Element) entities.get(i);
						// This unqualified physical name is the key used by containsTable until
						// the renaming pass at the end.
						currentName = extractEntityProps(current, "Physical_Name", null);
						boolean newP = true;

						for (int j=0; j<partitions.size(); j++)
						{
							p = (XPartition) partitions.get(j);
							if (p.containsTable(currentName))
							{
								newP = false;
								break;
							}
						}

						if (newP)
						{
							// Partition names follow the model pattern with "P", e.g. "M1P0" for
							// the first partition of model "M1".
							p = new XPartition(modelId + "P" + index++);
							// Found a new partition.  Now look
							// for any relation to this table
							p.addTable(currentName,
									   importBounds(modelNode, currentName, "Physical_Name"));
							// Find all related tables from current and add
							depthFirstSearch(currentName,
											 importRelationships(modelNode, "Physical"), p, modelNode);
							partitions.add(p);
						}
					}

					// Add each relationship to every partition containing both of its tables
					Enumeration rel = importRelationships(modelNode, "Physical");
					XRelationship r = null;
					String dependentTable = null;
					String dependentColumn = null;
					String indepTable = null;
					String indepColumn = null;

					// Relationships are read again as a fresh enumeration, because each one must
					// be matched against the partitions now that every table has been placed.
					while (rel.hasMoreElements())
					{
						r = (XRelationship) rel.nextElement();
						dependentTable = r.getDependentTable();
						indepTable = r.getIndependentTable();
						dependentColumn = r.getDependentColumn();
						indepColumn = r.getIndependentColumn();

						for (int i=0; i<partitions.size(); i++)
						{
							p = (XPartition) partitions.get(i);
							// Both ends must be in the same partition; a relationship is added to
							// each partition that meets this test.
							if (p.containsTable(dependentTable) &&
								p.containsTable(indepTable))
							{
								// The relationship ends are qualified here from the unqualified
								// local names, while the partition's own table names are still
								// unqualified for the containsTable test above.
								r.setDependent(dbOwner + dependentTable, dependentColumn);
								r.setIndependent(dbOwner + indepTable, indepColumn);
								p.addRelationship(r);
							}
						}
					}
				}
			}
		}

		// Now convert table names to full table name (qualified)
		for (int i=0; i<partitions.size(); i++)
		{
			XPartition p = (XPartition) partitions.get(i);
			// Names are copied into a separate Vector first so the partition is not changed while
			// its table enumeration is still being read.
			Enumeration tables = p.getTables();
			Vector tableNames = new Vector();

			while (tables.hasMoreElements())
			{
				tableNames.add(tables.nextElement());
			}

			for (int j=0; j<tableNames.size(); j++)
			{
				String currentTable = (String) tableNames.get(j);
				Rectangle bounds = p.getBounds(currentTable);

				// The bounds are read before removal and put back under the qualified name, e.g.
				// "ORDERS" becomes "dbo.ORDERS" when the owner is "dbo".
				p.removeTable(currentTable);
				p.addTable(dbOwner + currentTable, bounds);
			}
		}

		return new IteratorEnumeration(partitions.iterator());
	}

	/**
	 * Returns all of the relationships between Entities for the supplied Model
	 * xml node.
	 * @param modelNode  XML model node
	 * @param type  Correct value is either "Physical" or "Logical"
	 * @exception Exception
	 */
	private static Enumeration importRelationships(Element modelNode, String type) throws Exception
	{
		// Maps each entity's id attribute to its element, because relationships refer to their
		// entities by id.
		HashMap entities = new HashMap();
		List relationships = new Vector();
		String entityPropName = "Physical_Name";

		// Logical relationships name their tables by the entity Name property and physical ones by
		// Physical_Name; any type other than "Logical" is handled as physical.
		if (type.equals("Logical"))
		{
			entityPropName = "Name";
		}

		if (modelNode != null)
		{
			String modelType = Tool.getAttribute(modelNode, "ModelType");
			List entityList = importEntityElements(modelNode);

			if (entityList == null)
			{
				return null;
			}

			for (int i=0; i<entityList.size(); i++)
			{
				Element currentE = (Element) entityList.get(i);
				entities.put(Tool.getAttribute(currentE, "id"), currentE);
			}

			Element relGroupNode = Tool.getChildNodeByTagName(modelNode, "Relationship_Groups");
			NodeList relNodes = null;

			if	(relGroupNode != null)
			{
				// Only Relationship elements directly under Relationship_Groups are read.
				relNodes = Tool.getChildNodesByTagName(relGroupNode, "Relationship");

				if (relNodes != null)
				{
					for (int r=0; r<relNodes.getLength(); r++)
					{
						Element relNode = (Element) relNodes.item(r);
						if (relNode != null)
						{
							String id = Tool.getAttribute(relNode, "id");
							String attributeId = null;
							String dependentTable = null;
							String dependentColumn = null;
							String independentTable = null;
							String independentColumn = null;
							String relColumn = null;
							boolean allowNull = false;

							Element relProps = Tool.getChildNodeByTagName(relNode, "RelationshipProps");
							// Dependent
							Element relpropsChild = Tool.getChildNodeByTagName(relProps, "Relationship_Child_Entity");
							// The child entity is the dependent side and the parent entity, looked
							// up below, is the independent side.
							String entityId = Tool.getValue(relpropsChild);
							Element childEntity = (Element) entities.get(entityId);
							dependentTable = extractEntityProps(childEntity, entityPropName, null);
							// Independent
							Element relpropsParent = Tool.getChildNodeByTagName(relProps, "Relationship_Parent_Entity");
							entityId = Tool.getValue(relpropsParent);
							Element parentEntity = (Element) entities.get(entityId);
							independentTable = extractEntityProps(parentEntity, entityPropName, null);

							// Now locate the FK columns of the dependent entity
							List attributes = importAttributeElements(childEntity);
							// A relationship yields one XRelationship for each child attribute
							// that points back to it, so a key of several columns produces several
							// objects.
							if (attributes != null)
							{
								for (int a=0; a<attributes.size(); a++)
								{
									Element currentA = (Element) attributes.get(a);
									// Physical/Logical does not matter since attribute
									// has same name regardless
									String attributeName = Tool.getAttribute(currentA, "Name");
									relColumn = extractAttributeValue(
													childEntity, attributeName,
													"Parent_Relationship", null);
									// Attributes whose Parent_Relationship is missing or names
									// another relationship are skipped.
									if (relColumn == null || !relColumn.equals(id))
									{
										continue;
									}

									dependentColumn = attributeName;

									String reqValue = extractAttributeValue(
														  childEntity, attributeName,
														  "Attribute_Required", null);
									attributeId = extractAttributeValue(
													  childEntity, attributeName,
													  "Parent_Attribute", null);

									// The column is nullable unless Attribute_Required is exactly
									// "true"; when the property is absent, allowNull keeps its
									// earlier value.
									if (reqValue != null)
										allowNull = reqValue.equals("true") ? false : true;

									// Now get the name of the "pk" or independent
									// column
									List parentAtts = importAttributeElements(parentEntity);

									if (parentAtts != null)
									{
										for (int k=0; k<parentAtts.size(); k++)
										{
											Element parentAtt = (Element) parentAtts.get(k);
											// The child's Parent_Attribute value holds the id of
											// the parent attribute, which is matched here to get
											// the parent column name.
											if (Tool.getAttribute(parentAtt, "id").equals(attributeId))
											{
												independentColumn = Tool.getAttribute(parentAtt, "Name");
												break;
											}
										}
									}

									// Only relationships with both table names and both column
									// names resolved are kept.
									if (independentTable != null && dependentTable != null)
									{
										if (independentColumn != null && dependentColumn != null)
										{
											// Found a relationship
											relationships.add(new XRelationship(dependentTable,
																				dependentColumn, independentTable, independentColumn,
																				allowNull));
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return new IteratorEnumeration(relationships.iterator());
	}

	/**
	 * Find and add all the entities that are reachable from the supplied entity
	 * or relationship table.
	 */
	private static void depthFirstSearch(XEntity source, Enumeration rel,
										 XLogicalModel lm, Element modelNode) throws Exception
	{
		String sourceName = source.getName();
		XRelationship tempRel = null;
		String dependent = null;
		String indep = null;
		XEntity e = null;

		// Each relationship touching the current entity on either side leads to the entity at its
		// other end.
		while (rel.hasMoreElements())
		{
			tempRel = (XRelationship) rel.nextElement();
			indep = tempRel.getIndependentTable();
			dependent = tempRel.getDependentTable();

			if (sourceName.equals(indep))
			{
				e = getEntity(dependent, modelNode);
				// An entity already in the model is not visited again, which ends the recursion on
				// cycles in the relationship graph.
				if (lm.getEntity(e.getName()) == null)
				{
					// The recursive call parses a new relationship enumeration because the one in
					// hand is partly consumed by this loop.
					lm.addEntity(e);
					depthFirstSearch(e, importRelationships(modelNode, "Logical"),
									 lm, modelNode);
				}
			}
			else if (sourceName.equals(dependent))
			{
				e = getEntity(indep, modelNode);
				if (lm.getEntity(e.getName()) == null)
				{
					lm.addEntity(e);
					depthFirstSearch(e,  importRelationships(modelNode, "Logical"),
									 lm, modelNode);
				}
			}
		}
	}

	/**
	 * Find and add all the tables that are reachable from the supplied table
	 * or relationship table.
	 */
	private static void depthFirstSearch(String source, Enumeration rel,
										 XPartition p, Element modelNode) throws Exception
	{
		String indep = null;
		String dependent = null;
		String tempName = null;
		XRelationship tempRel = null;

		// Works like the entity version but on physical table names, and records each table's
		// diagram bounds as it is added.
		while (rel.hasMoreElements())
		{
			tempRel = (XRelationship) rel.nextElement();

			indep = tempRel.getIndependentTable();
			dependent = tempRel.getDependentTable();

			if (source.equals(indep))
			{
				tempName = dependent;
				// containsTable on the partition is the visited set that keeps cycles from
				// recursing without end.
				if (!p.containsTable(tempName))
				{
					p.addTable(tempName, importBounds(modelNode,tempName, "Physical_Name"));
					depthFirstSearch(tempName,  importRelationships(modelNode, "Physical"),
									 p, modelNode);
				}
			}
			else if (source.equals(dependent))
			{
				tempName = indep;
				if (!p.containsTable(tempName))
				{
					p.addTable(tempName, importBounds(modelNode,tempName, "Physical_Name"));
					depthFirstSearch(tempName,  importRelationships(modelNode, "Physical"),
									 p, modelNode);
				}
			}
		}
	}

	/**
	 * Method importEntityElements.  Obtains the xml Elements representing
	 * entities in supplied Model Element.
	 * @param modelNode  XML representing Model
	 * @return List of Elements representing entities in Model.
	 */
	private static List importEntityElements(Element modelNode)
	{
		List entityNodeList = null;
		Element entityGroupNode =
			Tool.getChildNodeByTagName(modelNode, "Entity_Groups");

		// Returns null when the model has no Entity_Groups element, which callers treat as no
		// entities.
		if (entityGroupNode != null)
		{
			NodeList subList = Tool.getChildNodesByTagName(entityGroupNode, "Entity");

			if (subList != null)
			{
				entityNodeList = new Vector();

				for (int i=0; i<subList.getLength(); i++)
				{
					entityNodeList.add((Element) subList.item(i));
				}
			}
		}

		return entityNodeList;
	}

	/**
	 * Method importEntities.  Obtains the XLogicalModel entities representing
	 * the entities for the supplied Model.
	 * @param modelNode XML model element.
	 * @return List of XEntity objects.
	 */
	private static List importEntities(Element modelNode)
	{
		List entities = null;

		Element modelPropsNode =
			Tool.getChildNodeByTagName(modelNode, "ModelProps");

		Element defaultTypeNode =
			Tool.getChildNodeByTagName(modelPropsNode, "Default_Datatype");

		// The model-wide default datatype is passed down and used for attributes that have neither
		// a logical nor a physical datatype.
		String defaultDatatype = Tool.getValue(defaultTypeNode);
		List entityElements = importEntityElements(modelNode);

		if (entityElements != null)
		{
			entities = new Vector();
			for (int i=0; i<entityElements.size(); i++)
			{
				Element current = (Element) entityElements.get(i);
				// XEntity objects are named by the logical Name property; attributes are added in
				// document order.
				String name = extractEntityProps(current, "Name", null);
				XEntity e = new XEntity(name);

				List attributes = importAttributes(current, defaultDatatype);
				if (attributes != null)
				{
					for (int a=0; a<attributes.size(); a++)
					{
						e.addAttribute((XAttribute) attributes.get(a));
					}
				}

				entities.add(e);
			}
		}

		return entities;
	}

	// convenience method for obtaining an XEntity contained in the Model
	private static XEntity getEntity(String name, Element modelNode)
	{
		// Every call rebuilds all XEntity objects from the XML, so each returned entity is a new
		// object.
		List entities = importEntities(modelNode);
		XEntity e = null;

		// The loop stops at the first entity whose name equals the one asked for.
		for (int i=0; i<entities.size(); i++)
		{
			e = (XEntity) entities.get(i);
			if (e.getName().equals(name))
			{
				break;
			}
		}

		return e;
	}

	// returns a list of xml Elements that represent Attributes of the supplied
	// Entity Element
	private static List importAttributeElements(Element entityNode)
	{
		Element attributesNode =
			Tool.getChildNodeByTagName(entityNode, "Attribute_Groups");

		List attributeNodeList = null;
		// Returns null when there is no Attribute_Groups element, but an empty list when the group
		// exists and has no Attribute children.
		if (attributesNode != null)
		{
			NodeList attributeNodes = Tool.getChildNodesByTagName(attributesNode,
												  "Attribute");
			attributeNodeList = new Vector();
			if (attributeNodes != null)
			{
				for (int i=0; i<attributeNodes.getLength(); i++)
				{
					attributeNodeList.add((Element) attributeNodes.item(i));
				}
			}
		}

		return attributeNodeList;
	}

	// returns a list of XAttributes for the supplied Entity Element
	private static List importAttributes(Element entityNode, String defaultDatatype)
	{
		XAttribute a = null;
		String dataType = null;
		List attributeNodes = importAttributeElements(entityNode);
		List attributes = null;

		if (attributeNodes != null)
		{
			attributes =  new Vector();

			for (int i=0; i<attributeNodes.size(); i++)
			{
				Element attributeNode = (Element) attributeNodes.get(i);

				String name = Tool.getAttribute(attributeNode, "Name");
				a = new XAttribute();
				a.setName(name);

				// Try logical data type first
				dataType =
					extractAttributeValue(entityNode, name, "Logical_Datatype", null);
				// The logical datatype is preferred; the physical Datatype is tried only when it
				// is absent, with the model default as the value used when that is absent too.
				if (dataType == null)
				{
					dataType =
						extractAttributeValue(entityNode, name, "Datatype", defaultDatatype);
				}

				// Normalises the ERwin type to a logical type name, e.g. "VARCHAR(40)" maps to
				// "string".
				dataType = mapType(dataType);

				a.setDataType(dataType);
				attributes.add(a);
			}
		}

		return attributes;
	}

	/**
	 * Reads the value of the named child of the entity's EntityProps element; defaultValue is
	 * returned only when the entity element itself is null.
	 */
	private static String extractEntityProps(Element entityNode, String prop,
											 String defaultValue)
	{
		String value = defaultValue;
		if (entityNode != null)
		{
			Element propElement = null;
			Element propsNode =
				Tool.getChildNodeByTagName(entityNode, "EntityProps");
			propElement = Tool.getChildNodeByTagName(propsNode, prop);
			value = Tool.getValue(propElement);
		}

		return value;
	}

	// parses the XML representing the attribute and returns property value.
	private static String extractAttributeValue(Element entityNode, String attribName,
												String valueProp, String defaultValue)
	{
		// defaultValue is returned when the entity, the attribute, its AttributeProps, the
		// property or the property's value is missing.
		String value = defaultValue;

		if (entityNode != null)
		{
			Element attributesNode =
				Tool.getChildNodeByTagName(entityNode, "Attribute_Groups");

			if (attributesNode != null)
			{
				NodeList attributeNodes = Tool.getChildNodesByTagName(attributesNode,
													  "Attribute");
				if (attributeNodes != null)
				{
					for (int i=0; i<attributeNodes.getLength(); i++)
					{
						Element current = (Element) attributeNodes.item(i);

						// Attributes are matched by their Name attribute, the same name used for
						// both physical and logical lookups.
						if (Tool.getAttribute(current, "Name").equals(attribName))
						{
							Element attributePropsNode =
								Tool.getChildNodeByTagName(current, "AttributeProps");
							if (attributePropsNode != null)
							{
								Element propNode = Tool.getChildNodeByTagName(attributePropsNode,
															  valueProp);
								if (propNode != null)
								{
									value = Tool.getValue(propNode);
									if (value == null)
									{
										value = defaultValue;
									}
								}
							}

							// Only the first attribute with a matching name is examined, whether
							// or not it had the property.
							break;
						}
					}
				}
			}
		}

		return value;
	}

	/**
	 * Method importBounds.  Obtains the location of an entity as shown in
	 * the ERM.
	 * @return Rectangle object representing the bounds
	 */
	private static Rectangle importBounds(Element modelNode, String name,
										  String nameProp)
	{
		// Finds the entity id for the given name; if several entities match, the last one's id is
		// used.
		List entityNodeList = importEntityElements(modelNode);
		String id = null;

		for (int i=0; i<entityNodeList.size(); i++)
		{
			Element current = (Element) entityNodeList.get(i);
			if (name.equals(extractEntityProps(current, nameProp, null)))
			{
				id = Tool.getAttribute(current, "id");
			}
		}

		// This origin is the position returned when the model has no Drawing_Object_Entity_Groups
		// element on the path below.
		Point location = new Point(0,0);
		Element storedDisplaysNode = Tool.getChildNodeByTagName(modelNode,
									 "Subject_Area_Groups");
		// Only the first Subject_Area and its first Stored_Display are searched for drawing
		// objects.
		storedDisplaysNode = Tool.getChildNodeByTagName(storedDisplaysNode, "Subject_Area");
		storedDisplaysNode = Tool.getChildNodeByTagName(storedDisplaysNode,
									 "Stored_Display_Groups");
		storedDisplaysNode = Tool.getChildNodeByTagName(storedDisplaysNode,
									 "Stored_Display");
		storedDisplaysNode = Tool.getChildNodeByTagName(storedDisplaysNode,
						"Drawing_Object_Entity_Groups");

		if (storedDisplaysNode != null)
		{
			NodeList drawingObjects =
				Tool.getChildNodesByTagName(storedDisplaysNode, "Drawing_Object_Entity");
			Element current = null;
			boolean match = false;

			if (drawingObjects != null)
			{
				for (int i=0; i<drawingObjects.getLength(); i++)
				{
					current = (Element) drawingObjects.item(i);
					current = Tool.getChildNodeByTagName(current, "Drawing_Object_EntityProps");
					String reference =
						Tool.getValue(Tool.getChildNodeByTagName(current, "DO_Reference_Object"));

					// A drawing object is linked to its entity by the DO_Reference_Object value,
					// which holds the entity id.
					if (id.equals(reference))
					{
						match = true;
						break;
					}
				}

				// When a display exists but has no drawing object for the entity, null is returned
				// instead of a rectangle.
				if (match == false)
				{
					return null;
				}

				if (current != null)
				{
					Element location2 = Tool.getChildNodeByTagName(current, "DO_Location");
					if (location2 != null)
					{
						// Location value: the y coordinate follows the first
						// character, then x between the first and second comma
						String s = Tool.getValue(location2);
						// For a value such as "(10,20,30,40)" i is 3, x is parsed from "20" and y
						// from "10"; any values after the second comma are ignored.
						int i = s.indexOf(",");
						location.x = Integer.parseInt(s.substring(i + 1, s.indexOf(",", i+1)));
						location.y = Integer.parseInt(s.substring(1, i));
					}
				}
			}
		}

		// Only the position is taken from the diagram; width and height are set to -1.
		return new Rectangle(location.x, location.y, -1, -1);
	}

	private static String mapType(String code)
	{
		// Any length or precision suffix is cut off first, so "DECIMAL(10,2)" is looked up as
		// "DECIMAL" and maps to "float".
		if (code.indexOf("(") >= 0)
			code = code.substring(0, code.indexOf("("));

		String type = (String) typeMap.get(code);
		if (type == null)
			type = "string";

		return type;
	}

	public static void setDbOwner(String _dbOwner)
	{
		// Stores the owner with a trailing dot, e.g. "dbo" becomes "dbo.", so it can be put
		// straight in front of table names; null or empty gives no prefix.
		ERMImporter.dbOwner = (_dbOwner == null || "".equals(_dbOwner)) ? "" : (_dbOwner + ".");
	}
}
