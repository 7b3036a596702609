function reloadReport$(key)() {
   window.location.replace("$(uri)op=Page&ID=$(id)&pn=$(pn)&mode=$(mode)&uPageID=$(uPageID)");
}

window.setTimeout("reloadReport$(key)()", $(retryInterval));
