// Loaded by the parameter forms that hold date fields; the forms call no
// function of it (each date field carries its pattern in <name>_tformat).
