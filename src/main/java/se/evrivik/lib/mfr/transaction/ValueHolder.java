package se.evrivik.lib.mfr.transaction;

/**
 * Holds a value with the supplied generic class
 */
public class ValueHolder <T> implements Payload
{
    /**
     * Held as given; may be null.
     */
    private final T value;

    public ValueHolder (T value)
    {
        this.value = value;
    }

    /***********************************************************************
     * Return the value
     */
    public T getValue ()
    {
        return value;
    }
}
