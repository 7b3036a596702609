// The position of a mouse event on the page (browsers other than IE); the
// menus of internal/markup/menu.js open there.
function menuEventPosition(event) {
   return {x: event.pageX, y: event.pageY};
}
