package com.mathworks.instutil;

// Stand-in for the installer framework's system registry (the framework can't be had): the
// values are kept in a properties file (the install run takes it from the system property
// installer.registry, by default ~/.installer/registry.properties).

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Registry {

    private final File store;

    public Registry(final File store) {
        this.store = store;
    }

    public String getValue(final String key) {
        return load().getProperty(key);
    }

    public void setValue(final String key, final String value) throws IOException {
        final Properties values = load();
        values.setProperty(key, value);
        store.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(store)) {
            values.store(out, null);
        }
    }

    private Properties load() {
        final Properties values = new Properties();
        if (store.isFile()) {
            try (InputStream in = new FileInputStream(store)) {
                values.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return values;
    }
}
