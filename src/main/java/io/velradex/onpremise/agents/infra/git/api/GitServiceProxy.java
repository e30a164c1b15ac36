package io.velradex.onpremise.agents.infra.git.api;

import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;

/**
 * The calls of the git data service for one build session id.
 */
public interface GitServiceProxy {

    boolean getGitDataSubmitted(String bsid);

    SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> getRefCommit(String bsid);

    boolean sendGitData(String bsid, GitServiceApiTypes.GitData gitData);
}
