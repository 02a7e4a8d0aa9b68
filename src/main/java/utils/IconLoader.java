/*
 * Loads PNG icons by name from the icons folder on the classpath, through a lazily created single
 * instance and a name-keyed table that is checked before loading.
 */
package utils;

import renralix.RenraLix;

import java.awt.Toolkit;
import java.io.InputStream;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class IconLoader {
	
	private Hashtable<String, ImageIcon> mIconCache;
	private static IconLoader mInstance;

	private IconLoader() {
		mIconCache = new Hashtable<String, ImageIcon>(1);
		mInstance = this;
	}
	
	public static ImageIcon loadIcon( String name ) {
		if ( mInstance == null ) {
			new IconLoader();
		}
		return mInstance.getIconForName( name );
	}

	private ImageIcon getIconForName( String name ) {
		ImageIcon icon = mIconCache.get( name );
		if ( icon == null ){
			icon = loadIconInternal( name );
		}
		return icon;
	}

	private ImageIcon loadIconInternal( String name ) {
		ImageIcon icon = null;
		try {
			// For example, name "save" reads "/renralix/icons/save.png".
			String fileName = "/renralix/icons/" + name +  ".png";
			InputStream in = RenraLix.class.getResourceAsStream(fileName);

			int len;
			byte[] buffer = new byte[10*1024];
			byte[] data = new byte[0];

			// Grows the array by each chunk read, since the stream length is not known in advance.
			while ((len = in.read(buffer)) != -1) {
				byte[] oldData = data;
				data = new byte[oldData.length + len];
				System.arraycopy(oldData, 0, data, 0, oldData.length);
				System.arraycopy(buffer, 0, data, oldData.length, len);
			}
			in.close();
			icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(data));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return icon;
	}
}
