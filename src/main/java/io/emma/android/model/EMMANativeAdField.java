/*
 * Serializable name and string value of one native ad content field, offering only getters.
 */
package io.emma.android.model;

import java.io.Serializable;

public class EMMANativeAdField implements Serializable {

    private String fieldName;
    private String value;

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }
}
