package se.evrivik.lib.common.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Multi part request body part of type text.
 * 
 */
public class StringPart implements Part {

	private final String name;

	private final String value;
	
	private final Charset charset;

	/**
	 * Creates a text part.
	 * 
	 * @param name of multi part body entry
	 * @param value of part body entry
	 * @param charset used to encode the value
	 */
	public StringPart(String name, String value, Charset charset)
	{
		this.name = name;
		this.value = value;
		this.charset = charset;
	}

	/**
	 * The header uses the platform default charset, and only the value uses the given charset.
	 */
	private byte[] buildHeader()
	{
		return encode("Content-Disposition: form-data; name=\"" + name
				+ "\"\r\n"
				+ "Content-Type: text/plain; charset="
				+charset.name().toLowerCase() + "\r\n\r\n", null);
	}

	private byte[] valueBytes()
	{
	    return encode(value, this.charset);
	}
	
	@Override
	public void close() {
	}

	@Override
	public long getContentLength()
	{
		// Counts encoded bytes, not characters. For example, "å" takes 2 bytes in UTF-8.
		return buildHeader().length + valueBytes().length;
	}

	@Override
	public void writeTo(OutputStream dst) throws IOException
	{
		try
		{
			dst.write(buildHeader());
			dst.write(valueBytes());		
		}
		finally
		{
			dst.flush();
		}
	}
	
	private byte[] encode(String s, Charset charset)
	{
	    if(charset == null) return s.getBytes();
	    return s.getBytes(charset);
	}
}
