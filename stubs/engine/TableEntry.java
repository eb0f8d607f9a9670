// Stand-in for an unidentified library's table entry, kept under the tree's name: only handed on.
package engine;

public class TableEntry {}
