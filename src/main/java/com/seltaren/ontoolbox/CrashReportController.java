/*
 * Connects App Center crash reporting and analytics to native code. configure registers a crashes
 * listener whose filtering and attachment decisions go to native methods, then configures App
 * Center with the application and secret. Both start methods call configure before starting their
 * service. Starting Crashes also asks for the minidump directory asynchronously and passes it to
 * the native handler installer.
 */
package com.seltaren.ontoolbox;

import android.app.Activity;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CrashReportController
{
    public static void configure(Activity activity, String appSecret)
    {
        // Only the first call registers the listener and configures App Center; later calls, even
        // with another secret, do nothing here.
        if (!AppCenter.isConfigured())
        {
            Crashes.setListener(new AbstractCrashesListener() {

                /**
                 * Determines whether the error should be processed or ignored.
                 *
                 * @param report A fully populated crash report.
                 * @return true to indicate that this error should be processed, false to ignore.
                 */
                @Override
                public boolean shouldProcess(ErrorReport report) {
                    return shouldProcessErrorReport(report);
                }

                /**
                 * Collects the files to attach to the given error report.
                 *
                 * @param report A fully populated crash report.
                 * @return An iterable of {@link ErrorAttachmentLog}.
                 */
                @Override
                public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
                    ArrayList<ErrorAttachmentLog> files = new ArrayList<>();
                    // The native method fills the list in place; if it adds nothing, the report
                    // gets no attachments.
                    attachmentsForErrorReport(report, files);
                    return files;
                }
            });


            AppCenter.configure(activity.getApplication(), appSecret);
        }
    }

    public static void startAnalyticsService(Activity activity, String appSecret)
    {
        configure(activity, appSecret);
        AppCenter.start(Analytics.class);
    }
    
    public static void startCrashesService(Activity activity, String appSecret)
    {
        configure(activity, appSecret);
        AppCenter.start(Crashes.class);

        // The callback runs asynchronously, so the native handler may be installed after this
        // method returns; a null directory installs nothing.
        Crashes.getMinidumpDirectory().thenAccept(new AppCenterConsumer<String>() {

            @Override
            public void accept(String minidumpDirectory) {
                if (minidumpDirectory != null) {
                    installExceptionHandler(minidumpDirectory);
                }
            }
        });
    }

    public static String dataToString(Date date)
    {
        // A new formatter is built each call because SimpleDateFormat is not thread-safe; for the
        // epoch, this yields "1970-01-01T00:00:00.000Z".
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public native static void installExceptionHandler(String crashPath);

    public native static void attachmentsForErrorReport(ErrorReport report, ArrayList<ErrorAttachmentLog> files);

    public native static boolean shouldProcessErrorReport(ErrorReport report);


}
