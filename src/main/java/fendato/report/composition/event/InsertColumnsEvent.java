/*
 * Inserts attribute columns, described by a list of asset entries, into a bound worksheet table
 * just after a given column position, then reloads and redraws the table. The table name and
 * position travel as string event properties. The entry list is kept in a field and is written to
 * and read from XML by writeContents and parseContents. process acts only on bound table
 * assemblies and ignores a missing one without queuing any command.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * InsertColumns event, insert column.
 */
public class InsertColumnsEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public InsertColumnsEvent() {
   }

   /**
    * Constructor.
    */
   public InsertColumnsEvent(String name, List list, int index) {
      this();
      put("name", name);
      // The position is stored as text and parsed back with Integer.parseInt in process.
      put("index", "" + index);
      this.list = list;
   }

   /**
    * Get the display name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Insert Columns");
   }

   /**
    * Get the name of the assemblies affected by this event.
    */
   public String[] getAssemblies() {
      String name = (String) get("name");
      return name != null ? new String[] { name } : new String[0];
   }

   /**
    * Process event.
    */
   public void process(RuntimeWorksheet rws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws =rws.getWorksheet();
      String name = (String) get("name");
      int index = Integer.parseInt((String) get("index"));
      TableAssembly assembly = (TableAssembly) ws.getAssembly(name);

      if(assembly == null) {
         return;
      }

      ColumnSelection columns = assembly.getColumnSelection();

      if(assembly instanceof BoundTableAssembly) {
         SourceInfo source = ((BoundTableAssembly) assembly).getSourceInfo();

         // Entries are inserted one after another after the given position: with index 2 and two
         // accepted entries, the first goes to position 3 and the second to 4.
         for(int i = 0; i < list.size(); i++) {
            AssetEntry entry = (AssetEntry) list.get(i);
            String project = entry.getProperty("source");
            String entity = entry.getProperty("entity");
            String attribute = entry.getProperty("attribute");

            // An entry is skipped when the table has no source, when its "source" property names a
            // different source, or when it has no attribute; skipped entries do not advance the
            // position.
            if(source == null || source.getSource() == null ||
               !source.getSource().equals(project) || attribute == null)
            {
               continue;
            }

            AttributeRef attr = new AttributeRef(entity, attribute);
            ColumnRef column = new ColumnRef(attr);
            column.setDataType(entry.getProperty("dtype"));
            columns.addAttribute(index + 1, column);
            // increment position so column order is maintained
            index++;
         }
         
         // The selection fetched above was changed in place. It is set back on the assembly before
         // the column selection, data, assembly view and layout are refreshed, in that order.
         assembly.setColumnSelection(columns);
         AssetEventUtil.refreshColumnSelection(rws, name, true, cmd);
         AssetEventUtil.loadTableData(rws, name, true, true, cmd);
         AssetEventUtil.refreshAssembly(rws, name, true, cmd);
         AssetEventUtil.layout(rws, getID(), cmd);
      }
   }

   /**
    * Write the string content of the object.
    * @param writer the stream writer.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // With no list nothing is written, and parseContents then leaves the field as it was.
      if(list != null) {
         writer.println("<list>");

         for(int i = 0; i < list.size(); i++) {
            ((AssetEntry) list.get(i)).writeXML(writer);
         }

         writer.println("</list>");
      }
   }

   /**
    * Parse the string contents into object.
    * @param elem the specified xml element.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      if((elem = Tool.getChildNodeByTagName(elem, "list")) != null) {
         list = new ArrayList();
         NodeList nlist = elem.getChildNodes();

         for(int i = 0; i < nlist.getLength(); i++) {
            // Text nodes, such as whitespace between entries, are skipped.
            if(!(nlist.item(i) instanceof Element)) {
               continue;
            }

            // Each element child of the list element is read as one asset entry, in the order
            // writeContents wrote them.
            AssetEntry entry = AssetEntry.createAssetEntry((Element) nlist.item(i));
            list.add(entry);
         }
      }
   }

   /**
    * Asset entries to insert. They are held outside the property map, so they are carried only
    * through the XML list element.
    */
   private List list;
}
