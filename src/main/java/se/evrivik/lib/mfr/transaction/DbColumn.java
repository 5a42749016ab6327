/*
 * Describes one table column by name, value type and definition text, such as TEXT NOT NULL.
 * Column objects also serve as the keys of row maps passed to and from the database.
 */
package se.evrivik.lib.mfr.transaction;

/**
 * Represents a single DB table column
 */
public class DbColumn
{
    public enum ColumnType
    {
        Boolean,
        Date,
        Double,
        Float,
        Integer,
        Long,
        Text
    }

    private final String name;                  // The name of the colum
    private final ColumnType type;              // The type of the column
    private final String constraint;            // Specific constraints applied

    public DbColumn (String name, ColumnType type, String constraint)
    {
        this.name = name;
        this.type = type;
        this.constraint = constraint;
    }

    public String getName ()
    {
        return name;
    }

    public ColumnType getType ()
    {
        return type;
    }

    public String getConstraint ()
    {
        return constraint;
    }

    /**
     * Columns are equal only when name, type and definition all match, so a row lookup needs the
     * same column object or an exact copy.
     */
    @Override
    public boolean equals (Object o)
    {
        if ((o instanceof DbColumn) == false) return false;

        DbColumn other = (DbColumn) o;

        if (java.util.Objects.equals(name, other.name) == false) return false;
        if (java.util.Objects.equals(type, other.type) == false) return false;
        if (java.util.Objects.equals(constraint, other.constraint) == false) return false;

        return true;
    }

    /**
     * Hashes the name alone, which stays consistent with equals because equal columns share a
     * name.
     */
    @Override
    public int hashCode ()
    {
        return name.hashCode ();
    }

    @Override
    public String toString ()
    {
        return String.format ("DbColumn[%s %s]", name, constraint);
    }
}
