package com.evdedex.infra.log;

/**
 * Where LPMobileLog writes its local output.
 */
public interface ILogger {
    void d(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);

    void e(String tag, String message);
}
