// The servlet's byte encoding of names and values (Tool.byteEncode): each
// character other than a letter, digit, '_' or '.' is written as ~ and its
// four hex digits.
function byteEncode2(str) {
   return str == null ? "" : String(str).replace(/[^A-Za-z0-9_.]/g, function(c) {
      return "~" + ("000" + c.charCodeAt(0).toString(16)).slice(-4);
   });
}

// the name the parameter pages call (their byteEncodeValues)
var byteEncode = byteEncode2;

function byteDecode(str) {
   return str == null ? "" : String(str).replace(/~([0-9a-fA-F]{4})/g, function(m, h) {
      return String.fromCharCode(parseInt(h, 16));
   });
}
