package io.velradex.onpremise.agents.infra.git.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The JSON bodies of the git data service.
 */
public class GitServiceApiTypes {

    /**
     * Base of the service's answers.
     */
    @ToString
    public static class SimpleResponse {
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class GetGitDataSubmittedResponse extends SimpleResponse {
        private SubmittedData data;
    }

    @Data
    public static class SubmittedData {
        private boolean submitted;
    }

    /**
     * The build's ref commit is in data.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class GetRefCommitResponse extends SimpleResponse {
        private String data;
    }

    /**
     * The git data of a build: the commit it is about.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class GitData {
        private String commit;
    }
}
