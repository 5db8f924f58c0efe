/*
 * Checks what Environment derives from a properties file and from the release state. That covers
 * the telemetry endpoint, whether a category is approved, the gateway host value, the product
 * family, the pod fields and the service name. Each Environment is built from a.properties,
 * rewritten in the temporary folder. The release state comes from the productversion.beta system
 * property, which is cleared after each test so that the next test runs as a release build.
 */
package com.elverel.telemetry.helper;

import com.elverel.core.config.PropertiesAppConfig;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.StartupInfo;
import com.elverel.telemetry.client.TelemetryEventCategory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnvironmentTest {

    private static final String ON = "shareproductusagedata.enabled=true\n";
    private static final ProductUsageEvent BACKUP = new ProductUsageEvent(new TelemetryEventCategory("backup", 1));
    private static final ProductUsageEvent UNLISTED = new ProductUsageEvent(new TelemetryEventCategory("unlisted", 1));

    @TempDir
    Path dir;

    /**
     * The same file is overwritten on each call, and PropertiesAppConfig reads it in its
     * constructor, so earlier Environments keep what they read.
     */
    private Environment environment(String properties) throws IOException {
        return new Environment(new PropertiesAppConfig(Files.writeString(dir.resolve("a.properties"), properties)));
    }

    /**
     * Lets the Environment fill in the computed-property settings of a fresh StartupInfo, then
     * reads the family name back from its pipeline startup info.
     */
    private static String productFamily(Environment environment) {
        StartupInfo startupInfo = new StartupInfo("http://localhost");
        environment.setProductFamily(startupInfo.getComputedPropertiesSettings());
        return startupInfo.getPipelineStartupInfo().getComputedProperties().getProductFamilyName();
    }

    @AfterEach
    void releaseBuild() {
        System.clearProperty("productversion.beta");
    }

    @Test
    void theEndpointIsTheConfiguredOneElseProductionForAReleaseAndQaOtherwise() throws Exception {
        assertEquals("http://localhost:1", environment("saas.analytics.endpoint=http://localhost:1\n").getTelemetryEndpoint());
        // An empty endpoint value counts as unset, so a release build then gets the production
        // endpoint.
        assertEquals("https://prod.telemetry.elverel.com", environment("saas.analytics.endpoint=\n").getTelemetryEndpoint());
        System.setProperty("productversion.beta", "true");
        assertEquals("https://qa.telemetry.elverel.com", environment("").getTelemetryEndpoint());
    }

    @Test
    void anOnPremReleaseApprovesListedCategoriesAndHashesTheHost() throws Exception {
        Environment onPrem = environment(ON + "gateway.public.host=gw.example\n");
        assertTrue(onPrem.isApproved(BACKUP));
        assertFalse(onPrem.isApproved(UNLISTED));
        // An on-prem release replaces the host with 64 lowercase hex digits instead of sending it
        // as configured.
        assertTrue(onPrem.getGatewayPublicHost().matches("[0-9a-f]{64}"));
        assertEquals("SERVER", productFamily(onPrem));
        // Without telemetry turned on, even a listed category is not approved.
        assertFalse(environment("gateway.public.host=gw.example\n").isApproved(BACKUP));
        assertTrue(environment(ON + "telemetry.filter_override_guid=758EC641-B316-43DD-BA52-04BDB57F3D6B\n").isApproved(UNLISTED));
        // The override value matches only as written, in upper case, and the same value in lower
        // case does not approve an unlisted category.
        assertFalse(environment(ON + "telemetry.filter_override_guid=758ec641-b316-43dd-ba52-04bdb57f3d6b\n").isApproved(UNLISTED));
    }

    @Test
    void aBetaBuildApprovesEveryCategoryAndSendsNoFamily() throws Exception {
        System.setProperty("productversion.beta", "true");
        Environment beta = environment(ON + "gateway.public.host=gw.example\n");
        assertTrue(beta.isApproved(UNLISTED));
        assertEquals("gw.example", beta.getGatewayPublicHost());
        assertNull(productFamily(beta));
    }

    @Test
    void saasApprovesEveryCategoryAndReportsItsPod() throws Exception {
        Environment saas = environment(ON + "saas.enabled=true\npod.name=pod-1\nsaas.pod_uuid=u-1\ngateway.public.host=gw.example\n");
        assertTrue(saas.isApproved(UNLISTED));
        assertEquals("pod-1", saas.getPodName());
        assertEquals("u-1", saas.getPodUUID());
        assertEquals("gw.example", saas.getGatewayPublicHost());
        assertEquals("ONLINE", productFamily(saas));
        // saas.enabled together with public.enabled gives PUBLIC, and public.enabled alone already
        // counts as SaaS.
        assertEquals("PUBLIC", productFamily(environment("saas.enabled=true\npublic.enabled=true\n")));
        assertTrue(environment("public.enabled=true\n").isOnSaaS());
    }

    @Test
    void theServiceNameComesFromTheProcessType() throws Exception {
        // repository maps to pgsql rather than to its lowercase name. The match on the process
        // type ignores case, and an unknown or absent type gives no service name.
        assertEquals("pgsql", environment("process_type=repository\n").getServiceName());
        assertEquals("vizportal", environment("process_type=VIZPORTAL\n").getServiceName());
        assertNull(environment("process_type=unknown\n").getServiceName());
        assertNull(environment("").getServiceName());
    }
}
