// Page-side script of the reader; pages listen for bear-<command> events on document.
var polar = {};
