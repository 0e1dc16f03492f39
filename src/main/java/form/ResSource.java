package form;

import java.io.IOException;
import java.io.InputStream;

import melreria.ByteData;
import melreria.ClientRegistry;
import melreria.DataSource;

/**
 * A class that knows how to load data from resources packed within the
 * application.
 */
public final class ResSource implements DataSource {
/** Set true to turn on debugging messages. */
    private static final boolean debug = false;

    public void close () { }

    /**
     * Resource data is never cached.
     */
    public boolean isCacheable () { return false; }

/**
 * Load some data for the specified URL.
 * @return the data, or null if the source cannot handle the given url.
 * @throws IOException if an I/O error occurs
 */
    public ByteData load (String url) throws IOException
    {
// The URL is used as the resource path.
	InputStream in = getClass ().getResourceAsStream (url);

	// A missing resource gives null rather than an exception.
	if (null == in) {
	    return null;
	}

	// The stream is closed after ByteData is built, also when reading throws.
	try {
	    return new ByteData (in);
	} finally {
	    ClientRegistry.closeStream (in);
	}
    }

/** Do nothing with a string. */
    private static void ignoreString (String s) { }

/**
 * Ignore an exception.
 * @param t the error.
 */
    private static void ignoreError (Exception t) { }
}
