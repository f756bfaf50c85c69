package au.com.valdelix.lm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Takes a licence for a key within a name space by holding an OS lock on a file in the system temp folder, so that
 * only a set number of applications on this machine run with that key at once.
 */
public class Manager {

    public static int counter;

    /** the licences this JVM holds, by lock file; a manager that was collected leaves its entry to be freed */
    private static final Map<File, Licence> held = new HashMap<File, Licence>();

    private final String key;
    private final String nameSpace;
    private final int licences;
    private Licence licence;

    public Manager( String key ) throws IOException, InterruptedException {
        this( key, "" );
    }

    public Manager( String key, String nameSpace ) throws IOException, InterruptedException {
        this( key, nameSpace, 1 );
    }

    public Manager( String key, String nameSpace, int licences ) throws IOException, InterruptedException {
        this.key = key;
        this.nameSpace = nameSpace;
        this.licences = licences;
        acquire();
    }

    public String getLicenceKey() {
        return key;
    }

    public String getStrLicenced() {
        return Messages.getString( "Manager.licenced" );
    }

    public String getStrUnlicenced() {
        return Messages.getString( "Manager.unlicenced" );
    }

    public String getLicenceStatus() {
        return licence == null ? getStrUnlicenced() : getStrLicenced();
    }

    /** returns the status, first taking a licence that has become free if this manager holds none */
    public String verify() throws IOException, InterruptedException {
        if ( licence == null ) {
            acquire();
        }
        return getLicenceStatus();
    }

    /** frees the licence this manager holds */
    public void close() throws IOException {
        synchronized ( held ) {
            if ( licence != null ) {
                held.remove( licence.file );
                licence.free();
                licence = null;
            }
        }
    }

    private void acquire() throws IOException, InterruptedException {
        synchronized ( held ) {
            for ( Iterator<Licence> it = held.values().iterator(); it.hasNext(); ) {
                Licence collected = it.next();
                if ( collected.get() == null ) {
                    it.remove();
                    collected.free();
                }
            }
            String name = "lm=" + URLEncoder.encode( nameSpace, "UTF-8" ) + "=" + URLEncoder.encode( key, "UTF-8" ) + "=";
            for ( int i = 0; i < licences && licence == null; i++ ) {
                File file = new File( System.getProperty( "java.io.tmpdir" ), name + i );
                if ( held.containsKey( file ) ) {
                    continue;
                }
                FileChannel channel = new RandomAccessFile( file, "rw" ).getChannel();
                FileLockThread thread = new FileLockThread( channel );
                thread.setDaemon( true );
                thread.start();
                while ( !thread.isHeld() ) {
                    Thread.sleep( 1 );
                }
                Licence taken = new Licence( this, file, channel, thread );
                if ( thread.tryAcquire() == null ) {
                    taken.free();
                }
                else {
                    held.put( file, taken );
                    licence = taken;
                }
            }
        }
    }

    /** a held lock file, its channel and the thread that keeps it, known weakly by the manager that took it */
    private static final class Licence extends WeakReference<Manager> {

        final File file;
        final FileChannel channel;
        final FileLockThread thread;

        Licence( Manager manager, File file, FileChannel channel, FileLockThread thread ) {
            super( manager );
            this.file = file;
            this.channel = channel;
            this.thread = thread;
        }

        /** stops the thread and closes the channel, which releases its lock */
        void free() throws IOException {
            thread.requestStop( true );
            channel.close();
        }
    }
}
