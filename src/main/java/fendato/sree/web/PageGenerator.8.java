package fendato.sree.web;

import fendato.report.internal.HTMLWriter;
import fendato.report.io.Builder;
import fendato.report.io.ExportType;
import fendato.sree.SreeEnv;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Writes the client-side script for parameter request forms (staged checking, required-value
 * checks, encoding, submit) and the export and mail menu builders.
 */
public class PageGenerator extends HTMLWriter {
   protected DHTMLPage dhtml;
   protected Catalog catalog = null;
   private boolean hasDateField = false;

   /**
    * Emits all form helper functions into the page script, then one verifier per on-submit script
    * and one click handler per on-click script.
    */
   protected void writeFormJS() {
      String key = "k" + System.currentTimeMillis();
      dhtml.writeScript("\n");
      dhtml.writeScript("//write byteEncode here because checkRequestSubmit can not call this method in .js field\n");
      dhtml.writeScript("function byteEncode(str, isEncodeAll) {\n");
      dhtml.writeScript("if((str == null) || (str == \"\")) {\n");
      dhtml.writeScript("return \"^null^\";\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("if(isEncodeAll == null) {//default value is false.\n");
      dhtml.writeScript("isEncodeAll = false;\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("var ret = '';\n");
      dhtml.writeScript("for(var i=0; i < str.length; i++) {\n");
      dhtml.writeScript("var ch = str.charAt(i);\n");
      dhtml.writeScript("var code = str.charCodeAt(i);\n");
      dhtml.writeScript("if(code < 128 && ch != '[' && !isEncodeAll && ch != '\\'\'\n");
      dhtml.writeScript("&& ch != '=') {\n");
      dhtml.writeScript("ret += ch;\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("else {\n");
      // Non-ASCII characters and the characters '[', single quote and '=' become their hex code in
      // brackets. For example, 'é' (233) becomes '[e9]' and '=' becomes '[3d]'. Escaping '[' keeps
      // encoded text unambiguous.
      dhtml.writeScript("ret += \"[\" + code.toString(16) + \"]\";\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("return ret;\n");
      dhtml.writeScript("}\n\n");

      // check if an element is listed as optional for the form
      dhtml.writeScript("function isOptionalElement(form0, form, elem) {\n");
      // A missing optional list is treated as empty. Entries are qualified as "form.elem", using
      // the req form name when present.
      dhtml.writeScript("   var optionals = resource[form0 + '_optional'];\n");
      dhtml.writeScript("   optionals = optionals ? optionals : [];\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   for(var i = 0; i < optionals.length; i++) {\n");
      dhtml.writeScript("      var name = (form ? form : form0)");
      dhtml.writeScript(" + \".\" + elem;\n");
      dhtml.writeScript("      if(optionals[i] == name) {\n");
      dhtml.writeScript("         return true;\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   return false;\n");
      dhtml.writeScript("}\n\n");

      // check if an element is within the current stage level and should be checked
      dhtml.writeScript("function isInCheckingLevel(requestForm, element) {\n");
      // Without an event source, every element is outside the checking level. checkRequestSubmit
      // then skips the required-value checks and date combos pass.
      dhtml.writeScript("   if(!requestForm.__eventSource__) {\n");
      dhtml.writeScript("      return false;\n");
      dhtml.writeScript("   }\n\n");

      dhtml.writeScript("   var elem = element.name;");
      dhtml.writeScript("   var currentFlow = -1;\n");
      dhtml.writeScript("   var currentLevel = -1;\n");
      dhtml.writeScript("   var src = requestForm.__eventSource__.value;\n");
      dhtml.writeScript("   var flow = getStagedNumber(requestForm, src, false);\n");
      // This assumes __submitOnChange__ exists whenever __eventSource__ does.
      dhtml.writeScript("   var submitOnChange = requestForm.__submitOnChange__.value;\n");
      // On a change-triggered submit, the current level is the changed field's own staged level.
      // Otherwise it comes from the stage-level hidden field, and only if it does not exceed the
      // flow's largest level.
      dhtml.writeScript("   if(submitOnChange != undefined && submitOnChange != \"\") {\n");
      dhtml.writeScript("      currentFlow = flow >= 0 ? flow : currentFlow;\n");
      dhtml.writeScript("      currentLevel = flow >= 0 ?" +
                        "getStagedNumber(requestForm, submitOnChange, true) : currentLevel;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   else {\n");
      dhtml.writeScript("      var level = getCurrentLevel(requestForm, src);\n");
      dhtml.writeScript("      if(flow >= 0 && level <= getLevelCount(requestForm, src)) {\n");
      dhtml.writeScript("         currentFlow = flow;\n");
      dhtml.writeScript("         currentLevel = level;\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   var elemFlow = getStagedNumber(requestForm, elem, false);\n");
      dhtml.writeScript("   var elemLevel = getStagedNumber(requestForm, elem, true);\n");
      // && binds tighter than ||. When no staged flow is active, every element is checked, even a
      // disabled one. Otherwise the element must share the flow, be at or below the current level,
      // and be enabled.
      dhtml.writeScript("   return currentFlow < 0 || elemFlow == currentFlow && " +
                        "elemLevel <= currentLevel && !(element.disabled);\n");
      dhtml.writeScript("}\n\n");

      // get the flow number or level number from a staged parameter
      dhtml.writeScript("function getStagedNumber(requestForm, elem, isLevel) {\n");
      // Stage entries read as "form.elem:flow*level". For example, "f.p1:2*3" gives flow 2 and
      // level 3.
      dhtml.writeScript("   var stages = resource[requestForm.name + '_stage'];\n");
      dhtml.writeScript("   for(var i = 0; i < stages.length; i++) {\n");
      dhtml.writeScript("      var index = stages[i].indexOf(':');\n");
      dhtml.writeScript("      if(index >= 0) {\n");
      dhtml.writeScript("         var form = requestForm[\"req\"].value;\n");
      dhtml.writeScript("         var fullName = form + '.' + elem;\n");
      dhtml.writeScript("         var name = stages[i].substring(0, index);\n");
      dhtml.writeScript("         if(name == fullName) {\n");
      dhtml.writeScript("            var index2 = stages[i].indexOf('*');\n");
      dhtml.writeScript("            if(index2 >= 0) {\n");
      dhtml.writeScript("               try {\n");
      dhtml.writeScript("                  var number = isLevel ? stages[i].substring(index2 + 1) : " +
                        "stages[i].substring(index + 1, index2);\n");
      dhtml.writeScript("                  return parseInt(number);\n");
      dhtml.writeScript("               }\n");
      dhtml.writeScript("               catch(e) {\n");
      dhtml.writeScript("                  return -1;\n");
      dhtml.writeScript("               }\n");
      dhtml.writeScript("            }\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   return -1;\n");
      dhtml.writeScript("}\n\n");

      // get the current level number
      dhtml.writeScript("function getCurrentLevel(requestForm, elem) {\n");
      dhtml.writeScript("   var flow = getStagedNumber(requestForm, elem, false);\n");
      dhtml.writeScript("   var formElems = requestForm.elements;\n");
      dhtml.writeScript("   for(var i = 0; i < formElems.length; i++) {\n");
      dhtml.writeScript("      if(formElems[i].type == \"hidden\") {\n");
      dhtml.writeScript("         var name = \"__FENDATO_STAGE_LEVEL__\" + flow;\n");
      dhtml.writeScript("         if(formElems[i].name.indexOf(name) >= 0) {\n");
      dhtml.writeScript("            var level = formElems[i].value;\n");
      dhtml.writeScript("            try {\n");
      dhtml.writeScript("               return parseInt(level);\n");
      dhtml.writeScript("            }\n");
      dhtml.writeScript("            catch(e) {\n");
      dhtml.writeScript("               return -1;\n");
      dhtml.writeScript("            }\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   return -1;\n");
      dhtml.writeScript("}\n");

      // get the max level number
      dhtml.writeScript("function getLevelCount(requestForm, elem) {\n");
      dhtml.writeScript("   var levelCount = -1;\n");
      dhtml.writeScript("   var stages = resource[requestForm.name + '_stage'];\n");
      // Converted to a string so it compares equal to the substring taken from the stage entry.
      dhtml.writeScript("   var flow = getStagedNumber(requestForm, elem, false) + \"\";\n");
      dhtml.writeScript("   for(var i = 0; i < stages.length; i++) {\n");
      dhtml.writeScript("      var idx1 = stages[i].indexOf(':');\n");
      dhtml.writeScript("      var idx2 = stages[i].indexOf('*');\n");
      // Only entries with ':' before '*' carry a flow and level.
      dhtml.writeScript("      if(idx1 >= 0 && idx2 >= 0 && idx1 < idx2) {\n");
      dhtml.writeScript("         if(flow == stages[i].substring(idx1 + 1, idx2)) {\n");
      dhtml.writeScript("            levelCount = Math.max(levelCount, getStagedNumber(requestForm, " +
                        "elem, true));\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   return levelCount;\n");
      dhtml.writeScript("}\n");

      // format the names and values of the form elements.
      dhtml.writeScript("function encodeElements(formElems) {\n");
      dhtml.writeScript("   for(var i = 0; i < formElems.length; i++) {\n");
      dhtml.writeScript("      if(formElems[i].type=='textarea' || formElems[i].type=='text') {\n");
      dhtml.writeScript("         formElems[i]['maxLength'] = 10000;\n");
      dhtml.writeScript("         formElems[i].value = trim(formElems[i].value);\n");
      // An empty value encodes to "^null^". Encoding also lengthens text, for example 'é' to
      // '[e9]'.
      dhtml.writeScript("         formElems[i].value = byteEncode(formElems[i].value, false);\n");
      dhtml.writeScript("         formElems[i].name = trim(formElems[i].name);\n");
      dhtml.writeScript("         formElems[i].name = byteEncode(formElems[i].name, false);\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("      else if(formElems[i].type == 'checkbox') {\n");
      dhtml.writeScript("         if(isParameterCheckbox(formElems, ");
      dhtml.writeScript("            formElems[i])) {\n");
      dhtml.writeScript("            continue;\n");
      dhtml.writeScript("         }\n\n");
      // Plain checkboxes submit their checked state as the value. Parameter checkboxes keep their
      // own value.
      dhtml.writeScript("        formElems[i].value = formElems[i].checked;\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("      else if(formElems[i].type.indexOf('select') == 0) {\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("}\n\n");

      dhtml.writeScript("function isParameterCheckbox(Elems, formElem) {\n");
      dhtml.writeScript("   var param_checkbox = new Array();\n\n");

      dhtml.writeScript("   for(var i = 0; i < Elems.length; i++) {\n");
      dhtml.writeScript("      if(Elems[i].type == 'hidden') {\n");
      dhtml.writeScript("         var idx = Elems[i].name.indexOf(");
      dhtml.writeScript("            '__PARAMETER_CHECKBOX__');\n\n");
      dhtml.writeScript("         if(idx < 0) {\n");
      dhtml.writeScript("            continue;\n");
      dhtml.writeScript("         }\n\n");

      dhtml.writeScript("         var checkName = ");
      // Removes the 22-character '__PARAMETER_CHECKBOX__' marker, assuming the marker starts the
      // hidden field's name. For example, '__PARAMETER_CHECKBOX__opt' yields 'opt'.
      dhtml.writeScript("            Elems[i].name.substring(22);\n");
      dhtml.writeScript("         param_checkbox.push(checkName);\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n\n");

      dhtml.writeScript("   for(var i = 0; i < param_checkbox.length; i++) {\n");
      dhtml.writeScript("      if(param_checkbox[i] == formElem.name) {\n");
      dhtml.writeScript("         return true;\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n\n");

      dhtml.writeScript("   return false;\n");
      dhtml.writeScript("}\n\n");

      dhtml.writeScript("function getWarningMessage(formName, elemName) {\n");
      // catalog starts null and must be assigned before this runs. The localized text is placed
      // inside a single-quoted script literal.
      dhtml.writeScript("   var delfMsg = '" +
            catalog.getString("viewer.dhtml.invalidValue") + "' + " +
            "' ' + formName + '.' + elemName;\n");
      // getWarningMessages() output is spliced in as the elements of an array literal.
      dhtml.writeScript("   var allMsgs = [" + getWarningMessages() + "];\n");
      dhtml.writeScript("   var fullName = formName + '.' + elemName;\n");
      dhtml.writeScript("   for(var i = 0; i < allMsgs.length; i++) {\n");
      dhtml.writeScript("      if(allMsgs[i].indexOf(fullName) >=0) {\n");
      dhtml.writeScript("         var idx = allMsgs[i].indexOf('^_^');\n");
      dhtml.writeScript("         if(idx >= 0) {\n");
      // Warning entries read as "form.elem^_^message". The message starts 3 characters after the
      // marker. The first entry containing the qualified name wins.
      dhtml.writeScript("            return allMsgs[i].substring(idx + 3);\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   return delfMsg;\n");
      dhtml.writeScript("}\n\n");

      dhtml.writeScript("function checkRequestSubmit(requestForm) {\n");
      dhtml.writeScript("   if(!verifyAllElements(requestForm)) {\n");
      dhtml.writeScript("      return false;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   var formName = requestForm[\"req\"].value;\n");
      dhtml.writeScript("   var formName0 = requestForm.name;\n");
      dhtml.writeScript("   var formElems = requestForm.elements;\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   for(var i = 0; i < formElems.length; i++) {\n");
      // A name containing '_input' marks a date combo input. The text before the suffix names the
      // combo to check.
      dhtml.writeScript("      var idx = formElems[i].name.indexOf('_input');");
      dhtml.writeScript("\n");
      dhtml.writeScript("      if(idx >= 0) {\n");
      dhtml.writeScript("         var dateComboName = formElems[i].name.substring(0, idx);\n");
      dhtml.writeScript("         if(!checkDateCombo(requestForm, dateComboName)) {\n");
      dhtml.writeScript("            alert(getWarningMessage(formName, dateComboName));\n");
      dhtml.writeScript("            return false;\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("      if(!isInCheckingLevel(requestForm, formElems[i])) {\n");
      dhtml.writeScript("         continue;\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("      if(formElems[i].type=='textarea' || formElems[i].type=='text') {\n");
      dhtml.writeScript("         if(!isOptionalElement(formName0, formName,");
      dhtml.writeScript(" formElems[i].name) && formElems[i].value == '') {\n");
      dhtml.writeScript("            alert(getWarningMessage(formName0, formElems[i].name));\n");
      dhtml.writeScript("            return false;\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("      else if(formElems[i].type.indexOf('select') == 0) {\n");
      dhtml.writeScript("         var ops = formElems[i].options;\n");
      dhtml.writeScript("         var isSelected = false;\n\n");

      dhtml.writeScript("         for(var oi = 0; oi < ops.length; oi++){\n");
      dhtml.writeScript("            isSelected = isSelected || ");
      dhtml.writeScript("ops[oi].selected;\n");
      dhtml.writeScript("         }\n\n");

      dhtml.writeScript("         if(!isSelected) {\n");
      dhtml.writeScript("            if(!isOptionalElement(formName0,");
      dhtml.writeScript(" formName, formElems[i].name)) {\n");
      dhtml.writeScript("               alert(getWarningMessage(formName0,");
      dhtml.writeScript(" formElems[i].name));\n");
      dhtml.writeScript("               return false;\n");
      dhtml.writeScript("            }\n");
      dhtml.writeScript("            else {\n");
      // An optional select with nothing chosen gets an empty selected option, so it is still
      // submitted, with an empty value.
      dhtml.writeScript("            var opt = Element.create('option');");
      dhtml.writeScript("              opt.text=opt.innerText=opt.value='';\n");
      dhtml.writeScript("              opt.selected=true;\n");
      dhtml.writeScript("              Element.append(formElems[i], opt);\n");
      dhtml.writeScript("            }\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("\n");
      // Encoding runs only after every check passes, so the checks see raw names and values.
      // Because it renames the text elements, any later lookup by the original names would no
      // longer match.
      dhtml.writeScript("   encodeElements(formElems);\n");
      dhtml.writeScript("   return true;\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("\n");

      // check if the calendar parameter is valid
      dhtml.writeScript("function checkDateCombo(form, name) {\n");
      // A date combo with no element of that name counts as valid.
      dhtml.writeScript("   var dateCombo = form.elements[name];\n");
      dhtml.writeScript("   if(dateCombo == undefined) {\n");
      dhtml.writeScript("      return true;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   if(!isInCheckingLevel(form, dateCombo)) {\n");
      dhtml.writeScript("      return true;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   var formName = form[\"req\"].value;\n");
      dhtml.writeScript("   var formName0 = form.name;\n");
      dhtml.writeScript("   if(isOptionalElement(formName0, formName, name))");
      dhtml.writeScript("   {\n");
      dhtml.writeScript("      return true;\n");
      dhtml.writeScript("   }\n");
      // Outside the optional and level cases, only a non-empty value passes.
      dhtml.writeScript("   if(dateCombo.value != '') {\n");
      dhtml.writeScript("      return true;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   return false;\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("\n");

      dhtml.writeScript("function submitRequest(requestForm, field, name) {\n");
      dhtml.writeScript("   if(requestForm.__eventSource__) {\n");
      dhtml.writeScript("      requestForm.__submitOnChange__.value=field;\n");
      // The event source falls back to the field when no name is given.
      dhtml.writeScript("      requestForm.__eventSource__.value=name?name:field;\n");
      dhtml.writeScript("   }\n\n");
      dhtml.writeScript("   if(!checkRequestSubmit(requestForm)) {\n");
      dhtml.writeScript("      return;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   requestForm.submit();\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("function submitRequest2(requestForm, srcfield, srcValue) {\n");
      dhtml.writeScript("   if(requestForm.__eventSource__) {\n");
      // Unlike submitRequest, the source field and value are byte-encoded here.
      dhtml.writeScript("      requestForm.__eventSource__.value=byteEncode(srcfield);\n");
      dhtml.writeScript("      if(requestForm.__eventSourceValue__) {\n");
      dhtml.writeScript("         requestForm.__eventSourceValue__.value=byteEncode(srcValue);\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n\n");
      dhtml.writeScript("   if(!checkRequestSubmit(requestForm)) {\n");
      dhtml.writeScript("      return;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   requestForm.submit();\n");
      dhtml.writeScript("}\n");

      int i = 0;
      Map map = fetchOnSubmitScripts();

      // Verifiers run in the map's key iteration order.
      Iterator iterator = map.keySet().iterator();
      // Calls collect in the buffer while each verifier function is written directly, so
      // verifyAllElements follows all of them in the script.
      StringBuffer buffer = new StringBuffer();

      buffer.append("\n // verify all elements\n");
      buffer.append("function verifyAllElements(form) {\n");
      // The date-format check runs before the per-element verifiers. The emitted call expects a
      // verifyDateFormat0 function on the page.
      if(hasDateField) {
         buffer.append("   if(!verifyDateFormat0(form)) {");
         buffer.append("      return false;");
         buffer.append("   }");
      }
      // Any exception thrown by a verifier is alerted and blocks the submit.
      buffer.append("   try {\n");

      while(iterator.hasNext()) {
         String elem = (String) iterator.next();
         // This call uses the counter before the increment on the function definition below, so
         // verifyAllElements calls verify0, verify1 and so on, matching the names of the functions
         // written.
         buffer.append("      if(!verify" + i + "(form)) {\n");
         buffer.append("         return false;\n");
         buffer.append("      }\n");

         String script = (String) map.get(elem);
         // The key is written into a script line comment, so a line break in it would end the
         // comment.
         dhtml.writeScript("\n// verify element [" + elem + "]\n");
         dhtml.writeScript("function verify" + i++ + "(form) {\n");
         dhtml.writeScript(script);
         dhtml.writeScript("\n}\n");
      }

      buffer.append("   } catch(ex) {\n");
      buffer.append("      alert(ex);\n");
      buffer.append("      return false;\n");
      buffer.append("   }\n");
      buffer.append("\n");
      buffer.append("   return true;\n");
      buffer.append("}\n");

      dhtml.writeScript(buffer.toString());

      Map map1 = fetchOnClickHTMLScripts();

      for (String elem : (Set<String>) map1.keySet()) {
         String script = (String) map1.get(elem);

         dhtml.writeScript("\n// onclick script for element [" + elem + "]\n");
         // The key becomes part of a function name, so it must consist of identifier characters.
         dhtml.writeScript("function click" + elem + "() {\n");
         dhtml.writeScript(script + "\n");
         dhtml.writeScript("}\n");
      }
   }

   /**
    * Display labels, indexed in parallel with formatOpts.
    */
   private String[] formatStrs;
   private void writeExportMailJS() {
      // A comma-separated list of format options chooses and orders the menu entries. When it
      // yields no entries, every format is listed in formatTypes order.
      String[] ss = Tool.split(SreeEnv.getProperty("export.menu.options"), ',');
      String[] formatOpts = PageGenerator.formatOpts;
      String[] formatStrs = this.formatStrs;
      ArrayList list = new ArrayList();
      ArrayList list1 = new ArrayList();

      if(ss.length == 0) {
         // The same index addresses formatTypes, formatOpts and formatStrs.
         for(int i = 0; i < formatOpts.length; i++) {
            ExportType type = Builder.getExportType(formatTypes[i]);

            if(type.isExportSupported()) {
               list.add(new Integer(i));
            }

            if(type.isMailSupported()) {
               list1.add(new Integer(i));
            }
         }
      }
      else {
         // Menus follow the property's order. Names that match no option are ignored, and a
         // repeated name adds its option twice.
         for(int i = 0; i < ss.length; i++) {
            for(int j = 0; j < formatOpts.length; j++) {
               if(ss[i].equals(formatOpts[j])) {
                  ExportType type = Builder.getExportType(formatTypes[j]);

                  if(type.isExportSupported()) {
                     list.add(new Integer(j));
                  }

                  if(type.isMailSupported()) {
                     list1.add(new Integer(j));
                  }

                  break;
               }
            }
         }
      }

      dhtml.writeScript("function generateExportMenus() { var sel = '';\n");

      for(int i = 0; i < list.size(); i++) {
         int j = ((Integer) list.get(i)).intValue();
         String opt = formatOpts[j];
         String name = formatStrs[j];
         // The first listed option is preselected.
         dhtml.writeScript("sel += \"<option value='" + opt + "'" +
                           (i == 0 ? " selected" : "") + ">" + name + "</option>\";\n");
      }

      dhtml.writeScript(" return sel; };\n");

      dhtml.writeScript("function generateMailMenus() { var sel = '';\n");

      for(int i = 0; i < list1.size(); i++) {
         int j = ((Integer) list1.get(i)).intValue();
         String opt = formatOpts[j];
         String name = formatStrs[j];
         dhtml.writeScript("sel += \"<option value='" + opt + "'" +
                           (i == 0 ? " selected" : "") + ">" + name + "</option>\";\n");
      }

      dhtml.writeScript(" return sel; };\n");
   }

   static final int[] formatTypes = Builder.getSupportedExportTypes();
   /**
    * Sized to match formatTypes. Entries stay null until assigned.
    */
   static final String[] formatOpts = new String[formatTypes.length];
}
