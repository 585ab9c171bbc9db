/*
 * Wraps a font point size for a combo box and compares it with other elements or with any object
 * whose string form is a number. A static table maps each supported size string to a combo index
 * string.
 */
package unnamed;

import java.util.Hashtable;

public class FontSizeComboElement {
    int size;
    public static final int[] SIZES = { 12, 14, 18, 24, 32 };

    public static Hashtable pointToIndex;

    static {

        pointToIndex = new Hashtable();

        // Entry a maps to index a + 3, so "12"→"3", "14"→"4", "18"→"5", "24"→"6" and "32"→"7".
        for (int a = 0; a < SIZES.length; a++) {
            pointToIndex.put(String.valueOf(SIZES[a]), String
                    .valueOf(a + 3));
        }
    }

    public final String toString() {
        return String.valueOf(size);
    }

    public final boolean equals(Object o) {
        if (o instanceof FontSizeComboElement) {
            System.out
                    .println("FontSizeComboElement.equals(FontSizeComboElement): "
                            + this.getPoints()
                            + " ?= "
                            + ((FontSizeComboElement) o).getPoints()
                            + " -> "
                            + (this.getPoints() == ((FontSizeComboElement) o)
                                    .getPoints()));
            return this.getPoints() == ((FontSizeComboElement) o).getPoints();
        }
        // Any non-null object that is not an element is compared by parsing its toString as an
        // int, so a non-numeric string throws NumberFormatException; null fails both instanceof
        // tests and gives false.
        if (o instanceof Object) {
            System.out.println("FontSizeComboElement.equals(Object): "
                    + String.valueOf(this.getPoints()) + " ?= " + o.toString()
                    + " -> "
                    + (this.getPoints() == Integer.parseInt(o.toString())));
            return this.getPoints() == Integer.parseInt(o.toString());
        }

        return false;
    }

    public final int getValue() {
        return size;
    }

    /**
     * A size that is not in SIZES has no table entry, so parseInt receives null and throws
     * NumberFormatException.
     */
    public final int getComboIndex() {
        return Integer.parseInt((String) pointToIndex.get(String
                .valueOf(size)));
    }

    public final int getPoints() {
        return size;
    }
}
