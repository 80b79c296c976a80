package app.attrs;

/**
 * Styleable attribute resource ids.
 */
public abstract class AttrIds {
    /**
     * Resource ids in ascending order; any index into this array depends on it.
     */
    public static final int[] attrs = {16842948, 16842987, 16842993, 2130903508, 2130903509, 2130903510, 2130903511,
            2130903512, 2130903674, 2130903977, 2130904035, 2130904046};
}
