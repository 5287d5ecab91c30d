/*
 * Holds request details together with a user-info map and a thread priority value; all three are
 * set once in the constructor, and there are no setters.
 */
package io.emma.android.net;

import java.util.Map;

public class EMMACustomRequest {
    private EMMARequestDetails details;
    private Map<String,Object> userInfo;
    private int priorityThread;

    public EMMACustomRequest(EMMARequestDetails details, Map<String,Object> userInfo, int priorityThread){
        this.details = details;
        this.userInfo = userInfo;
        this.priorityThread = priorityThread;
    }

    public EMMARequestDetails getDetails() {
        return details;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    public int getPriorityThread() {
        return priorityThread;
    }

    @Override
    public String toString() {
        return "Request (ID=" + details.idws + ") (TAG=" + details.tag + ")";
    }
}
