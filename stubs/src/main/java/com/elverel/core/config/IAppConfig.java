/*
 * Stand-in for the host server's configuration interface, which can't be had here: only the
 * members that the helper calls.
 */
package com.elverel.core.config;

import java.util.Optional;

public interface IAppConfig {

    <T> Optional<T> getProperty(String key, Class<T> type);

    String getString(String key);
}
