/*
 * Stand-in for the PDF SDK's tool handler type (no registry serves the SDK), with a tool name
 * that the viewer's reflection loop reads.
 */
package com.foxit.uiextensions;

public interface ToolHandler {
    String TH_TYPE_SELECT = "Select Tool";
}
