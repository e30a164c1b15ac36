/*
 * Builds code-changes URLs for a build session id under v5/agents/builds; for example,
 * buildGitDataSubmittedUrl yields the server followed by
 * v5/agents/builds/{bsid}/code-changes/submitted.
 */
package io.velradex.onpremise.agents.infra.git.service.proxy;

import io.velradex.onpremise.agents.infra.urlbuilder.UrlBuilder;

public class GitServiceProxyRoutes {
    public static final String CODE_CHANGES = "code-changes";
    public static final String BUILDS = "builds";
    public static final String SUBMITTED = "submitted";
    public static final String REF_COMMIT = "ref-commit";


    public static String buildRefCommitUrl(String server, String bsid){
        return build(server, preparePath(bsid, REF_COMMIT));
    }

    public static String buildGitDataUrl(String server, String bsid){
        return build(server, preparePath(bsid, null));
    }

    public static String buildGitDataSubmittedUrl(String server, String bsid){
        return build(server, preparePath(bsid, SUBMITTED));
    }

    /**
     * A null lastFragment makes the path end at code-changes, which is the route the git-data POST
     * uses.
     */
    private static String[] preparePath(String bsid, String lastFragment){
        return (lastFragment != null) ? new String[]{"v5", "agents", BUILDS, bsid, CODE_CHANGES, lastFragment} :
                new String[]{"v5", "agents", BUILDS, bsid, CODE_CHANGES};
    }

    /**
     * The order of the path array is the order of the segments in the URL.
     */
    private static String build(String server, String...path){
        return new UrlBuilder()
                .withHost(server)
                .withPath(path)
                .build();
    }
}
