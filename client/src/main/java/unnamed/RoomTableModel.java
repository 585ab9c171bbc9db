/*
 * Read-only Swing table model over the owner panel's question list, where each row is a Vector and
 * three columns show fixed elements of it.
 */
package unnamed;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class RoomTableModel extends AbstractTableModel {

   private final QuestionPanel owner;

   private RoomTableModel(QuestionPanel questionpanel) {
      owner = questionpanel;

   }

   public final int getRowCount() {
       return QuestionPanel.questionsOf(owner).size();
   }

   public final int getColumnCount() {
      return 3;
   }

   public final boolean isCellEditable(int i, int j) {
      return false;
   }

   public final Object getValueAt(int i, int j) {
      String s = null;
      Vector vector = (Vector) QuestionPanel.questionsOf(owner).get(i);
      if (vector != null) {
         // Column 0 shows element 1, column 1 element 3 and column 2 element 0; a null row or any
         // other column index gives null.
         switch (j) {
            case 0:
               s = (String) vector.get(1);
               break;

            case 1:
               s = (String) vector.get(3);
               break;

            case 2:
               s = (String) vector.get(0);
               break;
         }
      }
      return s;
   }

   /**
    * The helper argument is not kept; only the panel is stored.
    */
   RoomTableModel(QuestionPanel questionpanel, RoomListHelper roomlisthelper) {
      this(questionpanel);
   }
}
