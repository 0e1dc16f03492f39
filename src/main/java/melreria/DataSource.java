/*
 * Supplies bytes for a URL; loadSource treats a null result as not found.
 */
package melreria;

import java.io.IOException;

public interface DataSource
	{
		void close();
		
		boolean isCacheable();

		ByteData load(String source)
			throws IOException;
	}
