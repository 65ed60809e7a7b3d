/*
 * Colour style of one system bar for edge-to-edge display: the colour in light mode, the colour in
 * dark mode, and the detector that tells which mode applies ("auto" style).
 */
package unnamed;

public final class BarStyle {
    public final int lightColor;
    public final int darkColor;
    public final DarkModeDetector detectDarkMode;

    public BarStyle(int lightColor, int darkColor, DarkModeDetector detectDarkMode) {
        this.lightColor = lightColor;
        this.darkColor = darkColor;
        this.detectDarkMode = detectDarkMode;
    }
}
