package app.uuid;

import au.com.valdelix.lm.Manager;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds uuid strings from the local host address, a start-up time seed, the current time and a counter, each
 * written in hex and joined by the separator.
 */
public class UuidGenerator implements UuidProvider {

    private static final Log log;
    private static final int hostHash;
    private static short counter;
    private static final int timeSeed;

    private String separator;

    private static String[] stringTable = { xorDecode( toXorChars( "&'$~/2>0~\0172>0\027?)2&1.(%" ) ),
    xorDecode( toXorChars( "wgd`jwgd" ) ),
    xorDecode( toXorChars( "wgd`" ) )
                             };

    public UuidGenerator() {
        separator = "";
    }

    static {
        log = LogFactory.getLog( UuidGenerator.classCache == null ? ( classCache = loadClass( stringTable[0] ) ) : UuidGenerator.classCache );
        int hash;
        try {
            hash = bytesToInt( InetAddress.getLocalHost().getAddress() );
        }
        catch ( Exception e ) {
            log.error( xorDecode( toXorChars( "$8!<>g9;$z5254z3?1p6(45<z/8'$z&30\"?4$" ) ), e );
            hash = 0;
        }
        hostHash = hash;

        counter = 0;
        timeSeed = ( int )( System.currentTimeMillis() >>> 8 );
    }

    private static int bytesToInt( byte[] bytes ) {
        int result = 0;
        for ( int i = 0; i < 4; i++ ) {
            result = ( result << 8 ) - Byte.MIN_VALUE + bytes[i];
        }
        return result;
    }

    /** cycles through the non-negative values of a short under a class-wide lock. */
    protected short nextCounter() {
        int flag = Manager.counter;
        short value;
        synchronized ( classCache == null ? ( classCache = loadClass( stringTable[0] ) ) : classCache ) {
            if ( counter < 0 ) {
                counter = 0;
            }
            value = counter++;
        }
        if ( toggle ) {
            flag++;
            Manager.counter = flag;
        }
        return value;
    }

    /**
     * returns the current system time in milliseconds shifted over by 32 bits, as a short
     */
    protected short timeHigh() {
        return ( short )( System.currentTimeMillis() >>> 32 );
    }

    /** returns the current system time in milliseconds as an integer */
    protected int timeLow() {
        return ( int )( System.currentTimeMillis() );
    }

    /** returns the start-up time in milliseconds shifted over by 8 bits */
    protected int getTimeSeed() {
        return timeSeed;
    }

    /**
     * returns an int representing the first 4 bytes of the local machines InetAddress, or 0 if the address could
     * not be read
     */
    protected int getHostHash() {
        return hostHash;
    }

    /** returns string of int in hex, padded to 8 hex digits */
    protected String toHex8( int value ) {
        String intHex = Integer.toHexString( value );
        StringBuffer result = new StringBuffer(
            stringTable[1] );
        result.replace( 8 - intHex.length(), 8, intHex );
        return result.toString();
    }

    /** returns string of short in hex, padded to 4 hex digits */
    protected String toHex4( short value ) {
        String shortHex = Integer.toHexString( value );
        StringBuffer result = new StringBuffer(
            stringTable[2] );
        result.replace( 4 - shortHex.length(), 4, shortHex );
        return result.toString();
    }

    /**
     * Builds a new uuid from the host hash, time seed, current time and counter. The class parameter is not used.
     */
    public String generate( Class o ) {
        int flag = Manager.counter;
        String uuid = new StringBuffer( 36 )
            .append( toHex8( getHostHash() ) ).append( separator ).append( toHex8( getTimeSeed() ) ).append(
                separator ).append( toHex4( timeHigh() ) ).append( separator ).append( toHex8( timeLow() ) ).append(
                separator ).append( toHex4( nextCounter() ) ).toString();
        if ( flag != 0 ) {
            toggle = !toggle;
        }
        return uuid;
    }//generate

    static Class classCache; //Cache for the class looked up by name

    /** looks up a class by name */
    static Class loadClass( String className ) {

        try {
            return Class.forName( className );
        }
        catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    public static boolean toggle = false;

    /**
     * Converts a String into a character array; a single character is xor-encoded here as well
     */
    private static char[] toXorChars( String toEncode ) {
        char[] chars = toEncode.toCharArray();

        if ( chars.length < 2 ) {
            chars[0] = ( char ) ( chars[0] ^ 0x5a );
        }
        return chars;
    }

    private static String xorDecode( char[] c ) {
        for ( int i = 0, size = c.length; i < size; i++ ) {
            switch ( i % 5 ) {

                case 0:
                    c[i] = ( char ) ( c[i] ^ 'G' );
                    break;

                case 1:
                    c[i] = ( char ) ( c[i] ^ 'W' );
                    break;

                case 2:
                    c[i] = ( char ) ( c[i] ^ 'T' );
                    break;

                case 3:
                    c[i] = ( char ) ( c[i] ^ 'P' );
                    break;

                case 4:
                    c[i] = ( char ) ( c[i] ^ 'Z' );
                    break;
            }
        }
        return ( new String( c ).intern() );
    }

}
