/*
 * Holds three color ints for the rating UI; the constructor takes them as background, text and
 * accent, in that order.
 */
package omz.elate.mobile.sdk.model;

public class ColorScheme {
    private int accent;
    private int background;
    private int text;

    public ColorScheme(int background, int text, int accent) {
        this.background = background;
        this.text = text;
        this.accent = accent;
    }
}
