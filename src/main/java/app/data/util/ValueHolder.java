/*
 * Mutable string holder whose value starts as an empty string.
 */
package app.data.util;

public class ValueHolder {

    public String value;

    public ValueHolder() {
        this.value = "";
    }
}
