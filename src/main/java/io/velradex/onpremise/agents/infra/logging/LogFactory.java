/*
 * Gives the agent's classes SLF4J loggers named after the class passed in.
 */
package io.velradex.onpremise.agents.infra.logging;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UtilityClass
public class LogFactory {

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
