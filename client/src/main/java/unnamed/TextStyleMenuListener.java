/*
 * When the owning RoomFrame's style menu opens, sets its bold, italic and underline items, and its
 * color and size radio items, to match the compose editor of the selected room. It does nothing if
 * that room has no editor pane.
 */
package unnamed;

import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class TextStyleMenuListener implements MenuListener {
  private final RoomFrame owner;

  TextStyleMenuListener(RoomFrame owner) {
    this.owner = owner;
  }

  public void menuCanceled(MenuEvent e) {
  }

  public void menuDeselected(MenuEvent e) {
  }

  public void menuSelected(MenuEvent e) {
    RoomView selected = RoomFrame.getRoomView(owner).getSelectedRoom();

    JTextPane ap = selected.getComposePanel().getEditor().getEditor();
    if (ap == null)
      return;

    RoomFrame.getBoldItem(owner).setSelected(EditorUtil.isBold(ap));
    RoomFrame.getItalicItem(owner).setSelected(EditorUtil.isItalic(ap));
    RoomFrame.getUnderlineItem(owner).setSelected(EditorUtil.isUnderline(ap));

    // getRGB returns ARGB, so substring(2) drops the alpha byte. Opaque red 0xFFFF0000 gives
    // ffff0000, then ff0000, which matches an item named foreground-color-ff0000.
    String color = Integer.toHexString(EditorUtil.getFontColor(ap).getRGB()).substring(2);
    String colorCmd = "foreground-color-" + color;
    // The first item whose action name matches is selected; with no match the menu keeps its
    // previous choice.
    for (int i = 0; i < RoomFrame.getFontColorMenu(owner).getItemCount(); i++) {
      if (((String)(((JRadioButtonMenuItem)(RoomFrame.getFontColorMenu(owner).getItem(i))).
                    getAction().getValue("Name"))).equals(colorCmd)) {
        ((JRadioButtonMenuItem)(RoomFrame.getFontColorMenu(owner).getItem(i))).setSelected(true);
        break;
      }
    }

    // Size items are matched on names such as font-size-12, built from the editor's current size.
    colorCmd = "font-size-" + EditorUtil.getFontSize(ap);
    for (int i = 0; i < RoomFrame.getFontSizeMenu(owner).getItemCount(); i++) {
      if (((String)(((JRadioButtonMenuItem)(RoomFrame.getFontSizeMenu(owner).getItem(i))).
                    getAction().getValue("Name"))).equals(colorCmd)) {
        ((JRadioButtonMenuItem)(RoomFrame.getFontSizeMenu(owner).getItem(i))).setSelected(true);
        return;
      }
    }

  }

}
