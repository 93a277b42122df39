package com.allalin.singleissuelibrary.model;

/**
 * An article of the publication's JSON table of contents.
 */
public class JsonArticle {
}
