package cn.bratatro.common.activity;

import android.os.Bundle;

import java.util.Map;

/**
 * Plain holder in which every field stays null until set. Setters keep the passed Map or Bundle by
 * reference, so later changes to it show through the getters.
 */
public class Request {

    private String requestID;
    private String requestApiHeader;
    private String requestContent;

    private Map<String, Object> additionalArgsMap;

    /**
     * @return the additionalArgsMap
     */
    public Map<String, Object> getAdditionalArgsMap() {
        return additionalArgsMap;
    }

    /**
     * @param additionalArgsMap the additionalArgsMap to set
     */
    public void setAdditionalArgsMap(
            Map<String, Object> additionalArgsMap) {
        this.additionalArgsMap = additionalArgsMap;
    }

    private Bundle additionalArgsBundle;

    /**
     * @return the additionalArgsBundle
     */
    public Bundle getAdditionalArgsBundle() {
        return additionalArgsBundle;
    }

    /**
     * @param additionalArgsBundle the additionalArgsBundle to set
     */
    public void setAdditionalArgsBundle(Bundle additionalArgsBundle) {
        this.additionalArgsBundle = additionalArgsBundle;
    }


    /**
     * @return the requestID
     */
    public String getRequestID() {
        return requestID;
    }

    /**
     * @param requestID the requestID to set
     */
    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    /**
     * @return the requestContent
     */
    public String getRequestContent() {
        return requestContent;
    }

    /**
     * @param requestContent the requestContent to set
     */
    public void setRequestContent(String requestContent) {
        this.requestContent = requestContent;
    }


}
