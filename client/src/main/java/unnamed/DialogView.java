/*
 * Declares what a dialog view offers: context store, error output, disabling, component.
 */
package unnamed;

import java.awt.Component;

public interface DialogView {
	public ValueStore getAppContext();
	public void outputError(String errorcode);
	public void disable();
	public Component getComponent();
}
