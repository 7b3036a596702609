package fendato.report.composition;

import fendato.report.ReportSheet;
import fendato.report.internal.BindableElement;
import fendato.report.internal.ElementIterator;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.DateCondition;
import fendato.uql.asset.DateRangeAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.KeyRing;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * WorksheetEngine opens and runs worksheets over an asset repository.
 */
public class WorksheetEngine implements WorksheetService {
   /**
    * Create a worksheet engine.
    * @param repository the asset repository the worksheets are read from.
    */
   public WorksheetEngine(AssetRepository repository) {
      this.repository = repository;
   }

   /**
    * Get the asset repository the worksheets are read from and saved to.
    */
   @Override
   public AssetRepository getAssetRepository() {
      return repository;
   }

   /**
    * Get the date ranges a report's conditions may name: the built-in date
    * conditions and the date range assemblies of the worksheets the
    * report's elements are bound to. A range name found in two worksheets
    * is taken from the first.
    * @param engine the asset repository the worksheets are read from.
    * @param report the report, or null for the built-in conditions alone.
    */
   public static DateRangeProvider getDateRangeProvider(AssetRepository engine,
                                                        ReportSheet report)
      throws Exception
   {
      Vector ranges = new Vector();
      Set names = new HashSet();
      Set entries = new HashSet();
      Enumeration elems = (engine == null || report == null) ?
         new Vector().elements() : ElementIterator.elements(report);

      while(elems.hasMoreElements()) {
         Object elem = elems.nextElement();
         SourceAttr source = elem instanceof BindableElement ?
            ((BindableElement) elem).getSourceAttr() : null;

         if(source == null || source.getType() != ASSET_SOURCE) {
            continue;
         }

         AssetEntry entry = AssetEntry.createAssetEntry(source.getSource());

         if(entry == null || !entries.add(entry)) {
            continue;
         }

         AbstractSheet sheet = engine.getSheet(entry, KeyRing.getContextPrincipal(),
                                               false, false);

         if(!(sheet instanceof Worksheet)) {
            continue;
         }

         Assembly[] assemblies = ((Worksheet) sheet).getAssemblies();

         for(int i = 0; i < assemblies.length; i++) {
            if(assemblies[i] instanceof DateRangeAssembly &&
               names.add(assemblies[i].getName()))
            {
               ranges.add(assemblies[i]);
            }
         }
      }

      DateRangeAssembly[] arr = new DateRangeAssembly[ranges.size()];
      ranges.copyInto(arr);
      return new DateRangeProvider(getBuiltinDateConditions(), arr);
   }

   /**
    * The built-in date conditions: the current and the last year, quarter,
    * month, week and day.
    */
   private static DateCondition[] getBuiltinDateConditions() {
      String[] periods = {"Year", "Quarter", "Month", "Week", "Day"};
      DateCondition[] conds = new DateCondition[periods.length * 2];

      for(int i = 0; i < periods.length; i++) {
         conds[i * 2] = new DateCondition(i == 4 ? "Today" : "This " + periods[i], i, 0);
         conds[i * 2 + 1] =
            new DateCondition(i == 4 ? "Yesterday" : "Last " + periods[i], i, -1);
      }

      return conds;
   }

   /**
    * The source type of an element bound to a worksheet.
    */
   private static final int ASSET_SOURCE = 7;
   private AssetRepository repository;
}
