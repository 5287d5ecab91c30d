/*
 * Describes an event defined on the dashboard, identified by its token; its id, name, category and
 * active flag have no setters here.
 */
package io.emma.android.model;

public class EMMADashboardEvent {

    private int id;

    private String category;

    private int active;

    private String token;

    private String name;

    public EMMADashboardEvent(String token) {
        this.token = token;
    }

    public int getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public boolean isActive() {
        // Active only when the stored flag is exactly 1.
        return this.active == 1;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public boolean isScreenEvent() {
        // Null-safe, so a missing category is not a screen event.
        return getCategory() != null && getCategory().equals("screen");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EMMADashboardEvent that = (EMMADashboardEvent) o;

        // Two events are equal when their tokens match or both are null; other fields are ignored,
        // and hashCode uses the token alone to stay consistent.
        return token != null ? token.equals(that.token) : that.token == null;

    }

    @Override
    public int hashCode() {
        return token != null ? token.hashCode() : 0;
    }
}
