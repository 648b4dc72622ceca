/*
 * Wraps the underlying I/O failure as its cause so callers can show a connection error.
 */
package com.belvaren.zscj.utils.net;

/**
 * 无法连接服务器
 */
public class NetConnectionException extends Exception {
    public NetConnectionException(Throwable cause) {
        super(cause);
    }
}
