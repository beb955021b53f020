package unnamed;

// Metrics of the characters above U+00FF, the soft-key symbols that GameView.drawSymbol draws
// from its icon strip instead of the font.
final class WideFont {
    // Width of one cell of the icon strip, in pixels.
    private static final int CHAR_WIDTH = 10;

    /**
     * Every symbol above U+00FF is given this one width.
     */
    static int getCharWidth() {
        return CHAR_WIDTH;
    }
}
