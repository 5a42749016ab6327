package se.evrivik.lib.common.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import se.evrivik.lib.common.log.Logger;

/**
 * Multi part request body part holding binary data.
 *
 */
public class FilePart implements Part {

	private final String name;

	private ByteArrayOutputStream data;

	private long length;

	private final String contentType;

	private final String fileName;

	/**
	 * Creates a part by copying all data from the given stream, which is closed afterwards.
	 * 
	 * @param name of multi part body entry
	 * @param stream source of the part's binary data
	 * @param fileName file name sent with the part
	 * @param contentType content type of the part's data
	 */
	public FilePart(String name, InputStream stream, String fileName, String contentType) {
		this.name = name;
		this.fileName = fileName;
		this.contentType = contentType;

		try
		{
			readStream(stream);
		}
		catch(IOException e){
			Logger.warn("Could not copy data from input stream", e);
		}
	}

	/**
	 * Copies the data in 1 KB chunks. For an empty stream, data stays null and length stays 0. The
	 * source is closed on every path.
	 */
	private void readStream(InputStream src) throws IOException
	{	    
		try
		{
			byte[] buffer = new byte[1024];
			for(int nread;(nread = src.read(buffer, 0, buffer.length)) != -1;)
			{
				appendBytes(buffer, nread);
			}

			if(data != null)
			{
				data.flush();
			}
		}
		catch(IOException e)
		{
	        Logger.warn("Error reading binary data", e);
	        throw e;
		}
		finally
		{
			if(src != null)
				src.close();
		}
	}

	@Override
	public void close() throws IOException	{
		if(data != null){
			data.close();
			data = null;
		}
	}

	@Override
	public long getContentLength(){
		return buildHeader().length + length;
	}

	@Override
	public void writeTo(OutputStream dst) throws IOException {
		try{
			dst.write(buildHeader());
			if(data != null){
				data.writeTo(dst);
			}
		}
		finally{
			close();
			dst.flush();
		}
	}

	private void appendBytes(byte[] bytes, int length){
		if(this.data == null)
			this.data= new ByteArrayOutputStream();
		data.write(bytes, 0, length);
		this.length += length;
	}

	/**
	 * Uses the platform default charset. getContentLength rebuilds the header the same way, so the
	 * counted length matches the written bytes.
	 */
	private byte[] buildHeader(){
		return ("Content-Disposition: form-data; name=\"" + name +
	            "\"; filename=\"" + this.fileName + 
				"\"\r\nContent-Type: " + contentType + "\r\n\r\n")
				.getBytes();
	}
}
