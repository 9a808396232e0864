// Stand-in for Xiaomi's push SDK (MiPush): the logger that the app hands to it.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {

    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
