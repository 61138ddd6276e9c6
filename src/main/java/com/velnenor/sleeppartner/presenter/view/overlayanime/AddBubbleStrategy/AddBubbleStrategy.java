/*
 * Contract for picking a sheep image, how many to add now, and their cap.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime.AddBubbleStrategy;

public interface AddBubbleStrategy {
    int getResId();
    int getAddBubbleCount();
    int getMaxNumOfSheep();
}
