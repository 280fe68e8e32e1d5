/*
 * Holds fixed integer identifiers for named attributes, each tagged attr, so code can refer to
 * attributes such as font, layout_anchor or statusBarBackground by name. The class is final and
 * has only static fields, so it carries no state.
 */
package unnamed;

public final class AttributeIds {
	public static final int alpha = 2130968622;            // attr
	public static final int font = 2130968958;             // attr
	public static final int fontProviderAuthority = 2130968960;     // attr
	public static final int fontProviderCerts = 2130968961;         // attr
	public static final int fontProviderFetchStrategy = 2130968962; // attr
	public static final int fontProviderFetchTimeout = 2130968963;  // attr
	public static final int fontProviderPackage = 2130968964;       // attr
	public static final int fontProviderQuery = 2130968965;         // attr
	public static final int fontStyle = 2130968967;                 // attr
	public static final int fontVariationSettings = 2130968968;     // attr
	public static final int fontWeight = 2130968969;                // attr
	public static final int keylines = 2130969050;          // attr
	public static final int layout_anchor = 2130969059;      // attr
	public static final int layout_anchorGravity = 2130969060;     // attr
	public static final int layout_behavior = 2130969061;          // attr
	public static final int layout_dodgeInsetEdges = 2130969106;   // attr
	public static final int layout_insetEdge = 2130969115;         // attr
	public static final int layout_keyline = 2130969116;           // attr
	public static final int statusBarBackground = 2130969364;      // attr
	public static final int ttcIndex= 2130969513;                  // attr
	/**
	 * Unlike the other fields, this one has no initializer and is set in the static block, so it
	 * is not a compile-time constant. Other classes read it at run time, and it cannot serve as a
	 * switch case label.
	 */
	public static final int coordinatorLayoutStyle;                // attr

	static {
		coordinatorLayoutStyle = 2130968810;
	}
}
