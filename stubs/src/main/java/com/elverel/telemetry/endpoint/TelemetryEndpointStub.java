/*
 * Stand-in for the telemetry endpoint, which can't be had here. It serves the pipeline
 * configuration from a JSON file, decodes each batch of events that it receives, prints it, and
 * refuses the events whose category the file does not allow.
 */
package com.elverel.telemetry.endpoint;

import com.elverel.telemetry.protocol.TfbDoubleValue;
import com.elverel.telemetry.protocol.TfbEndpointResponseError;
import com.elverel.telemetry.protocol.TfbEvent;
import com.elverel.telemetry.protocol.TfbEventBatch;
import com.elverel.telemetry.protocol.TfbEventError;
import com.elverel.telemetry.protocol.TfbEventErrorSet;
import com.elverel.telemetry.protocol.TfbLongValue;
import com.elverel.telemetry.protocol.TfbProperty;
import com.elverel.telemetry.protocol.TfbPropertyKey;
import com.elverel.telemetry.protocol.TfbPropertyValue;
import com.elverel.telemetry.protocol.TfbStandardPropertyKey;
import com.elverel.telemetry.protocol.TfbStringPropertyKey;
import com.elverel.telemetry.protocol.TfbStringValue;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.flatbuffers.FlatBufferBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage: TelemetryEndpointStub PORT CONFIGURATION_FILE. GET /v1/configuration serves the file,
 * POST /v1/events takes a TfbEventBatch.
 */
public final class TelemetryEndpointStub {

    public static final int CATEGORY_NOT_ALLOWED = 1;
    public static final int UNREADABLE_BATCH = 2;

    /**
     * One event as it arrived: standard properties are keyed "#index", custom ones by name.
     */
    public record Received(long id, String category, int version, long sendTimestamp,
                           Map<String, Object> properties, Map<String, String> senderHeaders) {
    }

    private final HttpServer server;
    private final Path configurationFile;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    public TelemetryEndpointStub(int port, Path configurationFile) throws IOException {
        this.configurationFile = configurationFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/configuration", this::getConfiguration);
        server.createContext("/v1/events", this::postEvents);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TelemetryEndpointStub endpoint = new TelemetryEndpointStub(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Telemetry endpoint stand-in at " + endpoint.getUrl() + ", configuration " + args[1]);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public List<Received> getReceived() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void getConfiguration(HttpExchange exchange) throws IOException {
        byte[] file = Files.readAllBytes(configurationFile);
        String eTag;
        try {
            eTag = '"' + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)) + '"';
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("ETag", eTag);
        boolean unchanged = eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
        System.out.println("GET configuration, ETag " + eTag + (unchanged ? ": not modified" : ""));
        respond(exchange, unchanged ? 304 : 200, unchanged ? null : file);
    }

    private void postEvents(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> senderHeaders = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-telemetry-")) {
                senderHeaders.put(name, values.get(0));
            }
        });
        Set<String> allowed = new HashSet<>();
        new ObjectMapper().readTree(configurationFile.toFile()).path("allowedCategories").forEach(n -> allowed.add(n.asText()));

        List<Received> events = new ArrayList<>();
        try {
            TfbEventBatch batch = TfbEventBatch.getRootAsTfbEventBatch(ByteBuffer.wrap(body));
            for (int i = 0; i < batch.eventsLength(); ++i) {
                TfbEvent e = batch.events(i);
                events.add(new Received(e.id(), e.categoryName(), e.categoryVersion(), e.sendTimestamp(), properties(e), senderHeaders));
            }
        } catch (RuntimeException e) {
            events.clear();
        }

        FlatBufferBuilder answer = new FlatBufferBuilder();
        if (events.isEmpty()) {
            System.out.println("POST events: not a readable batch of events, " + body.length + " bytes");
            answer.finish(TfbEndpointResponseError.createTfbEndpointResponseError(answer, UNREADABLE_BATCH,
                    answer.createString("the body is not a readable batch of events")));
            respond(exchange, 400, answer.sizedByteArray());
            return;
        }
        List<Integer> errors = new ArrayList<>();
        for (Received e : events) {
            System.out.println("POST event " + e);
            received.add(e);
            if (!allowed.contains(e.category())) {
                errors.add(TfbEventError.createTfbEventError(answer, e.id(), CATEGORY_NOT_ALLOWED,
                        answer.createString("category " + e.category() + " is not allowed")));
            }
        }
        if (errors.isEmpty()) {
            respond(exchange, 200, null);
            return;
        }
        answer.finish(TfbEventErrorSet.createTfbEventErrorSet(answer,
                TfbEventErrorSet.createErrorsVector(answer, errors.stream().mapToInt(i -> i).toArray())));
        respond(exchange, 206, answer.sizedByteArray());
    }

    private static Map<String, Object> properties(TfbEvent event) {
        Map<String, Object> properties = new TreeMap<>();
        for (int j = 0; j < event.propertiesLength(); ++j) {
            TfbProperty p = event.properties(j);
            String key = p.keyType() == TfbPropertyKey.TfbStringPropertyKey
                    ? ((TfbStringPropertyKey) p.key(new TfbStringPropertyKey())).name()
                    : "#" + ((TfbStandardPropertyKey) p.key(new TfbStandardPropertyKey())).key();
            switch (p.valueType()) {
                case TfbPropertyValue.TfbLongValue -> properties.put(key, ((TfbLongValue) p.value(new TfbLongValue())).value());
                case TfbPropertyValue.TfbDoubleValue -> properties.put(key, ((TfbDoubleValue) p.value(new TfbDoubleValue())).value());
                case TfbPropertyValue.TfbStringValue -> properties.put(key, ((TfbStringValue) p.value(new TfbStringValue())).value());
                default -> throw new IllegalArgumentException("unknown value type " + p.valueType());
            }
        }
        return properties;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
