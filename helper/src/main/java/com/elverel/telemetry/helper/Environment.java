package com.elverel.telemetry.helper;

import com.google.common.base.Strings;
import com.elverel.core.config.IAppConfig;
import com.elverel.domain.admin.IWorkerProcessInfo;
import com.elverel.productversion.ProductVersion;
import com.elverel.telemetry.client.ComputedPropertiesSettings;
import com.elverel.telemetry.client.ProductFamily;
import com.elverel.telemetry.client.ProductUsageEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers telemetry environment information from Tableau configuration
 */
final class Environment {

    static final String LOG_PREFIX = "[xdev-edpa-007] ";

    /**
     * Filtering is turned off only when telemetry.filter_override_guid equals this value exactly;
     * String.equals is case-sensitive, so a lower-case copy keeps filtering on.
     */
    private static final String ON_PREM_FILTER_OVERRIDE_GUID = "758EC641-B316-43DD-BA52-04BDB57F3D6B";

    /**
     * A Stream can be consumed only once. This one is used up by the Stream.concat below, so
     * reading it anywhere else throws IllegalStateException.
     */
    private static final Stream<String> USER_NOTIFICATIONS_PLATFORM_EVENTS = Stream.of(
        "email_notification_delivery",
        "site_slack_connection",
        "user_return_from_slack",
        "slack_attachment_upload",
        "slack_notification_delivery",
        "notification_item_click",
        "notification_center_open",
        "notification_item_action",
        "notification_center_close",
        "notification_panel_tab_change",
        "notification_center_perf_load_time",
        "notification_panel_header_mark_all_as_read",
        "notification_panel_header_user_settings_link",
        "notification_center_perf_mark_all_as_read_load_time",
        "notification_settings_user_setting_change",
        "notification_settings_site_setting_change");

    /**
     * Matching is exact and case-sensitive against the category name. Names listed twice collapse
     * into one set entry.
     */
    private final static Set<String> APPROVED_ON_PREM_EVENT_CATEGORIES = Stream.concat(USER_NOTIFICATIONS_PLATFORM_EVENTS, Stream.of(
        // VizClient
        "remote_ds_connection",
        "qp_bins_v1",
        "qp_counters_v1",
        "qp_batch_elapsed_with_workbook_v1",

        // Accelerator Metrics
        "mv_counters_v1",

        // Hyperd Metrics
        "hyperd_query_stats",
        "hyperd_error_stats",
        "hyperd_sessions",
        "hyperd_top_errors",
        "hyperd_ddl_metrics",
        "hyperd_system_stats",
        "hyperd_ddl_metrics",

        //TSM Stats HyperApi reporting
        "hyperapi_version_stats",

        "VisualModelCharacteristics",
        "VizApiEvent",
        "VizApiInputEvent",

        // Pulse Metrics
        "discoverability_operations", // pulse-search-channel
        "query_interpretations", // pulse-query-server
        "query_operations",
        "query_parser",
        "refinement_interpretations",
        "refinement_operations",  // pulse-suggest-channel
        "refinement_parser",
        "sheet_operations",
        "suggestions_operations",
        "suggestions_interpretations",
        "toolbar_operations",
        "viz_operations",  // pulse-viz-channel
        "viz_parser",  // pulse-viz-channel
        "entity_operations",

        // Nav Events
        "VizPortalNavigation",
        "LeftNavLinkNavigation",
        "HomeSeeAllClick",
        "HomeApiPerformance",
        "ActionMenuItemClicked",
        "ShowExplorer",
        "ContentClicked",
        "ActionMenuItemClicked",

        // TSM
        "ServiceStartup",
        "cluster_properties",
        "topology_deployment",
        "configuration_deployment",
        "node_info",
        "jobs",
        "groupaction",
        "upgrades",
        "ftl_issues",
        "preflight_check",
        "backup",
        "restore",
        "schedule_info",
        "scheduled_job",
        "service_status_error",
        "jmxjob",
        "RecommendationTypeFilter",

        // Redshift Acceleration
        "container_property_events",
        "data_acceleration_status_change",
        "data_acceleration_cache_warming",
        "data_acceleration_job_summary",

        // Perf Record Bootstrap
        "bootstrap_elapsed_time",

        // Stories
        "MarkAnimation_AnimationComplete",
        "MarkAnimation_WorkbookSettingChanged",
        "MarkAnimation_SheetSettingChanged",
        "MarkAnimation_UserKillSwitch",

        // Flow UI
        "UploadWorkbookEntryPoint",
        "UploadWorkbookDialogDetails",
        "UploadWorkbookActionDetails",
        "ExtractManagementEvents",

        // Viewing toolbar events
        "viewing_toolbar_button_select",

        // Bootstrap metrics
        "Bootstrap",

        // Dashboard load complete events
        "Dashboard_LoadComplete",

        // Publish Complete dialog event
        "PublishCompleteDialogDisplayed",

        // Search metrics
        "SearchInitiated",
        "SearchTermUpdated",
        "SearchResultClicked",
        "SearchNoResult",

        // Offline Wizard
        "toggle_autosave_enabled",
        "toggle_pwa_enabled",
        "exportFormat",

        // Enhanced Diagnostics
        "exd_meta_info",
        "exd_enabled_explanation_types",
        "exd_analyzed_fields",
        "exd_session_info",
        "exd_pane_explain_mark",
        "exd_pane_all_measure_candidates",
        "exd_pane_expand_candidate",
        "exd_pane_all_explanations",
        "exd_pane_expand_explanation",
        "exd_pane_all_vizzes",
        "exd_pane_interact_viz",
        "exd_pane_expand_analyzed_fields",
        "exd_pane_help",
        "exd_pane_close_pane",
        "exd_author_control_actions",

        // TSM config onboarding
        "initial_server_configuration",

        // data freshness Notifications
        "data_freshness_policy",

        // Dashboard authoring Events
        "DashboardAuthoring_DashboardActionListDialog",
        "DashboardAuthoring_DashboardActionListDialogErrors",
        "DashboardAuthoring_DashboardFilterActionDialog",
        "DashboardAuthoring_DashboardFilterActionDialogErrors",
        "DashboardAuthoring_DashboardGotoSheetActionDialog",
        "DashboardAuthoring_DashboardHighlightActionDialog",
        "DashboardAuthoring_DashboardHighlightActionDialogErrors",
        "DashboardAuthoring_DashboardUrlActionDialog",
        "DashboardAuthoring_DashboardUrlActionDialogErrors",

        // I18n System Setting updated
        "i18n_system_setting",

        // jwt connected app events
        "JwtLogin",
        "ManageConnectedApp",
        "ManageConnectedAppSecret",

        // Governance product usage events
        "governance_admin_action",
        "governance_time_delay",

        // identity management
        "IdentityMigrationJob",
        "AuthIdentityMode"

        ))
        .collect(Collectors.toSet());

    private final static Logger LOG = LoggerFactory.getLogger(Environment.class);

    private static final String PRODUCTION = "https://prod.telemetry.elverel.com";
    private static final String QA = "https://qa.telemetry.elverel.com";

    private final IAppConfig m_app;

    /**
     * Creates a Environment object using the configuration in the provided
     * IAppConfig object
     *
     * @param app non-null
     */
    Environment(final IAppConfig app) {
        m_app = app;
    }

    /**
     * Computes a secure hash value for a given string value for on-prem environment.
     *
     * @param stringValue value to hash
     */
    static String computeHashedValue(String stringValue) {

        // Null and empty input are returned unchanged.
        if (Strings.isNullOrEmpty(stringValue)) {
            return stringValue;
        }

        // Generate a strong 256 bit key
        SecureRandom sr = new SecureRandom();
        byte[] key = new byte[32];
        sr.nextBytes(key);

        String hashedValue = null;
        try {
            // Hash with HMAC-SHA 256 and stringValue converted to UTF-8
            Mac sha256HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
            sha256HMAC.init(secretKey);
            // HMAC-SHA256 gives 32 bytes, which encode to 64 lower-case hex characters.
            hashedValue = Hex.encodeHexString(sha256HMAC.doFinal(stringValue.getBytes("UTF-8")));
        } catch (Exception ex) {
            LOG.warn("{} Could not hash a user's hostname, reverting to empty string", LOG_PREFIX, ex);
        }

        // Null when hashing failed.
        return hashedValue;
    }

    /**
     * Returns true if the running environment is not a beta, interim or enhanced diagnostics version
     */
    private static boolean isReleaseStage() {
        // Release stage means none of beta, interim or enhanced diagnostics is set.
        return !ProductVersion.getIsBeta() &&
               !ProductVersion.getIsInterim() &&
               !ProductVersion.getIsEnhancedDiagnostics();
    }

    /**
     * Gets the telemetry endpoint to be used based on the configured value
     *
     * @return endpoint to use
     */
    String getTelemetryEndpoint() {
        Optional<String> configEndpoint = m_app.getProperty("saas.analytics.endpoint", String.class);
        // A configured endpoint wins only when it is non-empty. An empty string falls through to
        // the defaults.
        if (configEndpoint.isPresent() && !Strings.isNullOrEmpty(configEndpoint.get())) {
            return configEndpoint.get();
        }

        // Release builds go to production and all other builds go to QA.
        return isReleaseStage() ? PRODUCTION : QA;
    }

    /**
     * With telemetry disabled, nothing is approved whatever the category. Category filtering
     * applies only to on-prem release builds with no matching override GUID. For example, there
     * "backup" passes and an unlisted category is dropped.
     */
    boolean isApproved(final ProductUsageEvent event) {
        // Release versions of on-prem are limited
        // to only allow certain approved event categories
        return shouldAllowTelemetry() &&
               (!shouldFilterEventCategories() ||
                APPROVED_ON_PREM_EVENT_CATEGORIES.contains(event.getCategory().getName())

               );
    }

    /**
     * Returns whether event categories should be filtered based on the configuration
     */
    private boolean shouldFilterEventCategories() {
        if (isReleaseStage() && !isOnSaaS()) {
            // A missing property becomes "", which never matches the override GUID, so filtering
            // stays on.
            final String overrideGuid = m_app.getProperty("telemetry.filter_override_guid", String.class).orElse("");
            return !overrideGuid.equals(ON_PREM_FILTER_OVERRIDE_GUID);
        } else {
            return false;
        }
    }

    /**
     * Gets the product version based on the build string found in ProductVersion
     */
    String getProductVersion() {
        return ProductVersion.getBuildString();
    }

    /**
     * Returns true for on-prem release versions, else false
     */
    boolean isOnPremRelease() {
        // This is the same condition as filtering minus the override GUID. Values are hashed even
        // when category filtering has been overridden.
        return !isOnSaaS() && isReleaseStage();
    }

    /**
     * Returns the service name of the configured process type
     */
    String getServiceName() {
        // Returns null, after logging, when process_type is missing or not a known type.
        Optional<String> serviceName = m_app.getProperty("process_type", String.class);
        if (!serviceName.isPresent()) {
            LOG.warn("{} process_type is not present in the configuration", LOG_PREFIX);
            return null;
        }

        IWorkerProcessInfo.Type processType = IWorkerProcessInfo.Type.fromString(serviceName.get());
        if (processType == null) {
            LOG.warn("{} No process info for {}", LOG_PREFIX, serviceName.get());
            return null;
        }

        switch (processType) {
            case VIZQLSERVER:
                return "vizqlserver";
            case VIZPORTAL:
                return "vizportal";
            case BACKGROUNDER:
                return "backgrounder";
            case DATASERVER:
                return "dataserver";
            case DATAENGINE:
                return "dataengine";
            case FLOWPROCESSOR:
                return "flowprocessor";
            // The repository maps to "pgsql", not to its enum name.
            case REPOSITORY:
                return "pgsql";
            case GATEWAY:
                return "gateway";
            case HYPER:
                return "hyper";
            case SEARCHSERVER:
                return "searchserver";
            case CACHESERVER:
                return "cacheserver";
            case FILESTORE:
                return "filestore";
            case CLUSTERCONTROLLER:
                return "clustercontroller";
            case ZOOKEEPER:
                return "zookeeper";
            case METRICS:
                return "metrics";
            default:
                // Known types without a mapping here yield null.
                LOG.warn("{} No service mapping for {}", LOG_PREFIX, processType.serviceName());
                return null;
        }
    }

    /**
     * Gets the gateway.public.host value, hashed for on-prem release versions
     */
    String getGatewayPublicHost() {
        final Optional<String> gateway = m_app.getProperty("gateway.public.host", String.class);
        if (!gateway.isPresent()) {
            LOG.warn("{} gateway.public.host is not present in the configuration", LOG_PREFIX);
            return null;
        }
        // On-prem release builds send only the per-call hash, so the reported value differs on
        // every call.
        if (isOnPremRelease()) {
            return computeHashedValue(gateway.get());
        } else {
            return gateway.get();
        }
    }

    /**
     * returns the hostname of the machine we are running on.
     */
    String getHostName() {
        String hostname = null;
        try {
            InetAddress ip = InetAddress.getLocalHost();
            hostname = ip.getHostName();
        } catch (UnknownHostException e) {
            LOG.warn("{} Error fetching hostname", LOG_PREFIX, e);
            // Null when the local host name cannot be resolved.
            return null;
        }
        if (isOnPremRelease()) {
            // The hash uses a fresh random key, so the result differs on every call.
            hostname = computeHashedValue(hostname);
        }
        return hostname;
    }

    /**
     * @return the configured cluster id in the form "On-Prem-<cluster_id>", or null if not set
     */
    String getClusterId() {
        String clusterId = m_app.getString("shareproductusagedata.cluster.id");
        if (!Strings.isNullOrEmpty(clusterId)) {
            // For example, "abc" becomes "On-Prem-abc". Null or empty ids give null.
            return String.format("On-Prem-%s", clusterId);
        }
        return null;
    }

    /**
     * @return the name of the pod this instance of tableau is running in.
     */
    String getPodName() {
        return m_app.getProperty("pod.name", String.class).orElse(null);
    }

    /**
     * @return the uuid of the pod this instance of tableau is running in.
     */
    String getPodUUID() {
        return m_app.getProperty("saas.pod_uuid", String.class).orElse(null);
    }

    /**
     * Sets the ComputedPropertiesSettings product family
     *
     * @param computedPropertiesSettings non-null / object to update
     */
    void setProductFamily(final ComputedPropertiesSettings computedPropertiesSettings) {
        // The order here is important: public.enabled takes precedence over saas.enabled
        if (m_app.getProperty("public.enabled", Boolean.class).orElse(false)) {
            computedPropertiesSettings.setProductFamily(ProductFamily.PUBLIC);
        } else if (m_app.getProperty("saas.enabled", Boolean.class).orElse(false)) {
            computedPropertiesSettings.setProductFamily(ProductFamily.ONLINE);
        } else if (isReleaseStage()) {
            computedPropertiesSettings.setProductFamily(ProductFamily.SERVER);
        }
    }

    /**
     * Returns whether a user has enabled telemetry reporting
     */
    boolean shouldAllowTelemetry() {
        return m_app.getProperty("shareproductusagedata.enabled", Boolean.class).orElse(false);
    }

    /**
     * public.enabled also counts as SaaS, even when saas.enabled is false.
     */
    boolean isOnSaaS() {
        return m_app.getProperty("saas.enabled", Boolean.class).orElse(false)
                || m_app.getProperty("public.enabled", Boolean.class).orElse(false);
    }

}
