// The search of a report's pages (SearchService). A search condition is sent
// as scStr, byte-encoded: the table columns separated by "~", then after
// "!@#$%" the target, match case and whole word flags separated by "~", then
// each item after "!@#$%": logic~column~comparator~value~type (comparator: an
// index of contains, does not contain, matches, starts with, ends with,
// equals, does not equal, greater, less, greater or equal, less or equal; for
// a date, time or timestamp value (type 3, 2, 1): of equals ... less or equal).

var SC_SEP = "!@#$%";

function scDecode(str) {
   return str.replace(/~([0-9a-fA-F]{4})/g, function(m, h) {
      return String.fromCharCode(parseInt(h, 16));
   });
}

function scEncode(str) {
   return str.replace(/[^A-Za-z0-9_.]/g, function(c) {
      return "~" + ("000" + c.charCodeAt(0).toString(16)).slice(-4);
   });
}

// the table columns of a search condition (the form's searchCondition)
function scColumns(form) {
   var sc = scDecode(form.searchCondition.value);
   var cols = sc.substring(0, sc.indexOf(SC_SEP));
   return cols == "" ? [] : cols.split("~");
}

// post the search of the form: the items are [logic, column, comparator,
// value, type] with a value
function submitSearch(form, items) {
   var sc = scColumns(form).join("~") + SC_SEP + form.target.value + "~" +
      (form.matchCase.checked ? "true" : "false") + "~" +
      (form.wholeWord.checked ? "true" : "false");
   var count = 0;

   for(var i = 0; i < items.length; i++) {
      if(items[i][3] != "") {
         sc += SC_SEP + items[i].join("~");
         count++;
      }
   }

   if(count == 0) {
      alert("Enter a value to search for.");
      return false;
   }

   form.scStr.value = scEncode(sc);
   form.submit();
   return false;
}

// the simple search: the word anywhere in the report
function simpleSearch(form) {
   return submitSearch(form, [["and", "", "0", form.value.value, "0"]]);
}

// the advanced search: each row of the form (logicN, columnN, operN, valueN,
// typeN) with a value
function advancedSearch(form, rows) {
   var items = [];

   for(var i = 0; i < rows; i++) {
      items.push([form.elements["logic" + i].value, form.elements["column" + i].value,
                  form.elements["oper" + i].value, form.elements["value" + i].value,
                  form.elements["type" + i].value]);
   }

   return submitSearch(form, items);
}

// fill the column lists of the advanced search
function fillColumns(form, rows) {
   var cols = scColumns(form);

   for(var i = 0; i < rows; i++) {
      var select = form.elements["column" + i];

      for(var j = 0; j < cols.length; j++) {
         if(cols[j] != "") {
            select.options[select.options.length] = new Option(cols[j], cols[j]);
         }
      }
   }
}

// mark the result row clicked
function select(cell) {
   var cells = document.getElementsByTagName("td");

   for(var i = 0; i < cells.length; i++) {
      cells[i].style.fontWeight = "normal";
   }

   cell.style.fontWeight = "bold";
}
