package io.velradex.onpremise.agentevents.engine.builders;

import java.util.Map;

/**
 * Base of the start record's section builders: build() takes the empty section, lets fillData
 * fill it and returns it.
 */
abstract class InfoBuilder<T> {

    protected T data;

    protected abstract T getEmptyData();

    protected abstract void fillData();

    public T build() {
        data = getEmptyData();
        fillData();
        return data;
    }

    /**
     * Takes the environment variables one at a time.
     */
    interface SysEnvConsumer {
        void consume(String key, String value);
    }

    protected void fetchSystemEnv(SysEnvConsumer consumer) {
        for (Map.Entry<String, String> variable : System.getenv().entrySet()) {
            consumer.consume(variable.getKey(), variable.getValue());
        }
    }
}
