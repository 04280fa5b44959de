/*
 * Holds two integer view identifiers, assigned once in a static initializer.
 */
package app.ids2;

/**
 * Resource identifiers.
 */
public final class ResourceIds
{

    public final static int tabsId;
    public final static int pagerId;

    static
    {
        tabsId = 2130968619;
        pagerId = 2130969144;
    }
}
