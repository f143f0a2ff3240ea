/*
 * Groups the string keys used to put and read values in bundles and broadcast extras, nested by
 * the area that uses them: broadcasts, fragments, block creators, notifications and the app. The
 * classes only hold constants, so code refers to keys by path, for example
 * BundleKeys.Fragment.Media.MEDIA_URL. The writer and the reader of an entry must use the same
 * constant.
 */
package com.prirero.android.prirero.android.metadata;

public final class BundleKeys {
    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private BundleKeys() {
    }

    public static final class Broadcast {

        public static final class Beacons {
        }

        public static final class InAppNotification {
            public static final String DATA                = "data";
            public static final String NOTIFICATION_NAME   = "notification_name";
        }

        public static final class ChangesFeed {
            public static final String DOC_ID = "changed_doc_id";
            public static final String CHANGED_DOC = "changed_doc";
        }
    }

    public static final class Fragment {

        public static final class BlocksNav {
            /**
             * Unlike the other constants, this value ends with an underscore, so it is a prefix
             * that text is appended to rather than a complete key.
             */
            public static final String BLOCKS_NAV_PREFIX = "blocks_nav_";
        }

        public static final class ScheduleMeeting {
            public static final String AVAILABILITY = "availability";
            public static final String PAGINATION_MAPPING = "pagination_mapping";
            public static final String SLOTS = "slots";
            public static final String DENSITY_HEIGHT = "density_height";
            public static final String TIMEFRAMES = "timeframes";
            public static final String DAY = "day";
            public static final String CURRENT_MEETING_TIMESTAMP = "current_meeting_timestamp";
            public static final String CURRENT_MEETING_DURATION = "current_meeting_duration";
            public static final String RENDER_MAPPING = "render_mapping";
        }

        public static final class Agenda {

            public static final String CALENDAR_INFO = "calendar_info";
            public static final String AGENDA_PROVIDER = "agenda_provider";
        }

        public static final class SessionsList {

            public static final String SESSIONS_DATA = "sessions_data";
            /**
             * Holds the same string as Filtering.FILTERS_DOC, so a bundle that uses both keys sees
             * a single entry under that string, and the later put replaces the earlier one.
             */
            public static final String CLEAR_FILTERS_BROADCAST = "doc_of_filters_with_choices";
            public static final String SEARCH_TEMPLATE = "search_template";
            public static final String CLEAR_SEARCH_BROADCAST = "clear_search_broadcast";
        }

        public static final class SimpleDialog {

            public static final String TITLE = "title";
            public static final String MESSAGE = "message";
        }

        public static final class Media {

            public static final String ON_PLAYER_CLOSED_EVENTS = "on_player_closed_events";
            /**
             * The stored key is "video_url", whatever the constant's name suggests, so readers
             * must use this constant rather than a literal matching its name.
             */
            public static final String MEDIA_URL = "video_url";
            public static final String CACHE = "cache";
        }

        public static final class Filtering {

            public static final String FILTERS_DOC = "doc_of_filters_with_choices";
            public static final String NAV_FRAGMENT_ID = "nav_fragment_under_filtering_id";
        }

        public static final class Loading {

            public static final String LOADING_TITLE = "loading_title";
            public static final String INDETERMINATE = "indeterminate";
            public static final String CANCELLATION_TRACKER = "cancellation_tracker";
        }

        /**
         * Keys shared by fragments in general sit directly in Fragment rather than in a nested
         * class.
         */
        public static final String NAV_DOC = "nav_doc";
        public static final String PREVIOUS_NAV_FRAGMENT_ID = "previous_nav_fragment_id";
        public static final String BEFORE_START = "is_before_start";
        public static final String TOOLBAR = "with_toolbar";
        public static final String FULLSCREEN = "fullscreen";
        public static final String NAV_ICON = "show_nav_back";
        public static final String SEARCH_QUERY = "search_query";

    }

    public static final class BlockCreator {

        public static final class SelectBlockCreator {

            public static final String SELECTABLE_CONTENT = "selectable";

        }

        public static final class AttachmentBlockCreator {

            /**
             * These three values are camel-case, unlike the snake-case keys elsewhere in this
             * class, so any literal copy must match them exactly.
             */
            public static final String IMAGE_URI_CONTENT = "imageUri";
            public static final String VIDEO_URI_CONTENT = "videoUri";
            public static final String VIDEO_THUMBNAIL_CONTENT = "videoThumbnail";


        }

        public static final class HintEditTextBlockCreator {

            public static final String TEXT_CONTENT = "text";

        }
    }

    public static final class Notification {

        /**
         * Unlike the other values, this one is a dotted, package-qualified string rather than a
         * short key.
         */
        public static final String ACTION = "com.prirero.android.notification";
        public static final String MESSAGE_INFO = "message_info";
        public static final String EVENT_ID = "event_id";
        public static final String PERSON_ID = "person_id";
        public static final String URLS = "notification_urls";
        public static final String APP_SCRIPT = "app_script";
        public static final String LIVE_INTERACTIVITY = "live_interactivity";
    }

    public static final class App {

        public static final String LAST_NAV_FRAGMENT_URI = "last_nav_fragment_uri";
    }

}
