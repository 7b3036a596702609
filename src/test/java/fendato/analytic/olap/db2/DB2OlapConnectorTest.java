/*
 * Builds an Essbase outline in memory, a server "olap1" with application "Sample" and cube "Basic"
 * holding a Market dimension, an ACCOUNTS Measures dimension and a few cells, and registers it in
 * IEssbase.Home under the domain "Essbase". After OLAP is initialised, a DB2Domain with the same
 * domain name, credentials and server name reads that outline through getMetaData. A
 * DB2OlapConnector on that domain then lists level members and answers a cube selection. The
 * outline must be registered and getMetaData called before getCube and the connector calls.
 */
package fendato.analytic.olap.db2;

import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.session.IEssbase;
import fendato.analytic.olap.OlapInitializer;
import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.uql.VariableTable;
import fendato.uql.XCubeMember;
import fendato.uql.XCubeSelection;
import fendato.uql.XCubeSelections;
import fendato.uql.XDimension;
import fendato.uql.XTableNode;
import fendato.uql.util.LevelValue;
import fendato.util.KeyRing;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A DB2 OLAP (Essbase) domain, with OLAP started as a licence with OLAP
 * starts it, reads the outline of a cube of the server (the stand-in holds
 * the outline and cells this test gives it), lists the members of a level
 * and answers a query with the cells, a parent member's the sum of its
 * children's.
 */
public class DB2OlapConnectorTest {
   @Test
   public void domainReadsOutlineAndConnectorAnswersQuery(@TempDir Path home)
      throws Exception
   {
      // addMember's second argument names the parent: East and West sit under the dimension root,
      // Boston under East and Denver under West.
      IEssDimension market = new IEssDimension("Market", IEssDimension.EEssDimensionCategory.NONE);
      market.addMember("East", "Market");
      market.addMember("West", "Market");
      market.addMember("Boston", "East");
      market.addMember("Denver", "West");
      // The ACCOUNTS category is what places this dimension among the measures; the assertion
      // below expects Measures, not Market, to be missing from the dimensions.
      IEssDimension measures = new IEssDimension(
         "Measures", IEssDimension.EEssDimensionCategory.ACCOUNTS);
      measures.addMember("Sales", "Measures");
      measures.addMember("Cost", "Measures");
      IEssCube cube = new IEssCube("Basic");
      cube.addDimension(market);
      cube.addDimension(measures);
      // A cell is addressed by one member name per dimension, in the order the dimensions were
      // added to the cube.
      cube.setCell(100, "East", "Sales");
      cube.setCell(60, "East", "Cost");
      cube.setCell(80, "West", "Sales");
      // West's cost is its children's, as the server consolidates them
      cube.setCell(5, "Denver", "Cost");
      IEssOlapApplication app = new IEssOlapApplication("Sample");
      app.addCube(cube);
      IEssOlapServer server = new IEssOlapServer("olap1");
      server.addApplication(app);
      IEssDomain edomain = new IEssDomain("Essbase", "admin", "secret");
      edomain.addOlapServer(server);
      // The domain name, user and password registered here are the ones the DB2Domain below is
      // given, so getMetaData can find this server.
      IEssbase.Home.addDomain(edomain);

      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      new OlapInitializer().init();

      DB2Domain domain = new DB2Domain();
      domain.setUserName("admin");
      domain.setPassword("secret");
      domain.setDomainName("Essbase");
      domain.setEesServerName("localhost");
      domain.setOlapServerName("olap1");
      // The processor class tells the domain which connector answers its queries.
      domain.setOlapProcessorClass(DB2OlapConnector.class.getName());
      // Reading the metadata fills the domain's cubes; getCube returns nothing useful before this
      // call.
      domain.getMetaData();

      // A cube is addressed as application name, dot, cube name.
      DB2Cube dcube = (DB2Cube) domain.getCube("Sample.Basic");
      assertEquals(List.of("Market"), names(dcube.getDimensions()));
      // The measure list starts with the accounts dimension's own name, then its members in the
      // order they were added.
      assertEquals(List.of("Measures", "Sales", "Cost"), names(dcube.getMeasures()));

      DB2OlapConnector connector = new DB2OlapConnector();
      connector.setDomain(domain);
      List members = new ArrayList();

      // The three trailing nulls leave the lookup unrestricted; the assertion expects the Level1
      // members to be the cities, Boston and Denver.
      for(Enumeration e = connector.getLevelMembers("Sample.Basic", "Market", "Level1", null,
                                                    null, null); e.hasMoreElements();)
      {
         members.add(((LevelValue) e.nextElement()).getValue());
      }

      assertEquals(List.of("Boston", "Denver"), members);

      XCubeSelection sel = XCubeSelections.create("essbase", "Sample.Basic");
      sel.addDimension("Market");
      sel.addMeasure("Cost");
      sel.addMeasure("Sales");
      // Columns come out as the selected dimension first, then the measures in the order they were
      // added, so Cost precedes Sales.
      XTableNode table = (XTableNode) connector.execute(sel, new VariableTable(), null);
      List rows = new ArrayList();

      assertEquals("Market", table.getName(0));
      assertEquals("Cost", table.getName(1));

      while(table.next()) {
         rows.add(table.getObject(0) + " " + table.getObject(1) + " " + table.getObject(2));
      }

      // Worked rows: East has Cost 60 and Sales 100 from its own cells. West has Sales 80 and no
      // Cost cell of its own, so its Cost is Denver's 5, its only child.
      assertEquals(List.of("East 60.0 100.0", "West 5.0 80.0"), rows);
   }

   /**
    * Items that are not XDimension are cast to XCubeMember, so the helper handles exactly the two
    * enumerations it is given here: dimensions and measures.
    */
   private static List names(Enumeration e) {
      List list = new ArrayList();

      while(e.hasMoreElements()) {
         Object obj = e.nextElement();
         list.add(obj instanceof XDimension ? ((XDimension) obj).getName() :
                  ((XCubeMember) obj).getName());
      }

      return list;
   }
}
