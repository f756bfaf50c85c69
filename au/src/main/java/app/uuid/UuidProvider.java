package app.uuid;

/**
 * Provides uuid strings.
 */
public interface UuidProvider {

    /** returns a new uuid string. */
    String generate( Class o );
}
