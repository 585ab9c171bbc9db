/*
 * Declares an empty package-private class with no members.
 */
package unnamed;

class EmptyMarker {
}
