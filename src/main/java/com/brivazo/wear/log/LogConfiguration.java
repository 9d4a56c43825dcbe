/*
 * Sets up Logback so that log events of every level from the SLF4J API are written to a text file
 * that rolls over daily under the app's folder on external storage. setupLog picks the setup from
 * the build's deployment type, and setupDev builds the appender chain by hand. It resets the
 * shared LoggerContext, creates the folder, wires the rolling policy and the encoder into the
 * appender, and starts each part. It then attaches the appenders to the root logger and prints
 * Logback's status.
 */
package com.brivazo.wear.log;

import android.content.Context;
import android.os.Environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.application.taf.wear.BuildConfig;

import java.io.File;

import org.slf4j.LoggerFactory;

public class LogConfiguration {

    /**
     * Deployment types other than DEVELOPMENT and PRODUCTION leave Logback as it is; both of those
     * two call setupDev, so they log the same way.
     */
    public static void setupLog(Context context) {
        switch(BuildConfig.DEPLOY_VERSION) {

            case DEVELOPMENT : {
                setupDev(context);
                break;
            }

            case PRODUCTION : {
                setupDev(context);
                break;
            }

            default : {
                //Aucune configuration log.
                break;
            }

        }
    }

    private static void setupDev(Context context) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset drops every logger's appenders and earlier settings, so calling setupDev a second
        // time rebuilds the chain instead of adding duplicates.
        loggerContext.reset();

        //Création du dossier des logs
        String logsDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/brivazo/logs";
        File logsDir = new File(logsDirPath);
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }

        //Logs sur fichier, avec rolling et purge 7 j
        RollingFileAppender rollingFileAppender = new RollingFileAppender();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(loggerContext);
        rollingFileAppender.setFile(logsDirPath + "/log.txt");

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        // The live file is log.txt; at each rollover it is renamed after this pattern, whose %d
        // defaults to a daily date, and maxHistory 7 keeps seven archived periods.
        rollingPolicy.setFileNamePattern(logsDirPath + "/log.%d.txt");
        rollingPolicy.setMaxHistory(7);

        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setContext(loggerContext);
        // Archives beyond maxHistory are also deleted when the policy starts, not only at the next
        // rollover.
        rollingPolicy.setCleanHistoryOnStart(true);
        // The policy learns the live file name from its parent appender and is started before
        // being handed over, as the appender expects a running policy.
        rollingPolicy.start();
        rollingFileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        // The logger name is shortened to about 35 characters by abbreviating package segments,
        // followed by thread, day and month, time to milliseconds, and the message.
        encoder.setPattern("%logger{35} - [%thread] - %date{dd MM;HH:mm:ss.SSS} - %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();
        rollingFileAppender.setEncoder(encoder);
        // The appender starts last, once its policy and encoder are both running.
        rollingFileAppender.start();

        //Second appender, sans fichier ni encodeur configurés
        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();

        fileAppender.start();

        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // TRACE lets every level through to the appenders.
        root.setLevel(Level.TRACE);
        root.addAppender(rollingFileAppender);
        root.addAppender(fileAppender);


        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(loggerContext);
    }
}
