package se.evrivik.lib.common.net;

/**
 * Describes why a load failed: the HTTP response code of the request, or a
 * value below 200 if no response was received.
 */
public class ErrorConverter
{
    private final int responseCode;

    private ErrorConverter(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public static ErrorConverter fromResponseCode(int httpCode)
    {
        return new ErrorConverter(httpCode);
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    @Override
    public String toString()
    {
        return "Load error, response code: " + responseCode;
    }
}
