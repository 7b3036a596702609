// What browser shows the page: the pages choose their script and markup by it.
var isIE = navigator.userAgent.indexOf("MSIE") >= 0 ||
   navigator.userAgent.indexOf("Trident") >= 0;
var isNS = !isIE;
