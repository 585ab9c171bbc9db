/*
 * Serves a caller-supplied Vector of search results to a JList and builds each entry's label text
 * and icon. Principals show their display name, optionally followed by @server, by <uid>, and, for
 * non-groups, by an attribute string built from a format loaded once per class. Any other entry is
 * cast to Destination and shown as name, optionally followed by @location. setItems and refresh
 * notify listeners with a contents-changed event whose source is the stored JList.
 */
package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JList;

/*
 * SearchResultListModel formats search result entries for display and handles update data notifications
 * 
 */

public final class SearchResultListModel extends AbstractListModel {
	private JList list;
	private Vector items;
	private boolean showServer;
	private boolean showUid;
	private boolean showAttributes;

	static SafeResourceBundle dialogBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

	/**
	 * Shared by every instance and set once when the class loads; appendAttributeText reads it
	 * only when it is non-null.
	 */
	static String resultFormat;
	static {
		resultFormat = null;
		SafeResourceBundle defaultBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand",
				"com.sun.im.desktop.default.brand.brand");
		resultFormat = defaultBundle.getString("messenger.searchresult.format");
		// fall back to the dialogs bundle when the brand bundle has no format
		if (resultFormat == null || resultFormat.length() == 0) {
			resultFormat = dialogBundle.getString("searchresults_format");
		}
	};

	/**
	 * Leaves showUid and showAttributes false, so labels carry only the name and, if asked, the
	 * server.
	 */
	public SearchResultListModel(JList list, Vector items, boolean showServer) {
		super();
		// The vector is kept by reference, so the caller's later changes show through getSize and
		// getElementAt, but listeners hear of them only on refresh or setItems.
		this.items = items;
		this.list = list;
		this.showServer = showServer;
	}

	public SearchResultListModel(JList list, Vector items, boolean showServer, boolean showUid, boolean showAttributes) {
		super();
		this.items = items;
		this.list = list;
		this.showServer = showServer;
		this.showUid = showUid;
		this.showAttributes = showAttributes;
	}

	public final int getSize() {
		return items.size();
	}

	public final Object getElementAt(int index) {
		return items.elementAt(index);
	}

	public final Object getItem(int index) {
		return getElementAt(index);
	}

	public final void refresh() {
		// The event always reports the index range 0 to 0, whatever the item count.
		fireContentsChanged(list, 0, 0);
	}

	public final void setItems(Vector items) {
		this.items = items;
		fireContentsChanged(list, 0, 0);
	}

	public final String getDisplayText(Object parm) {
		// Looks up the stored element equal to parm; if parm is not in items, indexOf gives -1 and
		// elementAt throws ArrayIndexOutOfBoundsException.
		Object obj = items.elementAt(items.indexOf(parm));
		StringBuffer output = new StringBuffer();
		if (obj instanceof iIMPrincipal) {
			iIMPrincipal p = (iIMPrincipal) obj;
			if (showServer) {
				output.append(p.getDisplayName());
				output.append("@");
				output.append(p.getServer());
			}
			else
				output.append(p.getDisplayName());
			// With showServer and showUid both set, display name amy, server host and uid amy@host
			// give "amy@host <amy@host>".
			if (showUid) {
				output.append(" <");
				output.append(p.getUID());
				output.append(">");
			}
			if (showAttributes && !(p instanceof iIMGroup)) {
				output = appendAttributeText(output, p);
			}
		}
		else {
			// Every non-principal is cast to Destination, so any other type throws
			// ClassCastException here.
			if (showServer) {
				output.append(((Destination) obj).getName());
				output.append("@");
				output.append(((Destination) obj).getLocation());
			}
			else
				output.append(((Destination) obj).getName());
		}

		return output.toString();
	}

	private final StringBuffer appendAttributeText(StringBuffer output, iIMPrincipal p) {
		// append the attributes to allow the user to differentiate between similar nicknames
		// this method should be called only when showAttribute is true
		Map map = p.getAttributes();
		// When the map or the format is null, output comes back unchanged.
		if (map != null) {
			if (resultFormat != null) {
				// Two passes with the ${attr: and } delimiters: the first is given the principal's
				// attribute map, the second an empty string instead; the result follows a single
				// space.
				String substitution = StringUtility.substituteMacros(resultFormat, map, "${attr:", "}");
				substitution = StringUtility.substituteMacros(substitution, "${attr:", "}", "");
				output.append(" ");
				output.append(substitution);
			}
		}

		return output;
	}

	public final Icon getIcon(Object parm) {
		// Chosen by runtime type in the order group, user, Destination, with a placeholder icon
		// for anything else; each call loads the icon again.
		if (parm instanceof iIMGroup) {
			return IconLoader.loadIcon("/com/meltatra/im/client/images/groups.gif", this);
		}
		else if (parm instanceof iIMUser)
			return IconLoader.loadIcon("/com/meltatra/im/client/images/user.gif", this);
		else if (parm instanceof Destination)
			return IconLoader.loadIcon("/com/meltatra/im/client/images/bullet.gif", this);
		else
			return IconLoader.loadIcon("/com/meltatra/im/client/images/no_icon.gif", this);
	}
}
