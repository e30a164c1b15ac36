package io.velradex.onpremise.agents.infra.git.service.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.velradex.onpremise.agents.infra.git.api.GitServiceApiTypes;
import io.velradex.onpremise.agents.infra.git.configuration.GitWorkConfiguration;
import io.velradex.onpremise.agents.infra.git.controller.GitController;
import io.velradex.onpremise.agents.infra.http.api.HttpClientLogFormatter;
import io.velradex.onpremise.agents.infra.http.api.ProxyInfo;
import io.velradex.onpremise.agents.infra.http.api.SLHttpClient;
import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;
import io.velradex.onpremise.agents.infra.http.client.HttpExceptions;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 to 8 through GitServiceProxyHandler, SLServiceProxy and the transport it creates, against
 * a server this test starts on localhost. The server records each request and gives the answer
 * that the test sets.
 */
class GitServiceProxyHandlerTest {

    private static final String TOKEN = "eyJhbGciOiJIUzI1NiJ9.payload";

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile String answer = "{}";
    private HttpServer server;
    private String serverUrl;
    private GitController gitController = new GitController();
    private GitServiceProxyHandler handler;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            if (gzip) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            requests.add(String.format("%s %s %s %s", exchange.getRequestMethod(), exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("Authorization"), (gzip ? "gzip:" : "") + body.toString("UTF-8")).trim());
            byte[] response = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        server.start();
        serverUrl = "http://localhost:" + server.getAddress().getPort();
        handler = new GitServiceProxyHandler(new GitWorkConfiguration(serverUrl, TOKEN), gitController);
        System.setProperty("sl.gitProxyAttemptInterval", "1");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        for (String name : Arrays.asList("sl.gitProxyMaxAttempts", "sl.gitProxyAttemptInterval", "sl.httpMaxAttempts", "sl.httpAttemptInterval")) {
            System.clearProperty(name);
        }
    }

    private List<String> errors() {
        return gitController.getGitWorkMonitor().getErrors();
    }

    @Test
    void sendGitDataPostsTheCommitWithTheToken() {
        assertTrue(handler.sendGitData("b1", new GitServiceApiTypes.GitData("abc123")));

        assertEquals(Arrays.asList("POST /v5/agents/builds/b1/code-changes Bearer " + TOKEN + " {\"commit\":\"abc123\"}"), requests);
        assertTrue(errors().isEmpty());
    }

    @Test
    void sendGitDataStopsOnBadRequestAndRecordsTheError() {
        status = 400;
        answer = "bad commit";

        assertFalse(handler.sendGitData("b1", new GitServiceApiTypes.GitData("abc123")));

        assertEquals(1, requests.size());
        assertEquals(Arrays.asList("request 'sendGitData' failed, status:400, null"), errors());
    }

    @Test
    void getGitDataSubmittedReadsTheAnswer() {
        answer = "{\"data\":{\"submitted\":true},\"newField\":1}";

        assertTrue(handler.getGitDataSubmitted("b1"));
        assertEquals("GET /v5/agents/builds/b1/code-changes/submitted Bearer " + TOKEN, requests.get(0));
    }

    @Test
    void getRefCommitGivesTheCommitAndA404WithoutRetry() {
        answer = "{\"data\":\"abc123\"}";
        assertEquals("abc123", handler.getRefCommit("b1").getResponseObject().getData());

        status = 404;
        answer = "no git data";
        System.setProperty("sl.gitProxyMaxAttempts", "3");
        SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> result = handler.getRefCommit("b2");

        assertEquals(404, result.getStatusCode());
        assertEquals(2, requests.size());
        assertEquals(Arrays.asList("request 'resolveRefCommit' failed, status:404, null"), errors());
    }

    @Test
    void gitRetrySettingsApplyDuringTheRequestOnly() {
        status = 500;
        answer = "server down";
        System.setProperty("sl.gitProxyMaxAttempts", "3");
        System.setProperty("sl.httpMaxAttempts", "7");

        assertEquals(500, handler.getRefCommit("b1").getStatusCode());

        assertEquals(3, requests.size());
        assertEquals(Arrays.asList("request 'resolveRefCommit' failed, status:500, error:{server down}"), errors());
        assertEquals("7", System.getProperty("sl.httpMaxAttempts"));
        assertNull(System.getProperty("sl.httpAttemptInterval"));
    }

    @Test
    void settingsAreRestoredAndTheErrorRecordedWhenTheRequestThrows() {
        SLHttpResult<GitServiceApiTypes.SimpleResponse> errorResult = new SLHttpResult<>();

        SLHttpResult<GitServiceApiTypes.SimpleResponse> result = handler.executeGitProxyRequest(new GitServiceProxyHandler.GitProxyRequest<GitServiceApiTypes.SimpleResponse>() {
            @Override
            public SLHttpResult<GitServiceApiTypes.SimpleResponse> execute() {
                throw new IllegalStateException("broken");
            }
        }, "broken", errorResult);

        assertTrue(result == errorResult);
        assertNull(System.getProperty("sl.httpMaxAttempts"));
        assertNull(System.getProperty("sl.httpAttemptInterval"));
        assertEquals(Arrays.asList("request 'broken' failed with exception: java.lang.IllegalStateException: broken"), errors());
    }

    @Test
    void noServerGivesTheErrorResultAndRecordsAllAttemptsFailed() {
        System.setProperty("sl.gitProxyMaxAttempts", "2");
        server.stop(0);

        SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> result = handler.getRefCommit("b1");

        assertEquals(0, result.getStatusCode());
        assertEquals(1, errors().size());
        assertTrue(errors().get(0).startsWith("request 'resolveRefCommit' failed with exception: "
                + HttpExceptions.SLHttpException.class.getName() + ": All 2 attempts to send the request to the server have failed."), errors().get(0));
    }

    @Test
    void clientRetriesRecoverableCodesAndStopsOn401And405() {
        SLHttpClient client = handler.getHttpClient();
        System.setProperty("sl.httpMaxAttempts", "2");
        SLHttpRequest<Void> request = new SLHttpRequest<>("GDS", serverUrl + "/items/1", Void.class);

        status = 401;
        assertEquals(401, client.sendDeleteRetry(request).getStatusCode());
        status = 405;
        assertEquals(405, client.sendGetRetry(request).getStatusCode());
        assertEquals(2, requests.size());

        status = 503;
        HttpExceptions.SLHttpException e = assertThrows(HttpExceptions.SLHttpException.class, () -> client.sendPostRetry(request));
        assertEquals(503, e.getResult().getStatusCode());
        assertEquals(4, requests.size());
    }

    @Test
    void clientSendsThroughTheProxyAndCompressesBodies() {
        SLHttpClient client = handler.getHttpClient();
        client.setProxyInfo(new ProxyInfo("localhost", server.getAddress().getPort()));
        client.setCompressRequests(true);

        client.sendPostRetry(new SLHttpRequest<>("GDS", "http://git-data.invalid/v5/x", new GitServiceApiTypes.GitData("abc123"), Void.class));

        assertEquals(Arrays.asList("POST http://git-data.invalid/v5/x Bearer " + TOKEN + " gzip:{\"commit\":\"abc123\"}"), requests);
    }

    @Test
    void handleResponseParsesOkBodiesAndThrowsOnErrors() {
        SLHttpClient client = handler.getHttpClient();
        for (String body : Arrays.asList(null, "", "{}")) {
            SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> result = result(200, body);
            client.handleResponse(result, GitServiceApiTypes.GetRefCommitResponse.class);
            assertNull(result.getResponseObject());
        }
        SLHttpResult<Void> voidResult = new SLHttpResult<>();
        voidResult.setStatusCode(204);
        voidResult.setBody("{\"data\":\"abc\"}");
        client.handleResponse(voidResult, Void.class);
        assertNull(voidResult.getResponseObject());

        SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> ok = result(200, "{\"data\":\"abc\",\"newField\":1}");
        client.handleResponse(ok, GitServiceApiTypes.GetRefCommitResponse.class);
        assertEquals("abc", ok.getResponseObject().getData());

        SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> notFound = result(404, "no such build");
        assertThrows(HttpExceptions.SLHttp404NotFoundException.class, () -> client.handleResponse(notFound, GitServiceApiTypes.GetRefCommitResponse.class));
        assertEquals("no such build", notFound.getStatusMessage());
        HttpExceptions.SLHttpException e = assertThrows(HttpExceptions.SLHttpException.class, () -> client.handleResponse(result(500, ""), GitServiceApiTypes.GetRefCommitResponse.class));
        assertFalse(e instanceof HttpExceptions.SLHttp404NotFoundException);
    }

    private static SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> result(int statusCode, String body) {
        SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> result = new SLHttpResult<>();
        result.setStatusCode(statusCode);
        result.setStatusMessage("reason");
        result.setBody(body);
        return result;
    }

    @Test
    void logLinesTruncateTokensHeadersAndBodies() {
        char[] longBody = new char[1500];
        Arrays.fill(longBody, 'x');

        String start = HttpClientLogFormatter.logRequestStartMsg("GDS", "POST", "http://h/a", TOKEN, new String(longBody));
        assertTrue(start.contains("token: eyJhbGciOi...'"), start);
        assertFalse(start.contains(TOKEN));
        assertTrue(start.contains(", body:'" + new String(longBody, 0, 1024) + "...(truncated to 1024 Bytes)'"), start);

        HttpGet get = new HttpGet("http://h/a");
        get.setHeader("Authorization", "Bearer " + TOKEN);
        assertFalse(HttpClientLogFormatter.logRequestStartMsg("GDS", get, null).contains(TOKEN));

        assertEquals("[From GDS] - GET url:'http://h/a', status:404, message:reason (resource not found)",
                HttpClientLogFormatter.logRequestEndMsg("GDS", "GET", "http://h/a", result(404, "secret")));
        assertEquals("[From GDS] - failed GET url:'http://h/a', status:500, message:reason",
                HttpClientLogFormatter.logRequestEndMsg("GDS", "GET", "http://h/a", result(500, "secret")));
        assertEquals("[From GDS] - responsed GET url:'http://h/a', status:200, message:reason', body:'{}''",
                HttpClientLogFormatter.logRequestEndMsg("GDS", "GET", "http://h/a", result(200, "{}")));
    }
}
