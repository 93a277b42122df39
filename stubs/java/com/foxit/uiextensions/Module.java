/*
 * Stand-in for the PDF SDK's UI module type (no registry serves the SDK), with the module names
 * that the viewer's reflection loop reads.
 */
package com.foxit.uiextensions;

public interface Module {
    String MODULE_NAME_LINK = "Link Module";
    String MODULE_NAME_LOCAL = "Local Module";

    boolean unloadModule();
}
