package com.elverel.telemetry.helper;

import com.elverel.core.config.IAppConfig;
import com.elverel.telemetry.client.ComputedPropertiesSettings;
import com.elverel.telemetry.client.DeploymentInfo;
import com.elverel.telemetry.client.IEventReporter;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.StartupInfo;
import com.elverel.telemetry.client.TelemetryClient;
import com.elverel.telemetry.client.TsmOnlineDeploymentInfo;
import com.elverel.telemetry.client.TsmOnpremDeploymentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper that sets up and manages the TelemetryClient
 */
public final class TelemetryHelper {
    private static final Logger LOG = LoggerFactory.getLogger(TelemetryHelper.class);

    private final Environment m_environment;

    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    private volatile static TelemetryHelper s_instance = null;
    private static Object s_lock = new Object();

    private final IEventReporter m_reporter;
    /**
     * One shared reporter that drops every event. It is used whenever telemetry is off or setup
     * failed.
     */
    private static IEventReporter s_noOpReporter = new IEventReporter() {
        @Override
        public void report(ProductUsageEvent event) {
            // Do nothing
        }
    };

    /**
     * Creates a new TelemetryHelper instance with the passed in IAppConfig
     * non-generic configuration
     *
     * @param appConfig non-null
     */
    private TelemetryHelper(final IAppConfig appConfig) {
        IEventReporter reporter = s_noOpReporter;
        Environment environment = null;
        try {
            if (appConfig == null) {
                LOG.warn("{} appConfig == null", Environment.LOG_PREFIX);
                // Returning here still runs the finally block, which stores the no-op reporter and
                // a null environment.
                return;
            }
            try {
                environment = new Environment(appConfig);
                if (environment.shouldAllowTelemetry()) {
                    StartupInfo startupInfo = new StartupInfo(environment.getTelemetryEndpoint());

                    ComputedPropertiesSettings cps = startupInfo.getComputedPropertiesSettings();

                    DeploymentInfo deploymentInfo = null;
                    if (environment.isOnSaaS()) {
                        deploymentInfo =
                            new TsmOnlineDeploymentInfo(environment.getServiceName(), environment.getPodName(), environment.getPodUUID());
                    } else {
                        deploymentInfo =
                            new TsmOnpremDeploymentInfo(environment.getServiceName(), environment.getClusterId());
                    }
                    cps.setDeploymentInfo(deploymentInfo);

                    cps.setProductVersion(environment.getProductVersion());

                    environment.setProductFamily(cps);

                    // The host name reported is gateway.public.host, not the machine name.
                    cps.setHostName(environment.getGatewayPublicHost());

                    // All computed properties are filled in before the client is started with
                    // startupInfo.
                    TelemetryClient.start(startupInfo);

                    final IEventReporter clientReporter = TelemetryClient.getReporter();

                    // Copied into a final local because environment is reassigned in the catch
                    // block and cannot be captured by the anonymous class.
                    final Environment env = environment;
                    reporter = new IEventReporter() {
                        @Override
                        public void report(ProductUsageEvent event) {
                            // Settings are read again for every event rather than cached at
                            // startup.
                            if (env.isApproved(event)) {
                                clientReporter.report(event);
                            }
                        }
                    };
                } else {
                    LOG.info("{} Telemetry is not enabled", Environment.LOG_PREFIX);
                }
            } catch (Throwable e) {
                LOG.warn("{} Failed to initialize TelemetryHelper: ", Environment.LOG_PREFIX, e);

                // If there is a failure then ensure that the reporter
                // and environment are set to nothing so the object is functionally
                // a no-op
                reporter = s_noOpReporter;
                // A null environment makes shouldAllowTelemetry return false even when the
                // configuration enables it.
                environment = null;
            }
        } finally {
            // Ensure that the reporter is set regardless of any failures
            m_reporter = reporter;
            m_environment = environment;
        }
    }

    /**
     * Uses singleton pattern to return the existing TelemetryHelper instance or, if none exist,
     * initialize a new one using the appConfig parameter
     *
     * This can be called multiple times, though only the first invocation will use the parameters
     *
     * @param appConfig non-null: other than the first invocation it will not be used
     * @return singleton TelemetryHelper
     */
    public static TelemetryHelper getInstance(final IAppConfig appConfig) {
        if (s_instance == null) {
            synchronized (s_lock) {
                if (s_instance == null) {
                    // Only the first call's appConfig is used. A null here fixes the singleton as
                    // a no-op for the life of the class.
                    s_instance = new TelemetryHelper(appConfig);
                }
            }
        }
        return s_instance;
    }

    /**
     * Gets the current IEventReporter instance to be used to report events
     */
    public IEventReporter getEventReporter() {
        return m_reporter;
    }

    /**
     * Returns whether telemetry was enabled successfully
     */
    public boolean shouldAllowTelemetry() {
        // False when setup failed or appConfig was null. Otherwise the configuration is re-read on
        // each call.
        return m_environment == null ? false : m_environment.shouldAllowTelemetry();
    }
}
