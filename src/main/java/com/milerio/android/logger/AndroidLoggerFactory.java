/*
 * Holds the one mutable level shared by all AndroidLogger instances it creates, and hands itself
 * to each new tagged logger.
 */
package com.milerio.android.logger;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

public class AndroidLoggerFactory implements LoggerFactory.Factory {

    // 0 trace, 1 debug, 2 info, 3 warn, 4 error, 5 fatal
    public short level = 0;

    @Override
    public Logger2 withTag(String tag) {
        return new AndroidLogger(this, tag);
    }

}
