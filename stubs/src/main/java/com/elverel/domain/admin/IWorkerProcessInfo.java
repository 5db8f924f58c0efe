/*
 * Stand-in for the host server's worker process information, which can't be had here: only the
 * process types that the helper maps to service names.
 */
package com.elverel.domain.admin;

import java.util.Arrays;

public interface IWorkerProcessInfo {

    enum Type {
        VIZQLSERVER, VIZPORTAL, BACKGROUNDER, DATASERVER, DATAENGINE, FLOWPROCESSOR, REPOSITORY, GATEWAY,
        HYPER, SEARCHSERVER, CACHESERVER, FILESTORE, CLUSTERCONTROLLER, ZOOKEEPER, METRICS;

        /**
         * @return the type of that name, in any case, or null for a name it does not know
         */
        public static Type fromString(String name) {
            return Arrays.stream(values()).filter(t -> t.name().equalsIgnoreCase(name)).findFirst().orElse(null);
        }

        public String serviceName() {
            return name().toLowerCase();
        }
    }
}
