/*
 * Cache step: storeSource offers loaded data to filters until one's process returns true.
 */
package melreria;

public interface SourceFilter
	{
		void close();
		
		boolean canHandle(String url);

		boolean process(String url, ByteData data);
	}
