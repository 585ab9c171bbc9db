package unnamed;

import java.awt.Point;

import javax.swing.JViewport;

/**
 * One position of a ScrollTask's slide, set on the event thread.
 */
class ScrollStep implements Runnable {
    private JViewport viewport;
    private Point position;

    /**
     * The point is copied, since the ScrollTask moves it on before this step runs. owner is the
     * panel being scrolled.
     */
    ScrollStep(MessagePanel owner, JViewport viewport, Point position) {
        // owner is not kept; running the step needs only the viewport and the copied point.
        this.viewport = viewport;
        this.position = new Point(position);
    }

    public final void run() {
        viewport.setViewPosition(position);
    }
}
