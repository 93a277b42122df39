package com.allalin.singleissuelibrary.model;

import java.io.Serializable;

/**
 * An article of a publication: a run of pages.
 */
public class Article implements Serializable {

    private String name = "";

    public String getName() {
        return name;
    }
}
