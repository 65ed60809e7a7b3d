/*
 * JPEG chroma subsampling, declared in TurboJPEG order so that ordinal() is the TJSAMP value the
 * native encoder takes (0 = 4:4:4, 1 = 4:2:2, 2 = 4:2:0).
 */
package unnamed;

public enum SubsampleMode {
    TJSAMP_444,
    TJSAMP_422,
    TJSAMP_420
}
