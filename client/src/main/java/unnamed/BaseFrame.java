package unnamed;

import com.meltatra.im.jni.JNILink;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.SwingUtilities;

/**
* Base class for all frame windows.
*/
public class BaseFrame extends BaseDialog
  implements ActionListener, ItemListener, WindowListener, FocusListener {
  private FrameUpdateTask updateTask;

  /**
   *   If this window is on top.
   */
  protected boolean onTop = false;

  protected boolean active = false;

  protected boolean focused = false;
  private final static int CHECK_DELAY_MS = 1500;
  protected boolean raising = false;

  /** Set while the window is busy with work of its own. */
  protected boolean busy = false;

  static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

  public BaseFrame() {
    // Closing is left to windowClosing, so the window is never hidden or disposed by the close
    // button on its own.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setIconImage(IconLoader.getFrameIcon(this).getImage());
    addWindowListener(this);
    addFocusListener(this);
    setTitle(resources.getString("iIMFrame_title"));
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowActivated(WindowEvent e) {
    this.active = true;
  }

  public void windowDeactivated(WindowEvent e) {
    this.active = false;
  }

  public void windowClosing(WindowEvent e) {
  }

  public void focusGained(FocusEvent e) {
    this.focused = true;
  }

  public void focusLost(FocusEvent e) {
    this.focused = false;
  }

  public final void itemStateChanged(ItemEvent e) {
  }

  public void actionPerformed(ActionEvent e) {
  }

  public void dispose() {
    // Clears the raise flag and detaches this frame's listeners before the registry entry is
    // dropped and the window is released.
    this.raising = false;
    removeFocusListener(this);
    removeWindowListener(this);

    WindowRegistry.unregister(this);
    super.dispose();
  }

  /**
   * Runs the update task on the event dispatch thread.
   */
  public final void scheduleUpdate() {
    // The task is created once and reused by every later call, so several calls before it runs
    // queue the same instance more than once.
    if (this.updateTask == null) {
      this.updateTask = new FrameUpdateTask(this, null);
    }
    SwingUtilities.invokeLater(this.updateTask);
  }

  /**
   * Place this window on top.
   */
  public final void setOnTop(boolean f) {
    // Returns before anything changes when the state is already as asked or the native library
    // isn't loaded, so onTop is set only when the native call is actually made.
    if ((f == this.onTop) || (!JNILink.JNI_LOADED)) {
      return;
    }

    this.onTop = f;

    ImManager.debugLog("   DEBUG NLFrame: setOnTop() " + this.onTop);

    JNILink.alwaysOnTop(this, this.onTop );

    // Clearing the flag queues an OnTopResetTask on the event dispatch thread; setting it queues
    // nothing.
    if (!f)
      SwingUtilities.invokeLater(new OnTopResetTask(this));
  }

  public final void toFront() {
    raiseWindow(true);
  }

  public final void raiseWindow(boolean force) {
    // An iconified frame is restored first so the raise brings up a normal window rather than a
    // minimized one.
    if (getState() == Frame.ICONIFIED) {
      setState(Frame.NORMAL);
    }

    // With force set, or without the Windows native path, the standard AWT toFront is used;
    // toFront() always passes true.
    if (!force && JNILink.USE_WIN_JNI) {
      JNILink.toFront(this);
    } else {
      super.toFront();
    }
  }

  /**
   * Register window visible changes with window registry.
   */
  public void setVisible(boolean f) {
    // Registration happens only on the hidden-to-shown change, so repeated setVisible(true) calls
    // register once; dispose unregisters.
    if (f && !isVisible()) {
      // It's a new window.
      WindowRegistry.register(this);
    }
    super.setVisible(f);
  }

  /**
   *  Set size, make sure not to exceed screen size.
   *
   *  @param width  Width of window.
   *  @param height Height of window.
   */
  public final void setSize(int width, int height) {
    // The requested size is passed through limitDimension first, so callers may ask for more than
    // the screen holds.
    Dimension d = ImManager.limitDimension(this, width, height);
    super.setSize(d.width, d.height);
  }

  /**
   * Set location, make sure not to place window outside of screen.
   * @param x Horizontal position.
   * @param y Vertical position.
   */
  public final void setLocation(int x, int y) {
    Point p = ImManager.fitLocationOnScreen(this, new Point(x, y));
    super.setLocation(p.x, p.y);
  }

  /**
   *  This is a convenience method.
   */
  public final void setLocation(Point p) {
    // The Point overload fits the location to the screen the same way the int overload does.
    super.setLocation(ImManager.fitLocationOnScreen(this, p));
  }

  /**
   * Sets or unsets the request to bring this window to the front.
   *
   * @param b has the value <code>true</code>or <code>false</code>.
   */
  public final void setRaiseRequested(boolean b) {
    if (b) {
      raise();
    } else {
      this.raising = false;
    }
  }

  /**
   * Bring this window to the front.
   */
  public final void raise() {
    // The raising flag stops repeated raises; while it is set, calls return at once until
    // setRaiseRequested(false) or dispose clears it.
    if (this.raising) {
      return;
    }
    this.raising = true;

    if (!JNILink.USE_WIN_JNI) {
      toFront();
      SwingUtilities.invokeLater(new RaiseResetTask(this));
    } else {
      // On the Windows native path the blinker runs on its own thread, not on the event dispatch
      // thread.
      new Thread(new FrameBlinker(this)).start();
    }
  }
}
