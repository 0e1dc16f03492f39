/*
 * Immutable window onto a byte array, given as the array, a starting offset and a length, built
 * from a string, an array or a whole input stream.
 */
package melreria;

import java.io.IOException;
import java.io.InputStream;

public final class ByteData
	{
		public final byte[] data;
		public final int offset;
		public final int length;

		public ByteData()
			{
				data = null;
				offset = 0;
				length = 0;
			}
		
		public ByteData(byte[] data)
			{
				if (data != null)
					{
						this.data = data;
						this.offset = 0;
						this.length = data.length;
					}
				else
					{
						this.data = null;
						this.offset = 0;
						this.length = 0;
					}
			}
		
		public ByteData(byte[] data, int offset, int length)
			{
				this.data = data;
				this.offset = offset;
				this.length = length;
			}
		
		public ByteData(String source)
			{
				this(source.getBytes());
			}
		
		public ByteData(
				InputStream stream,
				int maxSize)
			throws IOException
			{
				// One byte more than maxSize is allocated and the buffer doubles each time it
				// fills, so a longer stream is still read in full; for example, 1500 bytes with
				// maxSize 1023 grow the buffer from 1024 to 2048.
				byte[] data = new byte[maxSize + 1];
				
				int filled = 0;
				int read;
				
				// Reading stops at end of stream or when a read returns zero; length counts only
				// the filled bytes, so data can be longer than length.
				while (data.length != filled && (read = 
						stream.read(data, filled, data.length - filled)) > 0)
					{
						filled += read;
						
						if (filled == data.length)
							{
								byte[] temp = new byte[data.length * 2];
												
								System.arraycopy(data, 0, temp, 0, filled);
								
								data = temp;
							}
					}
				
				this.data = data;
				this.offset = 0;
				this.length = filled;
			}
		
		public ByteData(InputStream stream)
			throws IOException
			{
				this(stream, 1023);
			}
	}
