/*
 * Holds ping parameters filled from properties through Lombok's generated setters; the fluent
 * timeout, size and num setters change a value only when it is positive, so zero or negative
 * overrides keep the current one.
 */
package com.nornezo.tool.ping;

import lombok.Data;
import org.apache.commons.lang3.SystemUtils;

@Data
public class PingConfig {

    String ip;
    int threads = 50;
    int timeout = 1000;
    int retryNum = 5;
    //单位byte
    int packageSize = SystemUtils.IS_OS_WINDOWS ? 32 : 56;

    public PingConfig timeout(long timeout) {
        // The long is narrowed to int when stored.
        if (timeout > 0) this.timeout = (int) timeout;
        return this;
    }

    public PingConfig size(int packageSize) {
        if (packageSize > 0) this.packageSize = packageSize;
        return this;
    }

    public PingConfig num(int retryNum) {
        if (retryNum > 0) this.retryNum = retryNum;
        return this;
    }

}
