package unnamed;

import java.util.Comparator;

/**
 * Orders emoticon shortcuts longest first (then alphabetically), so a shortcut is replaced before
 * any shorter one it contains, e.g. ":-))" before ":-)".
 */
class ShortcutComparator implements Comparator {
    public final int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
        if (s1.length() != s2.length()) {
            // Lengths are never negative, so the subtraction cannot overflow. E.g. ":-))" (4)
            // against ":-)" (3) gives -1, which puts the longer one first.
            return s2.length() - s1.length();
        }
        return s1.compareTo(s2);
    }
}
