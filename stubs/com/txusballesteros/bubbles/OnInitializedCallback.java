/*
 * Stand-in for the bubbles library (com.txusballesteros.bubbles), which no registry here serves.
 */
package com.txusballesteros.bubbles;

public interface OnInitializedCallback {

    void onInitialized();
}
