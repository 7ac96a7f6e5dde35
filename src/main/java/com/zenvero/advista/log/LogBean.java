package com.zenvero.advista.log;

/**
 * One stored log record: its row id in log_table and its decrypted JSON content.
 */
public class LogBean {
    public final int id;
    public final String content;

    public LogBean(int id, String content) {
        this.id = id;
        this.content = content;
    }
}
