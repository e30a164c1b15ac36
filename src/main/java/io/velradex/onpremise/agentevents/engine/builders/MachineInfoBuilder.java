/*
 * Describes the host: machine name, architecture, OS, IP addresses and the local time at the
 * moment of building. With sl.maskData true, the machine name is replaced by the removal message
 * and the IP list becomes a single entry holding that message.
 */
package io.velradex.onpremise.agentevents.engine.builders;

import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;
import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.infra.env.JvmEnvInfoCollector;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class MachineInfoBuilder extends InfoBuilder<AgentStartInfo.MachineInfo> {

    public static final String LOCAL_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    boolean maskSensitiveData = SystemPropertiesHelper.getBoolProperty("sl.maskData", false);

    MachineInfoBuilder() {
        this.data = new AgentStartInfo.MachineInfo();
    }

    @Override
    protected AgentStartInfo.MachineInfo getEmptyData() {
        return data;
    }

    @Override
    protected void fillData() {
        data.setMachineName(maskSensitiveData ? CredentialsMaskFormatter.MASKED_VALUE_STRING : JvmEnvInfoCollector.getMachineName());
        data.setArch(JvmEnvInfoCollector.getArch());
        data.setOs(JvmEnvInfoCollector.getOs());
        fillLocalTime();
        data.setIpAddress(maskSensitiveData ? Collections.singletonList(CredentialsMaskFormatter.MASKED_VALUE_STRING) : JvmEnvInfoCollector.getIpAddresses());
    }

    private void fillLocalTime() {
        //Current time in milliseconds since the epoch (UTC).
        Calendar calendar = new GregorianCalendar();
        long utcTime = calendar.getTimeInMillis();

        TimeZone localeZone = calendar.getTimeZone();
        // The offset at this moment, daylight saving included. For UTC+2 it adds 7,200,000 ms.
        long localTime = utcTime + localeZone.getOffset(utcTime);

        // Integer division drops the milliseconds. The result is local wall-clock time counted as
        // if it were UTC, so at UTC+2 an instant of 12:00 UTC is stored as the seconds value of
        // 14:00 UTC.
        data.setLocalDateTimeUnix_s(localTime / 1000);

        //format the date with time and time zone offset.
        SimpleDateFormat format = new SimpleDateFormat(LOCAL_TIME_FORMAT);
        // The formatter uses the same zone, and the Date the same instant, as the seconds value
        // above, so both fields agree. The Z pattern appends the offset, for example "+0200".
        format.setTimeZone(localeZone);
        Date now = new Date(utcTime);
        data.setLocalDateTime(format.format(now));

    }
}
