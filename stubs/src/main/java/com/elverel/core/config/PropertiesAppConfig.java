/*
 * Stand-in for the host server's configuration: an IAppConfig over a java.util.Properties file.
 */
package com.elverel.core.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

public final class PropertiesAppConfig implements IAppConfig {

    private final Properties properties = new Properties();

    public PropertiesAppConfig(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
    }

    /**
     * Boolean values are read with Boolean.valueOf; any other type gets the text as it is.
     */
    @Override
    public <T> Optional<T> getProperty(String key, Class<T> type) {
        return Optional.ofNullable(properties.getProperty(key))
                .map(value -> type.cast(type == Boolean.class ? Boolean.valueOf(value) : value));
    }

    @Override
    public String getString(String key) {
        return properties.getProperty(key);
    }
}
