package fendato.sree.web;

import fendato.sree.RepletParameters;
import fendato.sree.RepletRequest;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.security.SRPrincipal;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Element;

public class RepletService extends WebService {

   /**
    * Check and convert date values between locale specific and default
    * formats, writing the result as an AJAX response.
    */
   private int processCheckDateFormat(ServiceRequest req,
                                      ServiceResponse response)
      throws Exception
   {
      // All locale-specific parsing and formatting below uses the locale stored on the principal.
      Locale locale = Catalog.parseLocale(((SRPrincipal)req.getPrincipal()).getProperty("locale"));
      InputStream inputStream = req.getInputStream();
      Element root = (Element) Tool.parseXML(inputStream).getFirstChild();
      XMLContainer xmlContainer = XMLContainer.createXMLContainer(root);
      XMLContainer result = new XMLContainer();
      String val = req.getParameter("action");
      if ("verifyForm".equals(val)) {
         String exMsg = null;
         int loopCnt = 0;
         String countValue = (String) xmlContainer.get("count");
         // A missing count means no fields are checked and an empty result is written; a
         // non-numeric count throws out of this method.
         loopCnt = countValue == null ? 0 : Integer.parseInt(countValue);

         for (int i = 0; i < loopCnt; i++) {
            String dateType = (String) xmlContainer.get("dateType" + i);
            String strDate = (String) xmlContainer.get("displayValue" + i);
            String targetFormat = (String) xmlContainer.get("specFormat" + i);
            // Accepted values go back in a fixed layout chosen by dateType; anything other than
            // "Time" or "Date" gets the full date-time pattern.
            String defaultFormat = "Time".equals(dateType) ? "HH:mm:ss" :
               "Date".equals(dateType) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            String formattedDate = null;
            boolean isError = false;

            try {
               SimpleDateFormat targetSDF = Tool.createDateFormat(targetFormat, locale);
               Date date = targetSDF.parse(strDate);
               String dateStr = targetSDF.format(date);

               // Reformatting the parsed date and comparing it with the input rejects any text
               // that does not match the pattern exactly; parse(String) stops at the first unused
               // character, so "01/02/2020x" with "MM/dd/yyyy" parses but reformats to
               // "01/02/2020" and fails here.
               if (!dateStr.equals(strDate)) {
                  isError = true;
               }
               else {
                  SimpleDateFormat defaultSDF = Tool.createDateFormat(defaultFormat);
                  formattedDate = defaultSDF.format(date);
               }
            }
            catch (Exception e) {
               SreeLog.print(e, 3);
               isError = true;
            }

            if (isError) {
               Catalog catalog = Catalog.getCatalog();
               String note2 = catalog.getString(
                  "viewer.replet.wrongDateFmt.note2", targetFormat);
               SimpleDateFormat csvdf =
                  Tool.createDateFormat(targetFormat, locale);
               // The example in the message is the current moment in the expected pattern and the
               // user's locale.
               String fmt = csvdf.format(new Date());
               note2 += " E.g: " + fmt;
               exMsg = catalog.getString("viewer.replet.wrongDateFmt.note3",
                  xmlContainer.get("id" + i)) + "\n" + note2;
               // Only the first bad field is reported, and the results already collected for
               // earlier fields are not sent, because the error text replaces the whole response.
               break;
            }
            else {
               result.put("id" + i, (String) xmlContainer.get("id" + i));
               result.put("result" + i, formattedDate);
            }
         }

         if (exMsg == null) {
            HTMLUtil.writeAJAXResult(result, response);
         }
         else {
            HTMLUtil.writeAJAXResult(exMsg, response);
         }
      }
      else if("setLocale".equals(val)) {
         String format = (String) xmlContainer.get("format");
         String value = (String) xmlContainer.get("value");
         String newValue = "";

         try {
            // Converts from the English rendering of the pattern to the user's locale;
            // removeLocale does the reverse.
            Date date = Tool.createDateFormat(format, Locale.ENGLISH).parse(value);
            newValue = Tool.createDateFormat(format, locale).format(date);
         }
         catch(Exception e) {
         }

         result.put("result", newValue);
         HTMLUtil.writeAJAXResult(result, response);
      }
      else if("removeLocale".equals(val)) {
         String format = (String) xmlContainer.get("format");
         String value = (String) xmlContainer.get("value");
         String newValue = "";

         try {
            Date date = Tool.createDateFormat(format, locale).parse(value);
            newValue = Tool.createDateFormat(format, Locale.ENGLISH).format(date);
         }
         catch(Exception e) {
         }

         result.put("result", newValue);
         HTMLUtil.writeAJAXResult(result, response);
      }
      else if("formatToDefault".equals(val)) {
         String defaultFormat = (String) xmlContainer.get("defaultFmt");
         String format = (String) xmlContainer.get("format");
         String value = (String) xmlContainer.get("value");
         String newValue = "";

         try {
            // Both patterns use English, so only the layout changes, from format to defaultFmt;
            // formatToSpecific goes the other way.
            Date date = Tool.createDateFormat(format, Locale.ENGLISH).parse(value);
            newValue = Tool.createDateFormat(defaultFormat, Locale.ENGLISH).format(date);
         }
         catch(Exception e) {
         }

         result.put("result", newValue);
         HTMLUtil.writeAJAXResult(result, response);
      }
      else if("formatToSpecific".equals(val)) {
         String defaultFormat = (String) xmlContainer.get("defaultFmt");
         String format = (String) xmlContainer.get("format");
         String value = (String) xmlContainer.get("value");
         String newValue = "";

         try {
            Date date = Tool.createDateFormat(defaultFormat, Locale.ENGLISH).parse(value);
            newValue = Tool.createDateFormat(format, Locale.ENGLISH).format(date);
         }
         catch(Exception e) {
         }

         result.put("result", newValue);
         HTMLUtil.writeAJAXResult(result, response);
      }

      // Every action, and an unknown action that writes nothing, returns 1.
      return 1;
   }

   /**
    * Generate the response, with the last flag of the full form set to false.
    */
   protected int generate(Object id, RepletRequest repletRequest,
                          ServiceRequest req, ServiceResponse response,
                          String type, String browser, int user)
      throws IOException, RemoteException
   {
      // Passes false for the last flag of the full form.
      return generate(id, repletRequest, req, response, type, browser, user, false);
   }

   /**
    * Replace the string parameters of the request with their type specific
    * parameter values.
    */
   private int fixRepletRequest(RepletParameters info, ServiceRequest req,
                                RepletRequest srcRequest, RepletRequest request, Map unknownList,
                                DHTMLPage page, int result)
   {
      String reportPath = req.getParameter("req");
      boolean formSubmit = "true".equals(req.getParameter("__PARAMETER_DIALOG__")) ||
         req.getParameter("__FENDATO_PARAMETER_SHEET__") != null;

      for(int i = 0; i < info.getParameterCount(); i++) {
         RepletParameters.Parameter parameter = info.getParameter(i);
         String text = srcRequest.getString(parameter.name);
         Object param = srcRequest.getParameter(parameter.name);

         // A parameter listed in unknownList and not submitted is cleared explicitly instead of
         // taking a default.
         if(unknownList.containsKey(Tool.byteDecode(reportPath + "." +
                parameter.name)) && param == null)
         {
            request.setParameter(parameter.name, null);
            continue;
         }

         if(param == null) {
            // A hidden parameter gets its default only when the request does not already hold a
            // value for it.
            if(!parameter.isVisible() && !request.contains(parameter.name)) {
               request.setParameter(parameter.name, parameter.getDefaultValue());
            }

            // On a form submission an absent boolean is taken as false, since the form sends
            // nothing for it.
            if(parameter instanceof RepletParameters.BooleanParameter && formSubmit) {
               request.setParameter(parameter.name, Boolean.FALSE); // default
            }

            continue;
         }

         // Values that are already typed are kept as they are; list and option parameters always
         // hold an array, so a single value is wrapped, e.g. 5 becomes {5}.
         if(!(param instanceof String)) {
            if((parameter instanceof RepletParameters.ListParameter ||
                    parameter instanceof RepletParameters.OptionParameter) &&
               !(param instanceof Object[]))
            {
               request.setParameter(parameter.name, new Object[] { param });
            }
            else {
               request.setParameter(parameter.name, param);
            }

            continue;
         }

         if(parameter instanceof RepletParameters.SimpleParameter) {
            RepletParameters.SimpleParameter sprm = (RepletParameters.SimpleParameter) parameter;
            try {
               // An empty string clears the parameter instead of being parsed.
               param = (param != null && !param.equals("")) ?
                  sprm.parse(param.toString()) : null;
               request.setParameter(parameter.name, param);
            }
            catch(Throwable ex) {
               SreeLog.print(ex, 4);
               result = 1;
               // The first value that fails to parse writes an error page and stops; later
               // parameters are left unconverted and 1 is returned.
               page.writeBody(getErrorMsg("Format error: " + escapeHTML(text)));
               return result;
            }
         }
         else if(parameter instanceof RepletParameters.PasswordParameter ||
            parameter instanceof RepletParameters.TextAreaParameter)
         {
            // Password and text area parameters are never set to null; a missing text becomes "".
            request.setParameter(parameter.name, text == null ? "" : text);
         }
         else if(parameter instanceof RepletParameters.BooleanParameter) {
            boolean b = param != null &&
               param.toString().equalsIgnoreCase("true");
            request.setParameter(parameter.name, new Boolean(b));
         }
         else if(parameter instanceof RepletParameters.ChoiceParameter) {
            if(param != null) {
               Object[] values = ((RepletParameters.ChoiceParameter) parameter).values;
               request.setParameter(parameter.name,
                                    findObject(text, values));
            }
         }
         else if(parameter instanceof RepletParameters.ListParameter) {
            Object[] arr = new Object[0];

            if(text != null) {
               // All submitted values are used, not just text; each is byte-decoded before it is
               // matched against the allowed values.
               String[] s = req.getParameterValues(parameter.name);

               // With no submitted values the parameter is set to an empty array.
               if(s != null) {
                  arr = new Object[s.length];
               }

               Object[] values = ((RepletParameters.ListParameter) parameter).values;

               for(int j = 0; j < arr.length; j++) {
                  s[j] = Tool.byteDecode(s[j]);
                  arr[j] = findObject(s[j], values);
               }
            }

            request.setParameter(parameter.name, arr);
         }
         else if(parameter instanceof RepletParameters.RadioParameter) {
            if(text != null) {
               Object[] values = ((RepletParameters.RadioParameter) parameter).values;
               request.setParameter(parameter.name,
                                    findObject(text, values));
            }
         }
         else if(parameter instanceof RepletParameters.OptionParameter) {
            Object[] arr = new Object[0];

            if(text != null) {
               String[] s = req.getParameterValues(parameter.name);

               if(s != null) {
                  arr = new Object[s.length];
               }

               Object[] values = ((RepletParameters.OptionParameter) parameter).values;

               for(int j = 0; j < arr.length; j++) {
                  s[j] = Tool.byteDecode(s[j]);
                  arr[j] = findObject(s[j], values);
               }
            }

            request.setParameter(parameter.name, arr);
         }
         else if(parameter instanceof RepletParameters.DateParameter) {
            // Empty text leaves the parameter unchanged in the target request.
            if(text.length() > 0) {
               try {
                  Date date = Tool.parseDate(text);
                  request.setParameter(parameter.name, new java.sql.Date(date.getTime()));
               }
               catch(Throwable ex) {
                  SreeLog.print(ex, 4);
                  result = 1;
                  page.writeBody(getErrorMsg("Format error: " + escapeHTML(text)));
                  return result;
               }
            }
         }
         else if(parameter instanceof RepletParameters.DateTimeParameter) {
            if(text.length() > 0) {
               try {
                  Date date = Tool.parseDateTime(text);
                  request.setParameter(parameter.name, new Timestamp(date.getTime()));
               }
               catch(Throwable ex) {
                  SreeLog.print(ex, 4);
                  result = 1;
                  page.writeBody(getErrorMsg("Format error: " + escapeHTML(text)));
                  return result;
               }
            }
         }
         else if(parameter instanceof RepletParameters.TimeParameter) {
            if(text.length() > 0) {
               try {
                  Date date = Tool.parseTime(text);
                  request.setParameter(parameter.name, new Time(date.getTime()));
               }
               catch(Throwable ex) {
                  SreeLog.print(ex, 4);
                  result = 1;
                  page.writeBody(getErrorMsg("Format error: " + escapeHTML(text)));
                  return result;
               }
            }
         }
      }

      return result;
   }

   /**
    * Encode the HTML special characters of a plain text value.
    */
   private static String escapeHTML(String str) {
      // A null input is escaped as the text "null".
      String s = String.valueOf(str);
      StringBuilder sb = new StringBuilder(s.length());

      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);

         switch(c) {
         case '&': sb.append("&amp;"); break;
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&#39;"); break;
         default: sb.append(c);
         }
      }

      return sb.toString();
   }

}
