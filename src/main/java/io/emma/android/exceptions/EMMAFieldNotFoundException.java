/*
 * Checked exception whose message appends ": Not found in message context" to the field name.
 */
package io.emma.android.exceptions;

public class EMMAFieldNotFoundException extends Exception {
    public EMMAFieldNotFoundException(String fieldName) {
        super(fieldName + ": Not found in message context");
    }
}
