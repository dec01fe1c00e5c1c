/*
 * Mutable holder for a session's title, id and position; the fields are public, and position is a
 * boxed Integer so it can be null when unset.
 */
package com.ralronia.aegis.core.model;

public class SessionInfo {
    public String title;
    public String id;
    public Integer position;

    public String getTitle() {
        return this.title;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }
}
