/*
 * Connects a room-event bean to a session: it registers itself with the bean on construction and
 * prints room messages, joins and leaves to standard output, with user ids resolved through
 * session.vdm. When used as an ActionListener, each action makes the bean post a fixed HTML text
 * to the room.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SampleBeanListener implements ActionListener, RoomEvent {

    RoomEventListener bean;

    private final GoogleProvider session;

    /**
     * Both fields are set before onRoomAdded, so callbacks that arrive during registration can
     * already use them.
     */
    public SampleBeanListener(GoogleProvider session, RoomEventListener bean) {
        this.session = session;
        this.bean = bean;
        bean.onRoomAdded(this);
    }

    // ActionListener implementation
    public final void actionPerformed(ActionEvent e) {
        System.out.println("### SampleBean invoked for " + session.vdm.getName());
        try {
            // A RuntimeException from the bean is printed and not rethrown, so it does not
            // propagate out of actionPerformed.
            bean.notifyText("Everyone search <a href=\"http://www.google.com\">Google</a> !");
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    // RoomEvent implementation
    public final void onMessageWritten(String fromId, String msg) {
        System.out.println("### " + session.vdm.getValue(fromId) + " writes: " + msg);
    }

    public final void onJoinLeave(String user, boolean b) {
        // b true means the user joined; false means the user left.
        if (b) {
            System.out.println("### " + session.vdm.getValue(user) + " has joined.");
        } else {
            System.out.println("### " + session.vdm.getValue(user) + " has left.");
        }
    }

}
