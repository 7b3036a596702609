// The position of a mouse event on the page (IE); the menus of
// internal/markup/menu.js open there.
function menuEventPosition(event) {
   event = event ? event : window.event;
   return {x: event.clientX + document.body.scrollLeft,
           y: event.clientY + document.body.scrollTop};
}
