/* Stand-in for the mini-program host SDK (a whole host program, not served): the answer to a JS call. */
package io.dcloud.feature.unimp;

public class DCUniMPJSCallback {
    /** What the app answered, for the host side to read. */
    public Object answer;

    public void invoke(Object data) {
        answer = data;
    }
}
