package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens both for button actions and for chat bean events; the constructor registers it with the
 * bean, so creating one is enough to start receiving messages.
 */
class SampleBeanListener implements ActionListener, ChatBeanListener {

    ChatBean bean;

    private final BeanContext session;

    public SampleBeanListener(BeanContext session, ChatBean bean) {
        this.session = session;
        this.bean = bean;
        bean.addListener(this);
    }

    // ActionListener implementation
    public final void actionPerformed(ActionEvent e) {
        System.out.println("### SampleBean invoked for " + session.room.getName());
        try {
            // Failures to send are only printed, so the action never propagates an exception to
            // the event dispatcher.
            bean.sendMessage("Everyone search <a href=\"http://www.google.com\">Google</a> !");
        } catch (ChatBeanException ex) {
            ex.printStackTrace();
        }
    }

    // ChatBeanListener implementation
    public final void onMessageWritten(String fromId, String msg) {
        System.out.println("### " + session.room.getUserName(fromId) + " writes: " + msg);
    }

    /**
     * A true flag means the user joined, false means the user left.
     */
    public final void onJoinLeave(String user, boolean b) {
        if (b) {
            System.out.println("### " + session.room.getUserName(user) + " has joined.");
        } else {
            System.out.println("### " + session.room.getUserName(user) + " has left.");
        }
    }

}
