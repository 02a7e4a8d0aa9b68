/*
 * Looks up UI texts in the lang.RenraLix resource bundles for the default locale, falling back to
 * the English bundle key by key, through a single lazily created instance. The msg overloads fill
 * one or two {0}/{1} placeholders by plain text replacement.
 */
package utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localizer {
	
	private ResourceBundle mLocalizer;
	private ResourceBundle mDefaultLocalizer;
	private static Localizer mLocalizerCache;
	
	private Localizer() {
		final Locale locale = Locale.getDefault();
		String name = "lang.RenraLix";
		try {
			// If no bundle exists for the default locale, the English one is used below.
			mLocalizer = ResourceBundle.getBundle( name, locale );
		}
		catch (java.util.MissingResourceException e) {
			e.printStackTrace();
		}
		// Loaded in every case so keys absent from the locale bundle still resolve in English.
		mDefaultLocalizer = ResourceBundle.getBundle( name, Locale.ENGLISH );
		if ( mLocalizer == null ) {
			mLocalizer = mDefaultLocalizer;
		}
	}
	
	public static Localizer getLocalizer() {
		if ( mLocalizerCache == null ) {
			mLocalizerCache = new Localizer();
		}
		return mLocalizerCache;
	}
	
	public String msg( final String key ) {
	  // Returned when neither bundle has the key.
	  String msg = "nostring";
      try {
        msg = mLocalizer.getString( key );
      }
      catch (MissingResourceException e) {
	    try {
          msg = mDefaultLocalizer.getString( key );
	    }
	    catch (MissingResourceException e1) {}
      }
      return msg;
    }
  
  public String msg( final String key, final String replace ) {
    String msg = "nostring";
    try {
      msg = mLocalizer.getString( key );
    }
    catch (MissingResourceException e) {
      try {
        msg = mDefaultLocalizer.getString( key );
      }
      catch (MissingResourceException e1) {}
    }
    // Every literal "{0}" is replaced; for example "Open {0}" with "a.txt" gives "Open a.txt".
    return msg.replace("{0}", replace);
  }
  
  public String msg( final String key, final String replace1, final String replace2 ) {
    String msg = "nostring";
    try {
      msg = mLocalizer.getString( key );
    }
    catch (MissingResourceException e) {
	  try {
        msg = mDefaultLocalizer.getString( key );
	  }
	  catch (MissingResourceException e1) {}
    }
    // {0} is replaced before {1}, so a first replacement that contains "{1}" is itself replaced by
    // replace2.
    return msg.replace("{0}", replace1).replace("{1}", replace2);
  }

}
