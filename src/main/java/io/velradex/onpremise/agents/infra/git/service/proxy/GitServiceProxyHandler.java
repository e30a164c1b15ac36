/*
 * Client for the git-data endpoints of a remote service: it asks whether git data for a build
 * session id was submitted, fetches that session's reference commit, and posts git data. Each
 * public method wraps its HTTP call in a GitProxyRequest and passes it to executeGitProxyRequest.
 * That method applies the git-proxy retry settings through GitHttpConfigurator around the call and
 * reports failures to the GitController's work monitor instead of throwing. The GET and POST
 * helpers use the client's retry loop but stop retrying on the status codes listed in the two
 * constants.
 */
package io.velradex.onpremise.agents.infra.git.service.proxy;

import io.velradex.onpremise.agents.infra.git.api.GitServiceApiTypes;
import io.velradex.onpremise.agents.infra.git.api.GitServiceProxy;
import io.velradex.onpremise.agents.infra.git.configuration.GitWorkConfiguration;
import io.velradex.onpremise.agents.infra.git.controller.GitController;
import io.velradex.onpremise.agents.infra.http.api.SLHttpClient;
import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;
import io.velradex.onpremise.agents.infra.http.api.SLServiceProxy;
import io.velradex.onpremise.agents.infra.http.client.HttpExceptions;

import java.util.Arrays;
import java.util.List;

import org.apache.hc.core5.http.HttpStatus;

public class GitServiceProxyHandler extends SLServiceProxy implements GitServiceProxy {
    /**
     * Statuses after which a GET is not retried; any other code falls through to the default rule
     * in RequestRetry.
     */
    private static final List<Integer> FATAL_HTTP_GET_ERRORS = Arrays.asList(HttpStatus.SC_NOT_FOUND);
    /**
     * For POST, 400 is treated as final as well as 404, so a rejected payload is not resent.
     */
    private static final List<Integer> FATAL_HTTP_POST_ERRORS = Arrays.asList(HttpStatus.SC_BAD_REQUEST, HttpStatus.SC_NOT_FOUND);

    private GitController gitController;

    public GitServiceProxyHandler(GitWorkConfiguration cfg, GitController gitController) {
        super(cfg);
        this.gitController = gitController;
    }

    /**
     * Tag used in logs to identify requests to this service
     */
    @Override
    public String getTag() {
        return "GDS";
    }

    @Override
    public boolean getGitDataSubmitted(String bsid) {
        // Returned instead of a real result when the request throws, so this method still gets a
        // result object to test.
        SLHttpResult<GitServiceApiTypes.GetGitDataSubmittedResponse> errorResult = new SLHttpResult<>();
        SLHttpResult<GitServiceApiTypes.GetGitDataSubmittedResponse> result = executeGitProxyRequest(new GitProxyRequest<GitServiceApiTypes.GetGitDataSubmittedResponse>() {
            @Override
            public SLHttpResult<GitServiceApiTypes.GetGitDataSubmittedResponse> execute() {
                return sendGetRetry(new SLHttpRequest<>(getTag(), GitServiceProxyRoutes.buildGitDataSubmittedUrl(getServer(), bsid),
                        GitServiceApiTypes.GetGitDataSubmittedResponse.class));
            }
        }, "getGitDataSubmitted", errorResult);

        // A failure, including an exception caught in executeGitProxyRequest, yields false;
        // executeGitProxyRequest has already reported it to the monitor.
        if (result.isStatusCodeOk()){
            return result.getResponseObject().getData().isSubmitted();
        }

        return false;
    }

    @Override
    public SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> getRefCommit(String bsid){
        SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> errorResult = new SLHttpResult<>();
        // Unlike the boolean methods, this hands the raw result to the caller, which must check
        // the status itself.
        return executeGitProxyRequest(new GitProxyRequest<GitServiceApiTypes.GetRefCommitResponse>() {
            @Override
            public SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> execute() {
                return sendGetRetry(new SLHttpRequest<>(getTag(), GitServiceProxyRoutes.buildRefCommitUrl(getServer(), bsid),
                        GitServiceApiTypes.GetRefCommitResponse.class));
            }
        }, "resolveRefCommit", errorResult);
    }

    @Override
    public boolean sendGitData(String bsid, GitServiceApiTypes.GitData request) {
        SLHttpResult<GitServiceApiTypes.SimpleResponse> errorResult = new SLHttpResult<>();
        SLHttpResult<GitServiceApiTypes.SimpleResponse> result = executeGitProxyRequest(new GitProxyRequest<GitServiceApiTypes.SimpleResponse>() {
            @Override
            public SLHttpResult<GitServiceApiTypes.SimpleResponse> execute() {
                return sendPostRetry(new SLHttpRequest<>(getTag(), GitServiceProxyRoutes.buildGitDataUrl(getServer(), bsid), request, GitServiceApiTypes.SimpleResponse.class));
            }
        }, "sendGitData", errorResult);

        if (result.isStatusCodeOk()){
            return true;
        }

        return false;
    }

    /**
     * Runs one request with the git-proxy retry settings in force. A non-OK result is reported and
     * still returned. An SLHttpException that carries a result is reported with its status and
     * message, and that status is copied onto errorResult. Any other throwable is reported as an
     * exception. In every failure case the caller receives errorResult rather than a thrown error.
     */
    protected <T extends GitServiceApiTypes.SimpleResponse> SLHttpResult<T> executeGitProxyRequest(GitProxyRequest<T> gitProxyRequest, String errorContext, SLHttpResult<T> errorResult){
        // A new configurator is created for each call, so the values it saves belong to this
        // request only.
        GitHttpConfigurator gitHttpConfigurator = new GitHttpConfigurator();

        try {
            // Set inside the try, so the finally block runs restoreHttpProperties whether this
            // call or the request fails.
            gitHttpConfigurator.setGitHttpProperties();

            SLHttpResult<T> result = gitProxyRequest.execute();
            // The retry loop returns a non-recoverable status as a normal result instead of
            // throwing it, so that result is reported here. For example, a GET that fails with an
            // SLHttpException whose result has status 404 is refused by sendGetRetry's check and
            // comes back here after one attempt.
            if (!result.isStatusCodeOk()){
                handleError(errorContext, result.getStatusCode(), result.getResponseObject());
            }

            return result;
        }
        catch (HttpExceptions.SLHttpException e){
            // An attached result supplies the status and message for the report; without one, only
            // the exception itself is reported.
            if (e.getResult() != null){
                handleError(errorContext, e.getResult());
                errorResult.setStatusCode(e.getResult().getStatusCode());
                return errorResult;
            }

            handleError(errorContext, e);
            return errorResult;
        }
        catch (Throwable e){
            handleError(errorContext, e);
            return errorResult;
        }
        finally {
            // Runs on every path, so later requests see the earlier retry settings again.
            gitHttpConfigurator.restoreHttpProperties();
        }
    }

    /**
     * POST with retries: 400 and 404 end the loop at once, and other codes use the base rule,
     * which also stops on 401 and 405.
     */
    private <T> SLHttpResult<T> sendPostRetry(SLHttpRequest<T> request){

        return getHttpClient().sendRequestRetry(request, new SLHttpClient.RequestRetry<T>() {

            @Override
            public SLHttpResult<T> execute(SLHttpRequest<T> request) {
                return getHttpClient().sendPostRequest(request);
            }

            @Override
            public boolean isRecoverableError(int httpCode) {
                if (FATAL_HTTP_POST_ERRORS.contains(httpCode)) {
                    return false;
                }

                return super.isRecoverableError(httpCode);
            }
        });
    }

    /**
     * GET with retries: only 404 is added to the base rule's non-recoverable codes 401 and 405.
     */
    private <T> SLHttpResult<T> sendGetRetry(SLHttpRequest<T> request){

        return getHttpClient().sendRequestRetry(request, new SLHttpClient.RequestRetry<T>() {

            @Override
            public SLHttpResult<T> execute(SLHttpRequest<T> request) {
                return getHttpClient().sendGetRequest(request);
            }

            @Override
            public boolean isRecoverableError(int httpCode) {
                if (FATAL_HTTP_GET_ERRORS.contains(httpCode)) {
                    return false;
                }

                return super.isRecoverableError(httpCode);
            }
        });
    }

    /**
     * Reports a non-OK result that came back normally and puts its response object in the message.
     */
    private void handleError(String context, int httpStatus, GitServiceApiTypes.SimpleResponse responseData){
        gitController.getGitWorkMonitor().addError(String.format("request '%s' failed, status:%s, %s", context, httpStatus, responseData));
    }

    /**
     * Reports a failure taken from an exception's result, using its status message, which
     * handleResponse fills with the response body when there is one.
     */
    private void handleError(String context, SLHttpResult<?> errorResult){
        gitController.getGitWorkMonitor().addError(String.format("request '%s' failed, status:%s, error:{%s}",
                context, errorResult.getStatusCode(), errorResult.getStatusMessage()));
    }

    /**
     * Reports a throwable through addException, passing this class and the error, instead of
     * through addError.
     */
    private void handleError(String context, Throwable error){
        gitController.getGitWorkMonitor().addException(String.format("request '%s' failed with exception", context), getClass(), error);
    }

    /**
     * One deferred HTTP call, so executeGitProxyRequest can set up and undo the retry settings
     * around it.
     */
    public interface GitProxyRequest<T>{
        SLHttpResult<T> execute();
    }
}
