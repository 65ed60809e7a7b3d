/*
 * Receives diagnostics and result codes, each with optional data.
 */
package unnamed;

public interface Observer {
    void logDiagnostic();

    void logResult(int code, Object data);
}
