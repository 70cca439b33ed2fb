/*
 * Enumerates channel kinds, each holding its constant name lower-cased with the root locale, so
 * SFTP gives "sftp".
 */
package com.nornezo.tool.common.remote;

import java.util.Locale;

public enum ChannelType {

    SHELL,

    SFTP,

    EXEC;

    private final String name;

    public String getName() {
        return name;
    }

    ChannelType() {
        this.name = toString().toLowerCase(Locale.ROOT);
    }
}
