/*
 * Serializable pair of a layout id and its description, with getters and setters for both.
 */
package com.synetia.Bean;

import java.io.Serializable;

public class LayoutBean implements Serializable {
    private String layout_id;
    private String description;

    /**
     * Neither value is checked, so either may be null or empty.
     */
    public LayoutBean(String layout_id, String description) {
        this.layout_id = layout_id;
        this.description = description;
    }

    public String getLayout_id() {
        return layout_id;
    }

    public void setLayout_id(String layout_id) {
        this.layout_id = layout_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
