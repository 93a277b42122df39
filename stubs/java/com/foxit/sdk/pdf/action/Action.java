/*
 * Stand-in for the PDF SDK's action base type (no registry serves the SDK).
 */
package com.foxit.sdk.pdf.action;

public class Action {
}
