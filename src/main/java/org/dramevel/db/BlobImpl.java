package org.dramevel.db;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * This is a simple implementation of the {@link java.sql.Blob Blob} interface.
 * <p>Also, the following methods should be noted:
 * <ul>
 *    <li>	The {@link BlobImpl#position(byte[], long) position(byte[] pattern, long start) }
 *				method is currently unimplemented.</li>
 * <li>		The {@link BlobImpl#position(Blob, long) position(Blob pattern, long start) }
 *				method is currently unimplemented.</li>
 * </ul>
 *
 */
public class BlobImpl implements Blob {

	/** Holds the data */
	byte m_buf[] 	= new byte[256];

	/** Essentially the amount of data in the buffer */
	int m_length	= 0;
	


	/**
		Retrieves the <code>BLOB</code> designated by this <code>Blob</code> instance as a
		{@link java.io.InputStream} object, read from the in-memory buffer.
		
		@return ByteArrayInputStream  the buffer as a ByteArrayInputStream
		@throws SQLException  if there is an error accessing the data
	*/
	@Override
	public java.io.InputStream getBinaryStream() throws SQLException {
		// An empty blob gives an empty stream, since pos 1 would exceed the length.
		if (m_buf != null && m_length == 0) {
			return new java.io.ByteArrayInputStream(new byte[0]);
		}
		return getBinaryStream(1, m_length);
	}


	
	/**
		Retrieves the <code>BLOB</code> designated by this <code>Blob</code> instance as a
		{@link java.io.InputStream} object, read from the in-memory buffer.
		
		<p>Parameters pos and length are pretty self explanatory.  It returns
		a stream starting at <code>pos</code> and extending for
		<code>length</code> bytes long.</p>
		
		@param pos the ordinal position of the first byte in the BLOB value to be extracted;
						<code>pos</code> must be >= 1 and <= the length of this BLOB
		@param length the number of consecutive bytes to be copied; the value for
						<code>length</code> must be >= 0
		@return ByteArrayInputStream  the buffer as a ByteArrayInputStream
		@throws SQLException  if the length that is requested is outside of the bounds
													<code>pos + length  > m_length</code>.<br/>
												if pos is less than 1 or > 2147483647.<br/>
												if the Blob has already been freed.
	*/
	@Override
	public java.io.InputStream getBinaryStream(long pos, long length) throws SQLException {
		if (m_buf == null) {
			throw new SQLException("Blob has already been freed");
		}
		if (pos < 1) {
			throw new SQLException("pos cannot be < 1");
		}
		if (pos > m_length) {
			throw new SQLException("pos > # of characters in the Blob");
		}
		// pos is 1-based, so the last readable byte is at m_length. With m_length 6, pos 3 and
		// length 4 read bytes 3 to 6, while pos 3 with length 5 is rejected (8 > 7).
		if ((pos + length) > m_length + 1) {
			throw new SQLException("pos + length > # of characters in the Blob");
		}
		if (pos > Integer.MAX_VALUE) {
			throw new SQLException("pos > Integer.MAX_VALUE is not supported");
		}
		if (length > Integer.MAX_VALUE) {
			throw new SQLException("length > Integer.MAX_VALUE is not supported");
		}
		// The stream reads m_buf directly rather than a copy, and pos is converted to a zero-based
		// offset.
		return new java.io.ByteArrayInputStream(m_buf, (int)pos - 1, (int)length);
	}


	
	/**
		Returns all or part of the <code>BLOB</code> value that this
		<code>Blob</code> object represents, as an array of bytes.
		<p>This byte array contains up to <code>length</code> consecutive bytes
		starting at position <code>pos</code>.
		
		@param pos  the ordinal position of the first byte in the
						<code>BLOB</code> value to be extracted; the first byte is at position 1
		@param length  the number of consecutive bytes to be copied
		@return byte[]  the newly created byte array that holds all of the accessed bytes
		@throws SQLException  if there is a problem accessing the data
		@throws IndexOutOfBoundsException  if pos is less than 1 or > 2147483647 (Integer.MAX_VALUE).
	*/
	@Override
	public byte[] getBytes(long pos, int length) throws SQLException {

		if (pos < 1) {
			throw new IndexOutOfBoundsException("Position cannot be less than 1");
		}
		// Bad positions are signalled with IndexOutOfBoundsException rather than SQLException.
		if (pos > Integer.MAX_VALUE) {
			throw new IndexOutOfBoundsException("Cannot get anything beyond position 2147483647");
		} else {
			pos -= 1;

			synchronized (this) {
				// A start at or beyond the end returns an empty array rather than throwing.
				if (pos >= m_length) {
					return new byte[0];
				}
				// Don't copy past the end of the data
				int copyLen = (int)Math.min(length, m_length - pos);
				byte[] tmpBuf = new byte[copyLen];
				System.arraycopy(m_buf, (int)pos, tmpBuf, 0, copyLen);
				return tmpBuf;
			}
		}
	}

	



	/**
		Returns the number of bytes in the <code>BLOB</code> value designated by this
		Blob object.
		
		@return long
		@throws SQLException  if there is a problem accessing the data
	*/
	@Override
	public long length() throws SQLException {
		return m_length;
	}




	/**
		Retrieves the byte position in the <code>BLOB</code> designated by this
		<code>Blob</code> object at which <code>pattern</code> begins.
		
		@param pattern  the byte array for which to search
		@param start  the position at which to begin searching; the first
							position is 1
		@return long
		@throws SQLException  if there is a problem accessing the data
		@throws UnsupportedOperationException  always, since searching is not implemented.
	*/
	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		// The position is validated before the unsupported search is reported.
		if (start < 1) {
			throw new IndexOutOfBoundsException("Position cannot be less than 1");
		}
		if (start > Integer.MAX_VALUE) {
			throw new IndexOutOfBoundsException("Cannot handle positions greater than 2147483647");
		} else {
			throw new UnsupportedOperationException();
		}
	}



	
	/**
		Retrieves the byte position at which the specified
		<code>Blob</code> object <code>pattern</code> begins within the
		<code>Blob</code> object represented by this <code>Blob</code>
		object.
		
		@param pattern  the <code>Blob</code> object designating the <code>BLOB</code>
							value for which to search
		@param start  the position in the <code>BLOB</code> value at which to
							begin searching; the first position is 1
		@return long
		@throws SQLException  if there is a problem accessing the data
		@throws UnsupportedOperationException  always, since searching is not implemented.
	*/
	@Override
	public long position(Blob pattern, long start) throws SQLException {
		if (start < 1) {
			throw new IndexOutOfBoundsException("Position cannot be less than 1");
		}
		if (start > Integer.MAX_VALUE) {
			throw new IndexOutOfBoundsException("Cannot handle positions greater than 2147483647");
		} else {
			throw new UnsupportedOperationException();
		}
	}



	/**
		Retrieves a stream that can be used to write to the <code>BLOB</code> value that this
		<code>Blob</code> object represents, starting at position <code>pos</code>.
		
		In this implementation this is overwriting anything in the buffer when
		it is closed.  We will write as big as we need to.
		
		@param pos  the position in the <code>BLOB</code> object at which to
							start writing  (the first position is 1)
		@return OutputStream
		@throws SQLException  if the <code>BLOB</code> has been freed
		@throws IndexOutOfBoundsException  if <code>pos</code> is less than 1 or > 2147483647
	*/
	@Override
	public OutputStream setBinaryStream(final long pos) throws SQLException {
		if (m_buf == null) {
			throw new SQLException("Blob has already been freed");
		}
		if (pos < 1) {
			throw new IndexOutOfBoundsException("Position cannot be less than 1");
		}
		if (pos > Integer.MAX_VALUE) {
			throw new IndexOutOfBoundsException("Cannot handle positions greater than 2147483647");
		} else {
			// Create our own little OutputStream to write this stuff.
			return new ByteArrayOutputStream() {
				// Zero-based position in the buffer where writing starts
				private int mi_startPos = ((int)pos) - 1;


				/** Override close so we can write the new buffer. */
				public void close() throws java.io.IOException {
					synchronized (this) {
						// Nothing reaches the blob until close(). The written bytes then replace
						// those from the start position onward; writing 10 bytes at pos 5 gives
						// newLen 14.
						int newLen = size();
						if (mi_startPos > 0) {
							newLen += mi_startPos;
						}
						// Capacity at least doubles, so a 256-byte buffer needing 300 bytes
						// becomes 512. Only bytes before the start position are carried over,
						// since the rest are overwritten.
						if (newLen > m_buf.length) {
							// Buffer is too small so create something bigger (at least double the size)
							// and copy the values before the start position over into the new buffer.
							byte[] newBuf = new byte[Math.max(m_buf.length << 1, newLen)];
							System.arraycopy(m_buf, 0, newBuf, 0, Math.min(mi_startPos, m_buf.length));
							m_buf = newBuf;
						}
						// Now just copy in the stuff from this stream.
						System.arraycopy(this.toByteArray(), 0, m_buf, mi_startPos, size());
						// Writing inside existing data never shortens the blob.
						if (newLen > m_length) {
							m_length = newLen;
						}
					}
					super.close();
				}
			};
		}
	}

	

	
	/**
		Writes the given array of bytes to the <code>BLOB</code> value that this
		<code>Blob</code> object represents, starting at position <code>pos</code>,
		and returns the number of bytes written.
		
		@param pos  the position in the <code>BLOB</code> object at which to
							start writing  (the first position is 1)
		@param bytes  the array of bytes to be written to the <code>BLOB</code>
							value that this <code>Blob</code> object represents
		@return int
		@throws SQLException  if the call to {@link BlobImpl#setBinaryStream(long) setBinaryStream(long pos) }
									fails.
	*/
	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		java.io.OutputStream out = setBinaryStream(pos);
		try {
			// The bytes are stored only when close() runs.
			out.write(bytes);
			out.close();
		} catch (java.io.IOException ex) {
			throw new SQLException("Error writing data: [IOException] " + ex.getMessage());
		}
		return bytes.length;
	}



	
	/**
		Writes all or part of the given array of bytes to the <code>BLOB</code> value that this
		<code>Blob</code> object represents and returns the number of bytes written.
		
		<p>Writing starts at position <code>pos</code> in the BLOB value; <code>len</code>
		bytes from the given byte array are written.
		
		@param pos  the position in the <code>BLOB</code> object at which to
							start writing  (the first position is 1)
		@param bytes  the array of bytes to be written to the <code>BLOB</code>
							value that this <code>Blob</code> object represents
		@param offset  the offset into the array <code>bytes</code> at which
							to start reading the bytes to be set
		@param len  the number of bytes to be written to the <code>BLOB</code>
							value from the array of bytes <code>bytes</code>
		@return int
		@throws SQLException if the call to {@link BlobImpl#setBinaryStream(long) setBinaryStream(long pos) }
									fails.
	*/
	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		java.io.OutputStream out = setBinaryStream(pos);
		try {
			out.write(bytes, offset, len);
			out.close();
			return len;
		} catch (java.io.IOException ex) {
			throw new SQLException("Error writing data: [IOException] " + ex.getMessage());
		}
	}



	
	/**
		Truncates the <code>BLOB</code> value that this <code>Blob</code> object
		represents to be <code>len</code> bytes in length.
		@param len  the length, in bytes, to which the <code>BLOB</code> value that this
							<code>Blob</code> object represents should be truncated
		@throws SQLException if {@link BlobImpl#free() free() } was called.
		@throws IndexOutOfBoundsException if len is > 2147483647.
	*/
	@Override
	public void truncate(long len) throws SQLException {
		if (m_buf == null) {
			throw new SQLException("Blob has already been freed");
		}
		if (len > Integer.MAX_VALUE) {
			throw new IndexOutOfBoundsException("Cannot handle positions larger than 2147483647");
		}
		// Only capacity above len is cut, and m_length shrinks only if it exceeded len. With
		// capacity 256 and m_length 100, truncate(50) leaves capacity 50 and length 50, while
		// truncate(150) leaves capacity 150 and length 100.
		if (len < m_buf.length) {
			synchronized (this) {
				byte[] newBuf = new byte[(int)len];
				System.arraycopy(m_buf, 0, newBuf, 0, (int)len);
				m_buf = newBuf;
				// Reset our length as well.
				if (m_length > len) {
					m_length = (int)len;
				}
			}
		}
	}

	/**
		De-allocates the resource.
	*/
	@Override
	public void free() throws SQLException {
		// After this, the methods that check m_buf throw SQLException.
		m_buf 		= null;
		m_length	= 0;
	}



}
