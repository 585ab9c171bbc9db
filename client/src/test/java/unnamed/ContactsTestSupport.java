package unnamed;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * What the contact list tests do as a user does: pick a menu item of the contact list window, answer the
 * input or confirm box it opens, select a row of the contact tree, read the tree as it is drawn.
 */
class ContactsTestSupport {
    static Communicator comm() {
        return (Communicator) ClientTestSupport.showing(Communicator.class);
    }

    /** The item with that text in the named menu of the window's menu bar (submenus included), the menu opened. */
    static AbstractButton item(final Communicator c, final String menu, final String text) throws Exception {
        final AbstractButton[] item = new AbstractButton[1];
        UiSupport.onEdt(new Runnable() {
            public void run() {
                for (int i = 0; i < c.getJMenuBar().getMenuCount(); i++) {
                    JMenu m = c.getJMenuBar().getMenu(i);
                    if (m.getText().equals(menu)) {
                        m.setSelected(true);
                        item[0] = UiSupport.button(m, text);
                        m.setSelected(false);
                    }
                }
            }
        });
        return item[0];
    }

    /** Clicks the menu item later, as it may open a modal box. */
    static void menu(String menu, String text) throws Exception {
        UiSupport.clickLater(item(comm(), menu, text));
    }

    /** The showing option pane box (input, message or confirm), waited for. */
    static JDialog optionBox() throws Exception {
        return (JDialog) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i] instanceof JDialog && ws[i].isShowing()
                            && UiSupport.find(ws[i], JOptionPane.class) != null) {
                        return ws[i];
                    }
                }
                return null;
            }
        }, 10000);
    }

    /** Types the text (when given) into the showing box and presses its button; returns the box's message. */
    static String answer(final String text, String button) throws Exception {
        final JDialog d = optionBox();
        final JOptionPane pane = (JOptionPane) UiSupport.find(d, JOptionPane.class);
        if (text != null) {
            UiSupport.onEdt(new Runnable() {
                public void run() {
                    ((JTextField) UiSupport.find(pane, JTextField.class)).setText(text);
                }
            });
        }
        UiSupport.click(UiSupport.button(d, button));
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(!d.isShowing());
            }
        }, 5000);
        return String.valueOf(pane.getMessage());
    }

    static JTree tree() {
        return (JTree) UiSupport.find(comm().contactPanel, JTree.class);
    }

    /** Selects the row drawn with that text and clicks it. */
    static void select(final String shown) throws Exception {
        UiSupport.onEdt(new Runnable() {
            public void run() {
                JTree t = tree();
                for (int i = 0; i < t.getRowCount(); i++) {
                    if (t.getPathForRow(i).getLastPathComponent().toString().equals(shown)) {
                        t.setSelectionRow(i);
                        MouseEvent e = new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false);
                        MouseListener[] ls = t.getMouseListeners();
                        for (int j = 0; j < ls.length; j++) {
                            ls[j].mouseClicked(e);
                        }
                        return;
                    }
                }
                throw new IllegalStateException("no row " + shown);
            }
        });
    }

    /** The node of the row drawn with that text, or null. */
    static BuddyListTreeNode node(String shown) {
        JTree t = tree();
        for (int i = 0; i < t.getRowCount(); i++) {
            if (t.getPathForRow(i).getLastPathComponent().toString().equals(shown)) {
                return (BuddyListTreeNode) t.getPathForRow(i).getLastPathComponent();
            }
        }
        return null;
    }

    /** The rows as drawn: groups as is, members indented by two spaces. */
    static List rows() throws Exception {
        final List rows = new ArrayList();
        UiSupport.onEdt(new Runnable() {
            public void run() {
                JTree t = tree();
                for (int i = 0; i < t.getRowCount(); i++) {
                    TreePath path = t.getPathForRow(i); // taken once: drawing a row may change the rows
                    Object node = path.getLastPathComponent();
                    Component r = t.getCellRenderer().getTreeCellRendererComponent(t, node, false,
                            t.isExpanded(i), t.getModel().isLeaf(node), i, false);
                    rows.add((path.getPathCount() > 2 ? "  " : "") + ((JLabel) r).getText());
                }
            }
        });
        return rows;
    }

    /** Waits until the tree shows exactly these rows. */
    static void waitForRows(final List expected) throws Exception {
        ClientTestSupport.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(rows().equals(expected));
            }

            public String toString() {
                try {
                    return "rows " + expected + ", shown " + rows();
                } catch (Exception e) {
                    return e.toString();
                }
            }
        }, 10000);
    }

    /** Waits until the row is shown (or gone); rows of members are indented by two spaces. */
    static void waitForRow(final String row, final boolean shown) throws Exception {
        ClientTestSupport.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(rows().contains(row) == shown);
            }

            public String toString() {
                try {
                    return "row " + row + (shown ? " shown" : " gone") + ", shown " + rows();
                } catch (Exception e) {
                    return e.toString();
                }
            }
        }, 10000);
    }

    /** Adds the user to the selected row's group with File, Add users by ID. */
    static void addById(String row, String id) throws Exception {
        select(row);
        menu("File", "Add users by ID");
        answer(id, "OK");
    }
}
