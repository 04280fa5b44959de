/*
 * Parse error that keeps the rejected token next to its message, thrown by
 * BasicParser.handleOption.
 */
package app.options;

public class UnrecognizedOptionException extends ParseException2
{

    private String option;

    public UnrecognizedOptionException(String message)
    {
        super(message);
    }

    public UnrecognizedOptionException(String message, String option)
    {
        this(message);
        this.option = option;
    }
}
