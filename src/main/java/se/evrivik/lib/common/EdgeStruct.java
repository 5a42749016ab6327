package se.evrivik.lib.common;

/**
 * Holds one value per edge of a rectangle.
 *
 * @param <T> Type of the values.
 */
public class EdgeStruct<T>
{
    public T top;

    public T left;

    public T bottom;

    public T right;
}
