/*
 * Holds one immutable request parameter. Its type tells HttpClientUtils whether the value is sent
 * as text or read from a local file and uploaded.
 */
package com.belvaren.zscj.utils.net;

/**
 * 请求参数；TYPE_FILE 的值是要上传的本地文件路径
 */
public class NameValuePairEx {
    public static final int TYPE_STRING = 0;
    public static final int TYPE_FILE = 1;

    /**
     * A type other than TYPE_FILE is sent as a plain text field.
     */
    private final int type;
    private final String name;
    private final String value;

    public NameValuePairEx(int type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
