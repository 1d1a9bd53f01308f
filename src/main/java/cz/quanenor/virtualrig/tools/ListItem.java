package cz.quanenor.virtualrig.tools;

/**
 * An item of a combo box: an int value shown as a text. Items with the same value are equal,
 * so a combo box selects its entry for a new ListItem(value).
 */
public class ListItem
{
    private final int _value;
    private final String _text;

    public ListItem(int value, String text)
    {
        _value = value;
        _text = text;
    }

    /**
     * The text is the value in decimal, such as "25".
     */
    public ListItem(int value)
    {
        this(value, Integer.toString(value));
    }

    public int getValue()
    {
        return _value;
    }

    @Override
    public String toString()
    {
        return _text;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only the value counts; the text is ignored. hashCode returns the value so it agrees with
        // this.
        return (obj instanceof ListItem) && ((ListItem) obj)._value == _value;
    }

    @Override
    public int hashCode()
    {
        return _value;
    }
}
