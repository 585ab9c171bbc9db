/*
 * Pairs a display label with an int value; combo boxes show the label through toString.
 */
package unnamed;

public final class ComboItem {

	private int value;
	private String label;

	public ComboItem(String label, int value) {
		this.label = label;
		this.value = value;
	}

	public final String toString() {
		return label;
	}

	public final int getValue() {
		return value;
	}
}
