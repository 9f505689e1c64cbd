/* Stand-in for the mini-program host SDK (a whole host program, not served): an opened mini-program. */
package io.dcloud.feature.sdk.Interface;

public interface IUniMP {
    boolean sendUniMPEvent(String event, Object data);

    boolean closeUniMP();
}
