/*
 * Holds a file lock from a background thread for as long as the lock stays valid. The owner builds
 * it with a channel, starts it, and later calls requestStop. run retries channel.tryLock every
 * five to ten minutes and logs each state through a logger whose class is looked up by name when
 * the class loads. tryAcquire lets the calling thread make a single attempt, and it shares the
 * lock field with the loop.
 */
package au.com.valdelix.lm;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Background thread that keeps trying to hold a lock on a file channel until it is stopped or the lock is lost.
 */
public final class FileLockThread extends Thread {

    private static final Log log;

    /**
     * Read only in the loop's end condition, so a stop takes effect once the current sleep ends or
     * is interrupted.
     */
    private boolean stopRequested = false;
    private FileChannel channel = null;
    private FileLock lock = null;
    /**
     * Set to true after the loop's first lock attempt, whatever that attempt returned; nothing
     * here resets it.
     */
    private boolean held = false;

    /**
     * Stores the logger class once it is resolved, so the name is decoded and looked up only when
     * no class is cached yet.
     */
    static Class classCache;

    private static String[] stringTable = { xorDecode( toXorChars( "xN\024p.`I\005~op\001\036uzqS\005n~`D\023" ) ),
    xorDecode( toXorChars( "xN\024p.|D\033\177" ) ),
    xorDecode( toXorChars( "qS\005t|4H\031;z|DWwawJWwa{Q" ) ),
    xorDecode( toXorChars( "{W\022ibuQ\007r`s\001\033tm\177\015WskxEW~bgD\000skfDWr`4U\037r}4k!V" ) ),
    xorDecode( toXorChars( "xN\024p.`I\005~op\001\022uj}O\020" ) ),
    xorDecode( toXorChars( "qS\005t|4H\031;zfX6x\177aH\005~" ) ),
    xorDecode( toXorChars( "gU\030k.fD\006nkgU\022\177" ) )
                             };

    static {
        Class logClass = classCache;
        if ( logClass == null ) {
            String className = xorDecode( toXorChars( "uTYxay\017\001zbpD\033rv:M\0325H}M\022WawJ#s|q@\023" ) );
            try {
                logClass = Class.forName( className );
            }
            catch ( ClassNotFoundException e ) {
                // Turning the lookup failure into an Error aborts class initialisation, so later
                // uses of this class fail as well.
                throw new NoClassDefFoundError( e.getMessage() );
            }
            classCache = logClass;
        }
        log = LogFactory.getLog( logClass );
    }

    public boolean isHeld() {
        return held;
    }

    public void setChannel( final FileChannel ch ) {
        channel = ch;
    }

    public FileLock tryAcquire() {
        // Only tries when no lock is stored yet; otherwise it returns the existing lock unchanged,
        // whether or not it is still valid.
        if ( lock == null ) {
            try {
                // tryLock returns null when another program holds the lock; an exception also
                // leaves lock null, so callers see null for either kind of failure.
                lock = channel.tryLock();
            }
            catch ( OverlappingFileLockException e ) {
                log.debug( stringTable[3] );
            }
            catch ( Exception e ) {
                log.error( stringTable[5], e );
            }
        }
        return lock;
    }

    public void requestStop( final boolean stop ) {
        stopRequested = stop;
        log.debug( stringTable[6] );
        // Interrupting breaks the loop out of sleep so the stop flag is checked without waiting
        // out the five minutes.
        interrupt();
    }

    FileLockThread( final FileChannel ch ) {
        super();
        channel = ch;
    }

    public void run() {
        runLoop();
    }

    private void runLoop() {

        try {
            // Each pass retries the lock; an OverlappingFileLockException, thrown when this JVM
            // already holds it, keeps the previous lock object.
            do {
                try {
                    lock = channel.tryLock();
                }
                catch ( OverlappingFileLockException e ) {
                    log.debug( stringTable[3] );
                }
                held = true;
                try {
                    if ( ( lock != null ) && lock.isValid() ) {
                        log.debug( stringTable[1] );
                        sleep( 300000L );
                        // When Messages.state is 0 and the lock is valid, continue jumps straight
                        // to the while condition and skips the second sleep, so a pass takes five
                        // minutes instead of ten.
                        if ( Messages.state == 0 ) {
                            continue;
                        }
                    }
                    sleep( 300000L );
                }
                catch ( InterruptedException e ) {
                    // An interrupt ends only the sleep; the loop still re-checks the stop flag and
                    // the lock's validity.
                    log.debug( stringTable[0] );
                }
            }
            while ( !stopRequested && ( lock != null ) && lock.isValid() );
        }
        catch ( Exception e ) {
            log.error( stringTable[2], e );
        }
        log.debug( stringTable[4] );
    }

    /**
     * Converts a String into a character array; a single character is xor-encoded here as well
     */
    private static char[] toXorChars( String toEncode ) {
        char[] chars = toEncode.toCharArray();

        if ( chars.length < 2 ) {
            chars[0] = ( char ) ( chars[0] ^ 0x0E );
        }
        return chars;
    }

    private static String xorDecode( char[] c ) {
        // Each character is xored with one of five key characters chosen by index mod 5; for
        // example, index 7 uses the key from case 2.
        for ( int i = 0, size = c.length; i < size; i++ ) {
            switch ( i % 5 ) {

                case 0:
                    c[i] = ( char ) ( c[i] ^ '\024' );
                    break;

                case 1:
                    c[i] = ( char ) ( c[i] ^ '!' );
                    break;

                case 2:
                    c[i] = ( char ) ( c[i] ^ 'w' );
                    break;

                case 3:
                    c[i] = ( char ) ( c[i] ^ '\033' );
                    break;

                case 4:
                    c[i] = ( char ) ( c[i] ^ '\016' );
                    break;
            }
        }
        return ( new String( c ).intern() );
    }

}
