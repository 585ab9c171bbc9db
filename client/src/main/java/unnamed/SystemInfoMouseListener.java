/*
 * On a press with a click count above one on the owning AboutPanel's link label, shows platform
 * system information in a text view titled from the config bundle.
 */
package unnamed;

import com.meltatra.im.util.PlatformUtil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final
class SystemInfoMouseListener extends MouseAdapter {

        private final AboutPanel owner;

	SystemInfoMouseListener(AboutPanel o) {
	    owner = o;
	}

        public final void mousePressed(MouseEvent e)  {
            if (e.getSource() == owner.linkLabel && e.getClickCount() > 1) {
                EditorUtil.showText(PlatformUtil.viewSystemInfo(),AboutPanel.configBundle.getString("System_Properties"));
            }
        }

    }
