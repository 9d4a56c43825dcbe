/*
 * Holds a model's id and an incompleteData flag that starts as true.
 */
package com.brivazo.wear.models;

public class BaseModel {

    protected Long id;
    public boolean incompleteData = true;

    public Long getId() {
        return id;
    }

    public boolean isIncompleteData() {
        return incompleteData;
    }

}
