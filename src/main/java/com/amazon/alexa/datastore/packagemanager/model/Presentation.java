package com.amazon.alexa.datastore.packagemanager.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The {@link Presentation} class represents the different kinds of UI an implementor
 * can construct to represent a feature.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Presentation {

    /**
     * Unknown fields are ignored; both values are null when absent.
     */
    @JsonProperty(value = "widgetId")
    private String mWidgetId;
    @JsonProperty(value = "url")
    private String mURL;

    public String getWidgetId() {
        return mWidgetId;
    }

    public String getUrl() {
        return mURL;
    }
}
