/**
 * Holds an integer screen position, as returned by Transform.apply.
 */
class Point2 { public int x,y; }
