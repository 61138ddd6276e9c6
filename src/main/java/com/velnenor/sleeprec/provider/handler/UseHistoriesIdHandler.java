package com.velnenor.sleeprec.provider.handler;

/**
 * Registered in the provider under the USE_HISTORIES_ID match code.
 */
public class UseHistoriesIdHandler extends UseHistoriesHandler {

    public UseHistoriesIdHandler() {
        super();
    }
}
