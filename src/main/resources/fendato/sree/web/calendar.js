// The calendar of a date field of the search and explorer pages (the same
// as internal/markup/jscomponent.js of the report pages): opens the calendar
// editor, which hands the chosen date to setCalendarDate.

var calendarField = null, calendarFormat = null, calendarSubmit = false;

// name: the field; servlet: the servlet URL; fmt: the date pattern (y, M, d);
// submit: submit the field's form when set; form: the form's name
function showCalendar(name, servlet, fmt, submit, form, editable) {
   var forms = form != null && form != "" ? [document.forms[form]] : document.forms;

   for(var i = 0; i < forms.length; i++) {
      if(forms[i] != null && forms[i].elements[name] != null) {
         calendarField = forms[i].elements[name];
         break;
      }
   }

   calendarFormat = fmt;
   calendarSubmit = submit == true;
   window.open(servlet + (servlet.indexOf("?") >= 0 ? "&" : "?") +
               "op=editor&action=calendar", "calendar", "width=260,height=280,resizable=yes");
}

// set the field to the date in its pattern
function setCalendarDate(year, month, day) {
   var two = function(n) {
      return n < 10 ? "0" + n : "" + n;
   };
   var fmt = calendarFormat == null || calendarFormat == "" ? "yyyy-MM-dd" : calendarFormat;
   calendarField.value = fmt.replace(/y+/, year).replace(/M+/, two(month))
      .replace(/d+/, two(day));

   if(calendarSubmit) {
      calendarField.form.submit();
   }
}
