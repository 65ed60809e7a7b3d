/*
 * Largest capture size the session asks for: BaseSmiAdapter.setResolution maps MAX_HD_MODE to
 * 1280x720, UHD_4K to 3840x2160 and MAX_FHD_MODE to 1920x1080.
 */
package unnamed;

public enum DisplayMode {
    MAX_HD_MODE,
    MAX_FHD_MODE,
    UHD_4K
}
