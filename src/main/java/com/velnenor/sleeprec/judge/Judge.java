package com.velnenor.sleeprec.judge;

/**
 * Implementations return one of the constants below; NA means there was nothing to judge.
 */
public interface Judge {
    int NA = 0;
    int GOOD = 1;
    int NOT_GOOD = 2;
    int BAD = 3;
    /**
     * judge sleeping condition
     * @return Judge integer value
     * @see NA,GOOD,NOT_GOOD,BAD
     */
    int judge();
}
