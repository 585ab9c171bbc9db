package unnamed;

import java.awt.Color;

/**
 * The colors offered for text and for backgrounds. Combo boxes are filled from these tables in
 * order, so a combo index is an index here.
 */
public final class ColorTable {
    /** Text colors; black, the default, first. */
    public static final ColorOption[] colors = {
        new ColorOption("Color_Black", Color.black),
        new ColorOption("Color_Gray", Color.gray),
        new ColorOption("Color_Red", new Color(0xcc, 0x00, 0x00)),
        new ColorOption("Color_Orange", new Color(0xff, 0x66, 0x00)),
        new ColorOption("Color_Green", new Color(0x00, 0x80, 0x00)),
        new ColorOption("Color_Teal", new Color(0x00, 0x80, 0x80)),
        new ColorOption("Color_Blue", new Color(0x00, 0x00, 0xcc)),
        new ColorOption("Color_Navy", new Color(0x00, 0x00, 0x80)),
        new ColorOption("Color_Purple", new Color(0x80, 0x00, 0x80)),
        new ColorOption("Color_Brown", new Color(0x80, 0x40, 0x00))
    };

    /** Background colors; white, the default, first. */
    public static final ColorOption[] backgroundColors = {
        new ColorOption("Color_White", Color.white),
        new ColorOption("Color_LightGray", new Color(0xe0, 0xe0, 0xe0)),
        new ColorOption("Color_LightYellow", new Color(0xff, 0xff, 0xcc)),
        new ColorOption("Color_LightGreen", new Color(0xcc, 0xff, 0xcc)),
        new ColorOption("Color_LightBlue", new Color(0xcc, 0xe5, 0xff)),
        new ColorOption("Color_Pink", new Color(0xff, 0xcc, 0xe5))
    };

    private ColorTable() {
    }

    /** Index of the entry with the color; 0 (the default entry) when none has it. */
    public static final int indexOf(Object[] table, Color color) {
        for (int i = 0; i < table.length; i++) {
            // Every element must be a ColorOption, or the cast throws ClassCastException. A null
            // color never matches, because Color.equals returns false for null.
            if (((ColorOption) table[i]).getColor().equals(color)) {
                return i;
            }
        }
        // A stored color that is no longer listed maps to entry 0, which is black for text colors
        // and white for backgrounds.
        return 0;
    }
}
