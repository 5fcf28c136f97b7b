/*
 * Checks whether the app can reach a remote ping endpoint and reports the answer as a branch
 * value, not as an error. A loading indicator is shown while the request runs. The success and
 * failure paths of the network callback both hide it before completing the workflow callback, so
 * the indicator is cleared whichever way the request ends. The workflow callback's failure path is
 * never used.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

@Deprecated
public class NetworkConnectionTestWorkflowAction extends WorkflowAction {

    /**
     * These are the result strings passed to handleCompleted, so the workflow can branch on them.
     * HAS_NETWORK_CONNECTION is sent on any successful response and HAS_NO_NETWORK_CONNECTION on
     * any failure.
     */
    public static final String HAS_NETWORK_CONNECTION = "has_network";
    public static final String HAS_NO_NETWORK_CONNECTION = "has_no_network";

    private final NetworkManager networkManager;
    private final Environment environment;
    private final AlertManager alertManager;
    private final ApplicationConfiguration appConfig;

    public NetworkConnectionTestWorkflowAction(String name, NetworkManager networkManager, Environment environment,
                                               AlertManager alertManager, ApplicationConfiguration appConfig) {
        super(name);
        this.networkManager = networkManager;
        this.environment = environment;
        this.alertManager = alertManager;
        this.appConfig = appConfig;
    }

    @Override
    public void execute(Map<String, Object> params, Object previousResult,
                        final WorkflowActionCallback callback) {

        alertManager.showLoadingIndicator();

        String testURL = "https://api.service.example/ping";
        NetworkRequest testRequest = NetworkRequest.create(testURL);
        // The apiKey header depends on the environment: the dev key when environment.isDev() is
        // true, the production key otherwise.
        testRequest.withHeader("apiKey", environment.isDev() ? appConfig.getOptimusDevAPIKey() : appConfig.getOptimusProdAPIKey());
        // Ignoring the local cache makes the request really go out, so a stored response cannot
        // report a connection that no longer exists.
        testRequest.withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);

        networkManager.send(testRequest, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void handleSuccess(NetworkResponse response) {
                alertManager.hideLoadingIndicator();
                callback.handleCompleted(NetworkConnectionTestWorkflowAction.HAS_NETWORK_CONNECTION);
            }

            @Override
            public void handleFailure(OndagoError error, NetworkResponse response) {
                alertManager.hideLoadingIndicator();
                // Any failure, whatever the error or response, counts as no connection and still
                // completes the action normally.
                callback.handleCompleted(NetworkConnectionTestWorkflowAction.HAS_NO_NETWORK_CONNECTION);
            }

            @Override
            public void handleProgress(long currentCount, long totalCount) {

                // Do Nothing
            }
        });
    }
}
