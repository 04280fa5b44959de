/*
 * Shared constants: mode values 0, 1 and 2, state values 0 and 1, and several fixed int arrays.
 * Any code that reads an array entry by position depends on the order of the literals, so
 * reordering an array changes what each index yields.
 */
package app.ids;

public final class AttrIds {
    public static final int modeAuto = 2;
    public static final int modeOff = 0;
    public static final int modeOn = 1;
    public static final int stateOff = 0;
    public static final int stateOn = 1;
    public static final int[] attrsBase = {16843173, 16843551, 2130968619};
    public static final int[] attrsExtra = {2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930};
    public static final int[] attrsLayout = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968922, 2130968931, 2130968932, 2130968933, 2130969433};
    public static final int[] attrsPadding = {16842755, 16842960, 16842961};
    public static final int[] attrsBorder = {16842755, 16842961};
    public static final int[] attrsText = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrsIcon = {16843173, 16844052};
}
