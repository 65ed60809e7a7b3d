/*
 * The monitor slots of the adapter, in the order the service fills them from the connected
 * monitor count: the first monitor is DVI, the second HDMI, the third DVI_2.
 */
package unnamed;

public enum ConnectorType {
    CONNECTOR_DVI,
    CONNECTOR_HDMI,
    CONNECTOR_DVI_2,
    CONNECTOR_DP
}
