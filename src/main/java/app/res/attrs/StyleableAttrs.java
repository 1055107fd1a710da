/*
 * Each group of index constants is a position in the array of the same prefix, and the arrays are
 * read with those positions.
 */
package app.res.attrs;

// Attribute id arrays and their index constants for styled drawable, color and font resources.
public abstract class StyleableAttrs {

    public static final int ANIMATED_STATE_LIST_DITHER = 0;

    public static final int ANIMATED_STATE_LIST_VISIBLE = 1;

    public static final int ANIMATED_STATE_LIST_VARIABLE_PADDING = 2;

    public static final int ANIMATED_STATE_LIST_CONSTANT_SIZE = 3;

    public static final int ANIMATED_STATE_LIST_ENTER_FADE_DURATION = 4;

    public static final int ANIMATED_STATE_LIST_EXIT_FADE_DURATION = 5;

    /**
     * ANIMATED_STATE_ITEM_ID and ANIMATED_STATE_ITEM_DRAWABLE address the two slots of
     * ANIMATED_STATE_ITEM_ATTRS.
     */
    public static final int ANIMATED_STATE_ITEM_ID = 0;

    public static final int ANIMATED_STATE_ITEM_DRAWABLE = 1;

    /**
     * The ANIMATED_TRANSITION_* values 0 to 3 address the four slots of ANIMATED_TRANSITION_ATTRS.
     * If an id is added or reordered there, these constants must move with it.
     */
    public static final int ANIMATED_TRANSITION_DRAWABLE = 0;

    public static final int ANIMATED_TRANSITION_TO_ID = 1;

    public static final int ANIMATED_TRANSITION_FROM_ID = 2;

    public static final int ANIMATED_TRANSITION_REVERSIBLE = 3;

    /**
     * The order of the ids in each array is part of the contract. Reordering an array without
     * changing the matching index constants makes readers pick up the wrong attribute.
     */
    public static final int[] ANIMATED_STATE_LIST_ATTRS = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] ANIMATED_STATE_ITEM_ATTRS = {16842960, 16843161};

    public static final int[] ANIMATED_TRANSITION_ATTRS = {16843161, 16843849, 16843850, 16843851};

    public static final int[] COLOR_STATE_ITEM_ATTRS = {16843173, 16843551, 2130968616};

    public static final int[] FONT_PROVIDER_ATTRS = {2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875};

    public static final int[] FONT_ATTRS = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968867, 2130968876, 2130968877, 2130968878, 2130969237};

    public static final int[] GRADIENT_ATTRS = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] GRADIENT_ITEM_ATTRS = {16843173, 16844052};

    public static final int[] STATE_LIST_ATTRS = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] STATE_LIST_ITEM_ATTRS = {16843161};
}
