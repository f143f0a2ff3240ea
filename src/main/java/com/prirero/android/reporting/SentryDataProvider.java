/*
 * Collects context for Sentry reports in one eagerly created singleton: the user name and
 * description, a bounded history of breadcrumb messages and a bounded history of handled
 * exceptions. Four EventBuilderHelper objects read this state when an event is built. They add
 * user details, the two histories as text extras, fixed app release tags and device tags.
 * Recording and formatting the histories both synchronize on the singleton, so adds and reads from
 * different threads don't interleave.
 */
package com.prirero.android.reporting;

import android.os.Build;

import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.AndroidUDID;

import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventBuilderHelper;
import io.sentry.event.interfaces.UserInterface;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SentryDataProvider {

    /**
     * Prints day.month hours:minutes with no year or seconds, so entries recorded in the same
     * minute show the same time and only their sequence numbers order them.
     */
    private static DateTimeFormatter shortFormatter = DateTimeFormat.forPattern("dd.MM HH:mm");

    /**
     * Created during class initialization, so getInstance never returns null and every caller
     * shares the same histories and user info.
     */
    private static SentryDataProvider instance = new SentryDataProvider();

    /**
     * Starts as UserName.none(), so the user helper can call its getters before setUsername runs.
     */
    private ReportingUtils.UserName      userName           = ReportingUtils.UserName.none();
    private String                       userNameDescription = "no user name yet";
    /**
     * The most entries each set keeps; past it the oldest entry is dropped.
     */
    private int                          maxBreadcrumbsCount = 100;
    /**
     * Handled exceptions get their own, smaller bound of 7, so recording an eighth exception
     * evicts the first.
     */
    private int                          maxHandledExceptionCount = 7;
    /**
     * The constructor argument is only an initial capacity; the size limits are applied in the
     * record methods.
     */
    private LinkedHashSet<BreadCrumbInfo>       breadcrumbs = new LinkedHashSet<>(maxBreadcrumbsCount);
    private LinkedHashSet<HandledExceptionInfo> handledExceptions = new LinkedHashSet<>(maxHandledExceptionCount);
    /**
     * One counter numbers both breadcrumbs and handled exceptions, so a breadcrumb, an exception
     * and a breadcrumb recorded in turn get 1, 2 and 3, and the two reports can be read in one
     * order.
     */
    private int breadcrumbsCounter = 0;

    // Info helpers
    private EventBuilderHelper userInfoBuilderHelper = new UserInfoBuilderHelper(this);
    /**
     * The helpers are built in field initializers and keep this instance, so they read its state
     * as it is when an event is built.
     */
    private BreadCrumbsBuilderHelper breadCrumbsBuilderHelper = new BreadCrumbsBuilderHelper(this);
    private AppInfoBuilderHelper appInfoBuilderHelper = new AppInfoBuilderHelper();
    private DeviceInfoBuilderHelper deviceInfoBuilderHelper = new DeviceInfoBuilderHelper();

    private SentryDataProvider() {
    }

    public static SentryDataProvider getInstance() {
        return instance;
    }

    public AppInfoBuilderHelper getAppInfoBuilderHelper() {
        return appInfoBuilderHelper;
    }

    protected String getBreadCrumbsAsStringTag() {
        StringBuilder breadCrumbsAsString = new StringBuilder();
        // The set is walked under the same lock the record methods take, so a concurrent add or
        // eviction cannot change it mid-iteration.
        synchronized (this) {
            Iterator<BreadCrumbInfo> iterator = breadcrumbs.iterator();
            while (iterator.hasNext()) {
                BreadCrumbInfo breadcrumb = iterator.next();
                // Each line reads like "4. (dd.MM HH:mm)  message", with two spaces before the
                // message, oldest entry first.
                breadCrumbsAsString.append(breadcrumb.sequentialNumber).append(". ").append("(")
                                   .append(shortFormatter.print(breadcrumb.dateTime)).append(")  ").append(breadcrumb.message)
                                   .append(System.lineSeparator());
            }
        }
        return breadCrumbsAsString.toString();
    }

    public BreadCrumbsBuilderHelper getBreadCrumbsBuilderHelper() {
        return breadCrumbsBuilderHelper;
    }

    public DeviceInfoBuilderHelper getDeviceInfoBuilderHelper() {
        return deviceInfoBuilderHelper;
    }

    protected String getHandledExceptionsAsStringTag() {
        StringBuilder handledExceptionsAsString = new StringBuilder();
        synchronized (this) {
            Iterator<HandledExceptionInfo> iterator = handledExceptions.iterator();
            while (iterator.hasNext()) {
                HandledExceptionInfo handledException = iterator.next();
                // Only the stack frames are written, through Arrays.toString of the frame array,
                // so the exception type and message do not appear, and a blank line separates
                // entries.
                handledExceptionsAsString.append(handledException.sequentialNumber).append(". ").append("(")
                                   .append(shortFormatter.print(handledException.dateTime)).append(")  ")
                                   .append(Arrays.toString(handledException.error.getStackTrace())).append(System.lineSeparator()).append(System.lineSeparator());
            }
        }
        return handledExceptionsAsString.toString();
    }

    public EventBuilderHelper getUserInfoBuilderHelper() {
        return userInfoBuilderHelper;
    }

    public String getUserNameDescription() {
        return userNameDescription;
    }

    public ReportingUtils.UserName getUsername() {
        return userName;
    }

    /**
     * Records a new bread crumb to be used in Sentry sent report
     *
     * @param message descriptive info that will be seen on Sentry.io
     */
    public void recordSentryBreadcrumb(String message) {
        synchronized (this) {
            // BreadCrumbInfo keeps Object identity equality, so every add inserts a new entry even
            // for a repeated message, and the pre-increment makes the first number 1.
            breadcrumbs.add(new BreadCrumbInfo(message, ++breadcrumbsCounter, DateTime.now()));
            if (breadcrumbs.size() > maxBreadcrumbsCount) {
                // LinkedHashSet iterates in insertion order, so the first element is the oldest:
                // with the bound of 100, adding entry 101 removes entry 1 and the set stays at
                // 100.
                breadcrumbs.remove(breadcrumbs.iterator().next());
            }
        }
    }

    /**
     * Immutable record of one handled exception with its shared sequence number and the time it
     * was recorded.
     */
    public static class HandledExceptionInfo {
        public final Throwable error;
        public final int sequentialNumber;
        public final DateTime dateTime;

        public HandledExceptionInfo(Throwable error, int sequentialNumber, DateTime now) {
            this.sequentialNumber = sequentialNumber;
            this.error = error;
            dateTime = now;
        }
    }

    /**
     * Immutable record of one breadcrumb; equals is not overridden, so two records are equal only
     * if they are the same object.
     */
    public static class BreadCrumbInfo {
        public final int sequentialNumber;
        public final String     message;
        public final DateTime   dateTime;

        public BreadCrumbInfo(String message, int sequentialNumber, DateTime now) {
            this.sequentialNumber = sequentialNumber;
            this.message = message;
            dateTime = now;
        }
    }

    /**
     * Records a handled exception to be used in Sentry sent report
     *
     * @param exception handled exception whose stack trace will be seen on Sentry.io
     */
    public void recordSentryHandledException(Throwable exception) {
        synchronized (this) {
            // Takes its number from the breadcrumb counter, keeping both histories in one
            // numbering.
            handledExceptions.add(new HandledExceptionInfo(exception, ++breadcrumbsCounter, DateTime.now()));
            if (handledExceptions.size() > maxHandledExceptionCount) {
                handledExceptions.remove(handledExceptions.iterator().next());
            }
        }
    }

    /**
     * Updates the user info description sent to Sentry
     *
     * @param userInfo text that will be seen on Sentry.io
     */
    public void setUserNameDescription(String userInfo) {
        userNameDescription = userInfo;
    }

    public void setUsername(ReportingUtils.UserName userName) {
        this.userName = userName;
    }

    private static class UserInfoBuilderHelper implements EventBuilderHelper {
        SentryDataProvider sentryDataProvider;

        private UserInfoBuilderHelper(SentryDataProvider sentryDataProvider) {
            this.sentryDataProvider = sentryDataProvider;
        }

        @Override
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            String userNameDescription = sentryDataProvider.getUserNameDescription();
            ReportingUtils.UserName userName = sentryDataProvider.getUsername();
            // Sentry's UserInterface takes id, username, IP address and email in that order, so
            // the person id becomes the id, the description fills the username slot and the email
            // is left empty.
            UserInterface userInterface =
                    new UserInterface(userName.getPersonId(), userNameDescription, NetworkHelper.getIpAddress(), "");
            // The event id and activation UUID are added as tags rather than extras.
            eventBuilder.withSentryInterface(userInterface).withTag("eid", userName.getEventId()).withTag("activation_uuid",
                                                                                                          userName.getActivationUuid());
        }
    }

    public static class BreadCrumbsBuilderHelper implements EventBuilderHelper {

        final SentryDataProvider sentryDataProvider;

        private BreadCrumbsBuilderHelper(SentryDataProvider sentryDataProvider) {
            this.sentryDataProvider = sentryDataProvider;
        }

        @Override
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            String breadCrumbsAsStringTag = sentryDataProvider.getBreadCrumbsAsStringTag();
            // Both histories are added as extras, which carry free-form multi-line text, rather
            // than as tags.
            eventBuilder.withExtra("bread_crumbs", breadCrumbsAsStringTag).withExtra("handled_exceptions", sentryDataProvider.getHandledExceptionsAsStringTag());
        }
    }

    public static class AppInfoBuilderHelper implements EventBuilderHelper {

        private AppInfoBuilderHelper() {

        }

        @Override
        public void helpBuildingEvent(final EventBuilder eventBuilder) {
            // The release and branding values are fixed strings, so they change only when this
            // code changes.
            eventBuilder.withRelease("1.58.1").withTag("app_id", "com.example.brandedapp").withTag("branding_id",
                                                                                                "brandedapp").withTag("branding_build_version", "1.58.1+1");
        }
    }

    public static class DeviceInfoBuilderHelper implements EventBuilderHelper {

        private DeviceInfoBuilderHelper() {

        }

        @Override
        public void helpBuildingEvent(final EventBuilder eventBuilder) {
            // Short values are added as tags, while resolution, orientation and density go in as
            // extras; platform_version is the SDK level as a string, for example "28" on an SDK 28
            // device.
            eventBuilder.withTag("locale", DeviceHelper.getSystemDefaultLocaleString()).withTag("device_model",
                                                                                                DeviceHelper.getDeviceModelName()).withTag("device_manufacturer",
                                                                                                                                           DeviceHelper.getDeviceManufacturer()).withTag("platform", "android").withTag("platform_version",
                                                                                                                                                                                                        String.valueOf(Build.VERSION.SDK_INT)).withTag("form_factor",
                                                                                                                                                                                                                                                       DeviceHelper.getDeviceFormFactor().toString()).withTag("device_id", AndroidUDID.getUdid()).withExtra("resolution",
                                                                                                                                                                                                                                                                                                                                                            DeviceHelper.getDeviceResolution()).withExtra("orientation",
                                                                                                                                                                                                                                                                                                                                                                                                          DeviceHelper.getDeviceOrientationString()).withExtra("display_density",
                                                                                                                                                                                                                                                                                                                                                                                                                                                               DeviceHelper.getReadableDensity());
        }
    }
}
