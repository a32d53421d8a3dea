package org.dramevel.util;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.lang.ArrayUtils;

/**
 * A Reader that reads a section of a ReinitializableReader backwards, one buffer of up to BUF_SIZE chars at a time.
 * NOT thread-safe.
 */
public class ReverseReader extends Reader
{
	/**
	 * Each refill reads at most this many chars of the section.
	 */
	private static final int BUF_SIZE = 1024;
	private ReinitializableReader m_reader;
	private long m_offset;
	private long m_length;
	private int m_curIndex;
	private char[] m_buf;
	private int m_bufLeft;
	private Reader m_bufReader;


	/**
	 * @param r Init'd to point to the first character of the file.
	 */
	public ReverseReader(ReinitializableReader r, int off, int len) throws IOException
	{
		this(r, (long)off, (long)len);
	}

	/**
	 * @param r Init'd to point to the first character of the file.
	 */
	public ReverseReader(ReinitializableReader r, long off, long len) throws IOException
	{
		if (r == null)
			throw new NullPointerException("Reader is null");
		m_reader = r;
		m_offset = off;
		m_length = len;
		// The wrapped reader only reads forward, so the constructor skips to the section start and
		// then to the last BUF_SIZE chars of the section. Reversing that block lets the
		// CharArrayReader hand out chars from the section end backwards.
		m_reader.skip(m_offset);
		m_curIndex = 0;
		
		if (len >= BUF_SIZE)
		{
			m_buf = new char[BUF_SIZE];
			m_reader.skip(len-BUF_SIZE);
			m_bufLeft = BUF_SIZE;
		}
		else
		{
			m_buf = new char[(int)len];
			m_bufLeft = (int)len;
		}

		m_reader.read(m_buf);
		ArrayUtils.reverse(m_buf);
		m_bufReader = new CharArrayReader(m_buf);
	}

	@Override
	public void close() throws IOException
	{
		m_reader.close();
		m_bufReader.close();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		if (m_curIndex == m_length)
			return -1;

		int read = m_bufReader.read(cbuf, off, len);
		m_curIndex += read;
		if (m_curIndex == m_length)
			return read;
		m_bufLeft -= read;

		if (m_bufLeft == 0)
		{
			long size = m_length - m_curIndex;
			// Going backwards means starting over. The reader is reset, then skips the offset plus
			// everything before the next block. Example: len 2500, with the first block at
			// 1476..2499. After 1024 chars are read, size is 1476, so it skips 452 and reads
			// 452..1475.
			m_reader.reinitialize();
			m_reader.skip(m_offset);
			if (size >= BUF_SIZE)
			{
				m_reader.skip(size-BUF_SIZE);
				m_bufLeft = BUF_SIZE;
			}
			else
			{
				m_bufLeft = (int)size;
				// Only the final, shorter block gets a smaller array; full blocks reuse m_buf.
				m_buf = new char[m_bufLeft];
			}

			m_reader.read(m_buf);
			ArrayUtils.reverse(m_buf);
			m_bufReader = new CharArrayReader(m_buf);
		}

		// Keeps reading into the rest of cbuf once a block runs out mid-request.
		if (read != len)
			return read + read(cbuf, off+read, len-read);

		return read;
	}
}
