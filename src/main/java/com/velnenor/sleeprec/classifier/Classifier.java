/*
 * Declares the one step that turns a list of use events into sleep records, and
 * InactiveBasedClassifier implements it.
 */
package com.velnenor.sleeprec.classifier;

import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.content.UseHistory;

import java.util.List;

public interface Classifier {

    /**
     * classify sleeping time by use-data
     */
    public List<SleepRecord> classify(List<UseHistory> records);

}
