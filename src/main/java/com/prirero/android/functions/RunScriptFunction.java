/*
 * Converts the action's parameters to RunScriptParams and loads the JavaScript source of the
 * event's script at that path. It then hands the source, the script parameters and the path to the
 * app script executor. The fragment is not used, and the script's result is dropped.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.appscripts.core.AppScriptRunner;
import com.prirero.android.models.AppScripts;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Single;
import timber.log.Timber;

/**
 * Runs the event's app script at "path" with "params" (the runscript action).
 */
public class RunScriptFunction extends PrireRoFunction {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RunScriptParams {
        @JsonProperty("path")
        String path;
        @JsonProperty("params")
        Map<String, Object> params;
    }

    @Override
    public void execute(Fragment fragment) {
        final RunScriptParams runScriptParams = getParameters(RunScriptParams.class);
        // No parameters at all, or no path, ends the action with a warning, and nothing runs.
        if (runScriptParams == null || runScriptParams.path == null) {
            Timber.w("runscript without a script path");
            return;
        }
        // Missing script parameters become an empty map, so the executor is never handed null.
        final Map<String, Object> params = runScriptParams.params == null ? new HashMap<>() : runScriptParams.params;

        // No scheduler is given, so loading the source runs on the thread that subscribes, which
        // is the caller. An error from the load or from the run is logged with the path.
        Single.fromCallable(() -> AppScripts.INSTANCE.getJsSourceCode(runScriptParams.path))
                .flatMap(jsCode -> AppScriptRunner.getExecutor().performScript(jsCode, params, runScriptParams.path))
                .subscribe(result -> { }, e -> Timber.e(e, "Unable to run script %s", runScriptParams.path));
    }
}
