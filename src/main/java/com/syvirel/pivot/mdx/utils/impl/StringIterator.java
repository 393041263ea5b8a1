package com.syvirel.pivot.mdx.utils.impl;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Iterator;

/**
 * Utility class to iterate over a stream of Strings line by line
 * 
 * 
 * @see #StringIterator(InputStream)
 * @see #StringIterator(InputStream, String)
 * @see #StringIterator(URL, String)
 * @see com.syvirel.pivot.mdx.utils.impl.PrettyPrinter
 */
public class StringIterator implements Iterator<String>, Closeable {

	/** wrapped reader */
	protected BufferedReader underlying;
	/** line Read ahead */
	protected String line = null;
	/** whether the stream was opened by this class */
	private boolean ownsStream = false;
	/** whether the reader has been closed */
	private boolean closed = false;
	
	/**
	 * Constructor
	 * @param file the file whose content is to be iterated
	 * @param charsetName the name of a supported {@linkplain java.nio.charset.Charset </code>charset<code>}
	 *        see {@link InputStreamReader#InputStreamReader(InputStream, String) InputStreamReader#InputStreamReader(InputStream, String)}
	 * @throws IOException if the file cannot be opened
	 * @throws FileNotFoundException if the file does not exist
	 * @throws UnsupportedEncodingException if the supplied charset name is not supported
	 */
	public StringIterator(URL file, String charsetName) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		this(openReader(file, charsetName));
		ownsStream = true;
	}

	/**
	 * Constructor
	 * @param in the {@link InputStream InputStream} to iterate over
	 */
	public StringIterator(InputStream in) {
		// Without a charset, bytes are decoded with the platform default charset.
		this(new InputStreamReader(in));
	}
	
	/**
	 * Constructor
	 * @param in the {@link InputStream InputStream} to iterate over
	 * @param charsetName the name of a supported {@linkplain java.nio.charset.Charset </code>charset<code>}
	 *        see {@link InputStreamReader#InputStreamReader(InputStream, String) InputStreamReader#InputStreamReader(InputStream, String)}
	 * @throws UnsupportedEncodingException in case the supplied charset name is not supported
	 */
	public StringIterator(InputStream in, String charsetName) throws UnsupportedEncodingException {
		this(new InputStreamReader(in, charsetName));
	}
	
	/**
	 * Internal constructor
	 */
	protected StringIterator(InputStreamReader inputStreamReader) {
		this.underlying = new BufferedReader(inputStreamReader);
	}

	/**
	 * Opens the file, closing it again when the charset is not supported
	 */
	private static InputStreamReader openReader(URL file, String charsetName) throws IOException {
		InputStream stream = file.openStream();
		try {
			return new InputStreamReader(stream, charsetName);
		} catch (UnsupportedEncodingException e) {
			stream.close();
			throw e;
		}
	}

	/**
	 * Reads a line, closing the stream this class opened once its end is reached
	 */
	private String readOwnedLine() throws IOException {
		if (closed) {
			return null;
		}
		String read = underlying.readLine();
		if (read == null && ownsStream) {
			close();
		}
		return read;
	}

	/**
	 * Closes the underlying reader.
	 * @throws IOException if closing fails
	 */
	@Override
	public void close() throws IOException {
		closed = true;
		underlying.close();
	}

	/**
	 * Returns {@code true} if the iteration has more elements. (In other words,
	 * returns {@code true} if {@link #next} would return a line rather
	 * than {@code null}.)
	 *
	 * @return {@code true} if the iteration has more elements
	 */
	@Override
	public boolean hasNext() {
		// Reads one line ahead and keeps it, so repeated calls consume nothing until next is
		// called.
		if (line != null) {
			return true;
		}
		try {
			// readLine strips line terminators and returns null at the end of the stream.
			line = readOwnedLine();
			return line != null;
		} catch (IOException e) {
			// Iterator methods cannot throw checked exceptions, so IOException is wrapped.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the next line of this Stream
	 * 
	 *
	 * @return the next line in the stream, or {@code null} if the end of stream is reached
	 * @throws RuntimeException if an underlying IOException occurs
	 */
	@Override
	public String next() {
		String result;
		try {
			// A line held by hasNext is returned first. Otherwise the line is read directly, which
			// gives null at the end of the stream instead of throwing.
			if (line == null) {
				result = readOwnedLine();
			} else {
				result = line;
				line = null;
			}
			return result;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unsupported operation.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

}
