/*
 * Static helpers for viewsheet assemblies: finding the period calendar bound to a table,
 * collecting and renaming the dependencies that dynamic values, highlights, conditions and scripts
 * hold on other assemblies, building selection and drill condition lists, mapping data columns to
 * viewsheet columns, testing selection lists, and producing images from uploaded, skin, server or
 * presenter sources. Dependency collection starts from a dynamic value and goes either to a direct
 * lookup of the variable name or to a script scan through ScriptIterator. In the scan,
 * ScriptListener2 turns tokens into AssemblyRef entries in a set the caller supplies. Script
 * results are cached in the shared scriptDeps cache, keyed by sheet and script text. Image
 * requests go through getVSImage or getVSImageBytes, which dispatch on the same prefixes and use
 * getPresenterImage and getImageBytes for rendering and PNG encoding.
 */
package fendato.uql.viewsheet.internal;

import fendato.report.Presenter;
import fendato.report.ReportLog;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.Common;
import fendato.report.internal.png.PNGEncoder;
import fendato.report.internal.table.PresenterRef;
import fendato.report.internal.table.TableFormat;
import fendato.sree.internal.HTMLUtil;
import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.HierarchyItem;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssemblyEntry;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.asset.internal.ScriptIterator;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.schema.UserVariable;
import fendato.uql.viewsheet.CalendarVSAssembly;
import fendato.uql.viewsheet.CompositeSelectionValue;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.DrillLevel;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.FloatableVSAssembly;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.TabVSAssembly;
import fendato.uql.viewsheet.VSCube;
import fendato.uql.viewsheet.VSDimension;
import fendato.uql.viewsheet.VSDimensionMember;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.DataCache;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Has no instance state; its only shared state is the static scriptDeps cache, which every caller
 * of getScriptDependeds uses.
 */
public final class VSUtil {
   /**
    * Get the max time unit level of target date column in the calendar.
    */
   public static int getPeriodDateLevel(int periodType) {
      // Maps a period type code to a level code: 2 stays 2, 4 gives 5 and 5 gives 4. Any other
      // code, including 0 or a negative one, throws a RuntimeException instead of returning a
      // default.
      switch(periodType) {
      case 2:
         return 2;
      case 4:
         return 5;
      case 5:
         return 4;
      default:
         throw new RuntimeException("unsupported date type found: " + periodType);
      }
   }

   /**
    * Get the calendar assembly that defined the period condition for target
    * table.
    */
   public static CalendarVSAssembly getPeriodCalendar(Viewsheet vs, String table) {
      // A null or empty table name cannot match any calendar, so null is returned without scanning
      // the assemblies.
      if(table == null || table.length() == 0) {
         return null;
      }

      Assembly[] assemblies = vs.getAssemblies();

      // Scans in the viewsheet's assembly order and returns the first calendar that is bound to
      // this table, has a data ref, is in period mode and has at least one date; any later match
      // is never reached.
      for(int i = 0; i < assemblies.length; i++) {
         if(!(assemblies[i] instanceof CalendarVSAssembly)) {
            continue;
         }

         CalendarVSAssembly cal = (CalendarVSAssembly) assemblies[i];

         if(!table.equals(cal.getTableName()) || cal.getDataRef() == null ||
            !cal.isPeriod())
         {
            continue;
         }

         // A period calendar with no dates defines no range, so it is passed over and the scan
         // goes on to the next assembly.
         String[] sels = cal.getDates();

         if(sels == null || sels.length == 0) {
            continue;
         }

         return cal;
      }

      return null;
   }

   /**
    * Renames a reference held by a dynamic value. A $(oname) value becomes $(nname), but only on
    * an exact name match. An =script value has its reference tokens rewritten by
    * renameScriptDepended. Null and constant values match neither form and stay unchanged.
    */
   public static void renameDynamicValueDepended(String oname, String nname,
            DynamicValue dvalue, Viewsheet vs)
   {
      String dstr = dvalue.getDValue();

      if(isVariableValue(dstr)) {
         // Strips the leading $( and the trailing ); for $(year) the extracted name is year.
         String name = dstr.substring("$(".length(), dstr.length() - 1);

         if(oname.equals(name)) {
            dvalue.setDValue("$(" + nname + ")");
         }
      }
      else if(isScriptValue(dstr)) {
         // Drops the leading = so that only the script body is rewritten; the = is put back in
         // front of the result.
         String script = dstr.substring(1);

         dvalue.setDValue("=" + renameScriptDepended(oname, nname, script, vs));
      }
   }

   /**
    * Rebuilds the script token by token. Each ScriptIterator token is appended as it is, except a
    * reference token whose value equals oname, which is replaced by a new token that keeps the
    * original type and length. A null or empty script is returned unchanged.
    */
   public static String renameScriptDepended(final String oname, final String nname,
            final String script, Viewsheet vs)
   {
      if(script == null || script.length() == 0) {
         return script;
      }

      // The buffer is final because the anonymous listener captures it. Tokens arrive in script
      // order, so appending each one rebuilds the full text.
      final StringBuffer sb = new StringBuffer();
      ScriptIterator.ScriptListener listener = new ScriptIterator.ScriptListener() {
         public void nextElement(ScriptIterator.Token tk,
                                 ScriptIterator.Token last,
                                 ScriptIterator.Token next)
         {
            // Only tokens that the iterator marks as references are renamed; other tokens with the
            // same text are copied unchanged.
            if(tk.isRef() && tk.val.equals(oname)) {
               sb.append(new ScriptIterator.Token(tk.type, nname, tk.length));
            }
            else {
               sb.append(tk);
            }
         }
      };

      ScriptIterator iter = new ScriptIterator(script);
      iter.addScriptListener(listener);
      iter.iterate();

      return sb.toString();
   }

   /**
    * True only for strings wrapped as $(...): $(a) qualifies, while $(a without the closing
    * parenthesis does not. Null gives false.
    */
   public static boolean isVariableValue(String str) {
      return str != null && str.startsWith("$(") && str.endsWith(")");
   }

   /**
    * Any string starting with = counts as a script, including a lone =, whose script body is then
    * empty.
    */
   public static boolean isScriptValue(String str) {
      return str != null && str.startsWith("=");
   }

   /**
    * Applies the single-value overload to each element; every element must be a DynamicValue, or
    * the cast throws.
    */
   public static void getDynamicValueDependeds(List reflist, Set deplist,
                                               AbstractSheet sheet)
   {
      for(int i = 0; i < reflist.size(); i++) {
         getDynamicValueDependeds(((DynamicValue) reflist.get(i)),
                                  deplist, sheet);
      }
   }

   /**
    * Adds to deplist the assemblies named by variable values in the conditions of every named
    * highlight. A null highlight or a null names array adds nothing.
    */
   public static void getHighlightDependeds(HighlightGroup highlight,
                                            Set deplist, AbstractSheet sheet)
   {
      if(highlight == null) {
         return;
      }

      String[] names = highlight.getNames();

      for(int i = 0; names != null && i < names.length; i++) {
         // Only the final condition list is null-checked; a highlight whose list is null is
         // skipped.
         ConditionList list =
            highlight.getHighlight(names[i]).getConditionGroup().getConditionList();

         if(list == null) {
            continue;
         }

         // Condition lists alternate items and junction operators, so conditions sit at even
         // indexes; stepping by 2 skips the junctions.
         for(int j = 0; j < list.getSize(); j += 2) {
            XCondition condition = list.getXCondition(j);

            // Only Condition instances carry values to inspect; other XCondition kinds are
            // ignored.
            if(condition instanceof Condition) {
               VSUtil.getConditionDependeds((Condition) condition, deplist, sheet);
            }
         }
      }
   }

   /**
    * Walks highlights in the same way as getHighlightDependeds, but renames the variable
    * references in each condition instead of collecting them.
    */
   public static void renameHighlightDependeds(String oname, String nname,
              HighlightGroup highlight, AbstractSheet sheet)
   {
      if(highlight == null) {
         return;
      }

      String[] names = highlight.getNames();

      for(int i = 0; names != null && i < names.length; i++) {
         ConditionList list =
            highlight.getHighlight(names[i]).getConditionGroup().getConditionList();

         if(list == null) {
            continue;
         }

         for(int j = 0; j < list.getSize(); j += 2) {
            XCondition condition = list.getXCondition(j);

            if(condition instanceof Condition) {
               renameConditionDependeds(oname, nname, (Condition) condition, sheet);
            }
         }
      }
   }

   /**
    * For each condition value that names a variable, adds the sheet assembly of that name as a
    * dependency. A UserVariable gives its name directly, while older string values in $(name) form
    * are unwrapped, so $(region) gives region.
    */
   public static void getConditionDependeds(Condition cond, Set deplist,
                                            AbstractSheet sheet)
   {
      for(int j = 0; j < cond.getValueCount(); j++) {
         Object objvalue = cond.getValue(j);
         String val = null;

         if(objvalue instanceof UserVariable) {
            val = ((UserVariable) objvalue).getName();
         }
         // backward compatibility
         else if(objvalue instanceof String && Tool.isVariable((String) objvalue)) {
            val = (String) objvalue;
            val = val.substring(2, val.length() - 1);
         }

         // When sheet is null, or the value is not a variable, the lookup is skipped; a name that
         // matches no assembly also adds nothing.
         Assembly assembly = sheet == null || val == null ? null : sheet.getAssembly(val);

         if(assembly != null) {
            AssemblyEntry entry = assembly.getAssemblyEntry();
            // Uses 1 as the first AssemblyRef argument, the same value used for variable
            // references in getDynamicValueDependeds and for param references in ScriptListener2.
            deplist.add(new AssemblyRef(1, entry));
         }
      }
   }

   /**
    * Renames variable references inside one condition's values.
    */
   public static void renameConditionDependeds(String oname, String nname,
                                               Condition condition, AbstractSheet sheet)
   {
      for(int i = 0; i < condition.getValueCount(); i++) {
         Object objval = condition.getValue(i);
         String name = null;

         if(objval instanceof UserVariable) {
            // A UserVariable is renamed in place, so every holder of that object sees the new
            // name.
            UserVariable var = (UserVariable) objval;

            if(Tool.equals(oname, var.getName())) {
               var.setName(nname);
            }
         }
         // for bc
         else if(objval instanceof String && Tool.isVariable((String) objval)) {
            // A string in $(name) form cannot be changed in place, so a new $(nname) string is
            // stored back at the same value index.
            String val = (String) objval;
            name = val.substring("$(".length(), val.length() - 1);

            if(Tool.equals(oname, name)) {
               name = "$(" + nname + ")";
               condition.setValue(i, name);
            }
         }
      }
   }

   /**
    * Handles one dynamic value. A $(name) value adds the assembly of that name, and an =script
    * value has its body scanned by getScriptDependeds. Null and constant values add nothing.
    */
   public static void getDynamicValueDependeds(DynamicValue dval, Set deplist,
                                               AbstractSheet sheet)
   {
      String dstr = dval.getDValue();

      if(isVariableValue(dstr)) {
         String name = dstr.substring("$(".length(), dstr.length() - 1);
         Assembly assembly = sheet == null ? null : sheet.getAssembly(name);

         if(assembly != null) {
            AssemblyEntry entry = assembly.getAssemblyEntry();
            deplist.add(new AssemblyRef(1, entry));
         }
      }
      else if(isScriptValue(dstr)) {
         String script = dstr.substring(1);
         getScriptDependeds(script, deplist, sheet);
      }
   }

   /**
    * Get script dependeds.
    */
   public static void getScriptDependeds(String script, Set dependeds,
                                         AbstractSheet sheet) {
      // An empty script or a null sheet contributes no dependencies.
      if(script == null || script.length() == 0 || sheet == null) {
         return;
      }

      // The key joins the sheet's addr() and the script text with ::, so the same script on two
      // sheets is parsed and cached separately.
      String key = sheet == null ? null : sheet.addr() + "::" + script;
      // On a cache hit the token scan is skipped entirely and the stored set is reused.
      Set deps = key == null ? null : (Set) scriptDeps.get(key);

      // On a miss, a fresh set is filled by ScriptListener2 during iteration and then stored under
      // the key.
      if(deps == null) {
         deps = new HashSet();
         ScriptIterator.ScriptListener listener = new ScriptListener2(sheet, deps);
         ScriptIterator iterator = new ScriptIterator(script);
         iterator.addScriptListener(listener);
         iterator.iterate();

         if(key != null) {
            scriptDeps.put(key, deps);
         }
      }

      // Copies the elements into the caller's set rather than handing out the cached set. This
      // keeps the cached set out of the caller's hands and lets repeated calls add up dependencies
      // from several values.
      dependeds.addAll(deps);
   }

   /**
    * Shared by all callers and keyed by sheet address plus script text; entries are put here only
    * by getScriptDependeds.
    */
   private static DataCache scriptDeps = new DataCache(1000, 5000L);

   /**
    * Classifies each script token. A reference token that names a sheet assembly is typed by its
    * neighbouring tokens, and any other token is scanned word by word for assembly names.
    */
   private static class ScriptListener2 implements ScriptIterator.ScriptListener {
      public ScriptListener2(AbstractSheet sheet, Set deplist) {
         this.sheet = sheet;
         this.deplist = deplist;
      }

      public void nextElement(ScriptIterator.Token tk, ScriptIterator.Token last,
                              ScriptIterator.Token next) {
         if(tk.isRef()) {
            // Reference tokens that name no assembly in the sheet add nothing.
            Assembly assembly = sheet.getAssembly(tk.val);

            if(assembly == null) {
               return;
            }

            AssemblyEntry entry = assembly.getAssemblyEntry();

            // A reference preceded by a param token is recorded with type 1, as variable
            // references are.
            if(last != null && last.val.equals("param")) {
               deplist.add(new AssemblyRef(1, entry));
            }
            else if(next != null && (next.val.equals("selectedObject") ||
               next.val.equals("selectedObjects") || next.val.equals("selectedIndex")))
            {
               // tab assemblies get a different dependency type for their selection
               if(assembly instanceof TabVSAssembly) {
                  deplist.add(new AssemblyRef(4, entry));
               }
               else {
                  deplist.add(new AssemblyRef(1, entry));
               }
            }
            else if(!tk.val.equals("field")) {
               deplist.add(new AssemblyRef(2, entry));
            }
         }
         else {
            // A non-reference token may still contain assembly names as plain words, so it is
            // searched by parseText.
            parseText(tk.val);
         }
      }

      /**
       * Splits the text into Java identifiers and records each one that names a sheet assembly
       * with type 1. Identifiers wrapped directly in a matching pair of single or double quotes
       * are skipped.
       */
      private void parseText(String str) {
         for(int i = 0; i < str.length(); i++) {
            // Skips characters that cannot start an identifier, digits included, so 12abc yields
            // the identifier abc.
            while(i < str.length() && !Character.isJavaIdentifierStart(str.charAt(i))) {
               i++;
            }

            int start = i;
            // If no character that ends the identifier follows, the identifier runs to the end of
            // the text.
            int end = str.length();

            for(int j = i; j < str.length(); j++) {
               if(!Character.isJavaIdentifierPart(str.charAt(j))) {
                  end = j;
                  break;
               }
            }

            // ignore embedded object names surrounded by '' or ""
            boolean ignore = false;

            if(end > start) {
               String name = str.substring(start, end);

               // The quote test needs a character on both sides, so a name at the very start or
               // end of the text is never skipped. 'Table1' is skipped because the quotes on both
               // sides match, but 'Table1" is not.
               if(start > 0 && end < str.length()) {
                  char startv = str.charAt(start - 1);
                  char endv = str.charAt(end);

                  if((startv == '\'' || startv == '"') && startv == endv) {
                     ignore = true;
                  }
               }

               Assembly assembly = ignore ? null : sheet.getAssembly(name);

               if(assembly != null) {
                  AssemblyEntry entry = assembly.getAssemblyEntry();
                  deplist.add(new AssemblyRef(1, entry));
               }

               // Setting i to end minus 1 lets the outer loop's increment land on the first
               // character after the identifier.
               i = end - 1;
            }
         }
      }

      private AbstractSheet sheet;
      private Set deplist;
   }

   /**
    * Get the content size.
    */
   public static Dimension getContentSize(FloatableVSAssembly assembly) {
      // Derives the inner drawing area of a floatable assembly. It starts from the pixel size of
      // its position and size, then subtracts the left, right, top and bottom margins and the line
      // width of each border side. For example, a 200x100 box with 5-pixel margins and borders of
      // line width 1 gives 188x88. No lower bound is applied, so the result can be zero or
      // negative.
      VSAssemblyInfo info = assembly.getVSAssemblyInfo();
      Viewsheet vs = assembly.getViewsheet();
      Dimension bsize = vs.getPixelSize(info.getPosition(), info.getSize());
      // The cast requires the info of a floatable assembly to be a FloatableVSAssemblyInfo.
      Insets mg = ((FloatableVSAssemblyInfo) info).getMargin();
      int width = bsize.width;
      int height = bsize.height;

      if(mg != null) {
         width -= (mg.left + mg.right);
         height -= (mg.top + mg.bottom);
      }

      VSFormat fmt = info.getFormat();

      if(fmt != null && fmt.getBorders() != null) {
         Insets bds = fmt.getBorders();
         // Each subtraction is truncated to int in turn, so fractional line widths are dropped
         // step by step.
         width = (int) ((int) (width - Common.getLineWidth(bds.left)) -
            Common.getLineWidth(bds.right));
         height = (int) ((int) (height - Common.getLineWidth(bds.top)) -
            Common.getLineWidth(bds.bottom));
      }

      return new Dimension(width, height);
   }

   /**
    * Create a condition list.
    * @param attr an attribute columnRef.
    * @param values a list of values.
    * @return a condition list.
    */
   public static ConditionList createConditionList(DataRef attr, List values) {
      // Builds a list that matches any of the values. Non-null values go into one EQUAL_TO
      // condition, which switches to ONE_OF once a second value is added, and a null value adds an
      // IS NULL condition joined by OR. For [A, null, B] the result is ONE_OF(A, B) OR NULL. An
      // empty list of values gives null.
      ConditionItem list = null;
      ConditionItem spec = null;
      int count = 0;

      for(int i = 0; i < values.size(); i++) {
         Object val = values.get(i);

         // Only the first null creates the null condition; any later nulls are ignored.
         if(val == null && spec == null) {
            Condition cond = new Condition();
            cond.setOperation(XCondition.NULL);
            spec = new ConditionItem(attr, cond, 0);
         }
         else if(val != null) {
            count++;

            if(list == null) {
               // The value condition is created when the first non-null value arrives and takes
               // the attribute's data type.
               Condition condition = new Condition(false, false);
               condition.setOperation(XCondition.EQUAL_TO);
               condition.setType(attr.getDataType());
               list = new ConditionItem(attr, condition, 0);
            }

            Condition condition = list.getCondition();

            if(count > 1) {
               condition.setOperation(XCondition.ONE_OF);
            }

            condition.addValue(val);
         }
      }

      if(list == null && spec == null) {
         return null;
      }
      else if(list == null) {
         ConditionList cond = new ConditionList();
         cond.append(spec);
         return cond;
      }
      else if(spec == null) {
         ConditionList cond = new ConditionList();
         cond.append(list);
         return cond;
      }
      else {
         ConditionList cond = new ConditionList();
         cond.append(list);
         cond.append(new JunctionOperator(JunctionOperator.OR, 0));
         cond.append(spec);
         return cond;
      }
   }

   /**
    * Merge multiple condition lists.
    * @param conds list of ConditionList.
    */
   public static ConditionList mergeConditionList(List conds, int grpCount) {
      // Delegates to AssetUtil, passing grpCount through unchanged.
      return AssetUtil.mergeConditionList(conds, grpCount);
   }

   /**
    * Create drill condition lists.
    */
   public static ConditionList createDrillConditionList(DrillBoxInfo info,
      VSCube cube, VSDimension dim, int dlevel)
   {
      // Joins the selected-member conditions of the drill levels with AND. A level is used only
      // when its data ref name matches dim (if dim is given) and its level is below dlevel (if
      // dlevel is non-negative). Returns null for missing info or cube, or when no level yields a
      // condition.
      if(info == null || cube == null) {
         return null;
      }

      DrillLevel[] levels = info.getDrillLevels();
      ConditionList conds = new ConditionList();
      boolean composite = false;

      for(int i = 0; i < levels.length; i++) {
         DataRef attr = levels[i].getDataRef();

         if(dim == null || attr.getName().equals(dim.getName())) {
            if(dlevel < 0 || levels[i].getLevel() < dlevel) {
               ConditionList dcond = createLevelConditionList(levels[i], cube);

               if(dcond != null) {
                  // An AND junction is needed only between levels, so it is added only once a
                  // previous level has contributed items.
                  if(conds.getSize() > 0) {
                     composite = true;
                     conds.append(new JunctionOperator(JunctionOperator.AND, 0));
                  }

                  // raise the level of multi-item conditions by one
                  for(int k = 0; k < dcond.getSize(); k++) {
                     HierarchyItem hitem = dcond.getItem(k);

                     // A level list with more than one item, such as a value condition OR a null
                     // condition, is pushed one level deeper so that its items form a group under
                     // the AND junctions joining the levels.
                     if(dcond.getSize() > 1) {
                        hitem.setLevel(hitem.getLevel() + 1);
                     }

                     conds.append(hitem);
                  }
               }
            }
         }
      }

      conds = conds.getSize() == 0 ? null : conds;

      // normalize condition levels when only a single level condition was added
      if(conds != null && !composite) {
         for(int i = 0; i < conds.getSize(); i++) {
            HierarchyItem item = conds.getItem(i);
            item.setLevel(Math.max(0, item.getLevel() - 1));
         }
      }

      return conds;
   }

   /**
    * Create drill level condition list for a single dimension.
    */
   public static ConditionList createLevelConditionList(DrillLevel level,
                                                        VSCube cube)
   {
      // A level set to all selects everything, so it adds no condition.
      if(level.isAll()) {
         return null;
      }

      // Finds the dimension by the level's data ref name and takes the member at the level's
      // index; that member's column type is used to convert each selected string through
      // Tool.getData.
      VSDimension dim = (VSDimension) cube.getDimension(level.getDataRef().getName());
      VSDimensionMember dimension = (VSDimensionMember) dim.getLevelAt(level.getLevel());
      ColumnRef field = dimension.getColumnRef();
      SelectionList list = level.getSelectionList();
      List values = new ArrayList();

      for(int i = 0; i < list.getSelectionValueCount(); i++) {
         SelectionValue sval = list.getSelectionValue(i);

         if(sval.isSelected()) {
            String val = sval.getValue();
            values.add(Tool.getData(field.getDataType(), val));
         }
      }

      // A level with no selected values adds no filter.
      if(values.size() == 0) {
         return null;
      }

      return createConditionList(field, values);
   }

   /**
    * Normalize each condition in the condition list to use the attribute in
    * the column selection.
    */
   public static ConditionList normalizeConditionList(ColumnSelection columns,
                                                      ConditionList cond) {
      // Returns a new list in which each item is a clone whose attribute is replaced by the
      // same-named attribute from columns; junctions are cloned as they are, so the input list is
      // not changed. Items sit at even indexes and junctions at odd ones. A null cond or null
      // columns returns cond itself.
      if(cond == null || columns == null) {
         return cond;
      }

      ConditionList normalized = new ConditionList();

      for(int i = 0; i < cond.getSize(); i++) {
         if(i % 2 == 0) {
            ConditionItem citem = (ConditionItem) cond.getConditionItem(i).clone();
            DataRef nattr = columns.getAttribute(citem.getAttribute().getName());
            citem.setAttribute(nattr);
            normalized.append(citem);
         }
         else {
            normalized.append((JunctionOperator) cond.getJunctionOperator(i).clone());
         }
      }

      return normalized;
   }

   /**
    * Get attribute name that is mapped to the viewsheet field.
    */
   public static String getAttribute(DataRef attr) {
      // For a ColumnRef, a non-empty alias takes priority over the attribute, so alias Sales on
      // attribute amt gives Sales. Other refs return their own getAttribute value.
      if(!(attr instanceof ColumnRef)) {
         return attr.getAttribute();
      }

      ColumnRef cref = (ColumnRef) attr;
      String alas = cref.getAlias();
      String attribute = cref.getAttribute();
      return alas == null || alas.length() == 0 ? attribute : alas;
   }

   /**
    * Get the viewsheet column reference corresponding to data ColumnRef.
    */
   public static ColumnRef getVSColumnRef(ColumnRef column) {
      // Builds a new ColumnRef with a null entity, named by the alias or, if the alias is empty,
      // by the attribute. Only the data type and width are copied over.
      if(column == null) {
         return null;
      }

      String name = column.getAlias();
      name = name == null || name.length() == 0 ?
         column.getAttribute() : name;
      ColumnRef ncolumn = new ColumnRef(new AttributeRef(null, name));
      ncolumn.setDataType(column.getDataType());
      ncolumn.setWidth(column.getWidth());
      return ncolumn;
   }

   /**
    * Works on a clone of sel and replaces each attribute with its viewsheet ref; every attribute
    * must be a ColumnRef.
    */
   public static ColumnSelection getVSColumnSelection(ColumnSelection sel) {
      ColumnSelection osel = (ColumnSelection) sel.clone();

      for(int i = 0; i < osel.getAttributeCount(); i++) {
         ColumnRef oref = (ColumnRef) osel.getAttribute(i);
         osel.setAttribute(i, getVSColumnRef(oref));
      }

      return osel;
   }

   /**
    * Get the main selection or calendar assembly in the stream when shared
    * filter is set for the specified assembly.
    * @param vs the specified stream.
    */
   public static SelectionVSAssembly getSharedSelectionVSAssembly(Viewsheet vs,
      SelectionVSAssembly selection)
   {
      // Reads the filter ID that the selection's own viewsheet gives it, maps that ID through vs
      // to a column name, and returns the assembly with that name only if it has the same assembly
      // type as the selection.
      String filterID =
         selection.getViewsheet().getViewsheetInfo().getFilterID(selection.getName());

      if(filterID == null) {
         return null;
      }

      String fname = vs.getViewsheetInfo().getFilterColumn(filterID);

      Assembly assembly = fname == null ? null : vs.getAssembly(fname);

      if(assembly != null && assembly.getAssemblyType() ==
         selection.getAssemblyType()) {
         return (SelectionVSAssembly) assembly;
      }
      else {
         return null;
      }
   }

   /**
    * Get selection list key.
    * @param refs the specified column reference list.
    * @return the selection list key.
    */
   public static String getSelectionKey(DataRef[] refs) {
      // Joins the ref names with ^/^: refs a and b give a^/^b, and an empty array gives an empty
      // string.
      StringBuffer buf = new StringBuffer();

      for(int i = 0; i < refs.length; i++) {
         if(buf.length() > 0) {
            buf.append("^/^");
         }

         buf.append(refs[i].getName());
      }

      return buf.toString();
   }

   /**
    * Parse the key of selection list, and get attributes of the selection list.
    */
   public static String[] parseSelectionKey(String key) {
      // Splits on the same ^/^ separator that getSelectionKey inserts.
      return Tool.split(key, "^/^");
   }

   /**
    * Get the sub array of the specified object array.
    * @param arr the specified object array.
    * @param len the length of the sub array.
    * @return the sub array of the specifed object array.
    */
   public static Object[] getSubArray(Object[] arr, int len) {
      // When len is at least the array length, the same array instance is returned rather than a
      // copy; a len of 3 on a 5-element array copies the first 3 elements.
      if(len >= arr.length) {
         return arr;
      }

      Object[] arr2 = new Object[len];

      System.arraycopy(arr, 0, arr2, 0, len);
      return arr2;
   }

   /**
    * Check whether there are excluded selections in the specified selection list.
    * @param list the specifed selection list.
    * @return <tt>true</tt> if there are excluded selections in the selection list,
    * <tt>false</tt> otherwise.
    */
   public static boolean containsExcludedSelection(SelectionList list) {
      // Searches depth-first and returns true at the first value that is both selected and
      // excluded, including values inside nested composite lists.
      if(list == null) {
         return false;
      }

      for(int i = 0; i < list.getSelectionValueCount(); i++) {
         SelectionValue obj = list.getSelectionValue(i);

         if(obj.isSelected() && obj.isExcluded()) {
            return true;
         }

         if(obj instanceof CompositeSelectionValue &&
            containsExcludedSelection(
               ((CompositeSelectionValue) obj).getSelectionList()))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Check whether there are selections in the specified selection list.
    * @param list the specified selection list.
    * @return <tt>true</tt> if there are selections in the selection list,
    * <tt>false</tt> otherwise.
    */
   public static boolean containsSelection(SelectionList list) {
      // Uses the same recursion as containsExcludedSelection, but any selected value counts, so an
      // unselected composite value still returns true if one of its children is selected.
      if(list == null) {
         return false;
      }

      for(int i = 0; i < list.getSelectionValueCount(); i++) {
         SelectionValue obj = list.getSelectionValue(i);

         if(obj.isSelected()) {
            return true;
         }

         if(obj instanceof CompositeSelectionValue &&
            containsSelection(
               ((CompositeSelectionValue) obj).getSelectionList()))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Get image of the specified viewsheet assembly.
    * @param image image url.
    * @param vs the specified viewsheet.
    * @param w the specified width.
    * @param h the specified height.
    * @param vfmt the image format.
    * @return the image of the specified assembly.
    */
   public static BufferedImage getVSImage(String image, Viewsheet vs, int w, int h,
                                          VSFormat vfmt) {
      // Resolves an image reference by prefix. ^SERVER^ loads the path through Tool.getImage,
      // java:presenter: renders a presenter, and ^UPLOADED^ and ^SKIN^ go through getVSImageBytes.
      // Any other name first tries the viewsheet's uploaded bytes under the full name and then
      // loads it as a path. An exception from the presenter or byte route is logged and leaves img
      // null.
      Image img = null;

      if(!image.startsWith("^UPLOADED^") && !image.startsWith("^SKIN^")) {
         if(image.startsWith("^SERVER^")) {
            img = Tool.getImage(vs,
               image.substring("^SERVER^".length()));
         }
         else if(image.startsWith("java:presenter:")) {
            try {
               img = getPresenterImage(image, w, h, vfmt);
            }
            catch(Exception ex) {
               ReportLog.print(ex, ReportLog.ERROR);
            }
         }
         else {
            byte[] bdata = vs.getUploadedImageBytes(image);

            if(bdata != null) {
               img = Tool.getToolkit().createImage(bdata);
            }
            else {
               img = Tool.getImage(vs, image);
            }
         }
      }
      else {
         try {
            byte[] bdata = getVSImageBytes(image, vs, w, h, vfmt);
            img = Tool.getToolkit().createImage(bdata);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      // Loaded images are drawn into a buffered image, which the exporters write out.
      if(img == null || img instanceof BufferedImage) {
         // A null image or one that is already a BufferedImage, such as a rendered presenter, is
         // returned without copying.
         return (BufferedImage) img;
      }

      // Waits for the toolkit image to load so its size is known; a width or height of zero or
      // less is treated as a failed load and gives null.
      Tool.waitForImage(img);
      int iw = img.getWidth(null);
      int ih = img.getHeight(null);

      if(iw <= 0 || ih <= 0) {
         return null;
      }

      // Redraws the image into an ARGB buffer so that transparency is kept.
      BufferedImage bimg = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = bimg.createGraphics();
      g.drawImage(img, 0, 0, null);
      g.dispose();

      return bimg;
   }

   /**
    * Get image bytes of the specified viewsheet assembly.
    * @param image image url.
    * @param vs the specified viewsheet.
    * @param w the specified width.
    * @param h the specified height.
    * @param vfmt the image format.
    * @return the image bytes of the specified assembly.
    */
   public static byte[] getVSImageBytes(String image, Viewsheet vs, int w, int h,
                                        VSFormat vfmt)
      throws Exception
   {
      // Uses the same prefix dispatch as getVSImage but returns bytes. Uploaded images, and
      // unprefixed names found among the uploads, return their stored bytes unchanged; server,
      // presenter and path-loaded images are PNG encoded by getImageBytes.
      byte[] bdata = null;

      if(image.startsWith("^UPLOADED^")) {
         bdata = vs.getUploadedImageBytes(
            image.substring("^UPLOADED^".length()));
      }
      else if(image.startsWith("^SKIN^")){
         String url = image.substring("^SKIN^".length());
         InputStream input = null;

         // Only these four exact skin URLs map to their own portal resources; any other skin URL
         // falls back to image_neuter3.png.
         if("image_title.png&type=portal&style=false&theme=true".equals(url)) {
            input = HTMLUtil.getPortalResource("image_title.png", false, true);
         }
         else if("image_background.png&type=portal&style=false&theme=true".equals(url)) {
            input = HTMLUtil.getPortalResource("image_background.png", false, true);
         }
         else if("image_neuter1.png&type=portal&style=false&theme=false".equals(url)) {
            input = HTMLUtil.getPortalResource("image_neuter1.png", false, false);
         }
         else if("image_neuter2.png&type=portal&style=false&theme=false".equals(url)) {
            input = HTMLUtil.getPortalResource("image_neuter2.png", false, false);
         }
         else {
            input = HTMLUtil.getPortalResource("image_neuter3.png", false, false);
         }

         ByteArrayOutputStream bout = new ByteArrayOutputStream();
         Tool.copyTo(input, bout);
         bdata = bout.toByteArray();
         input.close();
      }
      else if(image.startsWith("^SERVER^")) {
         Image img = Tool.getImage(vs, image.substring("^SERVER^".length()));

         Tool.waitForImage(img);
         bdata = getImageBytes(img);
      }
      else if(image.startsWith("java:presenter:")) {
         Image img = getPresenterImage(image, w, h, vfmt);
         bdata = getImageBytes(img);
      }
      else {
         // An unprefixed name first tries the uploaded bytes and, if there are none, loads the
         // name as a path and encodes the result.
         bdata = vs.getUploadedImageBytes(image);

         if(bdata == null) {
            Image img = Tool.getImage(vs, image);

            Tool.waitForImage(img);
            bdata = getImageBytes(img);
         }
      }

      return bdata;
   }

   // use the css format to style the presenter image
   private static Image getPresenterImage(String image, int w, int h,
                                          VSFormat vfmt)
      throws Exception
   {
      // Parses java:presenter:name;key=value;... where value=... sets the painted value and every
      // other pair becomes a presenter parameter. For java:presenter:Bar;value=42;color=red,
      // presenter Bar gets parameter color=red and paints 42.
      String ps = image.substring("java:presenter:".length());
      int idx = ps.indexOf(';');
      String name;
      String opts;

      if(idx < 0) {
         name = ps;
         opts = "";
      }
      else {
         name = ps.substring(0, idx);
         opts = ps.substring(idx + 1);
      }

      PresenterRef ref = new PresenterRef(name);

      // A format on the VSFormat is turned into a TableFormat for the default locale and set as
      // the format parameter.
      if(vfmt != null && vfmt.getFormat() != null) {
         ref.setParameter("format", TableFormat.getFormat(vfmt.getFormat(),
            vfmt.getFormatExtent(), Locale.getDefault()));
      }

      String[] opts2 = Tool.split(opts, ';');
      Object value = null;

      for(int i = 0; i < opts2.length; i++) {
         String[] tmp = Tool.split(opts2[i], '=');

         // Entries that do not split into exactly two parts on = are skipped.
         if(tmp.length != 2) {
            continue;
         }

         if(tmp[0].equals("value")) {
            value = tmp[1];
         }
         else {
            ref.setParameter(tmp[0], tmp[1]);
         }
      }

      Presenter presenter = ref.createPresenter();

      // A width or height of zero or less is replaced by the presenter's preferred size for the
      // value.
      if(w <= 0 || h <= 0) {
         Dimension ps2 = presenter.getPreferredSize(value);
         w = ps2.width;
         h = ps2.height;
      }

      // If the presenter does not accept the raw string, it is retried as a Double. A non-numeric
      // string stays unchanged, and so does a null value, because the exception from toString is
      // caught.
      if(!presenter.isPresenterOf(value)) {
         try {
            value = Double.valueOf(value.toString());
         }
         catch(Throwable ex) {
            // ignore it
         }
      }

      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics g = img.getGraphics();

      // Black is the default colour; after a background fill the colour is reset to black, so only
      // an explicit foreground changes the painting colour.
      g.setColor(Color.BLACK);

      // limited implementation of the format styles
      if(vfmt != null) {
         if(vfmt.getBackground() != null) {
            g.setColor(vfmt.getBackground());
            g.fillRect(0, 0, w, h);
            g.setColor(Color.BLACK);
         }

         if(vfmt.getFont() != null) {
            g.setFont(vfmt.getFont());
         }

         if(vfmt.getForeground() != null) {
            g.setColor(vfmt.getForeground());
         }
      }

      presenter.paint(g, value, 0, 0, w, h);
      g.dispose();

      return img;
   }

   /**
    * Get the image bytes from an image. The image is PNG encoded.
    */
   public static byte[] getImageBytes(Image img)
      throws Exception
   {
      // A null image gives an empty array rather than null.
      if(img == null) {
         return new byte[0];
      }

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      PNGEncoder pcoder = new PNGEncoder(img, true);

      pcoder.encode(bout);
      bout.close();

      return bout.toByteArray();
   }

   /**
    * Change the hue of an image.
    * @param img the specified image.
    * @param hue the specified hue.
    * @return the modified image.
    */
   public static Image changeHue(Image img, Color hue) {
      // Runs the image source through HueImageFilter to make a new image, and waits for it to load
      // before returning it; the input image itself is not changed.
      HueImageFilter hf = new HueImageFilter(hue);
      FilteredImageSource ip = new FilteredImageSource(img.getSource(), hf);
      img = Toolkit.getDefaultToolkit().createImage(ip);
      Tool.waitForImage(img);

      return img;
   }
}
