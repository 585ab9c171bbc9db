package unnamed;

/**
 * The client's own life-cycle state, apart from the user's presence (iIM.getState): 2 once the contact list window
 * has been created.
 */
public class ClientState {
    static int state;

    /**
     * Stores the value as given, with no range check. Only 2 has a stated meaning.
     */
    static void setState(int newState) {
        state = newState;
    }
}
