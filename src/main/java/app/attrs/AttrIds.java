/*
 * Groups attribute resource ids into constant int arrays. The number in each array's name matches
 * its length, and attrs itself holds 12. Every array lists its ids in ascending order.
 */
package app.attrs;

/**
 * Styleable attribute resource ids.
 */
public abstract class AttrIds {
    /**
     * Declared abstract with only static fields, so the arrays are read without creating an
     * instance.
     */
    public static final int[] attrs = {16842948, 16842987, 16842993, 2130903508, 2130903509, 2130903510, 2130903511,
            2130903512, 2130903674, 2130903977, 2130904035, 2130904046};

    /**
     * Starts with the same id as attrsTwo.
     */
    public static final int[] attrsFive = new int[] {
        16843173,
        16843551,
        16844359,
        2130903086,
        2130903664
    };
    public static final int[] attrsSeven = new int[] {
        2130903550,
        2130903551,
        2130903552,
        2130903553,
        2130903554,
        2130903555,
        2130903556
    };
    public static final int[] attrsTen = new int[] {
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130903548,
        2130903557,
        2130903558,
        2130903559,
        2130904267
    };
    public static final int[] attrsTwelve = new int[] {
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051
    };
    public static final int[] attrsTwo = new int[] {
        16843173,
        16844052
    };
}
