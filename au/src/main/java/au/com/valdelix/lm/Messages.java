/*
 * Looks up display strings in a resource bundle whose base name is decoded when the class loads,
 * and holds the shared state flag that FileLockThread reads.
 */
package au.com.valdelix.lm;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up strings in a resource bundle; a missing key comes back as !key!.
 */
public class Messages {

    private Messages() {
    }

    
    private static final ResourceBundle bundle;

    static {
        char[] chars = "\022><\035>\036ed\037=\027.~\027)]'\177P<\0268a\0376\0268".toCharArray();
        // Xors each character with one of five keys, cycling by index mod 5, to rebuild the bundle
        // base name.
        for ( int i = 0, size = chars.length; i < size; i++ ) {
            switch ( i % 5 ) {

                case 0:
                    chars[i] = ( char ) ( chars[i] ^ 115 );
                    break;

                case 1:
                    chars[i] = ( char ) ( chars[i] ^ 75 );
                    break;

                case 2:
                    chars[i] = ( char ) ( chars[i] ^ 18 );
                    break;

                case 3:
                    chars[i] = ( char ) ( chars[i] ^ 126 );
                    break;

                case 4:
                    chars[i] = ( char ) ( chars[i] ^ 81 );
                    break;
            }
        }
        // getBundle throws MissingResourceException if no bundle matches, which makes class
        // initialisation fail.
        bundle = ResourceBundle.getBundle( new String( chars ).intern() );
    }


    public static String getString(String key){
         try {
            return bundle.getString(key);
        }
        catch (MissingResourceException e) {
            // For example, a missing key "title" returns "!title!" instead of throwing.
            return ( '!' + key + '!' );
        }
    }

    /**
     * FileLockThread only compares this with 0, to decide whether a valid lock skips its second
     * sleep.
     */
    public static int state = 0;
}
