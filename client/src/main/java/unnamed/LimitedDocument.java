package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain document that holds at most a given number of characters; an insert is cut to what
 * still fits.
 */
class LimitedDocument extends PlainDocument {
    private int maxLength;

    LimitedDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    public final void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        if (text == null) {
            return;
        }
        // With maxLength 10 and 8 characters held, room is 2, so inserting "abcd" adds only "ab".
        // Null text or no room adds nothing.
        int room = maxLength - getLength();
        if (room <= 0) {
            return;
        }
        if (text.length() > room) {
            text = text.substring(0, room);
        }
        super.insertString(offset, text, attributes);
    }
}
