/*
 * Collects what identifies one agent run for the start event: values from the start request, tags
 * from the sl.tags property, process id and architecture, working directory, command line and JVM
 * arguments, and a filtered set of environment variables. The constructor creates the
 * AgentInstanceInfo that getEmptyData hands back and that fillData then fills step by step.
 * Environment variables arrive through consume, because fillData passes this builder to
 * fetchSystemEnv as the consumer. How strongly argument and environment values are masked depends
 * on the sl.maskData system property, which is read once when the builder is created.
 */
package io.velradex.onpremise.agentevents.engine.builders;

import io.velradex.onpremise.agentevents.engine.AgentInputRequests;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;
import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.infra.env.DefaultDirs;
import io.velradex.onpremise.agents.infra.env.JvmProcessIdInfo;
import io.velradex.onpremise.agents.infra.token.TokenValueFormatter;
import io.velradex.onpremise.agents.infra.utils.StringUtils;
import io.velradex.onpremise.agents.infra.utils.jvm.JvmUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AgentInstanceInfoBuilder extends InfoBuilder<AgentStartInfo.AgentInstanceInfo> implements InfoBuilder.SysEnvConsumer {

    private static final String TAGS_SEPARATOR = ",";

    private static final String JVM_ARGS_SEPARATOR = " ";

    /**
     * Lower-cased so it matches keys that consume has already lower-cased; any variable whose name
     * starts with "sl_" is kept.
     */
    private static final String SL_ENV_VAR = "SL_".toLowerCase();

    private static final String PATH_ENV_VAR = "PATH".toLowerCase();

    /**
     * Read once per builder and false when the property is absent. When false, arguments
     * containing password or user are still masked by maskArgValue, but environment values are
     * stored unchanged.
     */
    boolean maskSensitiveData = SystemPropertiesHelper.getBoolProperty("sl.maskData", false);

    private AgentInputRequests.AgentStartRequest agentRequest;

    AgentInstanceInfoBuilder(AgentInputRequests.AgentStartRequest agentRequest) {
        this.agentRequest = agentRequest;
        // data is created here rather than in fillData, so agent type and version are set first
        // and getEmptyData returns this same object.
        this.data = new AgentStartInfo.AgentInstanceInfo(agentRequest.getAgentType(), agentRequest.getAgentDescriptor().getAgentVersion());
    }

    @Override
    protected AgentStartInfo.AgentInstanceInfo getEmptyData() {
        return data;
    }

    @Override
    protected void fillData() {
        // Descriptor fields are copied straight across. The config and tool info below are applied
        // only when present, so a null leaves data as constructed.
        data.setBuildSessionId(agentRequest.getAgentDescriptor().getBuildSessionId());
        data.setAppName(agentRequest.getAgentDescriptor().getAppName());
        data.setSendsPing(agentRequest.getAgentDescriptor().isSendsPing());
        data.setUniqueModuleId(agentRequest.getAgentDescriptor().getModuleName());
        data.setLabId(agentRequest.getAgentDescriptor().getLabId());
        if (agentRequest.getConfigProperties() != null) {
            data.setAgentConfig(agentRequest.getConfigProperties());
        }
        if (agentRequest.getToolInfo() != null) {
            data.getTools().add(agentRequest.getToolInfo());
        }
        // Tags come first, then process and run info, then environment variables. The closing
        // debug line logs the finished object through the logger shared from
        // AgentStartInfoBuilder.
        fillTags();
        fillProcessInfo();
        fillRunInfo();
        // Passes this builder as the SysEnvConsumer, so each environment entry reported back is
        // filtered by consume below.
        fetchSystemEnv(this);
        AgentStartInfoBuilder.LOG.debug("created {}", data);
    }

    private void fillTags() {
        String tagsPropValue = System.getProperty("sl.tags");
        // Splits on commas without trimming: "a, b" gives tags "a" and " b", and "a,,b" gives an
        // empty middle tag. Trailing commas add nothing, because String.split drops trailing empty
        // strings.
        if (StringUtils.isNotEmpty(tagsPropValue)) {
            String[] tags = tagsPropValue.split(TAGS_SEPARATOR);
            for (String tag : tags) {
                data.addTag(new AgentStartInfo.TagInfo(tag));
            }
        }
    }

    private void fillProcessInfo() {
        data.setProcessId(JvmProcessIdInfo.get());
        // Windows names the architecture in these two variables; elsewhere the JVM's data model
        // ("64" or "32") stands in.
        String arch = System.getenv().getOrDefault("PROCESSOR_ARCHITECTURE", System.getProperty("sun.arch.data.model"));
        String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
        // A 64-bit name in either variable makes the process x64. For example, a 32-bit JVM on
        // 64-bit Windows sees PROCESSOR_ARCHITECTURE "x86" but PROCESSOR_ARCHITEW6432 "AMD64",
        // which gives "x64". On Linux a data model of "64" also gives "x64". Anything else,
        // including both values missing, falls to "x32".
        String realArch = arch != null && arch.endsWith("64") || wow64Arch != null && wow64Arch.endsWith("64")
                ? "x64"
                : "x32";
        data.setProcessArch(realArch);
    }

    protected void fillCmdLineArgs() {
        String runCmd = JvmUtils.getRunCommand();
        // The run command is split on single spaces, so two spaces in a row yield an empty
        // argument and a path containing a space becomes two entries. A null command adds nothing.
        if (runCmd != null) {
            String[] cmdArgs = runCmd.split(JVM_ARGS_SEPARATOR);
            this.addArguments(Arrays.asList(cmdArgs));
        }
    }

    protected void fillJvmArgs() {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> inputArguments = runtimeMxBean.getInputArguments();
        this.addArguments(inputArguments);
    }

    private void addArguments(List<String> args) {
        for (String argv : args) {
            // Each argument goes through maskArgValue, so password and user key=value arguments
            // are masked even when maskSensitiveData is false.
            data.getArgv().add(CredentialsMaskFormatter.maskArgValue(argv, this.maskSensitiveData));
        }
    }

    private void fillRunInfo() {
        // The order of calls fixes the order in argv: command line pieces first, then the JVM
        // input arguments.
        data.setCwd(DefaultDirs.WORKING_DIR);
        fillCmdLineArgs();
        fillJvmArgs();
    }


    /* ************ SysEnvConsumer ********** */

    @Override
    public void consume(String key, String value) {
        // Keys are lower-cased before both the filter and the map, so names that differ only in
        // case land on one entry and the last one reported wins.
        String lowCaseKey = key.toLowerCase();
        // Keeps names that start with "sl_" or "path" (so PATHEXT passes too) or that exactly
        // match a CI name below; every other variable is ignored.
        if (lowCaseKey.startsWith(SL_ENV_VAR) || lowCaseKey.startsWith(PATH_ENV_VAR) || CI_ENVIRONMENT_NAMES.contains(lowCaseKey)) {
            data.getEnvVars().put(lowCaseKey, this.maskSensitiveValues(lowCaseKey, value));
        }
    }

    /**
     * The whole value of these variables is replaced when masking is on. Each one also appears in
     * CI_ENVIRONMENT_NAMES, and that set is what lets them reach the map at all.
     */
    private static final Set<String> VARIABLES_TO_MASK = new HashSet<>(Arrays.asList(
            "ci_dependency_proxy_server",
            "ci_environment_url",
            "ci_server_url",
            "ci_server_host",
            "ci_server_name",
            "circle_repository_url",
            "jenkins_url",
            "git_url"
    ));

    private String maskSensitiveValues(String variableName, String value) {
        // As for the sl. system properties, token values are truncated and proxy values replaced.
        // For the listed variables the whole value is replaced, not just the credential part.
        if (maskSensitiveData && variableName.contains("token") && !variableName.contains("tokenfile")) {
            // The token test runs first, so a name holding both "token" and "proxy", such as
            // "sl_proxy_token", is truncated rather than replaced. Names containing "tokenfile"
            // skip this branch.
            return TokenValueFormatter.truncateTokenArgValue(value);
        }
        return maskSensitiveData && (VARIABLES_TO_MASK.contains(variableName) || variableName.contains("proxy"))
                ? CredentialsMaskFormatter.MASKED_VALUE_STRING
                : value;
    }

    /**
     * Exact lower-case names of build-server variables from the CI systems marked below; consume
     * keeps these in addition to the sl_ and path prefixes.
     */
    private static final Set<String> CI_ENVIRONMENT_NAMES = new HashSet<>(Arrays.asList(

            // Jenkins CI
            "build_number",
            "build_id",
            "build_url",
            "node_name",
            "job_name",
            "build_tag",
            "jenkins_url",
            "workspace",
            "git_commit",
            "git_url",
            "git_branch",

            // CircleCI
            "circle_branch",
            "circle_build_num",
            "circle_build_url",
            "circle_job",
            "circle_node_index",
            "circle_node_total",
            "circle_pr_number",
            "circle_pr_reponame",
            "circle_previous_build_num",
            "circle_project_reponame",
            "circle_pull_request",
            "circle_repository_url",
            "circle_sha1",
            "circle_tag",
            "circle_workflow_id",
            "circle_workflow_job_id",
            "circle_workflow_workspace_id",
            "circle_working_directory",

            // TeamCity CI
            "teamcity_version",
            "teamcity_project_name",
            "teamcity_buildconf_name",
            "build_is_personal",

            // GitLab CI
            "ci_builds_dir",
            "ci_commit_author",
            "ci_commit_before_sha",
            "ci_commit_branch",
            "ci_commit_description",
            "ci_commit_message",
            "ci_commit_ref_name",
            "ci_commit_ref_slug",
            "ci_commit_sha",
            "ci_commit_short_sha",
            "ci_commit_tag",
            "ci_commit_timestamp",
            "ci_commit_title",
            "ci_concurrent_id",
            "ci_concurrent_project_id",
            "ci_config_path",
            "ci_default_branch",
            "ci_dependency_proxy_server",
            "ci_disposable_environment",
            "ci_environment_name",
            "ci_environment_slug",
            "ci_environment_url",
            "ci_environment_action",
            "ci_environment_tier",
            "ci_job_id",
            "ci_job_image",
            "ci_job_name",
            "ci_job_stage",
            "ci_job_url",
            "ci_job_started_at",
            "ci_kubernetes_active",
            "ci_node_index",
            "ci_node_total",
            "ci_pipeline_url",
            "ci_project_dir",
            "ci_project_name",
            "ci_project_namespace",
            "ci_project_path_slug",
            "ci_project_path",
            "ci_project_repository_languages",
            "ci_project_root_namespace",
            "ci_project_title",
            "ci_project_description",
            "ci_project_url",
            "ci_registry_image",
            "ci_repository_url",
            "ci_server_host",
            "ci_server_name",
            "ci_server_url",
            "ci_server_version_major",
            "ci_server_version_minor",
            "ci_server_version_patch",
            "ci_server_version",
            "gitlab_ci",
            "ci_merge_request_approved",
            "ci_merge_request_assignees",
            "ci_merge_request_id",
            "ci_merge_request_iid",
            "ci_merge_request_labels",
            "ci_merge_request_milestone",
            "ci_merge_request_project_id",
            "ci_merge_request_project_path",
            "ci_merge_request_project_url",
            "ci_merge_request_ref_path",
            "ci_merge_request_source_branch_name",
            "ci_merge_request_source_branch_sha",
            "ci_merge_request_source_project_id",
            "ci_merge_request_source_project_path",
            "ci_merge_request_source_project_url",
            "ci_merge_request_target_branch_name",
            "ci_merge_request_target_branch_sha",
            "ci_merge_request_title",
            "ci_merge_request_event_type",
            "ci_merge_request_diff_id",
            "ci_merge_request_diff_base_sha",
            "ci_external_pull_request_iid",
            "ci_external_pull_request_source_repository",
            "ci_external_pull_request_target_repository",
            "ci_external_pull_request_source_branch_name",
            "ci_external_pull_request_source_branch_sha",
            "ci_external_pull_request_target_branch_name",
            "ci_external_pull_request_target_branch_sha",

            // GitHub CI
            "github_action",
            "github_action_path",
            "github_action_repository",
            "github_base_ref",
            "github_env",
            "github_head_ref",
            "github_job",
            "github_path",
            "github_ref",
            "github_ref_name",
            "github_ref_type",
            "github_repository",
            "github_repository_owner",
            "github_sha",
            "github_step_summary",
            "github_workflow",
            "github_workspace",
            "runner_arch",
            "runner_name",
            "runner_os",
            "runner_temp",
            "runner_tool_cache"
    ));


}
