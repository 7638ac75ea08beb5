/*
 * Fixed attribute id tables, one public array per styleable, that code elsewhere passes to styled
 * attribute lookups. Each non-empty array lists its ids in ascending numeric order. Lookup results
 * are indexed by position in the array, so the order here fixes every index that callers read.
 */
package res;

// Attribute id arrays used for styled attribute lookups.
public abstract class StyleableAttrs {
    /**
     * This array and STYLEABLE_4, 8, 9, 13, 16, 17, 20, 22, 23 and 24 hold no ids, so a lookup
     * with any of them yields no attribute values.
     */
    public static final int[] STYLEABLE_0 = {};
    public static final int[] STYLEABLE_1 = {16842931};
    public static final int[] STYLEABLE_2 = {16843071};
    /**
     * For example, 2130903136 sits at position 2, so a lookup result reads it at index 2.
     * Inserting an id before it would move it to index 3.
     */
    public static final int[] STYLEABLE_3 = {2130903099, 2130903100, 2130903136, 2130903247, 2130903389, 2130903435};
    public static final int[] STYLEABLE_4 = {};
    public static final int[] STYLEABLE_5 = {16843033, 2130903379, 2130903424, 2130903425};
    public static final int[] STYLEABLE_6 = {16843074, 2130903421, 2130903422, 2130903423};
    public static final int[] STYLEABLE_7 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] STYLEABLE_8 = {};
    public static final int[] STYLEABLE_9 = {};
    public static final int[] STYLEABLE_10 = {2130903086};
    public static final int[] STYLEABLE_11 = {16843016, 2130903128, 2130903129, 2130903130};
    public static final int[] STYLEABLE_12 = {16843015, 2130903111, 2130903118, 2130903119};
    public static final int[] STYLEABLE_13 = {};
    public static final int[] STYLEABLE_14 = {16843436, 16843437};
    public static final int[] STYLEABLE_15 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] STYLEABLE_16 = {};
    public static final int[] STYLEABLE_17 = {};
    /**
     * The same id can appear at different positions in different arrays: 16843126 is index 0 here
     * but index 1 in STYLEABLE_21. Indexes are therefore only valid for the array they came from.
     */
    public static final int[] STYLEABLE_18 = {16843126, 16843465, 2130903310};
    public static final int[] STYLEABLE_19 = {2130903311, 2130903314};
    public static final int[] STYLEABLE_20 = {};
    public static final int[] STYLEABLE_21 = {16842930, 16843126, 16843131, 16843362, 2130903321};
    public static final int[] STYLEABLE_22 = {};
    public static final int[] STYLEABLE_23 = {};
    public static final int[] STYLEABLE_24 = {};
    public static final int[] STYLEABLE_25 = {16842752, 16842970, 2130903312, 2130903313, 2130903416};
    public static final int[] STYLEABLE_26 = {16842964, 2130903102, 2130903103};
    public static final int[] STYLEABLE_27 = {16842960, 16842994, 16842995};
}
