/*
 * Animates a horizontal slide on a thread other than the Swing event thread. It steps an x offset
 * from minus the bounds width up to zero and queues a ScrollStep on the event thread for each
 * step, sleeping between steps. It then queues a final step at (0, 0), clears the owner's
 * scrolling flag and repaints the owner's parent.
 */
package unnamed;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JEditorPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

final class  ScrollTask implements Runnable 
    {
        private JEditorPane editorPane;
        private JViewport viewport;
        private Rectangle bounds;

        private final MessagePanel owner;

        public ScrollTask(MessagePanel  owner_, JViewport viewport_, JEditorPane editorPane_, Rectangle bounds_ )
        {
            owner = owner_;
            editorPane = editorPane_;
            viewport = viewport_;
            bounds = bounds_;
        }

        /**
          Slide the view horizontally from the left into its start position, then put the scroll pane
          back at the start position.
         */

        public final void run()
        {
            int hscroll = 0;

            int vscroll = 0;

            // Start one full width left of zero: with width 100 and a step of 10, x takes -90,
            // -80, … 0, and the next value, 10, ends the loop.
            int i = hscroll - bounds.width;

            Point point = new Point(i, vscroll);

            while( i < bounds.width )
            {
                i += MessagePanel.horizontalPolicy;

                //Stop once the start position is passed.

                if( i > hscroll )
                {
                    break;
                }

                point.x = i;

                // invokeLater returns at once, so the sleep below alone sets the pace of the
                // slide.
                SwingUtilities.invokeLater(new ScrollStep(owner, viewport, point));


                try
                {
                    Thread.sleep(MessagePanel.verticalPolicy);
                }

                catch(Exception e)
                {
                    System.out.println(e);
                }
            }

            point.y = vscroll;

            point.x = 0;

            //Scroll the scrollpane back to where it started.

            SwingUtilities.invokeLater(new ScrollStep(owner, viewport, point));

            // Cleared once the final step is queued, which may be before that step has run.
            owner.scrolling = false;

            Component parent = owner.getParent();

            if( parent != null )
            {
                parent.repaint();
            }
        }
    }
