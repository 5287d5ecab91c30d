/*
 * Plain data holder pairing an event token and attribute with a campaign and priority.
 */
package io.emma.android.model;

public class EMMAEventRule {

    public int priority;
    public String campaign_type;
    public String campaign_id;
    public String attribute_value;
    public String attribute_name;
    public String event_token;
}
